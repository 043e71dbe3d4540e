package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// A long press enters multi-select mode with the item selected, or toggles it when already in that mode.
class ItemLongPress(private val selected: SnapshotStateList<Long>, private val item: HistoryItem, private val multiSelect: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Entering the mode adds the id outright rather than toggling it; leaving the mode through
        // ExitMultiSelect or deleteSelected clears the selection.
        if (!multiSelect.value) { multiSelect.value = true; selected.add(item.id) } else toggleSelection(selected, item.id)
    }
}
