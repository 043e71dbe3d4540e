package com.dalmetro.vediodownload.ui.screens

import com.dalmetro.vediodownload.douyin.AwemeProfile
import com.dalmetro.vediodownload.douyin.MediaType
import kotlinx.coroutines.delay

/** Downloads the live videos for the selected live-item [indices]; the i-th live entry sits at media index `2 * i + 1`. Waits between downloads. */
internal suspend fun DownloadViewModel.downloadSelectedLiveVideosLoop(
    indices: List<Int>,
    profile: AwemeProfile
) {
    // Live item 0 maps to media index 1, item 2 to index 5.
    val mediaIndices = indices.map { it * 2 + 1 }
    mediaIndices.forEachIndexed { i, idx ->
        if (idx < profile.imageMediaTypes().size) {
            downloadOne(profile, idx, MediaType.LIVE_VIDEO)
            // No pause follows the last selected index.
            if (i < mediaIndices.lastIndex) delay(800)
        }
    }
}
