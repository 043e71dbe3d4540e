/*
 * Selects all images by passing only the number of imageUrls to the view model, not the URLs
 * themselves.
 */
package com.dalmetro.vediodownload.ui.screens

internal class SelectAllImagesAction(
    private val viewModel: DownloadViewModel,
    private val imageUrls: List<String>,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectAllImages(imageUrls.size)
    }
}
