/*
 * Calls DouyinDownloader and DouyinHosts directly against a PlatformServer that runs for each
 * test. The tests cover link detection, the link forms that resolve to a work id, the fields and
 * per-item media types of video, image and Live works, author lists across pages, and which
 * exception each bad input raises. A second client with no cookie covers the failed fetches.
 */
package com.dalmetro.vediodownload

import com.dalmetro.vediodownload.douyin.DouyinDownloader
import com.dalmetro.vediodownload.douyin.DouyinHosts
import com.dalmetro.vediodownload.douyin.MediaType.IMAGE
import com.dalmetro.vediodownload.douyin.MediaType.LIVE_VIDEO
import com.dalmetro.vediodownload.douyin.MediaType.VIDEO
import com.dalmetro.vediodownload.douyin.exception.AwemeDetailFetchException
import com.dalmetro.vediodownload.douyin.exception.WorkListFetchException
import com.dalmetro.vediodownload.stubs.PlatformServer
import com.dalmetro.vediodownload.stubs.PlatformServer.Companion as P
import com.dalmetro.vediodownload.util.looksLikeDouyinShareLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The douyin client's link rules and error paths against the platform stand-in. */
@RunWith(RobolectricTestRunner::class)
class DouyinClientTest {
    /**
     * The server is started for each test instance and closed after it.
     */
    private val server = PlatformServer.start()
    private val client = DouyinDownloader("sessionid=test")

    @After
    fun close() = server.close()

    @Test
    fun linkRules() {
        // Scheme and host match case-insensitively, and both call forms of the extension value are
        // checked.
        assertTrue(P.IMAGE_SHARE_TEXT.looksLikeDouyinShareLink() && looksLikeDouyinShareLink("HTTPS://www.DouYin.com/user/x"))
        // A foreign host is rejected, and so is a link with no scheme.
        assertFalse("看看 https://example.com/video/1".looksLikeDouyinShareLink() || looksLikeDouyinShareLink("v.douyin.com/abc"))
        assertEquals(P.VIDEO_SHARE_LINK, DouyinDownloader.findLink(P.VIDEO_SHARE_TEXT))
        // The link is cut out of text with no spaces around it, and its trailing slash is kept.
        assertEquals("https://v.douyin.com/Ab1/", DouyinDownloader.findLink("复制https://v.douyin.com/Ab1/复制此链接"))
        // Page, share, discover and share-text forms must all give the same id; the link is the
        // assertion message.
        for (link in listOf("https://www.douyin.com/video/${P.VIDEO_ID}", "https://www.iesdouyin.com/share/video/${P.VIDEO_ID}/?x=1",
                "https://www.douyin.com/discover?modal_id=${P.VIDEO_ID}", P.VIDEO_SHARE_TEXT)) {
            assertEquals(link, P.VIDEO_ID, client.collectWorkInfo(link).awemeId())
        }
        assertEquals(P.IMAGE_ID, client.collectWorkInfo("https://www.douyin.com/note/${P.IMAGE_ID}").awemeId())
        // While the server runs, the CDN host is routed to its base URL with path and query kept;
        // other hosts pass unchanged.
        assertEquals("${server.baseUrl}/x?a=1", DouyinHosts.route("https://p3-sign.douyinpic.com/x?a=1"))
        assertEquals("https://example.com/x", DouyinHosts.route("https://example.com/x"))
        // Once the server is closed, route leaves even a platform host unchanged.
        server.close()
        assertEquals("https://www.douyin.com/x", DouyinHosts.route("https://www.douyin.com/x"))
    }

    @Test
    fun profilesListItemsWithTheirTypes() {
        val video = client.collectWorkInfo(P.VIDEO_SHARE_LINK)
        // distinct leaves a single VIDEO only if the work type and the first item's type agree.
        assertEquals(listOf(VIDEO), listOf(video.mediaType(), video.mediaTypeAt(0)).distinct())
        assertEquals(listOf(P.AUTHOR_NICKNAME, P.AUTHOR_SEC_UID, "${server.baseUrl}/media/avatar/red.jpg"),
                listOf(video.authorNickname(), video.authorSecUserId(), video.authorAvatarUrl()))
        val image = client.collectWorkInfo(P.IMAGE_SHARE_LINK)
        assertEquals(List(3) { IMAGE }, image.imageMediaTypes())
        assertEquals(image.downloadUrls()[0], image.thumbnailUrl())
        val live = client.collectWorkInfo(P.LIVE_SHARE_LINK)
        // A Live work lists cover and clip in pairs, and mediaTypeAt gives LIVE_VIDEO for a clip
        // where imageMediaTypes gives VIDEO.
        assertEquals(listOf(IMAGE, VIDEO, IMAGE, VIDEO), live.imageMediaTypes())
        assertEquals(listOf(IMAGE, LIVE_VIDEO), listOf(live.mediaTypeAt(2), live.mediaTypeAt(3)))
        assertTrue(live.downloadUrls()[3].endsWith("/media/${P.LIVE_ID}/clip.mp4"))
        // A work with no description gives an empty string.
        assertEquals("", client.collectWorkInfo("https://www.douyin.com/video/${P.SECOND_VIDEO_ID}").desc())
    }

    @Test
    fun authorPageGivesEveryWorkAcrossPages() {
        val order = listOf(P.VIDEO_ID, P.IMAGE_ID, P.LIVE_ID, P.SECOND_VIDEO_ID)
        // The author page and share links must both give all four works in the same order across
        // pages.
        assertEquals(order, client.collectAccountWorksInfo(P.AUTHOR_PAGE_LINK).map { it.awemeId() })
        assertEquals(order, client.collectAccountWorksInfo(P.AUTHOR_SHARE_LINK).map { it.awemeId() })
    }

    @Test
    fun errorPaths() {
        val noCookie = DouyinDownloader(null)
        assertThrows(AwemeDetailFetchException::class.java) { client.collectWorkInfo(P.UNKNOWN_WORK_LINK) }
        assertThrows(AwemeDetailFetchException::class.java) { noCookie.collectWorkInfo(P.VIDEO_SHARE_TEXT) }
        // A work link passed as an author link fails the list fetch.
        assertThrows(WorkListFetchException::class.java) { client.collectAccountWorksInfo(P.VIDEO_SHARE_LINK) }
        assertThrows(WorkListFetchException::class.java) { noCookie.collectAccountWorksInfo(P.AUTHOR_PAGE_LINK) }
        // Text with no link, or an author link passed as a work link, is rejected before any
        // fetch.
        assertThrows(IllegalArgumentException::class.java) { client.collectWorkInfo("没有链接的文字") }
        assertThrows(IllegalArgumentException::class.java) { client.collectWorkInfo("https://www.douyin.com/user/${P.AUTHOR_SEC_UID}") }
        assertThrows(IllegalArgumentException::class.java) { client.collectAccountWorksInfo("没有链接") }
    }
}
