/*
 * Invoking it sets the shared sub-page state to LIVE_COMPOSE, replacing any current value.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenLiveComposeSubPage(private val subPageState: MutableState<SubPage?>) : () -> Unit { override fun invoke() { subPageState.value =
    SubPage.LIVE_COMPOSE
} }
