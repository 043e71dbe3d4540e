/*
 * Plays one video full-screen and covers it with a cover image until the player reports that it is
 * prepared. The activity reads the video and cover URLs from intent extras, turns on immersive
 * full-screen and keep-screen-on, and composes VideoPlayerContent. That composable hosts a
 * VideoView through AndroidView and publishes it in videoViewRef once it is built. Playback state
 * lives in isPlaying, which togglePlay and the completion listener change and the play/pause icon
 * reads. Both close controls share one stop action.
 */
package com.dalmetro.vediodownload.ui.player

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.VideoView
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import coil.compose.AsyncImage

class VideoPlayerActivity : AppCompatActivity() {
    
    /**
     * A single URL, not a "|||"-joined list; empty when the extra is missing.
     */
    private var videoUrl = ""
    private var coverUrl = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传递的视频URL和封面URL
        videoUrl = intent.getStringExtra("video_url") ?: ""
        coverUrl = intent.getStringExtra("cover_url") ?: ""
        
        // 设置全屏显示
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Keeps the display awake during playback; onDestroy clears it again along with
        // FLAG_FULLSCREEN.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        
        setContent {
            VideoPlayerContent(
                videoUrl = videoUrl,
                coverUrl = coverUrl,
                onClose = { finish() }
            )
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

@Composable
fun VideoPlayerContent(videoUrl: String, coverUrl: String, onClose: () -> Unit) {
    val videoViewRef = remember { mutableStateOf<VideoView?>(null) }
    // Starts true because the factory calls start() right away, so the first icon offered is
    // pause.
    val isPlaying = remember { mutableStateOf(true) }
    // 封面盖在视频上，直到视频准备好开始播放
    var started by remember { mutableStateOf(false) }
    // Built on every composition and shared by the top close icon and the bottom close text
    // button.
    val stop = VideoStopAction(onClose, videoViewRef)

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once for this AndroidView and no update block is given, so the view
        // keeps the first videoUrl and its listeners.
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    // Setting started recomposes the Box and drops the cover overlay below.
                    setOnPreparedListener { started = true }
                    setOnCompletionListener { isPlaying.value = false }
                    setOnErrorListener(VideoPlayerErrorListener(ctx, isPlaying))
                    setVideoURI(Uri.parse(videoUrl))
                    start()
                    // Published last, after the listeners and start(). Until then videoViewRef is
                    // null and togglePlay returns without doing anything.
                    videoViewRef.value = this
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        if (!started) {
            // Composed after the AndroidView, so it covers the video surface.
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        IconButton(
            onClick = stop,
            modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp),
            content = VideoPlayerCloseButtons.icon
        )
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reading isPlaying.value here ties the icon and its description to the playback
            // state, so both recompose when it flips.
            IconButton(onClick = VideoTogglePlayAction(videoViewRef, isPlaying)) {
                Icon(
                    if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                    if (isPlaying.value) "暂停" else "播放",
                    tint = Color.White
                )
            }
            TextButton(
                onClick = stop,
                colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                content = VideoPlayerCloseButtons.label
            )
        }
    }
}

internal fun togglePlay(videoViewRef: MutableState<VideoView?>, isPlaying: MutableState<Boolean>) {
    // Null before the VideoView factory has run, so an early tap does nothing.
    val videoView = videoViewRef.value ?: return
    if (isPlaying.value) videoView.pause() else videoView.start()
    // Flipped after the call: true pauses and becomes false, and false starts and becomes true.
    isPlaying.value = !isPlaying.value
}
