/*
 * Stops the held VideoView if one is set, then runs the finish callback, which runs even when the
 * reference is null.
 */
package com.dalmetro.vediodownload.ui.player

import android.widget.VideoView
import androidx.compose.runtime.MutableState

internal class VideoStopAction(
    private val onFinish: () -> Unit,
    private val videoViewRef: MutableState<VideoView?>,
) : () -> Unit {
    override fun invoke() {
        videoViewRef.value?.stopPlayback()
        onFinish()
    }
}
