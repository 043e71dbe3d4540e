/*
 * Loads a category's history items by handing straight off to scanCategory.
 */
package com.dalmetro.vediodownload.ui.screens

import android.content.Context

internal fun loadCategory(context: Context, category: HistoryCategory): List<HistoryItem> =
    scanCategory(context, category)
