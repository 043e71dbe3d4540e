package com.dalmetro.vediodownload.ui.screens

internal class LivePhotoDeleteCount(
    private val toDelete: List<LivePhotoPair>,
    private val context: android.content.Context,
) : () -> Int {
    // Deletes the image and video of every pair and returns how many files were removed.
    override fun invoke(): Int {
        // listOfNotNull skips a missing image or video, so a half pair asks to delete only one
        // file.
        return toDelete.sumOf { pair ->
            deleteItems(context, listOfNotNull(pair.image, pair.video))
        }
    }
}
