/*
 * Renders one entry of a lazy live-photo history list as a LivePhotoRow. Its tap and long-press
 * actions share the same selection list and multi-select flag, so either gesture can change what
 * later rows show.
 */
package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun LazyItemScope.HistoryLivePhotoItemContent(
    items: List<LivePhotoPair>,
    index: Int,
    selected: SnapshotStateList<String>,
    multiSelect: MutableState<Boolean>,
    context: Context
) {
            // The index must lie within items, or the list lookup throws.
            val pair = items[index]
            // Selection is keyed by baseName, so two pairs with the same baseName always show the
            // same selected state.
            LivePhotoRow(
                pair = pair,
                multiSelect = multiSelect.value,
                isSelected = selected.contains(pair.baseName),
                onClick = LivePhotoClickAction(selected, pair, pair.video, context, multiSelect),
                onSelectToggle = LivePhotoLongClickAction(selected, pair, multiSelect)
            )
}
