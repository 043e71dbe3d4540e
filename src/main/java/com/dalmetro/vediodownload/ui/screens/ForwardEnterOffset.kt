/*
 * Returns one quarter of a width, truncated, so a width of 600 gives 150.
 */
package com.dalmetro.vediodownload.ui.screens

private data object ForwardEnterOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = fullWidth / 4
}
