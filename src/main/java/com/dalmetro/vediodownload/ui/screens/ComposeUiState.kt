/*
 * Immutable compose-screen state holding the chosen video and cover URIs, quality (BALANCED by
 * default), an optional resize, progress, messages and the saved path.
 */
package com.dalmetro.vediodownload.ui.screens

import android.net.Uri

data class ComposeUiState(
    val videoUri: Uri? = null,
    val coverUri: Uri? = null,
    val quality: ComposeQuality = ComposeQuality.BALANCED,
    val resize: String? = null,
    val isComposing: Boolean = false,
    val progress: Int = 0,
    val message: String = "",
    val errorMessage: String? = null,
    val savedPath: String? = null
)
