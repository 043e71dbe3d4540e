/*
 * Wraps the view model's exit from selection mode as a plain no-argument callback.
 */
package com.dalmetro.vediodownload.ui.screens

internal class ExitSelectionAction(
    private val viewModel: DownloadViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.exitSelectionMode()
    }
}
