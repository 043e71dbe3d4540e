package com.dalmetro.vediodownload.ui.screens

// Uses the item id as the lazy list key.
internal object HistoryItemKey : (HistoryItem) -> Any { override fun invoke(item: HistoryItem): Any = item.id }
