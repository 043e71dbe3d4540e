// Start harness: stands in for the device that launches the app. It starts MainActivity under
// Robolectric with the other stand-ins (the platform's server, the media provider, the WebView's
// cookie store filled as a sign-in would), prints the texts on screen and saves a screenshot to
// target/start.png. Optional steps, run in order after the start:
//   -Dharness.steps="click:设置;click:设置 Cookie;type:sessionid=abc;click:保存"
// (click: the first visible node with that text; type: into the visible text field; wait:ms).
// Run: bash build.sh test -Dtest=StartHarness
package com.dalmetro.vediodownload.stubs

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.dalmetro.vediodownload.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h760dp")
class StartHarness {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        android.webkit.CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=harness; ttwid=harness")
        PlatformServer.start().use { server ->
            println("Platform stand-in at ${server.baseUrl}")
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.mainClock.advanceTimeBy(500)
                for (step in System.getProperty("harness.steps").orEmpty().split(';').filter { it.isNotBlank() }) {
                    val (verb, arg) = step.split(':', limit = 2).let { it[0].trim() to it.getOrElse(1) { "" } }
                    println("> $verb $arg")
                    when (verb) {
                        "click" -> rule.onAllNodes(hasText(arg) and visible)[0].performClick()
                        "type" -> rule.onAllNodes(hasSetTextAction() and visible)[0].performTextReplacement(arg)
                        "wait" -> repeat((arg.toLong() / 100).toInt()) {
                            Thread.sleep(100)
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                        }
                    }
                    rule.waitForIdle()
                }
                println("Texts on screen:")
                rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) and visible, useUnmergedTree = true)
                    .fetchSemanticsNodes().forEach { println("  " + text(it)) }
                ShadowToast.getTextOfLatestToast()?.let { println("Latest toast: $it") }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(android.graphics.Canvas(bitmap))
                    File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: target/start.png")
                }
            }
        }
    }

    private fun text(node: SemanticsNode): String =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")

    /** Inside its window's bounds: the pager composes every tab, only one is on screen. */
    private val visible = SemanticsMatcher("visible") { node ->
        val b = node.boundsInRoot
        val root = node.layoutInfo.coordinates.findRootCoordinates().size
        b.right > 0 && b.left < root.width && b.bottom > 0 && b.top < root.height
    }
}
