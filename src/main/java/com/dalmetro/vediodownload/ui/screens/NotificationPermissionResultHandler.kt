/*
 * Result callback that takes no action with the granted flag, whether it is true or false.
 */
package com.dalmetro.vediodownload.ui.screens

internal object NotificationPermissionResultHandler : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) = Unit
}
