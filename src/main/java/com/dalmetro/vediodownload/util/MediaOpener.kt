package com.dalmetro.vediodownload.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object MediaOpener {
    /**
     * Offers every app that can view [uri] as [mimeType], with read access to it; [name] titles
     * the chooser.
     */
    fun openWithChooser(context: Context, uri: Uri, mimeType: String?, name: String?) {
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(view, name))
    }
}
