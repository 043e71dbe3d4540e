package com.dalmetro.vediodownload

import android.os.Looper
import android.provider.MediaStore
import java.time.Duration
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalmetro.vediodownload.stubs.PlatformServer
import com.dalmetro.vediodownload.stubs.PlatformServer.Companion as P
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The author tab from MainActivity with the stand-ins: parse, work-link fallback, errors, the batch downloads. */
@RunWith(RobolectricTestRunner::class)
class AuthorTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private var server: PlatformServer? = null

    @After
    fun close() = stopStandIns(server)

    /** Nodes of the page in view (the pager keeps all five composed side by side). */
    private val shown = SemanticsMatcher("in view") {
        it.positionInRoot.x >= 0 && it.positionInRoot.x < it.layoutInfo.coordinates.findRootCoordinates().size.width
    }

    /** Waits for [check], moving the main looper's clock on (the batch's 800 ms pauses are delays on it). */
    private fun waitFor(timeout: Long = 20_000, check: () -> Boolean) = rule.waitUntil(timeout) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        check()
    }

    /** Types [link] into the author tab's field, taps 解析 and waits for [shown] text. */
    private fun parse(link: String, text: String = "共 ${P.AUTHOR_WORK_COUNT} 个作品") {
        if (server == null) {
            server = startStandIns()
            launchMain()
        }
        rule.onAllNodesWithText("作者").onLast().performClick()
        rule.onNode(hasSetTextAction() and shown).apply { performTextClearance(); performTextInput(link) }
        rule.onNode(hasText("解析") and shown).performClick()
        waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Under Robolectric (no touch mode) focus moves to the Live tab's field when the author's leaves, and the pager follows.
        rule.onAllNodesWithText("作者").onLast().performClick()
    }

    /** Taps a work row or the switch row (the tab bar lies over the lower screen, so by its action). */
    private fun tap(text: String) = rule.onNode(hasText(text) and shown).performSemanticsAction(SemanticsActions.OnClick)

    /** Taps [button] (scrolled above the tab bar), then 继续. */
    private fun confirm(button: String) {
        if (button.startsWith("下载所选")) rule.onNodeWithContentDescription(button).performClick() else {
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and shown)
                .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 300f) }
            rule.onNodeWithText(button).performClick()
        }
        rule.onNodeWithText("继续").performClick()
    }

    /** [confirm]s [button]; waits for a toast starting with [done]; saved rows per folder. */
    private fun download(button: String, done: String = "下载完成"): Map<String, Int> {
        confirm(button)
        waitFor(90_000) { ShadowToast.getTextOfLatestToast()?.startsWith(done) == true }
        val rows = mutableMapOf<String, Int>()
        ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver.query(
            MediaStore.Files.getContentUri("external"), arrayOf("relative_path", "_size"), null, null, null
        )!!.use { while (it.moveToNext()) { assertTrue(it.getLong(1) > 0); rows.merge(it.getString(0), 1, Int::plus) } }
        return rows
    }

    @Test
    fun authorLinksShowHeaderAndEveryWork() {
        parse(P.AUTHOR_PAGE_LINK)
        rule.onAllNodes(hasText(P.AUTHOR_NICKNAME) and shown).assertCountEquals(2)
        for (text in listOf(P.VIDEO_DESC, P.IMAGE_DESC, P.LIVE_DESC)) rule.onNode(hasText(text, substring = true) and shown).assertExists()
        for (type in listOf("图集", "Live 图")) rule.onNode(hasText(type) and shown).assertExists()
        rule.onNodeWithContentDescription("解析新作者").performClick()
        rule.onNodeWithText("请粘贴作者主页链接开始解析").assertExists()
        parse(P.AUTHOR_SHARE_LINK)
        rule.onNode(hasText(P.LIVE_DESC, substring = true) and shown).assertExists()
    }

    @Test
    fun workLinkShowsItsAuthor() {
        parse(P.VIDEO_SHARE_TEXT)
        rule.onNode(hasText(P.IMAGE_DESC, substring = true) and shown).assertExists()
    }

    @Test
    fun badLinkUnknownWorkAndEmptyAuthorShowTheirErrors() {
        parse("https://example.com/user/${P.AUTHOR_SEC_UID}", "链接格式不正确")
        parse(P.UNKNOWN_WORK_LINK, "无法解析该作品")
        parse("https://www.douyin.com/user/nobody", "该作者未发布任何作品")
    }

    @Test
    fun downloadAllSavesEveryWork() {
        parse(P.AUTHOR_PAGE_LINK)
        val rows = download("下载作者全部作品")
        assertEquals("下载完成：9 个文件", ShadowToast.getTextOfLatestToast())
        assertEquals(mapOf("Movies/DouyinDownloader/" to 2, "Pictures/DouyinDownloader/Pictures/" to 5,
            "Movies/DouyinDownloader/LivePicturesMovies/" to 2), rows)
    }

    @Test
    fun batchStartedWhileOneRunsInTheBackgroundJoinsIt() {
        parse(P.AUTHOR_PAGE_LINK)
        confirm("下载作者全部作品")
        rule.onNodeWithText("后台下载").performClick()
        // The closing dialog hands the focus back, and the pager follows it away from the author tab.
        rule.onAllNodesWithText("作者").onLast().performClick()
        // The list is still scrolled, so the button is tapped where it lies.
        rule.onNodeWithText("下载纯视频").performClick()
        rule.onNodeWithText("继续").performClick()
        waitFor(90_000) { ShadowToast.getTextOfLatestToast()?.startsWith("下载完成") == true }
        assertEquals("下载完成：11 个文件", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoOnlySavesTheVideoWorks() {
        parse(P.AUTHOR_PAGE_LINK)
        assertEquals(mapOf("Movies/DouyinDownloader/" to 2), download("下载纯视频"))
    }

    @Test
    fun selectedWorksSaveJustTheirs() {
        parse(P.AUTHOR_PAGE_LINK)
        tap(P.VIDEO_DESC)
        tap(P.IMAGE_DESC)
        rule.onNodeWithText("已选择 2 项").assertExists()
        assertEquals(mapOf("Movies/DouyinDownloader/" to 1, "Pictures/DouyinDownloader/Pictures/" to 3), download("下载所选 2 个作品"))
    }

    @Test
    fun autoComposeTurnsLiveItemsIntoMotionPhotos() {
        parse(P.AUTHOR_PAGE_LINK)
        tap("自动合成 Live 图")
        tap(P.LIVE_DESC)
        assertEquals(mapOf("Pictures/LivePhotos/" to 2), download("下载所选 1 个作品", "已合成"))
        assertEquals("已合成 2 张 Live 图", ShadowToast.getTextOfLatestToast())
    }
}
