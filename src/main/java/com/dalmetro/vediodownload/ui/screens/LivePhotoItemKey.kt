/*
 * Adapts an item-based key function to lookup by list index.
 */
package com.dalmetro.vediodownload.ui.screens

class LivePhotoItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
