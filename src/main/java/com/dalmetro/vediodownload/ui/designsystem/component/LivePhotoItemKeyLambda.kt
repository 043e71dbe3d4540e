/*
 * Builds each item key by calling key with the index and items[index].
 */
package com.dalmetro.vediodownload.ui.designsystem.component

internal class LivePhotoItemKeyLambda(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
