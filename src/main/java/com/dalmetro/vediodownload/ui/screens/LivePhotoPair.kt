/*
 * Pairs an optional image and video history item under one base name.
 */
package com.dalmetro.vediodownload.ui.screens

data class LivePhotoPair(
    val baseName: String,
    val image: HistoryItem?,
    val video: HistoryItem?
) {
    /**
     * Falls back to the video, and is null when both are absent.
     */
    val cover: HistoryItem? get() = image ?: video
}
