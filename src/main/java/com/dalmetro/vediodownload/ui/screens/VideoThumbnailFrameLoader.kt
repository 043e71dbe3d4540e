package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * Block that extracts a frame from the video at [uri] for use as thumbnail.
 */
internal fun videoThumbnailFrameLoader(context: Context, uri: Uri): suspend CoroutineScope.() -> Bitmap? = {
    extractVideoFrame(context, uri)
}
