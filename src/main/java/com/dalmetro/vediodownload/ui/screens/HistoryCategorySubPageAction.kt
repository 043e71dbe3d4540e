/*
 * Maps a chosen history category to its sub-page and writes it into the shared state.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

internal class HistoryCategorySubPageAction(private val subPageState: MutableState<SubPage?>) : (HistoryCategory) -> Unit {
    override fun invoke(cat: HistoryCategory) {
        subPageState.value = when (cat) {
            HistoryCategory.VIDEO -> SubPage.HISTORY_VIDEO
            HistoryCategory.IMAGE -> SubPage.HISTORY_IMAGE
            // Both live categories share one sub-page, so HISTORY_LIVE alone does not tell which
            // was picked.
            HistoryCategory.LIVE_IMAGE, HistoryCategory.LIVE_VIDEO -> SubPage.HISTORY_LIVE
            HistoryCategory.LIVE_COMPOSED_PHOTO -> SubPage.HISTORY_LIVE_COMPOSED
        }
    }
}
