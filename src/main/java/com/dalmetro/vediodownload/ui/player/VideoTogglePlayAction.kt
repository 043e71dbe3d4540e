/*
 * Zero-argument callback that passes the shared VideoView reference and playing flag to togglePlay
 * on each invocation.
 */
package com.dalmetro.vediodownload.ui.player

import android.widget.VideoView
import androidx.compose.runtime.MutableState

internal class VideoTogglePlayAction(
    private val videoViewRef: MutableState<VideoView?>,
    private val isPlaying: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        togglePlay(videoViewRef, isPlaying)
    }
}
