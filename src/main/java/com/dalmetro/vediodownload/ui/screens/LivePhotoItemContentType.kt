/*
 * Adapts an item-based content type function to a list index.
 */
package com.dalmetro.vediodownload.ui.screens

class LivePhotoItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
