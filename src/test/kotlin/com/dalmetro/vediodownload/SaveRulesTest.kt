/*
 * Checks the names DownloaderBridge gives saved media, and the cases in which HttpDownloader
 * fails, against the stub server. save builds a one-work profile and runs the bridge's
 * asynchronous download. It blocks on a future until the listener fires, then reads the display
 * name of the saved row back from the provider. The HttpDownloader test downloads straight to a
 * cache file. It covers a good download, a content-type mismatch and a refused request, and checks
 * that each failure leaves no file behind.
 */
package com.dalmetro.vediodownload

import android.app.Application
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.dalmetro.vediodownload.douyin.AwemeProfile
import com.dalmetro.vediodownload.douyin.MediaType
import com.dalmetro.vediodownload.douyin.exception.FileDownloadException
import com.dalmetro.vediodownload.downloader.HttpDownloader
import com.dalmetro.vediodownload.stubs.PlatformServer
import com.dalmetro.vediodownload.stubs.PlatformServer.Companion as P
import com.dalmetro.vediodownload.util.DownloaderBridge
import java.io.File
import java.util.concurrent.CompletableFuture
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DownloaderBridge's file names and HttpDownloader's error paths, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SaveRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Started when each test instance is created and closed in close.
     */
    private val server = startStandIns()

    @After
    fun close() = server.close()

    private fun url(work: String, name: String) = "${server.baseUrl}/media/$work/$name"

    /** Saves item 0 of a work with [nick] and [desc] through the bridge; the saved row's name. */
    private fun save(nick: String, desc: String, vararg urls: String): String {
        val done = CompletableFuture<String>()
        // The media type follows the first URL's extension.
        val type = if (urls[0].endsWith(".mp4")) MediaType.VIDEO else MediaType.IMAGE
        val profile = AwemeProfile("42", desc, nick, "", "", "", type, urls.toList(), emptyList())
        // The future turns the listener callbacks into a blocking result. An onError makes
        // done.get() throw, failing the test.
        DownloaderBridge(app).download(profile, 0, "sessionid=test", null, object : DownloaderBridge.CompleteListener {
            override fun onSuccess(savedPath: String) { done.complete(savedPath) }
            override fun onError(t: Throwable) { done.completeExceptionally(t) }
        })
        // savedPath is a content URI string; its row's display name is what the test compares.
        return app.contentResolver.query(android.net.Uri.parse(done.get()), arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
    }

    @Test
    fun bridgeNamesFilesFromAuthorAndText() {
        val clip = url(P.VIDEO_ID, "clip.mp4")
        // With an empty author and text, the name falls back to douyin_ plus the work id.
        assertEquals("douyin_42.mp4", save("", "", clip))
        // Surrounding spaces are trimmed, and /, :, *, ?, ", <, >, | and tab each become _. The
        // author and text are joined with _.
        assertEquals("A_B_a_b_c_d_e_f_g_h_i_j.jpg", save(" A/B", " a/b:c*d?e\"f<g>h|i\tj ", url(P.IMAGE_ID, "red.jpg")))
        // 99 characters of text are cut to 80. A work with two URLs adds _1 for item 0.
        assertEquals("x".repeat(80) + "_1.jpg", save("", "x".repeat(99), url(P.IMAGE_ID, "red.jpg"), clip))
        // A second save of the same work is a new row beside the first, not a replacement.
        assertEquals("douyin_42 (1).mp4", save("", "", clip))
    }

    @Test
    fun httpDownloaderFailsOnHttpErrorAndWrongContent() {
        val dest = File(app.cacheDir, "out")
        val downloader = HttpDownloader(OkHttpClient(), "ua", "ref", "sessionid=test")
        var percent = 0
        // The progress callback's last percent must reach 100 once the whole clip is written.
        downloader.download(url(P.VIDEO_ID, "clip.mp4"), dest, { p, _, _ -> percent = p }, HttpDownloader.ExpectedContent.VIDEO)
        assertArrayEquals(File("stubs/platform/media/clip.mp4").readBytes(), dest.readBytes())
        assertEquals(100, percent)

        // An image URL fetched with ExpectedContent.VIDEO must throw and must leave no file at
        // dest.
        assertThrows(FileDownloadException::class.java) {
            downloader.download(url(P.IMAGE_ID, "red.jpg"), dest, null, HttpDownloader.ExpectedContent.VIDEO)
        }
        assertFalse(dest.exists())
        // Adding the work id to refusedMedia makes the server refuse its media, so the same good
        // URL now fails as well.
        server.refusedMedia += P.VIDEO_ID
        assertThrows(FileDownloadException::class.java) {
            downloader.download(url(P.VIDEO_ID, "clip.mp4"), dest, null, HttpDownloader.ExpectedContent.VIDEO)
        }
        assertFalse(dest.exists())
    }
}
