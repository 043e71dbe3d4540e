/*
 * Deletes the chosen history items on the IO dispatcher, then drops every selected id from the
 * visible list, empties the selection and leaves multi-select mode.
 */
package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalmetro.vediodownload.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteSelected(
    items: SnapshotStateList<HistoryItem>,
    selected: SnapshotStateList<Long>,
    context: Context,
    toDelete: List<HistoryItem>,
    multiSelect: MutableState<Boolean>,
) {
    val deleted = withContext(Dispatchers.IO) {
        deleteItems(context, toDelete)
    }
    // Remove the selected rows from the on-screen list whatever the deleted count.
    items.removeAll { it.id in selected }
    // Clearing must come after the removeAll, since removeAll reads selected to decide which rows
    // go.
    selected.clear()
    multiSelect.value = false
    // This toast formats the deleted count, not a size.
    if (deleted > 0) Toast.makeText(
        context,
        context.getString(R.string.history_deleted_toast, deleted),
        Toast.LENGTH_SHORT,
    ).show()
}
