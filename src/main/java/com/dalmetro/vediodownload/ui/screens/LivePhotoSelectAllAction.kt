/*
 * Select-all toggle: when everything is already selected it clears the selection, otherwise it
 * adds each base name that is missing.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class LivePhotoSelectAllAction(
    private val selected: SnapshotStateList<String>,
    private val pairs: SnapshotStateList<LivePhotoPair>,
    private val allSelected: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (allSelected.value) {
            selected.clear()
        } else {
            pairs.forEach { pair ->
                if (!selected.contains(pair.baseName)) {
                    selected.add(pair.baseName)
                }
            }
        }
    }
}
