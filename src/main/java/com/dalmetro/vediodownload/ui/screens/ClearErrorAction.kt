/*
 * Click callback that asks the view model to clear its current error.
 */
package com.dalmetro.vediodownload.ui.screens

internal class ClearErrorAction(
    private val viewModel: LivePhotoComposeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
