/*
 * Immutable download-job record keyed by work and URL indices, with optional live-pair index and
 * role defaulting to null.
 */
package com.dalmetro.vediodownload.ui.screens

import com.dalmetro.vediodownload.douyin.MediaType

internal data class DownloadTask(
    val taskId: Int,
    val workIndex: Int,
    val urlIndex: Int,
    val overrideType: MediaType,
    val livePairIndex: Int? = null,
    val role: LivePairRole? = null,
)
