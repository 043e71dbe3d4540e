package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Sets the same value as the other two OpenHistoryHome actions.
 */
private class OpenHistoryHomeSubPage3(private val subPageState: MutableState<SubPage?>) : () -> Unit { override fun invoke() { subPageState.value =
    SubPage.HISTORY_HOME
} }
