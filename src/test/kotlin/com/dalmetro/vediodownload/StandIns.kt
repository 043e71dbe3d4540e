package com.dalmetro.vediodownload

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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

/** MainActivity as after a confirmed first start (no disclaimer). */
fun launchMain(): ActivityScenario<MainActivity> {
    CookieManager(ApplicationProvider.getApplicationContext()).setDisclaimerShown()
    return ActivityScenario.launch(MainActivity::class.java)
}
