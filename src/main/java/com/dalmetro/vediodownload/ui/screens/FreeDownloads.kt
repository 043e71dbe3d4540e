/*
 * Hands the clearing of all downloads to CacheManager and returns its Long result unchanged.
 */
package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import com.dalmetro.vediodownload.util.CacheManager

internal suspend fun freeDownloads(context: Context): Long = CacheManager.clearAllDownloads(context)
