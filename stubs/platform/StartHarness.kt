// Start harness: stands in for the device that launches the app. It starts MainActivity under
// Robolectric with the other stand-ins (the platform's server, the media provider, the WebView's
// cookie store filled as a sign-in would), prints the texts of the screen shown (below the fold too)
// and saves a screenshot to target/start.png. Optional steps, run in order after the start:
//   -Dharness.steps="click:设置;click:设置 Cookie;type:sessionid=abc;click:保存"
// click: the first visible node with that text or description, else the one below the fold of the
//   page shown, scrolled into view as a finger would; on a View-based screen, the button with that text;
// type: into the visible text field; wait:ms;
// pick:<path>: answers the picker the app opened last with that file, put into the media provider as
//   a gallery holds it.
// An activity the app starts is launched, and the steps act on it until it finishes; a chooser the
// app starts is printed, not launched.
// Run: bash build.sh test -Dtest=StartHarness
package com.dalmetro.vediodownload.stubs

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The activities on screen, the top one last; steps act on the top one. */
    private val stack = mutableListOf<Pair<ActivityScenario<*>, Activity>>()
    private val top get() = stack.last().second

    /** The picker the app opened last: the activity that waits for its answer, and its request. */
    private var picker: Pair<Activity, Intent>? = null

    @Test
    fun start() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        android.webkit.CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=harness; ttwid=harness")
        val looper = prepareLooperOnStateWrites()
        PlatformServer.start().use { server ->
            println("Platform stand-in at ${server.baseUrl}")
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            open(ActivityScenario.launch(MainActivity::class.java))
            rule.mainClock.advanceTimeBy(500)
            for (step in System.getProperty("harness.steps").orEmpty().split(';').filter { it.isNotBlank() }) {
                val (verb, arg) = step.split(':', limit = 2).let { it[0].trim() to it.getOrElse(1) { "" } }
                println("> $verb $arg")
                when (verb) {
                    "click" -> click(arg)
                    "type" -> rule.onAllNodes(hasSetTextAction() and visible)[0].performTextReplacement(arg)
                    "pick" -> pick(File(arg))
                    "wait" -> repeat((arg.toLong() / 100).toInt()) {
                        Thread.sleep(100)
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    }
                }
                rule.waitForIdle()
                followActivities()
            }
            println("Texts on screen:")
            shownViews().filterIsInstance<TextView>().filter { it.text.isNotBlank() }.forEach { println("  ${it.text}") }
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) and onPage, useUnmergedTree = true)
                .fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { println("  " + text(it)) }
            ShadowToast.getTextOfLatestToast()?.let { println("Latest toast: $it") }
            val view = top.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(android.graphics.Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
            stack.asReversed().forEach { it.first.close() }
        }
        looper.dispose()
    }

    /** Puts [scenario]'s activity on top; the one below stops, as on a device. */
    private fun open(scenario: ActivityScenario<out Activity>) {
        stack.lastOrNull()?.first?.moveToState(Lifecycle.State.CREATED)
        scenario.onActivity { stack += scenario to it }
    }

    /** Launches what the app started, keeps a picker for pick:, prints a chooser; a finished top activity goes. */
    private fun followActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            when {
                intent.action == Intent.ACTION_CHOOSER ->
                    println("Chooser: ${intent.getStringExtra(Intent.EXTRA_TITLE)} for ${intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)}")
                intent.action == Intent.ACTION_GET_CONTENT -> picker = top to intent
                intent.component != null -> open(ActivityScenario.launch<Activity>(intent))
            }
        }
        if (stack.size > 1 && top.isFinishing) {
            stack.removeAt(stack.lastIndex).first.close()
            stack.last().first.moveToState(Lifecycle.State.RESUMED)
        }
        rule.waitForIdle()
    }

    /** A shown button of a View-based screen, else the Compose node with [text] or that description, scrolled to when below the fold. */
    private fun click(text: String) {
        shownViews().firstOrNull { it is TextView && it.text.toString() == text }?.let { it.performClick(); return }
        val named = hasText(text) or hasContentDescription(text)
        val shown = rule.onAllNodes(named and visible)
        if (shown.fetchSemanticsNodes().isNotEmpty()) shown[0].performClick()
        else rule.onAllNodes(named and onPage)[0].performScrollTo().apply { toMiddle(fetchSemanticsNode()) }.performClick()
    }

    /** Scrolls [node], just scrolled into view, on up to the middle of the window, clear of the tab bar, as a finger would. */
    private fun toMiddle(node: SemanticsNode) {
        val scroller = generateSequence(node.parent) { it.parent }.first { SemanticsActions.ScrollBy in it.config }
        val by = node.boundsInRoot.center.y - node.layoutInfo.coordinates.findRootCoordinates().size.height / 2f
        rule.runOnUiThread { scroller.config[SemanticsActions.ScrollBy].action?.invoke(0f, by) }
        rule.waitForIdle()
    }

    /** Puts [file] into the media provider as a gallery holds it and answers the open picker with it. */
    private fun pick(file: File) {
        val (activity, request) = picker ?: error("no picker is open")
        val collection = if (request.type.orEmpty().startsWith("video")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/")
        }
        val uri = app.contentResolver.insert(collection, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        picker = null
    }

    /** The shown views of the top activity, a View-based screen's buttons and texts among them. */
    private fun shownViews(view: View = top.window.decorView): List<View> = if (!view.isShown) emptyList()
    else listOf(view) + (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shownViews(g.getChildAt(it)) } }.orEmpty()

    private fun text(node: SemanticsNode): String =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")

    /** Inside its window's bounds: the pager composes every tab, only one is on screen. */
    private val visible = SemanticsMatcher("visible") { node ->
        val b = node.boundsInRoot
        val root = node.layoutInfo.coordinates.findRootCoordinates().size
        b.right > 0 && b.left < root.width && b.bottom > 0 && b.top < root.height
    }

    /** On the page shown, maybe below the fold, where its clipped bounds are empty. */
    private val onPage = SemanticsMatcher("on the page shown") { node ->
        val x = node.positionInRoot.x
        x + node.size.width > 0 && x < node.layoutInfo.coordinates.findRootCoordinates().size.width
    }
}

/**
 * Compose's test dispatcher resumes an effect on the IO thread that ended its work, where a device resumes it on the UI
 * thread; a Looper prepared on the thread that writes state lets the toast that follows show. Dispose it when done.
 */
fun prepareLooperOnStateWrites(): ObserverHandle =
    Snapshot.registerGlobalWriteObserver { if (Looper.myLooper() == null) Looper.prepare() }
