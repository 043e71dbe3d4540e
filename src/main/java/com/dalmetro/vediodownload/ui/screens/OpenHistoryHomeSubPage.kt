/*
 * Invoking it writes HISTORY_HOME into the shared sub-page state, replacing any current value.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenHistoryHomeSubPage(private val subPageState: MutableState<SubPage?>) : () -> Unit { override fun invoke() { subPageState.value =
    SubPage.HISTORY_HOME
} }
