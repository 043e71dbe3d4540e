package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Sets the same value as OpenHistoryHomeSubPage, so the two behave identically.
 */
private class OpenHistoryHomeSubPage2(private val subPageState: MutableState<SubPage?>) : () -> Unit { override fun invoke() { subPageState.value =
    SubPage.HISTORY_HOME
} }
