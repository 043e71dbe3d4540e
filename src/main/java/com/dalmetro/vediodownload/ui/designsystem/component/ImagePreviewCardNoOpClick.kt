/*
 * A per-index click handler that does nothing when invoked.
 */
package com.dalmetro.vediodownload.ui.designsystem.component

internal object ImagePreviewCardNoOpClick : (Int) -> Unit {
    override fun invoke(index: Int) = Unit
}
