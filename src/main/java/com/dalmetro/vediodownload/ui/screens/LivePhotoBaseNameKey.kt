/*
 * Keys each live photo pair by its base name.
 */
package com.dalmetro.vediodownload.ui.screens

internal object LivePhotoBaseNameKey : (LivePhotoPair) -> Any {
    override fun invoke(pair: LivePhotoPair): Any = pair.baseName
}
