package com.dalmetro.vediodownload.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LivePhotoChooseVideo(
    private val videoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        videoPickerLauncher.launch("video/*")
    }
}
