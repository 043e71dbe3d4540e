/*
 * Switches the sub-page state to HISTORY_HOME; repeated calls change nothing further.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

private class SubPageHistoryAction(
    private val subPage: MutableState<SubPage>,
) : () -> Unit {
    override fun invoke() {
        subPage.value = SubPage.HISTORY_HOME
    }
}
