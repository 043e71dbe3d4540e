/*
 * Callable object that ends selection mode on the view model whenever it is invoked.
 */
package com.dalmetro.vediodownload.ui.screens

internal class ExitSelectionModeAction(
    private val viewModel: DownloadViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.exitSelectionMode()
    }
}
