package com.dalmetro.vediodownload.ui.screens

// Maps a list index to the content type of the item at that index.
private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must lie within items; a null result means no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
