/*
 * Opens the clear-cache dialog with the downloads checkbox first reset to unchecked, so each
 * opening starts with downloads kept unless the user ticks it.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsHomeClearCacheAction(
    private val clearDownloadsChecked: MutableState<Boolean>,
    private val showClearCacheDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        clearDownloadsChecked.value = false
        showClearCacheDialog.value = true
    }
}
