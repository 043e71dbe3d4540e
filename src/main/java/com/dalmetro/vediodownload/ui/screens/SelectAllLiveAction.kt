/*
 * No-argument callback that selects all live items through the view model.
 */
package com.dalmetro.vediodownload.ui.screens

internal class SelectAllLiveAction(
    private val viewModel: DownloadViewModel,
    private val imageUrls: List<String>
) : () -> Unit {
    override fun invoke() {
        // Only the count of the captured URL list reaches the view model, not the URLs themselves.
        viewModel.selectAllLive(imageUrls.size)
    }
}
