package com.dalmetro.vediodownload.ui.screens

import android.app.Application
import com.dalmetro.vediodownload.util.DownloaderBridge

/** Creates the [DownloaderBridge] for the application on demand. */
internal class DownloaderBridgeProvider(
    private val application: Application
) : () -> DownloaderBridge {
    /**
     * Each call builds a new bridge; nothing is cached between calls.
     */
    override fun invoke(): DownloaderBridge = DownloaderBridge(application)
}
