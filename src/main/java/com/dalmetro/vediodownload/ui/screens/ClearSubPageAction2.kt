package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Sets the same null as ClearSubPageAction, so either one clears the selection.
 */
private class ClearSubPageAction2(private val subPageState: MutableState<SubPage?>) : () -> Unit { override fun invoke() { subPageState.value =
    null
} }
