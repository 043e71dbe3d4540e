// Stand-in for the platform's servers (web API, share short links and media CDN), which can't be
// had here: an HTTP server on this machine serving its own small store of works. Like the platform,
// it answers an API request without a cookie with an empty body. start() points the app at it
// through DouyinHosts.BASE_URL_PROPERTY.
package com.dalmetro.vediodownload.stubs

import com.dalmetro.vediodownload.douyin.DouyinHosts
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class PlatformServer private constructor(private val server: HttpServer) : AutoCloseable {

    val baseUrl = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    /** Works whose media the server answers with 403. */
    val refusedMedia: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun close() {
        System.clearProperty(DouyinHosts.BASE_URL_PROPERTY)
        server.stop(0)
    }

    private class Item(val image: String, val video: String? = null)

    private class Work(val id: String, val desc: String, val createTime: Long, val video: String?, val items: List<Item>)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val hasCookie = !ex.requestHeaders.getFirst("Cookie").isNullOrBlank()
        when {
            path.startsWith("/aweme/v1/web/aweme/") && !hasCookie -> send(ex, 200, "", "application/json")
            path == "/aweme/v1/web/aweme/detail/" -> {
                val work = WORKS.find { it.id == query["aweme_id"] }
                send(ex, 200, """{"status_code":0,"aweme_detail":${work?.let(::json)}}""", "application/json")
            }
            path == "/aweme/v1/web/aweme/post/" -> {
                val cursor = query["max_cursor"]?.toLongOrNull() ?: 0
                val count = minOf(query["count"]?.toIntOrNull() ?: PAGE_SIZE, PAGE_SIZE)
                // Newest first; a page holds the works older than the cursor, the create time of its last one.
                val older = if (query["sec_user_id"] != AUTHOR_SEC_UID) emptyList()
                else WORKS.sortedByDescending { it.createTime }.filter { cursor == 0L || it.createTime < cursor }
                // Only AUTHOR_SEC_UID has works here; any other sec_user_id gets an empty page
                // with has_more 0, while the platform lists the works of any user. With the four
                // works and PAGE_SIZE 3, a first request (cursor 0) gets the works of times 400,
                // 300 and 200, has_more 1 and max_cursor 1_700_000_200; sending that cursor back
                // gives the last work alone, has_more 0 and max_cursor 1_700_000_100.
                val page = older.take(count)
                val hasMore = if (older.size > count) 1 else 0
                val next = page.lastOrNull()?.createTime ?: cursor
                send(ex, 200, """{"status_code":0,"aweme_list":[${page.joinToString(",", transform = ::json)}],""" +
                        """"has_more":$hasMore,"max_cursor":$next}""", "application/json")
            }
            path.startsWith("/media/") -> {
                val (work, name) = path.removePrefix("/media/").split('/', limit = 2)
                val file = File(MEDIA_DIR, name)
                when {
                    work in refusedMedia -> send(ex, 403, "", "text/plain")
                    !file.isFile -> send(ex, 404, "", "text/plain")
                    else -> send(ex, 200, file.readBytes(), if (name.endsWith(".mp4")) "video/mp4" else "image/jpeg")
                }
            }
            else -> {
                val target = SHORT_LINKS[path.trim('/')]
                if (target == null) send(ex, 404, "", "text/plain") else {
                    ex.responseHeaders.add("Location", target)
                    send(ex, 302, "", "text/html")
                }
            }
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: String, type: String) = send(ex, status, body.toByteArray(), type)

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        if (ex.requestMethod == "HEAD" || body.isEmpty()) {
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.write(body)
        }
        ex.close()
    }

    companion object {
        const val VIDEO_ID = "7301000000000000001"
        const val IMAGE_ID = "7301000000000000002"
        const val LIVE_ID = "7301000000000000003"
        const val SECOND_VIDEO_ID = "7301000000000000004"
        const val UNKNOWN_ID = "7301000000000009999"
        const val AUTHOR_SEC_UID = "MS4wLjABAAAAstandInAuthor_0001"
        const val AUTHOR_NICKNAME = "小站旅行记"
        const val VIDEO_DESC = "海边的日落 #旅行"
        const val IMAGE_DESC = "三张色卡"
        const val LIVE_DESC = "两张 Live 图"
        const val IMAGE_COUNT = 3
        const val LIVE_COUNT = 2
        /** The most works one list page holds; the author has more. */
        const val PAGE_SIZE = 3
        const val AUTHOR_WORK_COUNT = 4

        const val VIDEO_SHARE_LINK = "https://v.douyin.com/Vd1sT9k/"
        const val IMAGE_SHARE_LINK = "https://v.douyin.com/Im3gS2q/"
        const val LIVE_SHARE_LINK = "https://v.douyin.com/Lv7pH4x/"
        const val AUTHOR_SHARE_LINK = "https://v.douyin.com/Au5tR8m/"
        const val VIDEO_SHARE_TEXT = "7.43 复制打开抖音，看看【$AUTHOR_NICKNAME 的作品】$VIDEO_DESC $VIDEO_SHARE_LINK Mdn:/ 01/23 a@A.ab"
        const val IMAGE_SHARE_TEXT = "2.17 复制打开抖音，看看【$AUTHOR_NICKNAME 的图文作品】$IMAGE_DESC $IMAGE_SHARE_LINK Pqw:/ 05/11"
        const val LIVE_SHARE_TEXT = "5.02 复制打开抖音，看看【$AUTHOR_NICKNAME 的图文作品】$LIVE_DESC $LIVE_SHARE_LINK Xyz:/ 11/30"
        const val AUTHOR_PAGE_LINK = "https://www.douyin.com/user/$AUTHOR_SEC_UID"
        const val UNKNOWN_WORK_LINK = "https://www.douyin.com/video/$UNKNOWN_ID"

        /** Read from the project dir, Maven's working dir. */
        private val MEDIA_DIR = File("stubs/platform/media")
        private const val IMAGE_CDN = "https://p3-sign.douyinpic.com/media"
        private const val VIDEO_CDN = "https://v3-web.douyinvod.com/media"

        private val WORKS = listOf(
            Work(VIDEO_ID, VIDEO_DESC, 1_700_000_400, "clip.mp4", emptyList()),
            Work(IMAGE_ID, IMAGE_DESC, 1_700_000_300, null, listOf(Item("red.jpg"), Item("green.jpg"), Item("blue.jpg"))),
            Work(LIVE_ID, LIVE_DESC, 1_700_000_200, null, listOf(Item("green.jpg", "clip.mp4"), Item("blue.jpg", "clip.mp4"))),
            Work(SECOND_VIDEO_ID, "", 1_700_000_100, "clip.mp4", emptyList()),
        )

        private val SHORT_LINKS = mapOf(
            "Vd1sT9k" to "https://www.iesdouyin.com/share/video/$VIDEO_ID/?region=CN&from_ssr=1",
            "Im3gS2q" to "https://www.iesdouyin.com/share/note/$IMAGE_ID/?region=CN&from_ssr=1",
            "Lv7pH4x" to "https://www.iesdouyin.com/share/note/$LIVE_ID/?region=CN&from_ssr=1",
            "Au5tR8m" to "https://www.iesdouyin.com/share/user/$AUTHOR_SEC_UID?from_ssr=1",
        )

        private fun urls(vararg url: String) = """{"url_list":[${url.joinToString(",") { "\"$it\"" }}]}"""

        private fun json(w: Work): String {
            val images = if (w.items.isEmpty()) "null" else w.items.joinToString(",", "[", "]") {
                val live = it.video?.let { v -> """{"play_addr":${urls("$VIDEO_CDN/${w.id}/$v")}}""" }
                """{"url_list":["$IMAGE_CDN/${w.id}/${it.image}"],"video":$live}"""
            }
            val play = w.video?.let { urls("$VIDEO_CDN/${w.id}/$it") } ?: urls()
            return """{"aweme_id":"${w.id}","desc":"${w.desc}","create_time":${w.createTime},""" +
                    """"aweme_type":${if (w.items.isEmpty()) 0 else 68},""" +
                    """"author":{"nickname":"$AUTHOR_NICKNAME","sec_uid":"$AUTHOR_SEC_UID",""" +
                    """"avatar_thumb":${urls("$IMAGE_CDN/avatar/red.jpg")}},""" +
                    """"video":{"play_addr":$play,"cover":${urls("$IMAGE_CDN/${w.id}/${w.items.firstOrNull()?.image ?: "blue.jpg"}")}},""" +
                    """"images":$images}"""
        }

        /** Starts the server on a free port of this machine and points the app at it. */
        fun start(): PlatformServer {
            // Binds only the loopback address on a port the system picks, unlike the platform's
            // public hosts, so baseUrl differs on each start and is reachable only from this
            // machine.
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val platform = PlatformServer(http)
            http.createContext("/") { platform.handle(it) }
            http.start()
            System.setProperty(DouyinHosts.BASE_URL_PROPERTY, platform.baseUrl)
            return platform
        }
    }
}
