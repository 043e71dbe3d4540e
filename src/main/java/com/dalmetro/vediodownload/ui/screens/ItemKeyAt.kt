package com.dalmetro.vediodownload.ui.screens

// Maps a list index to the key of the item at that index.
private class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * index must lie within items, and the key returned is never null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
