/*
 * Downloads the selected profile indices one by one in list order, waiting 800 ms between
 * downloads and none after the last.
 */
package com.dalmetro.vediodownload.ui.screens

import com.dalmetro.vediodownload.douyin.AwemeProfile

import kotlinx.coroutines.delay

internal suspend fun downloadSelectedImages(
    indices: List<Int>,
    model: DownloadViewModel,
    profile: AwemeProfile
) {
    indices.forEachIndexed { i, index ->
        model.downloadOne(profile, index)
        if (i < indices.lastIndex) delay(800)
    }
}
