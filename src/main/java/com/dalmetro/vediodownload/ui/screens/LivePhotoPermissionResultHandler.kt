/*
 * Permission-result callback that ignores the map of granted flags, so every result is dropped.
 */
package com.dalmetro.vediodownload.ui.screens

internal object LivePhotoPermissionResultHandler : (Map<String, Boolean>) -> Unit {
    override fun invoke(it: Map<String, Boolean>) = Unit
}
