/*
 * Radio-button callback that passes the quality captured at construction to the view model.
 */
package com.dalmetro.vediodownload.ui.screens

internal class SetQualityOnRadioClick(
    private val viewModel: LivePhotoComposeViewModel,
    private val quality: ComposeQuality
) : () -> Unit {
    override fun invoke() {
        viewModel.setQuality(quality)
    }
}
