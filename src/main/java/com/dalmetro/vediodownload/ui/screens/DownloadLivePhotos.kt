/*
 * Downloads the profile items at the given indices in list order, pausing 800 ms between downloads
 * but not after the last.
 */
package com.dalmetro.vediodownload.ui.screens

import com.dalmetro.vediodownload.douyin.AwemeProfile

import kotlinx.coroutines.delay

internal suspend fun downloadLivePhotos(
    indices: List<Int>,
    model: DownloadViewModel,
    profile: AwemeProfile
) {
    indices.forEachIndexed { i, index ->
        model.downloadOne(profile, index)
        if (i < indices.lastIndex) delay(800)
    }
}
