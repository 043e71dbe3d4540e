/*
 * Downloads selected live photos by doubling each selected position into a media index, skipping
 * any that fall past the profile's media types.
 */
package com.dalmetro.vediodownload.ui.screens

import com.dalmetro.vediodownload.douyin.AwemeProfile

import kotlinx.coroutines.delay

internal suspend fun downloadSelectedLivePhotos(
    indices: List<Int>,
    profile: AwemeProfile,
    model: DownloadViewModel
) {
    // Example: selections 0, 1 and 3 become media indices 0, 2 and 6.
    val livePhotoIndices = indices.map { idx -> idx * 2 }
    livePhotoIndices.forEachIndexed { i, index ->
        if (index < profile.imageMediaTypes().size) {
            model.downloadOne(profile, index)
            if (i < livePhotoIndices.lastIndex) delay(800)
        }
    }
}
