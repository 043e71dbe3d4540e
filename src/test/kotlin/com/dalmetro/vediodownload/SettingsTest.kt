package com.dalmetro.vediodownload

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalmetro.vediodownload.stubs.PlatformServer
import com.dalmetro.vediodownload.stubs.PlatformServer.Companion as P
import com.dalmetro.vediodownload.stubs.prepareLooperOnStateWrites
import com.dalmetro.vediodownload.util.CookieManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Cookie by hand, cookie by login and the cache from MainActivity's settings tab, with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * This rule launches no activity itself; launchMain starts MainActivity, and the rule then
     * finds its Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private var server: PlatformServer? = null

    /**
     * server stays null when a test ends before it is started, and stopStandIns then skips closing
     * it.
     */
    @After fun close() = stopStandIns(server)

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Read through a new CookieManager on every use, so each assertion sees the value stored at
     * that moment.
     */
    private val stored get() = CookieManager(app).cookie
    private val toast get() = ShadowToast.getTextOfLatestToast()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * With sub true, a node matches when its text contains the given text. The result is a plain
     * count, 0 when nothing matches, so it can sit inside await conditions without failing.
     */
    private fun count(text: String, sub: Boolean = false) = rule.onAllNodesWithText(text, sub).fetchSemanticsNodes().size
    /**
     * Each poll runs the main Looper's pending work first, such as toasts and posted state
     * changes, before it checks the condition. It gives up after 30 s.
     */
    private fun await(what: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    /**
     * An empty cookie is saved, so every test that calls this begins with no cookie set.
     */
    private fun start() { server = startStandIns(""); launchMain(); click("⚙️") }
    /**
     * Limited to a field inside a dialog so that it does not match the share-text fields of the
     * other tabs.
     */
    private fun field() = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    @Test
    fun cookieDialogSavesCancelsAndClears() {
        start()
        click("设置 Cookie")
        field().performTextInput("sessionid=abc; ttwid=x")
        click("保存")
        assertEquals("sessionid=abc; ttwid=x", stored)
        assertEquals("Cookie 已设置", toast)
        click("设置 Cookie")
        // The dialog reopens showing the saved cookie. Text typed and then cancelled must leave
        // the stored value unchanged.
        field().assertTextContains("sessionid=abc; ttwid=x").performTextInput("zz")
        click("取消")
        assertEquals("sessionid=abc; ttwid=x", stored)

        click("📹")
        // Takes the first text field in the tree, which is taken to be the video tab's input.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(P.VIDEO_SHARE_TEXT)
        rule.onAllNodesWithText("解析")[0].performClick()
        await { count(P.VIDEO_DESC, true) > 0 }

        click("⚙️")
        click("设置 Cookie")
        click("清除")
        field().assertTextContains("")
        assertEquals("", stored)
        assertEquals("未设置 Cookie", toast)
        click("取消")
        click("📹")
        // The share text typed earlier is still in the field. With the cookie cleared, the app
        // refuses before making any request and only shows this toast.
        rule.onAllNodesWithText("解析")[0].performClick()
        assertEquals("请先在设置页设置 Cookie", toast)
    }

    @Test
    fun autoLoginTakesTheWebViewCookieOrSaysThereIsNone() {
        start()
        click("自动登录")
        // Robolectric records the started intent but does not launch it, so the test launches it
        // itself with ActivityScenario below.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(DouyinLoginActivity::class.java.name, intent.component!!.className)
        ActivityScenario.launch<DouyinLoginActivity>(intent).onActivity { a ->
            assertEquals(server!!.baseUrl, shadowOf(a.findViewById<WebView>(R.id.webView)!!).lastLoadedUrl)
            a.findViewById<View>(R.id.btnIveLoggedIn)!!.performClick()
            assertEquals("未设置 Cookie", a.findViewById<TextView>(R.id.tvStatus)!!.text.toString())
            assertFalse(a.isFinishing)
            // This puts a cookie into the platform WebView cookie store, where the login activity
            // looks for it. The second press then takes it and finishes.
            android.webkit.CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=xyz")
            a.findViewById<View>(R.id.btnIveLoggedIn)!!.performClick()
            assertTrue(a.isFinishing)
        }
        assertEquals("sessionid=xyz", stored)
        assertEquals("Cookie 已设置", toast)
    }

    private fun saved(collection: Uri, path: String, size: Int) {
        val uri = app.contentResolver.insert(collection, ContentValues().apply { put("relative_path", path); put("_display_name", "f") })!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(size)) }
    }

    @Test
    fun cacheCardShowsSizesAndClearsCacheThenDownloads() {
        // This must be in place before any state write. It is disposed at the end of the test.
        val looper = prepareLooperOnStateWrites()
        server = startStandIns()
        // 1536 bytes show as 1.50 KB (1536 / 1024).
        File(app.cacheDir, "a.bin").writeBytes(ByteArray(1536))
        // 2048 + 1024 = 3072 bytes, which shows as 3.00 KB for the downloads.
        saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/DouyinDownloader", 2048)
        saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/DouyinDownloader/Pictures", 1024)
        // The provider keeps its files under these public folders, where the test counts them
        // afterwards.
        val downloads = listOf("Movies", "Pictures").map { Environment.getExternalStoragePublicDirectory(it) }
        launchMain()
        click("⚙️")
        await { count("1.50 KB") == 1 && count("3.00 KB") == 1 }

        rule.onNodeWithText("清理缓存").performScrollTo().performClick()
        click("清理")
        // Without the download option only the cache is emptied. The cache card drops to 0 B, and
        // the downloads keep 3.00 KB and both files.
        await { toast == "已清理缓存 1.50 KB" && count("0 B") == 1 && count("3.00 KB") == 1 }
        assertEquals(0, app.cacheDir.walk().count { it.isFile })
        assertEquals(2, downloads.sumOf { d -> d.walk().count { it.isFile } })

        rule.onNodeWithText("清理缓存").performScrollTo().performClick()
        click("同时删除已下载的文件")
        click("清理")
        // The cache was already empty, so it reports 0 B. The downloads report 3.00 KB, and both
        // cards now show 0 B.
        await { toast == "已清理缓存 0 B，下载文件 3.00 KB" && count("0 B") == 2 }
        assertEquals(0, downloads.sumOf { d -> d.walk().count { it.isFile } })
        looper.dispose()
    }
}
