/*
 * Lifecycle observer that notifies the view model of a return to the foreground on every ON_RESUME
 * event and ignores all other events.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ImageScreenLifecycleObserver(
    private val viewModel: DownloadViewModel,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            viewModel.onForegroundReturned()
        }
    }
}
