/*
 * Invoking it sets the shared sub-page state to null, leaving no sub-page selected.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSubPageAction(private val subPageState: MutableState<SubPage?>) : () -> Unit { override fun invoke() { subPageState.value =
    null
} }
