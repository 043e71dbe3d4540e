/*
 * Deletes the given pairs' files on the IO dispatcher, then drops every selected pair from the
 * shown list, clears the selection and ends multi-select, showing a toast with the removed-file
 * count only when it is above zero.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalmetro.vediodownload.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LivePhotoDeleteAction(
    private val pairs: SnapshotStateList<LivePhotoPair>,
    private val selected: SnapshotStateList<String>,
    private val context: android.content.Context,
    private val toDelete: List<LivePhotoPair>,
    private val multiSelect: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val deleted = withContext(Dispatchers.IO) { LivePhotoDeleteCount(toDelete, context).invoke() }
        // Removal from the list uses the current selection rather than toDelete.
        pairs.removeAll(LivePhotoSelectedPredicate(selected))
        selected.clear()
        multiSelect.value = false
        if (deleted > 0) {
            android.widget.Toast.makeText(
                context,
                context.getString(R.string.history_deleted_toast, deleted),
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
