/*
 * Names the folder each kind of saved media lives in, once per lookup style; every constant passes
 * the same value to all three fields.
 */
package com.dalmetro.vediodownload.ui.screens

import android.os.Environment

enum class HistoryCategory(
    val rootSubdir: String,
    val mediaStoreRelativePath: String,
    val fileSystemChild: String
) {
    VIDEO(Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MOVIES),
    IMAGE(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_PICTURES),
    /**
     * Uses the same folder as IMAGE, so the folder alone can't separate them.
     */
    LIVE_IMAGE(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_PICTURES),
    LIVE_VIDEO("LivePicturesMovies", "LivePicturesMovies", "LivePicturesMovies"),
    LIVE_COMPOSED_PHOTO("LivePhotos", "LivePhotos", "LivePhotos");
}
