/*
 * Content type function that gives null for every item.
 */
package com.dalmetro.vediodownload.ui.screens

object LivePhotoNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
