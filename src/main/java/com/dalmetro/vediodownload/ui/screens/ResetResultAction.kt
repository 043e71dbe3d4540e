/*
 * Resets the screen after a result by clearing success, video and cover.
 */
package com.dalmetro.vediodownload.ui.screens

internal class ResetResultAction(
    private val viewModel: LivePhotoComposeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearSuccess()
        viewModel.setVideoUri(null)
        viewModel.setCoverUri(null)
    }
}
