/*
 * Lets a DisposableEffect unregister its lifecycle observer when the effect leaves composition.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 生命周期观察者 DisposableEffectResult：在 dispose 时移除观察者。
 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal, the observer would keep receiving events after the composable
        // leaves composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
