/*
 * Downloads each profile item by index, one per url, pausing 800 ms between downloads but not
 * after the last.
 */
package com.dalmetro.vediodownload.ui.screens

import com.dalmetro.vediodownload.douyin.AwemeProfile

import kotlinx.coroutines.delay

internal suspend fun downloadAllImages(
    urls: List<String>,
    model: DownloadViewModel,
    profile: AwemeProfile
) {
    // Only the url count is used here; the url strings themselves are never read.
    urls.indices.forEach { index ->
        model.downloadOne(profile, index)
        if (index < urls.lastIndex) delay(800)
    }
}
