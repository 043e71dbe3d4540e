/*
 * Hands app cache clearing to CacheManager and returns its Long result unchanged.
 */
package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import com.dalmetro.vediodownload.util.CacheManager

internal suspend fun freeAppCache(context: Context): Long = CacheManager.clearAppCache(context)
