/*
 * Downloads each image/video pair in order, storing the captured URIs into the matching
 * pendingComposePairs entry, with 800 ms pauses between downloads.
 */
package com.dalmetro.vediodownload.ui.screens

import com.dalmetro.vediodownload.douyin.AwemeProfile
import com.dalmetro.vediodownload.douyin.MediaType
import kotlinx.coroutines.delay

internal suspend fun DownloadViewModel.runLivePhotoFlow(pairs: List<Pair<Int, Int>>, profile: AwemeProfile) {
    pairs.forEachIndexed { i, pair ->
        val imageIndex = pair.first
        val videoIndex = pair.second
        downloadOneCaptured(profile, imageIndex, MediaType.IMAGE) { uri ->
            if (i < pendingComposePairs.size) pendingComposePairs[i] = pendingComposePairs[i].copy(coverUri = uri)
        }
        // Skips the pause only for the last pair when the video index directly follows the image;
        // for example, a last pair of (4, 5) runs back to back, but (4, 7) waits.
        if (i < pairs.lastIndex || videoIndex != imageIndex + 1) delay(800)
        downloadOneCaptured(profile, videoIndex, MediaType.LIVE_VIDEO) { uri ->
            if (i < pendingComposePairs.size) pendingComposePairs[i] = pendingComposePairs[i].copy(videoUri = uri)
        }
        if (i < pairs.lastIndex) delay(800)
    }
}
