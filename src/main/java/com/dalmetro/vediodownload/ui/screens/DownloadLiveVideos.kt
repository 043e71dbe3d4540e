/*
 * Downloads the given profile indices as live video media, in list order, with an 800 ms pause
 * between consecutive downloads.
 */
package com.dalmetro.vediodownload.ui.screens

import com.dalmetro.vediodownload.douyin.AwemeProfile
import com.dalmetro.vediodownload.douyin.MediaType

import kotlinx.coroutines.delay

internal suspend fun downloadLiveVideos(
    indices: List<Int>,
    model: DownloadViewModel,
    profile: AwemeProfile
) {
    indices.forEachIndexed { i, index ->
        model.downloadOne(profile, index, MediaType.LIVE_VIDEO)
        if (i < indices.lastIndex) delay(800)
    }
}
