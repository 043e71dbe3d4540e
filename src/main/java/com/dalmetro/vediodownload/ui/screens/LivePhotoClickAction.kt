/*
 * Handles a tap on a live photo pair: while multi-select is on it toggles the pair's base name in
 * the selection, otherwise it opens the pair's video externally.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class LivePhotoClickAction(
    private val selected: SnapshotStateList<String>,
    private val pair: LivePhotoPair,
    private val video: HistoryItem?,
    private val context: android.content.Context,
    private val multiSelect: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (multiSelect.value) {
            toggleSelection(selected, pair.baseName)
        } else {
            // A pair without a video does nothing on a plain tap.
            video?.let { item ->
                openExternal(context, item.uri, item.displayName)
            }
        }
    }
}
