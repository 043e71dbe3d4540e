/*
 * Sets the show-cookie-dialog state to true; repeated calls leave it true.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsHomeShowCookieDialogAction(
    private val showCookieDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCookieDialog.value = true
    }
}
