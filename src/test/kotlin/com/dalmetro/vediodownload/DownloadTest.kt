/*
 * Drives MainActivity through the Compose rule against a PlatformServer, then checks toasts, the
 * single notification and the saved MediaStore rows with their bytes. parse must come first in
 * each test because it starts the server and the activity, and close stops the server afterwards.
 * Waits pump the main looper, so delayed work in the download queue can run; hold keeps the server
 * busy so the progress dialog can be seen mid-download.
 */
package com.dalmetro.vediodownload

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ContentUris
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalmetro.vediodownload.stubs.PlatformServer
import com.dalmetro.vediodownload.stubs.PlatformServer.Companion as P
import java.io.File
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Saving to the gallery from the video, image and Live tabs, from MainActivity with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: PlatformServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = stopStandIns(server)

    /**
     * single() fails unless exactly one notification exists. The key defaults to the title.
     */
    private fun notice(key: String = "android.title") = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.single().extras.getCharSequence(key).toString()

    /** Saved (not pending) rows as "relative_path + name" to their bytes. */
    private fun saved(): Map<String, ByteArray> = app.contentResolver.query(MediaStore.Files.getContentUri("external"),
        arrayOf("_id", "relative_path", "_display_name"), "is_pending = 0", null, "_display_name").use { c ->
        generateSequence { if (c!!.moveToNext()) c else null }.associate {
            // Rows still marked pending are left out, and the rows come back sorted by display
            // name.
            val uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), it.getLong(0))
            it.getString(1) + it.getString(2) to app.contentResolver.openInputStream(uri)!!.use { s -> s.readBytes() }
        }
    }

    /**
     * Expected bytes are read from the server's media files, relative to the working directory.
     */
    private fun media(name: String) = File("stubs/platform/media/$name").readBytes()
    private val dir = "Pictures/DouyinDownloader/Pictures/${P.AUTHOR_NICKNAME}_${P.IMAGE_DESC}"

    /** Opens tab [page], parses [text] and waits for the download button [button]. */
    private fun parse(tab: String, page: Int, text: String, button: String) {
        server = startStandIns()
        // Notification permission is granted, so notice() finds the download notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // As on a phone, so focus does not move to the video tab's field (and page there) when a field goes.
        scenario = launchMain()
        rule.onAllNodesWithText(tab).onLast().performClick()
        // The pager keeps every tab composed, so the index picks the field and button in tab
        // order: 0 video, 1 image, 2 Live.
        rule.onAllNodes(hasSetTextAction())[page].performTextInput(text)
        rule.onAllNodesWithText("解析")[page].performClick()
        waitFor { rule.onAllNodesWithText(button).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * With the default step 0, queued looper tasks run but the clock does not move; the timeout is
     * 20 seconds.
     */
    private fun waitFor(step: Long = 0, done: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        done()
    }

    private fun waitToast(text: String) = waitFor(100) { ShadowToast.getTextOfLatestToast() == text }

    /** Holds the server's one request thread with an unfinished request until closed: downloads wait. */
    private fun hold() = java.net.URI(server.baseUrl).let { Socket(it.host, it.port) }.apply {
        // A request line with no blank line after it keeps the server reading headers.
        getOutputStream().write("GET / HTTP/1.1\r\n".toByteArray())
        // The pause lets the server take this connection before any download starts.
        Thread.sleep(300)
    }

    /** Clicks [text], scrolled into view first unless it is in a dialog. */
    private fun click(text: String, inDialog: Boolean = false) =
        rule.onAllNodesWithText(text).onLast().apply { if (!inDialog) performScrollTo() }.performClick()

    /**
     * The dialog is found by its background-download button text.
     */
    private fun dialogShown() = rule.onAllNodesWithText("后台下载").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun videoTabSavesOneNamedFileWithDialogThatComesBackOnResume() {
        parse("视频", 0, P.VIDEO_SHARE_TEXT, "下载视频")
        hold().use {
            click("下载视频")
            waitFor { dialogShown() }
            rule.onNodeWithText("文件 1 / 1").assertExists()
            assertEquals("正在下载 (1/1)", notice())
            click("后台下载", true)
            waitFor { !dialogShown() }
            // Going to CREATED and back to RESUMED acts like leaving and reopening the app; the
            // running download must bring the dialog back.
            scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            waitFor { dialogShown() }
        }
        waitToast("下载完成：1 个文件")
        assertEquals("下载完成", notice())
        // single() makes sure exactly one file was saved.
        val file = saved().entries.single()
        assertEquals("Movies/DouyinDownloader/${P.AUTHOR_NICKNAME}_${P.VIDEO_DESC}.mp4", file.key)
        assertArrayEquals(media("clip.mp4"), file.value)
        assertFalse(dialogShown())
    }

    @Test
    fun imageTabDownloadsAllAfterConfirm() {
        parse("图片", 1, P.IMAGE_SHARE_TEXT, "下载全部图片")
        click("下载全部图片")
        click("继续", true)
        waitToast("下载完成：3 个文件")
        // The images of one work are saved with suffixes _1 to _3 in one folder.
        assertEquals(listOf("${dir}_1.jpg", "${dir}_2.jpg", "${dir}_3.jpg"), saved().keys.sorted())
        assertArrayEquals(media("green.jpg"), saved()["${dir}_2.jpg"])
    }

    @Test
    fun imageSelectionDownloadsJustTheSelected() {
        parse("图片", 1, P.IMAGE_SHARE_TEXT, "下载全部图片")
        click("选择")
        // Images 1 and 3 are selected, so image 2 must not be saved.
        for (i in listOf(1, 3)) rule.onNodeWithContentDescription("图片 $i").performScrollTo().performClick()
        click("下载所选图片 (2)")
        waitToast("下载完成：2 个文件")
        assertEquals(mapOf("${dir}_1.jpg" to "red.jpg", "${dir}_3.jpg" to "blue.jpg").mapValues { media(it.value).toList() },
            saved().mapValues { it.value.toList() })
    }

    @Test
    fun liveTabSavesCoversOrVideos() {
        parse("Live", 2, P.LIVE_SHARE_LINK, "仅下载封面")
        click("仅下载封面")
        click("继续", true)
        waitToast("下载完成：2 个文件")
        click("仅下载视频")
        click("继续", true)
        // The second batch's toast is waited for by count, because its text matches the first.
        waitFor(100) { ShadowToast.shownToastCount() == 2 }
        val name = "${P.AUTHOR_NICKNAME}_${P.LIVE_DESC}"
        val movies = "Movies/DouyinDownloader/LivePicturesMovies/$name"
        // Covers go to Pictures with odd suffixes and clips to the Live movies folder with even
        // suffixes.
        assertEquals(listOf("${movies}_2.mp4", "${movies}_4.mp4", "Pictures/DouyinDownloader/Pictures/${name}_1.jpg",
            "Pictures/DouyinDownloader/Pictures/${name}_3.jpg"), saved().keys.sorted())
        assertArrayEquals(media("clip.mp4"), saved()["${movies}_4.mp4"])
    }

    @Test
    fun refusedMediaCountsFailures() {
        parse("图片", 1, P.IMAGE_SHARE_TEXT, "下载全部图片")
        click("下载全部图片")
        click("继续", true)
        // The next image starts 800 ms of looper time after the first; idle() leaves that clock still.
        repeat(1000) { if (saved().isEmpty()) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(20) } }
        // Once the first image is saved, the server refuses this work's media, so the two
        // remaining images fail.
        server.refusedMedia += P.IMAGE_ID
        waitToast("下载完成：1 个成功，2 个失败")
        assertEquals(1, saved().size)
        assertEquals("1 个成功，2 个失败", notice("android.text"))
    }
}
