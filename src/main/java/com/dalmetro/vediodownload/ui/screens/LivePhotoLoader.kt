/*
 * Suspending wrapper that scans for live photo pairs with the given context.
 */
package com.dalmetro.vediodownload.ui.screens

internal class LivePhotoLoader(private val context: android.content.Context) : suspend () -> List<LivePhotoPair> {
    override suspend fun invoke(): List<LivePhotoPair> {
        return scanLivePhotoPairs(context)
    }
}
