package com.dalmetro.vediodownload.ui.screens

import android.content.Context

/**
 * Deletes each item's MediaStore row, and with it the file, and returns how many rows went.
 */
internal fun deleteItems(context: Context, items: List<HistoryItem>): Int = items.sumOf { item ->
    runCatching { context.contentResolver.delete(item.uri, null, null) }.getOrDefault(0)
}
