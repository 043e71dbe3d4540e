package com.dalmetro.vediodownload.ui.player

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

class LivePhotoPreviewActivity : AppCompatActivity() {
    
    private var imageUrls = ""
    private var videoUrls = ""
    private var coverUrls = ""
    private var startIndex = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传递的图片、视频和封面数据
        imageUrls = intent.getStringExtra("image_urls") ?: ""
        // Each missing extra becomes an empty string, so all three values arrive non-null even
        // when only some are sent.
        videoUrls = intent.getStringExtra("video_urls") ?: ""
        coverUrls = intent.getStringExtra("cover_urls") ?: ""
        // Defaults to 0 when absent; it is not checked against any of the three lists here.
        startIndex = intent.getIntExtra("current_index", 0)
        
        // 设置全屏显示
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Lets the content draw under the system bars, which the flags below then hide.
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
