/*
 * A no-argument callback that sets the shared sub-page state to HISTORY_LIVE_COMPOSED when
 * invoked.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenHistoryLiveComposedSubPage(private val subPageState: MutableState<SubPage?>) : () -> Unit {
    override fun invoke() {
        subPageState.value = SubPage.HISTORY_LIVE_COMPOSED
    }
}
