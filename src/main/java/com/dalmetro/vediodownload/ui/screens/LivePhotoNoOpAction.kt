/*
 * Shared do-nothing callback for slots that require an action but need none.
 */
package com.dalmetro.vediodownload.ui.screens

private object LivePhotoNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
