package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import android.net.Uri
import com.dalmetro.vediodownload.util.MediaOpener

// The type comes from the provider that holds the item.
internal fun openExternal(context: Context, uri: Uri, name: String) =
    MediaOpener.openWithChooser(context, uri, context.contentResolver.getType(uri), name)
