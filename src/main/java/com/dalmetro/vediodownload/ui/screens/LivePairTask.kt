package com.dalmetro.vediodownload.ui.screens

/**
 * Track a live cover + video pair
 */
internal data class LivePairTask(
    val taskId: Int,
    val workIndex: Int,
    val liveIndex: Int,
    var coverPath: String? = null,
    var videoPath: String? = null,
    var coverFailed: Boolean = false,
    var videoFailed: Boolean = false
)
