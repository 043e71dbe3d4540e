/*
 * Leaves multi-select mode by turning the flag off and dropping every selected base name, so no
 * selection outlives the mode.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class LivePhotoCancelSelectionAction(
    private val selected: SnapshotStateList<String>,
    private val multiSelect: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        multiSelect.value = false
        selected.clear()
    }
}
