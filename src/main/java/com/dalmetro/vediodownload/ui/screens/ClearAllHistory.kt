/*
 * Clears every download off the main thread and tells the user how much space came back, shown as
 * a readable size string.
 */
package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import android.widget.Toast
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.util.CacheManager
import com.dalmetro.vediodownload.util.toReadableSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes all downloads on the IO dispatcher and reports the freed space.
internal suspend fun clearAllHistory(context: Context) {
    val freed = withContext(Dispatchers.IO) {
        CacheManager.clearAllDownloads(context)
    }
    // A result of zero or below shows no toast, so clearing an already empty store stays silent.
    if (freed > 0L) Toast.makeText(
        context,
        context.getString(R.string.history_deleted_toast, freed.toReadableSize()),
        Toast.LENGTH_SHORT,
    ).show()
}
