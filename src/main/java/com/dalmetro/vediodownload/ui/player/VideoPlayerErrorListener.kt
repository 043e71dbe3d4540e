/*
 * Handles MediaPlayer errors by toasting the error code and clearing the shared playing flag.
 */
package com.dalmetro.vediodownload.ui.player

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class VideoPlayerErrorListener(
    private val ctx: Context,
    private val isPlaying: MutableState<Boolean>,
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
        Toast.makeText(ctx, "播放错误: $what", Toast.LENGTH_SHORT).show()
        isPlaying.value = false
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true
    }
}
