/*
 * Cover and video URIs of one live photo; either may be null.
 */
package com.dalmetro.vediodownload.ui.screens

import android.net.Uri

data class LiveComposePair(
    val coverUri: Uri? = null,
    val videoUri: Uri? = null,
)
