package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * A frame near the start of the video, or null when it cannot be read.
 */
internal fun extractVideoFrame(context: Context, uri: Uri): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        retriever.frameAtTime
    } catch (_: Exception) {
        null
    } finally {
        retriever.release()
    }
}
