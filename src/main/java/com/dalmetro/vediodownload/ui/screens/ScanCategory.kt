/*
 * Maps a HistoryCategory to an image or video collection and a RELATIVE_PATH. It then queries only
 * rows whose path equals that value and builds HistoryItems with content URIs and times in
 * milliseconds.
 */
package com.dalmetro.vediodownload.ui.screens

import android.content.ContentUris
import android.content.Context
import android.os.Environment
import android.provider.MediaStore

/**
 * The MediaStore rows of the folder the app saves [category] to, newest first. Live covers are
 * saved as images, so IMAGE and LIVE_IMAGE read the same folder.
 */
internal fun scanCategory(context: Context, category: HistoryCategory): List<HistoryItem> {
    val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    val videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    // RELATIVE_PATH is matched with =, so only files directly in that folder count; files in
    // Movies/DouyinDownloader/LivePicturesMovies/ never appear under VIDEO.
    val (collection, relativePath) = when (category) {
        HistoryCategory.VIDEO -> videos to Environment.DIRECTORY_MOVIES + "/DouyinDownloader/"
        HistoryCategory.IMAGE, HistoryCategory.LIVE_IMAGE ->
            images to Environment.DIRECTORY_PICTURES + "/DouyinDownloader/Pictures/"
        HistoryCategory.LIVE_VIDEO -> videos to Environment.DIRECTORY_MOVIES + "/DouyinDownloader/LivePicturesMovies/"
        HistoryCategory.LIVE_COMPOSED_PHOTO -> images to Environment.DIRECTORY_PICTURES + "/LivePhotos/"
    }
    val projection = arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.DATE_ADDED,
        MediaStore.MediaColumns.SIZE,
    )
    val items = mutableListOf<HistoryItem>()
    // A null cursor leaves the list empty; _ID DESC orders rows added within the same second.
    context.contentResolver.query(
        collection,
        projection,
        "${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
        arrayOf(relativePath),
        "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.MediaColumns._ID} DESC",
    )?.use { c ->
        while (c.moveToNext()) {
            // Column indexes follow the projection: 0 id, 1 name, 2 date, 3 size. A DATE_ADDED of
            // 5 becomes 5000 ms.
            val id = c.getLong(0)
            // DATE_ADDED is in seconds.
            items += HistoryItem(id, ContentUris.withAppendedId(collection, id), c.getString(1), c.getLong(2) * 1000, c.getLong(3), category)
        }
    }
    return items
}
