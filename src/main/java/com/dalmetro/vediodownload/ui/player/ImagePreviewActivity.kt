/*
 * Shows a swipeable, full-screen gallery of images whose URLs arrive as one joined string in an
 * intent extra. The activity reads that string and a start index, switches the window to immersive
 * full-screen and composes ImagePreviewContent. ImagePreviewContent splits the string with
 * splitUrls and gives PreviewPager one AsyncImage per URL. PreviewPager is also used by the Live
 * photo preview, so the caller supplies the page count, the close icon and the page content.
 */
package com.dalmetro.vediodownload.ui.player

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import coil.compose.AsyncImage

class ImagePreviewActivity : AppCompatActivity() {
    
    /**
     * Holds the URLs joined with "|||". It stays empty when the extra is missing, which gives zero
     * pages.
     */
    private var imageUrls = ""
    /**
     * Not range-checked here; PreviewPager clamps it to the pages that exist.
     */
    private var startIndex = 0
    

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传递的图片URL列表和起始索引
        imageUrls = intent.getStringExtra("image_urls") ?: ""
        startIndex = intent.getIntExtra("current_index", 0)
        
        // 设置全屏显示
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Content is laid out behind the status and navigation bars, which is why the pager's
        // overlays add statusBarsPadding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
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

@Composable
fun ImagePreviewContent(imageUrls: String, startIndex: Int, onClose: () -> Unit) {
    // Keyed on imageUrls, so the string is split again only when it changes, not on every
    // recomposition.
    val urls = remember(imageUrls) { splitUrls(imageUrls) }
    PreviewPager(urls.size, startIndex, onClose, ImagePreviewCloseButton.icon) { page ->
        AsyncImage(
            model = urls[page],
            contentDescription = "图片 ${page + 1}",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

// 多个 URL 以 "|||" 拼接，拆分后去掉空项
internal fun splitUrls(joined: String) = joined.split("|||").filter { it.isNotEmpty() }

/**
 * Full-screen pager shared by the image and Live previews: opens at startIndex (kept in range),
 * shows "当前 / 总数" at the top and the close icon in the top corner.
 */
@Composable
internal fun PreviewPager(
    count: Int,
    startIndex: Int,
    onClose: () -> Unit,
    closeIcon: @Composable () -> Unit,
    pageContent: @Composable (Int) -> Unit
) {
    // Count 3 with startIndex 5 opens page 2, and a negative index opens page 0. Count 0 gives the
    // range 0..0, so it opens page 0. The trailing lambda supplies the page count.
    val pagerState = rememberPagerState(initialPage = startIndex.coerceIn(0, maxOf(count - 1, 0))) { count }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page -> pageContent(page) }
        // With no pages, currentPage is still 0, so the counter is hidden rather than showing "1 /
        // 0".
        if (count > 0) {
            Text(
                text = "${pagerState.currentPage + 1} / $count",
                color = Color.White,
                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(16.dp)
            )
        }
        // Declared after the pager, so the Box draws it on top and it receives taps over the
        // image.
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp),
            content = closeIcon
        )
    }
}
