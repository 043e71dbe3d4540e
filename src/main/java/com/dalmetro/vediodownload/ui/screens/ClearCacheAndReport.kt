/*
 * Clears the app cache, and the downloads too when the checkbox state is set, on the IO
 * dispatcher. It then refreshes the two size states, drops the clearing flag, and shows a long
 * toast with the byte counts the clear calls returned.
 */
package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.util.toReadableSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCacheAndReport(
    context: Context,
    clearDownloadsChecked: MutableState<Boolean>,
    appCacheBytes: MutableState<Long>,
    downloadBytes: MutableState<Long>,
    clearing: MutableState<Boolean>,
) {
    val appBytes = withContext(Dispatchers.IO) { freeAppCache(context) }
    // With the box unchecked, downloads are left alone and their reported count is 0.
    val downloadsBytes = if (clearDownloadsChecked.value) {
        withContext(Dispatchers.IO) { freeDownloads(context) }
    } else {
        0L
    }

    // Reloads the sizes after both clears, writing them into the two states through setters.
    refreshCacheInfo(context, { appCacheBytes.value = it }, { downloadBytes.value = it })
    // Reset only after the clears and the refresh have finished.
    clearing.value = false

    // The toast format depends on the checkbox: two sizes if downloads were included, otherwise
    // one.
    val message = if (clearDownloadsChecked.value) {
        context.getString(
            R.string.cache_cleared_with_downloads_toast,
            appBytes.toReadableSize(),
            downloadsBytes.toReadableSize(),
        )
    } else {
        context.getString(R.string.cache_cleared_toast, appBytes.toReadableSize())
    }

    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
