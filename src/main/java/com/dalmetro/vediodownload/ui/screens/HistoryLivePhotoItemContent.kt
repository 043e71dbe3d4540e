package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalmetro.vediodownload.util.MediaOpener

/**
 * Selection is keyed by pair.baseName, so pairs sharing a base name select and deselect together.
 */
@Composable
internal fun LazyItemScope.HistoryLivePhotoItemContent(
    items: List<LivePhotoPair>,
    index: Int,
    selected: SnapshotStateList<String>,
    multiSelect: MutableState<Boolean>,
    context: Context
) {
            // Throws if index is outside items; the caller must pass a valid list position.
            val pair = items[index]
            val video = pair.video
            LivePhotoRow(
                pair = pair,
                multiSelect = multiSelect.value,
                isSelected = selected.contains(pair.baseName),
                onClick = {
                if (multiSelect.value) {
                    // In multi-select, a tap toggles selection and never opens media.
                    if (selected.contains(pair.baseName)) selected.remove(pair.baseName)
                    else selected.add(pair.baseName)
                } else if (video != null) {
                    // Outside multi-select, a pair without a video ignores the tap.
                    val mediaUri = Uri.parse(video.uri)
                    MediaOpener.openWithChooser(context, mediaUri, video.mimeType, video.name)
                }
            },
                onSelectToggle = {
                multiSelect.value = true
                if (selected.contains(pair.baseName)) selected.remove(pair.baseName)
                else selected.add(pair.baseName)
            }
            )
}
