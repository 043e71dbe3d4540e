/*
 * Builds one history row for a lazy list index, passing the row its item, the shared multi-select
 * flag, whether its id is selected, and click and long-press handlers that share that same state.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class HistoryListItemContent(
    private val items: List<HistoryItem>,
    private val selected: SnapshotStateList<Long>,
    private val multiSelect: MutableState<Boolean>,
    private val context: android.content.Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val item = items[index]
        HistoryListRow(
            item,
            multiSelect.value,
            selected.contains(item.id),
            ItemClick(selected, item, context, multiSelect),
            ItemLongPress(selected, item, multiSelect),
        )
    }
}
