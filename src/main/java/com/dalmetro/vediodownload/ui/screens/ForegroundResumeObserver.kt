/*
 * Lifecycle observer that notifies the view model every time its owner resumes, including the
 * first resume after start.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ForegroundResumeObserver(
    private val viewModel: DownloadViewModel
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Every other lifecycle event is ignored.
        if (event == Lifecycle.Event.ON_RESUME) {
            viewModel.onForegroundReturned()
        }
    }
}
