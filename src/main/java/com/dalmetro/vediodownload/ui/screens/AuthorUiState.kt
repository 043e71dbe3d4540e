/*
 * The immutable state of the author screen. Its defaults describe the moment before parsing:
 * nothing is loading, and there is no error, preview, works or selection.
 */
package com.dalmetro.vediodownload.ui.screens

import com.dalmetro.vediodownload.douyin.AwemeProfile

/**
 * Changes are made with copy(), so each change yields a new value. Because selectedIndices is a
 * Set, an index can appear in it only once.
 */
data class AuthorUiState(
    val url: String = "",
    val loading: Boolean = false,
    val statusMessage: String = "正在解析作者主页...",
    val errorMessage: String? = null,
    val preview: AuthorPreview? = null,
    val works: List<AwemeProfile> = emptyList(),
    val isSelectionMode: Boolean = false,
    val selectedIndices: Set<Int> = emptySet(),
    val confirmTarget: String? = null,
    val batch: BatchSession? = null,
    val compose: ComposeSession? = null,
    val autoComposeLive: Boolean = false,
    val liveVideoCount: Int = 0,
)
