/*
 * Click callback that clears the chosen cover by setting it to null.
 */
package com.dalmetro.vediodownload.ui.screens

internal class ClearCoverUri(
    private val viewModel: LivePhotoComposeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.setCoverUri(null)
    }
}
