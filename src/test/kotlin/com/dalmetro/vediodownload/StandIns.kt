package com.dalmetro.vediodownload

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.dalmetro.vediodownload.stubs.MediaStoreProvider
import com.dalmetro.vediodownload.stubs.PlatformServer
import com.dalmetro.vediodownload.util.CookieManager
import org.robolectric.Robolectric

/** The media provider registered and the platform's server started, with [cookie] saved as the app keeps it. */
fun startStandIns(cookie: String = "sessionid=test"): PlatformServer {
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    CookieManager(ApplicationProvider.getApplicationContext()).setCookie(cookie)
    return PlatformServer.start()
}

private val launched = mutableListOf<ActivityScenario<*>>()

/**
 * MainActivity as after a confirmed first start (no disclaimer), in touch mode as on a phone, so a
 * field scrolled away doesn't keep the focus that would page the pager back to it.
 */
fun launchMain(): ActivityScenario<MainActivity> {
    CookieManager(ApplicationProvider.getApplicationContext()).setDisclaimerShown()
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

/** Ends what a test started; an activity left open keeps the next test's Compose from idling. */
fun stopStandIns(server: PlatformServer?) {
    launched.forEach { it.close() }
    launched.clear()
    server?.close()
}
