/*
 * Drives MainActivity end to end against the stub server from startStandIns, then checks the
 * download-history lists under settings. Each test downloads through a real tab with download,
 * opens a list with openHistory, taps a row and checks the chooser intent with assertChooserFor.
 * It then clears the list or deletes from it. files reads the storage folders straight from disk,
 * so a deletion is confirmed on the files as well as in the list. tap and shown restrict clicks to
 * the page actually on screen, because the pager keeps the other pages composed.
 */
package com.dalmetro.vediodownload

import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore.Images
import android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY
import android.provider.MediaStore.Video
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.dalmetro.vediodownload.stubs.PlatformServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Downloads through the real tabs, then the history lists of 设置 → 下载记录. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp") // tall enough that no button lies under the tab bar
class HistoryTest {
    /**
     * Empty rule: the activity is started by launchMain in setUp, not by the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: PlatformServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The parent of the public Movies directory is the storage root, so files can resolve paths
     * such as "Movies/DouyinDownloader" against it.
     */
    private val storage get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).parentFile!!

    @Before fun setUp() { server = startStandIns(); launchMain() }
    @After fun tearDown() = stopStandIns(server)

    /**
     * A node counts as shown when its x position lies inside the root's width. Pages of the pager
     * that are off screen sit at negative x or beyond the width. The root is found by following
     * parents to the last one.
     */
    private val shown = SemanticsMatcher("in the current page") { n ->
        n.positionInRoot.x >= 0f && n.positionInRoot.x < generateSequence(n) { it.parent }.last().size.width
    }

    private fun tap(text: String, last: Boolean = false) {
        // Matches leave out nodes that also carry the 📹 or 🖼️ label. last picks the final match
        // where the same text appears more than once, as with 下载记录.
        val n = rule.onAllNodes(hasText(text) and shown and !hasText("📹") and !hasText("🖼️")).run { if (last) onLast() else onFirst() }
        n.performClick()
    }

    /**
     * Every poll advances the main looper by 100 ms so posted work and toasts run; it gives up
     * after 30 s.
     */
    private fun await(done: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    private fun awaitToast(text: String) = await { ShadowToast.getTextOfLatestToast() == text }

    /**
     * A null share reuses what the tab already parsed, as the second Live download does. The
     * appearance of buttons[0] marks the parse as finished.
     */
    private fun download(tab: String, share: String?, vararg buttons: String, toast: String) {
        rule.onNode(hasText(tab)).performClick()
        if (share != null) {
            rule.onAllNodes(hasSetTextAction() and shown).onFirst().performTextInput(share)
            tap("解析")
        }
        await { rule.onAllNodesWithText(buttons[0]).fetchSemanticsNodes().isNotEmpty() }
        // Clears earlier toasts so awaitToast can only match one raised by this download.
        ShadowToast.reset()
        buttons.forEach { tap(it) }
        awaitToast(toast)
    }

    private fun openHistory(list: String) {
        rule.onNode(hasText("⚙️")).performClick()
        tap("下载记录", last = true)
        tap(list)
        // The list is only asserted on once its loading text is gone.
        await { rule.onAllNodesWithText("加载中…").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Expects an ACTION_CHOOSER wrapping an ACTION_VIEW intent. Its data is the content URI built
     * from the row's _id, found by display name, with the given MIME type and the read-permission
     * flag set. Only that flag bit is compared, so other flags do not matter.
     */
    private fun assertChooserFor(name: String, type: String) {
        val chooser = shadowOf(app).nextStartedActivity
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val collection = if (type.startsWith("video")) Video.Media.getContentUri(VOLUME_EXTERNAL_PRIMARY) else Images.Media.getContentUri(VOLUME_EXTERNAL_PRIMARY)
        val id = app.contentResolver.query(collection, arrayOf("_id"), "_display_name = ?", arrayOf(name), null)!!.use { it.moveToFirst(); it.getLong(0) }
        assertEquals(
            listOf(Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, ContentUris.withAppendedId(collection, id), type, Intent.FLAG_GRANT_READ_URI_PERMISSION),
            listOf(chooser.action, view.action, view.data, view.type, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    private fun deleteAll(row: String, toast: String) {
        // A long press enters selection mode. 全选 and 删除所选 then lead to a confirmation, and 删除
        // carries it out.
        rule.onNode(hasText(row)).performTouchInput { longClick() }
        tap("全选")
        tap("删除所选")
        // Reset just before confirming, so the awaited toast is the deletion count.
        ShadowToast.reset()
        tap("删除")
        awaitToast(toast)
        rule.onNodeWithText("暂无记录").assertExists()
    }

    /**
     * Only regular files, sorted by name; a missing folder gives an empty list through orEmpty.
     */
    private fun files(dir: String) = File(storage, dir).listFiles().orEmpty().filter { it.isFile }.map { it.name }.sorted()

    @Test
    fun videoListOpensTheSavedVideoAndClearAllEmptiesIt() {
        download("📹", PlatformServer.VIDEO_SHARE_TEXT, "下载视频", toast = "下载完成：1 个文件")
        openHistory("视频")
        // The row must show both the file name and its size, 2.8 KB.
        rule.onNode(hasText("小站旅行记_海边的日落 #旅行.mp4") and hasText("2.8 KB")).performClick()
        assertChooserFor("小站旅行记_海边的日落 #旅行.mp4", "video/mp4")

        rule.onNodeWithContentDescription("返回").performClick()
        tap("清空全部记录")
        tap("删除")
        // Clearing all is checked on disk first, then the 视频 list is reopened until it shows its
        // empty text.
        await { files("Movies/DouyinDownloader").isEmpty() }
        tap("视频")
        await { rule.onAllNodesWithText("暂无记录").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun imageListDeletesTheSelectedImagesAndTheirFiles() {
        // 继续 confirms the multi-image download; three files are saved.
        download("🖼️", PlatformServer.IMAGE_SHARE_TEXT, "下载全部图片", "继续", toast = "下载完成：3 个文件")
        openHistory("图片")
        val names = (1..3).map { "小站旅行记_三张色卡_$it.jpg" }
        names.forEach { rule.onNode(hasText(it)).assertExists() }
        rule.onNode(hasText(names[0])).performClick()
        assertChooserFor(names[0], "image/jpeg")

        // 全选 covers all three rows, so the toast counts 3 and the covers folder ends up empty.
        deleteAll(names[0], "已删除：3")
        assertEquals(emptyList<String>(), files("Pictures/DouyinDownloader/Pictures"))
    }

    @Test
    fun liveListPairsEachCoverWithItsVideo() {
        // Covers and videos are downloaded separately, two files each, and the Live list joins
        // them into two rows.
        download("📸", PlatformServer.LIVE_SHARE_TEXT, "仅下载封面", "继续", toast = "下载完成：2 个文件")
        download("📸", null, "仅下载视频", "继续", toast = "下载完成：2 个文件")
        openHistory("Live 图")
        // Each row's size is its video's (2918 B) plus its cover's.
        for (video in listOf("小站旅行记_两张 Live 图_2", "小站旅行记_两张 Live 图_4")) {
            rule.onNode(hasText(video) and hasText("图片 + 视频") and hasText("3.1 KB")).assertExists()
        }
        rule.onNode(hasText("小站旅行记_两张 Live 图_2")).performClick()
        assertChooserFor("小站旅行记_两张 Live 图_2.mp4", "video/mp4")

        // Deleting a Live row removes both halves, so two rows give 已删除：4 and both folders are
        // emptied.
        deleteAll("小站旅行记_两张 Live 图_2", "已删除：4")
        assertEquals(emptyList<String>(), files("Pictures/DouyinDownloader/Pictures") + files("Movies/DouyinDownloader/LivePicturesMovies"))
    }

    @Test
    fun composedListShowsTheMotionPhotos() {
        // Composing saves two Motion Photos in Pictures/LivePhotos. Their names are read from
        // disk, since the test does not fix them.
        download("📸", PlatformServer.LIVE_SHARE_TEXT, "下载全部Live图", "继续", toast = "合成完成：2 张 Live 图")
        openHistory("合成的 Live 图")
        val names = files("Pictures/LivePhotos")
        assertEquals(2, names.size)
        names.forEach { rule.onNode(hasText(it)).assertExists() }
        rule.onNode(hasText(names[0])).performClick()
        assertChooserFor(names[0], "image/jpeg")
    }
}
