/*
 * When invoked, stores its fixed index in the shared currentIndex state, replacing whatever value
 * it held.
 */
package com.dalmetro.vediodownload.ui.designsystem.component

import androidx.compose.runtime.MutableIntState

internal class LivePhotoSelectAction(
    private val index: Int,
    private val currentIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        currentIndex.intValue = index
    }
}
