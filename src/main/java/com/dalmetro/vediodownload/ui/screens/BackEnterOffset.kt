/*
 * Returns minus one sixth of a width, so a width of 600 yields -100.
 */
package com.dalmetro.vediodownload.ui.screens

private data object BackEnterOffset : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = -fullWidth / 6
}
