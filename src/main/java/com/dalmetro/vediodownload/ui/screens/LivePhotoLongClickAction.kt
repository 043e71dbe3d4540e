package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class LivePhotoLongClickAction(
    private val selected: SnapshotStateList<String>,
    private val pair: LivePhotoPair,
    private val multiSelect: MutableState<Boolean>,
) : () -> Unit {
    // A long press enters multi-select mode with this pair selected, or toggles it when already selecting.
    override fun invoke() {
        if (!multiSelect.value) {
            multiSelect.value = true
            // Adds instead of toggling so the pressed pair always starts out selected.
            selected.add(pair.baseName)
        } else {
            toggleSelection(selected, pair.baseName)
        }
    }
}
