/*
 * Checks the Motion Photo files produced by two paths: the Live tab's download-all and
 * download-selected buttons, and the compose tool opened from settings. saved lists every row the
 * media provider holds in insertion order, and photos narrows that to Pictures/LivePhotos/.
 * assertMotionPhoto takes a saved file apart: the XMP segment, the cover JPEG and the trailing
 * MP4. The tool tests insert source files with media and answer the tool's pickers through pick.
 * They also check that the tool refuses a missing video, a non-H.264 video and an unreadable one.
 * server is set inside each test so close can stop whatever was started.
 */
package com.dalmetro.vediodownload

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalmetro.vediodownload.stubs.PlatformServer
import com.dalmetro.vediodownload.stubs.PlatformServer.Companion as P
import com.dalmetro.vediodownload.ui.screens.DownloadViewModel
import com.dalmetro.vediodownload.ui.screens.LiveComposeSession
import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Live photos composed into Motion Photos, from the Live tab and from the tool in Settings. */
@RunWith(RobolectricTestRunner::class)
class LiveComposeTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var server: PlatformServer? = null
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Fixture bytes read relative to the working directory, the same files the stub server serves.
     */
    private fun served(name: String) = File("stubs/platform/media/$name").readBytes()

    @After fun close() = stopStandIns(server)

    private fun await(what: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); what() }
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String, scroll: Boolean = true) = rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    /** Every file the media provider holds, as (relative path, file). */
    private fun saved(): List<Pair<String, File>> =
        app.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf("relative_path", "_data"), null, null, "_id")!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to File(c.getString(1)) else null }.toList() }

    private fun photos() = saved().filter { it.first == "Pictures/LivePhotos/" }.map { it.second }

    /** A Motion Photo: SOI, the XMP APP1 giving the MP4's length, the cover's other segments, then [video]. Returns the JPEG. */
    private fun assertMotionPhoto(f: File, video: ByteArray, cover: ByteArray? = null): ByteArray {
        val b = f.readBytes()
        // Big-endian 16-bit read: the bytes FF D8 give 0xFFD8.
        fun u16(i: Int) = (b[i].toInt() and 0xFF shl 8) or (b[i + 1].toInt() and 0xFF)
        // The file must start with SOI, then an APP1 marker.
        assertEquals(listOf(0xFFD8, 0xFFE1), listOf(u16(0), u16(2)))
        // The APP1 length field at offsets 4–5 counts itself but not the marker. A length of
        // 0x0200 therefore puts the segment end at 4 + 512 = 516, and the payload runs from 6 to
        // that end.
        val end = 4 + u16(4)
        val app1 = String(b, 6, end - 6)
        assertTrue(app1.startsWith("http://ns.adobe.com/xap/1.0/\u0000<x:xmpmeta"))
        assertTrue(app1.trimEnd().endsWith("</x:xmpmeta>"))
        // The length declared for the video/mp4 item must equal the MP4's size, and that many
        // bytes end the file.
        val length = Regex("""Item:Mime="video/mp4"[^>]*Item:Length="(\d+)"""").find(app1)!!.groupValues[1].toInt()
        assertEquals(video.size, length)
        // The micro-video offset equals that length; it is measured back from the end of the file.
        assertTrue(app1.contains("""GCamera:MotionPhoto="1"""") && app1.contains("""GCamera:MicroVideoOffset="$length""""))
        assertArrayEquals(video, b.copyOfRange(b.size - length, b.size))
        // The cover is rebuilt by putting SOI back in front of everything between the APP1 end and
        // the video. With a cover given, this must equal the cover byte for byte.
        val jpeg = b.copyOfRange(0, 2) + b.copyOfRange(end, b.size - length)
        // The last two bytes before the video must be the JPEG EOI marker.
        assertEquals(0xFFD9, u16(b.size - length - 2))
        cover?.let { assertArrayEquals(it, jpeg) }
        return jpeg
    }

    @Test
    fun liveTabComposesAllThenSelected() {
        server = startStandIns()
        // As on a phone, so focus does not jump to another tab's field (and page there) when a field goes.
        val scenario = launchMain()
        rule.onNodeWithText("📸").performClick()
        lateinit var vm: DownloadViewModel
        // The Live tab's view model, stored under the key "live_view_model".
        scenario.onActivity { vm = ViewModelProvider(it)["live_view_model", DownloadViewModel::class.java] }
        // LiveScreen shows the compose dialog while the session is active and not sent to the background.
        val dialogs = mutableListOf<LiveComposeSession>()
        // With Dispatchers.Unconfined, each state emission is collected at once, so every session
        // the dialog would show is recorded. watch is cancelled at the end of the test.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            vm.uiState.collect { s -> s.compose?.takeIf { it.active && !it.dialogDismissed }?.let(dialogs::add) }
        }
        // Index 2 picks the Live page's field and 解析 button, since all three pages are composed at
        // once.
        rule.onAllNodes(hasSetTextAction())[2].performTextInput(P.LIVE_SHARE_TEXT)
        rule.onAllNodesWithText("解析")[2].performClick()
        await { shows("下载全部Live图") }
        click("下载全部Live图")
        click("继续", scroll = false)
        await { ShadowToast.getTextOfLatestToast() == "合成完成：2 张 Live 图" }
        assertEquals(2, dialogs.first().total)
        // The downloaded halves are gone; only the two Motion Photos stay.
        assertEquals(2, saved().size)
        // Files in _id order pair with green.jpg and blue.jpg; both embed the same clip.mp4.
        photos().zip(listOf("green.jpg", "blue.jpg")).forEach { (f, cover) -> assertMotionPhoto(f, served("clip.mp4"), served(cover)) }

        // Selection mode; choosing item 2 makes the button read 下载所选Live图 (1).
        click("选择")
        rule.onNodeWithContentDescription("Live 图 2").performClick()
        click("下载所选Live图 (1)")
        await { ShadowToast.getTextOfLatestToast() == "合成完成：1 张 Live 图" }
        assertEquals(3, saved().size)
        // The new third file carries item 2's cover, blue.jpg, and the dialog's last session
        // counted a single item.
        assertMotionPhoto(photos()[2], served("clip.mp4"), served("blue.jpg"))
        assertEquals(1, dialogs.last().total)
        watch.cancel()
    }

    private fun openTool(): ActivityScenario<MainActivity> {
        server = startStandIns()
        val scenario = launchMain()
        rule.onNodeWithText("⚙️").performClick()
        click("打开 Live 合成")
        // Advances the Compose main clock by one second after opening the tool, before any tap.
        rule.mainClock.advanceTimeBy(1_000)
        return scenario
    }

    private fun media(collection: Uri, name: String, bytes: ByteArray): Uri {
        // Inserted under DCIM/ and then filled with the given bytes, so the tool reads it like a
        // gallery file.
        val values = ContentValues().apply { put("_display_name", name); put("relative_path", "DCIM/") }
        return app.contentResolver.insert(collection, values)!!.also { uri -> app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }
    }

    /** Taps [button] and answers the picker it opens with [uri]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, button: String, uri: Uri) {
        click(button)
        // Answers the activity the button started for a result with RESULT_OK and the given URI.
        // It errors if the button started none.
        scenario.onActivity { a -> shadowOf(a).run { receiveResult((nextStartedActivityForResult ?: error("no picker from $button")).intent, Activity.RESULT_OK, Intent().setData(uri)) } }
    }

    // Tall enough that no button sits under the floating tab bar.
    @Config(qualifiers = "h1400dp")
    @Test
    fun toolComposesPickedVideoWithCoverThenWithItsFrame() {
        val scenario = openTool()
        pick(scenario, "选择视频", media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", served("clip.mp4")))
        pick(scenario, "选择封面", media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "red.jpg", served("red.jpg")))
        click("开始合成")
        // One toast and the 再合成一张 button mark the first compose as done.
        await { ShadowToast.shownToastCount() == 1 && shows("再合成一张") }
        assertEquals("Live 图已保存到相册", ShadowToast.getTextOfLatestToast())
        assertMotionPhoto(photos().single(), served("clip.mp4"), served("red.jpg"))

        // With the cover removed, the second compose takes its cover from the video.
        click("移除封面")
        click("开始合成")
        await { ShadowToast.shownToastCount() == 2 && shows("再合成一张") }
        // No cover is passed, so only the structure and the video are checked. The returned JPEG
        // must decode to the clip's 64×64 frame.
        val frame = assertMotionPhoto(photos()[1], served("clip.mp4"))
        val bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.size)
        assertEquals(listOf(64, 64), listOf(bitmap.width, bitmap.height))
    }

    @Config(qualifiers = "h1400dp")
    @Test
    fun toolRefusesNoVideoNonH264AndAVideoWithoutFrame() {
        val scenario = openTool()
        // Composing with no video picked shows the missing-video dialog.
        click("开始合成")
        await { shows("请先选择一个视频文件") }
        click("知道了")

        val mpeg4 = File(app.cacheDir, "mpeg4.mp4")
        // Needs ffmpeg on the PATH: it writes five 64×64 frames encoded as MPEG-4 Part 2.
        ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=10", "-frames:v", "5",
            "-c:v", "mpeg4", "-y", mpeg4.path).inheritIO().start().waitFor()
        val uri = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "mpeg4.mp4", mpeg4.readBytes())
        // Robolectric's MediaExtractor reads no file: it is told what this one holds, found by the descriptor's path.
        DataSource.setFileDescriptorTransform { fd, _ -> Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fdNumber(fd))).toString() }
        // The last saved row is the mpeg4.mp4 just inserted. Its one track is declared as
        // video/mp4v-es, which the tool must refuse as not H.264.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(saved().last().second.path), MediaFormat.createVideoFormat("video/mp4v-es", 64, 64), ByteArray(0))
        pick(scenario, "选择视频", uri)
        click("开始合成")
        await { shows("该视频无法合成Live图，因为视频非H.264编码！") }
        click("知道了")

        // bad.mp4 holds plain text and has no registered track, so composing fails and no photo is
        // saved.
        pick(scenario, "更换视频", media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "bad.mp4", "not a video".toByteArray()))
        click("开始合成")
        await { shows("合成失败，请重试") }
        assertTrue(photos().isEmpty())
    }

    /**
     * Reads FileDescriptor's private int field fd through reflection.
     */
    private fun fdNumber(fd: FileDescriptor) = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
}
