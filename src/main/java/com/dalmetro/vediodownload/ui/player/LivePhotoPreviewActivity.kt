/*
 * Shows Live photos full-screen; each page pairs a still with a video that plays in its place
 * after the play button is tapped. The activity reads three joined URL strings and a start index
 * from the intent, turns on immersive full-screen and composes LivePhotoPreviewContent. That
 * composable splits each string with splitUrls and indexes the three lists by page inside
 * PreviewPager. A per-page isPlaying flag chooses between a VideoView and an AsyncImage.
 */
package com.dalmetro.vediodownload.ui.player

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.VideoView
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import coil.compose.AsyncImage

class LivePhotoPreviewActivity : AppCompatActivity() {
    
    /**
     * Joined with "|||" like the other two URL fields. A missing extra becomes empty and
     * contributes no items.
     */
    private var imageUrls = ""
    private var videoUrls = ""
    private var coverUrls = ""
    private var startIndex = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传递的图片、视频和封面数据
        imageUrls = intent.getStringExtra("image_urls") ?: ""
        videoUrls = intent.getStringExtra("video_urls") ?: ""
        coverUrls = intent.getStringExtra("cover_urls") ?: ""
        startIndex = intent.getIntExtra("current_index", 0)
        
        // 设置全屏显示
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        
        setContent {
            LivePhotoPreviewContent(
                imageUrls = imageUrls,
                videoUrls = videoUrls,
                coverUrls = coverUrls,
                startIndex = startIndex,
                onClose = { finish() }
            )
        }
    }
}

/**
 * Item i pairs image i (the cover i when there is no image) with video i; the video plays in place
 * of the image on request and gives way to it again when it ends, fails or the page is left.
 */
@Composable
fun LivePhotoPreviewContent(
    imageUrls: String,
    videoUrls: String,
    coverUrls: String,
    startIndex: Int,
    onClose: () -> Unit
) {
    val images = remember(imageUrls) { splitUrls(imageUrls) }
    val videos = remember(videoUrls) { splitUrls(videoUrls) }
    val covers = remember(coverUrls) { splitUrls(coverUrls) }
    // The page count is the longer of the image and video lists. With 2 images and 3 videos there
    // are 3 pages, and page 2 shows covers[2]. Pairing is by position after empty items are
    // dropped, so the lists must line up item for item.
    PreviewPager(maxOf(images.size, videos.size), startIndex, onClose, LivePhotoPreviewCloseButton.icon) { page ->
        val video = videos.getOrNull(page)
        // Remembered inside the page, so each page has its own flag, and it starts again at false
        // whenever the pager recreates that page.
        val isPlaying = remember { mutableStateOf(false) }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Leaving this branch removes the AndroidView, whose onRelease stops playback, so only
            // a playing page holds a VideoView.
            if (video != null && isPlaying.value) {
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            // Clearing the flag swaps the page back to the still image and
                            // releases the VideoView.
                            setOnCompletionListener { isPlaying.value = false }
                            setOnErrorListener(VideoPlayerErrorListener(ctx, isPlaying))
                            // The factory runs each time the playing branch is entered, so every
                            // tap builds a fresh VideoView and starts the video from its
                            // beginning.
                            setVideoURI(Uri.parse(video))
                            start()
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { it.stopPlayback() }
                )
            } else {
                AsyncImage(
                    model = images.getOrNull(page) ?: covers.getOrNull(page),
                    contentDescription = "Live 图 ${page + 1}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                if (video != null) {
                    // Shown only on pages that have a video, centred over the image by the Box's
                    // alignment.
                    IconButton(onClick = { isPlaying.value = true }) {
                        Icon(Icons.Default.PlayArrow, "播放", tint = Color.White)
                    }
                }
            }
        }
    }
}
