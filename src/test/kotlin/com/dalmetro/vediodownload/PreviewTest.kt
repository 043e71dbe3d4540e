/*
 * Opens the three viewers with the intents the tabs start, and checks what each viewer shows and
 * plays. openFromTab parses on a tab and taps through to a viewer. It captures the intent that was
 * started and closes MainActivity, so each viewer is then launched on its own with that intent.
 * videoView searches the window's view tree, so playback state is read from Robolectric's
 * VideoView shadow.
 */
package com.dalmetro.vediodownload

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalmetro.vediodownload.stubs.PlatformServer
import com.dalmetro.vediodownload.stubs.PlatformServer.Companion as P
import com.dalmetro.vediodownload.ui.player.ImagePreviewActivity
import com.dalmetro.vediodownload.ui.player.LivePhotoPreviewActivity
import com.dalmetro.vediodownload.ui.player.VideoPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

/** The three viewers, opened with the intents the video, image and Live tabs start. */
@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private var server: PlatformServer? = null

    @After
    fun close() { server?.close() }

    /** Parses [text] on tab [page], taps [taps] in turn and returns the activity intent the last tap starts. */
    private fun openFromTab(tab: String, page: Int, text: String, shown: String, vararg taps: String): Intent {
        server = startStandIns()
        val main = launchMain()
        rule.onAllNodesWithText(tab).onLast().performClick()
        rule.onAllNodes(hasSetTextAction())[page].performTextInput(text)
        rule.onAllNodesWithText("解析")[page].performClick()
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty()
        }
        // Each tapped node's parent is scrolled into view first, then the node itself.
        for (t in taps) rule.onNodeWithContentDescription(t).apply { onParent().performScrollTo() }.performScrollTo().performClick()
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        main.close()
        return intent
    }

    /**
     * Depth-first search: the view itself if it is a VideoView, else the first match among its
     * children; null when there is none.
     */
    private fun View.videoView(): VideoView? =
        this as? VideoView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).videoView() } }

    /**
     * Fails if the activity's window holds no VideoView.
     */
    private fun <A : Activity> ActivityScenario<A>.video(): ShadowVideoView {
        var v: VideoView? = null
        onActivity { v = it.window.decorView.videoView() }
        return shadowOf(v!!)
    }

    @Test
    fun videoCardPlaysTogglesAndCloses() {
        val intent = openFromTab("视频", 0, P.VIDEO_SHARE_TEXT, P.VIDEO_DESC, "播放")
        val base = server!!.baseUrl
        // The 播放 tap starts VideoPlayerActivity with the cover URL as an extra. The clip URL is
        // checked on the player itself.
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("$base/media/${P.VIDEO_ID}/blue.jpg", intent.getStringExtra("cover_url"))
        val player = ActivityScenario.launch<VideoPlayerActivity>(intent)
        val video = player.video()
        assertEquals("$base/media/${P.VIDEO_ID}/clip.mp4", video.videoURIString)
        // Playback starts on launch. The 暂停 and 播放 buttons toggle it, and 关闭 stops the video and
        // finishes the activity.
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        rule.onNodeWithContentDescription("暂停").performClick()
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        rule.onNodeWithContentDescription("播放").performClick()
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        rule.onNodeWithText("关闭").performClick()
        assertEquals(ShadowVideoView.STOP, video.currentVideoState)
        player.onActivity { assertTrue(it.isFinishing) }
        player.close()
    }

    @Test
    fun imageCardOpensViewerAtTappedImageAndSwipes() {
        val intent = openFromTab("图片", 1, P.IMAGE_SHARE_TEXT, P.IMAGE_DESC, "缩略图 2", "图片 2")
        // Tapping image 2 sends the zero-based index 1.
        assertEquals(1, intent.getIntExtra("current_index", -1))
        ActivityScenario.launch<ImagePreviewActivity>(intent).use {
            rule.onNodeWithText("2 / 3").assertExists()
            rule.onNodeWithContentDescription("图片 2").assertExists()
            // A left swipe moves from 2 / 3 to 3 / 3.
            rule.onRoot().performTouchInput { swipeLeft() }
            rule.onNodeWithText("3 / 3").assertExists()
        }
    }

    @Test
    fun viewerKeepsIndexInRangeAndDropsEmptyPieces() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ImagePreviewActivity::class.java)
            .putExtra("image_urls", "http://a/1.jpg||||||http://a/2.jpg|||").putExtra("current_index", 9)
        ActivityScenario.launch<ImagePreviewActivity>(intent).use { rule.onNodeWithText("2 / 2").assertExists() }
    }

    @Test
    fun liveCardOpensViewerAtTappedItemAndPlaysItsVideo() {
        val intent = openFromTab("Live", 2, P.LIVE_SHARE_TEXT, P.LIVE_DESC, "Live 缩略图 2", "图片 2")
        assertEquals(1, intent.getIntExtra("current_index", -1))
        ActivityScenario.launch<LivePhotoPreviewActivity>(intent).use { viewer ->
            rule.onNodeWithText("2 / 2").assertExists()
            rule.onNodeWithContentDescription("Live 图 2").assertExists()
            // Playing hides the still image and starts the item's clip.mp4.
            rule.onNodeWithContentDescription("播放").performClick()
            rule.onNodeWithContentDescription("Live 图 2").assertDoesNotExist()
            val video = viewer.video()
            assertEquals("${server!!.baseUrl}/media/${P.LIVE_ID}/clip.mp4", video.videoURIString)
            assertEquals(ShadowVideoView.START, video.currentVideoState)
        }
    }
}
