package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// In multi-select mode a tap toggles the item, otherwise it opens the file externally.
class ItemClick(private val selected: SnapshotStateList<Long>, private val item: HistoryItem, private val context: Context, private val multiSelect: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The mode flag is read at tap time, not captured, so one handler follows later mode
        // changes.
        if (multiSelect.value) toggleSelection(selected, item.id) else openExternal(context, item.uri, item.displayName)
    }
}
