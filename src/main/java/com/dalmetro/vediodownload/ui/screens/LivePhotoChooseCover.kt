package com.dalmetro.vediodownload.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LivePhotoChooseCover(
    private val coverPickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        coverPickerLauncher.launch("image/*")
    }
}
