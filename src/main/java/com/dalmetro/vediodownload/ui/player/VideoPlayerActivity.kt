package com.dalmetro.vediodownload.ui.player

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

class VideoPlayerActivity : AppCompatActivity() {
    
    private var videoUrl = ""
    private var coverUrl = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传递的视频URL和封面URL
        videoUrl = intent.getStringExtra("video_url") ?: ""
        // A missing URL becomes an empty string, not null; nothing here checks that a video URL
        // was actually sent.
        coverUrl = intent.getStringExtra("cover_url") ?: ""
        
        // 设置全屏显示
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Stops the screen from dimming or locking while this window is shown during playback.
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
    
    /**
     * Clears both flags set in onCreate after the base class has finished its own teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
