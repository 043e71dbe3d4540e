package com.dalmetro.vediodownload.ui.screens

/** 下载界面的 UI 状态 */
data class DownloadUiState(
    val url: String = "",
    val isLoading: Boolean = false,
    val loadingMessage: String = "正在解析...",
    val errorText: String? = null,
    val preview: MediaPreview? = null,
    val isVideo: Boolean = false,
    val isImage: Boolean = false,
    val isLivePhoto: Boolean = false,
    val isSelectionMode: Boolean = false,
    val selectedImageIndices: Set<Int> = emptySet(),
    val selectedLiveIndices: Set<Int> = emptySet(),
    val batch: BatchSession? = null,
    val compose: LiveComposeSession? = null
)
