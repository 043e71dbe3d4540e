/*
 * Notifies the ViewModel on each ON_RESUME and ignores all other lifecycle events.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 作者页：ON_RESUME（返回前台）时通知 ViewModel */
internal class AuthorForegroundObserver(
    private val viewModel: AuthorViewModel,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // ON_RESUME also fires on the first resume, not only on a return from the background.
        if (event == Lifecycle.Event.ON_RESUME) viewModel.onForegroundReturned()
    }
}
