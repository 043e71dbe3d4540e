/*
 * One saved media entry shown in history, tagged with its category.
 */
package com.dalmetro.vediodownload.ui.screens

import android.net.Uri

data class HistoryItem(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val dateAddedMillis: Long,
    val sizeBytes: Long,
    val category: HistoryCategory
)
