/*
 * Sets the sub-page state to HISTORY_HOME, exactly as SubPageHistoryAction does.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

private class SubPageHistoryMenuAction(
    private val subPage: MutableState<SubPage>,
) : () -> Unit {
    override fun invoke() {
        subPage.value = SubPage.HISTORY_HOME
    }
}
