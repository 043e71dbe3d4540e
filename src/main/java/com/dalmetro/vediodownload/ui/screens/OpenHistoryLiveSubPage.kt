/*
 * Invoking it sets the shared sub-page state to HISTORY_LIVE, whatever value it held before.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenHistoryLiveSubPage(private val subPageState: MutableState<SubPage?>) : () -> Unit { override fun invoke() { subPageState.value =
    SubPage.HISTORY_LIVE
} }
