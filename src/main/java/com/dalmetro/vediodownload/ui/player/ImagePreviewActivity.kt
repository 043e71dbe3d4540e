package com.dalmetro.vediodownload.ui.player

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

class ImagePreviewActivity : AppCompatActivity() {
    
    /**
     * A missing extra becomes an empty string, so the content always receives a non-null value.
     */
    private var imageUrls = ""
    private var startIndex = 0
    

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传递的图片URL列表和起始索引
        imageUrls = intent.getStringExtra("image_urls") ?: ""
        // Defaults to 0 when absent and is passed on unchecked, so a negative or too-large index
        // reaches ImagePreviewContent as is.
        startIndex = intent.getIntExtra("current_index", 0)
        
        // 设置全屏显示
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With immersive sticky, a swipe shows the bars briefly and they hide again.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        
        setContent {
            ImagePreviewContent(
                imageUrls = imageUrls,
                startIndex = startIndex,
                onClose = { finish() }
            )
        }
    }
    
}
