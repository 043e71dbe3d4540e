/*
 * Gives every in-range index a null content type; out-of-range indexes throw on items[index].
 */
package com.dalmetro.vediodownload.ui.designsystem.component

internal class ImagePreviewCardContentTypeLambda(
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
