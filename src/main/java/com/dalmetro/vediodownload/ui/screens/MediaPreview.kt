package com.dalmetro.vediodownload.ui.screens

/**
 * Every field defaults to empty or zero, so MediaPreview() is a blank preview.
 */
data class MediaPreview(
    val coverUrl: String = "",
    val authorName: String = "",
    val authorAvatarUrl: String = "",
    val description: String = "",
    val imageCount: Int = 0,
    val videoUrl: String = "",
    val imageUrls: String = "",       // 图片 URL 列表
    val liveVideoUrls: String = "",   // Live 视频 URL 列表
    val liveCoverUrls: String = ""    // Live 封面 URL 列表
)
