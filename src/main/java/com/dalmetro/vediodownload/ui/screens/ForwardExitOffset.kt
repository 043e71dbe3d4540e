/*
 * Uses the same formula as BackEnterOffset: minus one sixth, so a width of 600 gives -100.
 */
package com.dalmetro.vediodownload.ui.screens

private data object ForwardExitOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = -fullWidth / 6
}
