/*
 * Exercises the parse step of the video, image and Live tabs through MainActivity and the stub
 * server. start launches both, with a cookie that can be set empty. parse selects a tab, replaces
 * the text in that page's field and taps its 解析 button. It can wait for a text to appear, then
 * returns the page's DownloadViewModel so tests can check the preview state as well as the screen.
 * The page index picks both the field and the view-model key.
 */
package com.dalmetro.vediodownload

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.dalmetro.vediodownload.stubs.PlatformServer
import com.dalmetro.vediodownload.stubs.PlatformServer.Companion as P
import com.dalmetro.vediodownload.ui.screens.DownloadUiState
import com.dalmetro.vediodownload.ui.screens.DownloadViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The parse step of the video, image and Live tabs, from MainActivity with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ParseTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private var server: PlatformServer? = null
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = stopStandIns(server)

    /**
     * An empty cookie is passed to startStandIns to test the no-cookie path.
     */
    private fun start(cookie: String = "sessionid=test") {
        server = startStandIns(cookie)
        scenario = launchMain()
    }

    /** On tab [tab] (page [page]): types [text], taps 解析, waits for [shown]; the tab's view model. */
    private fun parse(tab: String, page: Int, text: String, shown: String?): DownloadViewModel {
        // onLast picks the tab when its label appears more than once.
        rule.onAllNodesWithText(tab).onLast().performClick()
        // Replacing rather than appending the text lets one test parse twice on the same page.
        rule.onAllNodes(hasSetTextAction())[page].performTextReplacement(text)
        rule.onAllNodesWithText("解析")[page].performClick()
        // A null shown skips the wait, for parses expected to do nothing but toast.
        if (shown != null) rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty()
        }
        var vm: DownloadViewModel? = null
        // Page 0, 1 and 2 map to the keys video_view_model, image_view_model and live_view_model.
        val key = listOf("video", "image", "live")[page] + "_view_model"
        scenario.onActivity { vm = ViewModelProvider(it)[key, DownloadViewModel::class.java] }
        return vm!!
    }

    @Test
    fun videoTabShowsVideoCard() {
        start()
        val preview = parse("视频", 0, P.VIDEO_SHARE_TEXT, P.VIDEO_DESC).uiState.value.preview!!
        rule.onNodeWithText(P.AUTHOR_NICKNAME).assertExists()
        rule.onNodeWithContentDescription("视频封面").assertExists()
        rule.onNodeWithContentDescription("播放").assertExists()
        // Preview URLs point at the stub server's media paths for the work's id.
        assertEquals("${server!!.baseUrl}/media/${P.VIDEO_ID}/blue.jpg", preview.coverUrl)
        assertEquals("${server!!.baseUrl}/media/${P.VIDEO_ID}/clip.mp4", preview.videoUrl)
    }

    @Test
    fun imageTabShowsThreeImages() {
        start()
        parse("图片", 1, P.IMAGE_SHARE_TEXT, P.IMAGE_DESC)
        rule.onNodeWithText("1/3").assertExists()
        rule.onNodeWithText("共 3 张图").assertExists()
        for (i in 1..3) rule.onNodeWithContentDescription("缩略图 $i").assertExists()
    }

    @Test
    fun liveTabShowsTwoLiveItems() {
        start()
        val preview = parse("Live", 2, P.LIVE_SHARE_LINK, P.LIVE_DESC).uiState.value.preview!!
        rule.onNodeWithText("LIVE 1/2").assertExists()
        rule.onNodeWithText("共 2 张 Live 图").assertExists()
        // Live video URLs are joined with "|||"; two pieces mean two Live items.
        assertEquals(2, preview.liveVideoUrls.split("|||").size)
        // For a Live work, the cover URLs are the same string as the image URLs.
        assertEquals(preview.imageUrls, preview.liveCoverUrls)
    }

    @Test
    fun badTextAndUnknownWorkShowTheirErrors() {
        start()
        // A link that is not a share link fails before any lookup; an unknown work fails after it.
        parse("视频", 0, "看看 https://example.com/video/1", "链接格式不正确，请粘贴完整的抖音分享文案或链接")
        parse("视频", 0, P.UNKNOWN_WORK_LINK, "无法解析该作品，可能已删除、设为私密或所在地区不可访问")
    }

    @Test
    fun withoutCookieParseOnlyToasts() {
        start(cookie = "")
        // The same link is used on all three tabs; each must only toast.
        for ((page, tab) in listOf("视频", "图片", "Live").withIndex()) {
            ShadowToast.reset()
            val vm = parse(tab, page, P.VIDEO_SHARE_LINK, null)
            assertEquals("请先在设置页设置 Cookie", ShadowToast.getTextOfLatestToast())
            // The state must equal a fresh DownloadUiState with just the typed url set, so nothing
            // else changed.
            assertEquals(DownloadUiState(url = P.VIDEO_SHARE_LINK), vm.uiState.value)
        }
    }
}
