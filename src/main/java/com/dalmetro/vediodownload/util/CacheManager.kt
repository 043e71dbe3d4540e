/*
 * Locates the app's download folders in shared Pictures and Movies storage, measures them and the
 * app cache directories, and deletes their contents, returning byte counts. Sizes come from a
 * recursive walk in sumBytes. Clearing the cache returns sizes measured before deletion, while
 * clearing downloads measures before and after so the result reflects what actually disappeared.
 * On Android Q and later, downloads are removed through MediaStore queries on relative path, and
 * earlier versions delete files directly; toReadableSize formats the counts.
 */
package com.dalmetro.vediodownload.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CacheManager {
    private const val ALBUM_NAME = "DouyinDownloader"
    internal const val LIVE_PHOTOS_DIR = "LivePhotos"
    fun rootDir(): File {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File(pictures, ALBUM_NAME) // .../Pictures/DouyinDownloader
    }

    fun moviesRootDir(): File {
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        return File(movies, ALBUM_NAME) // .../Movies/DouyinDownloader
    }

    /**
     * LivePhotos sits directly under Pictures, beside the album rather than inside it.
     */
    fun livePhotosRootDir(): File {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File(pictures, LIVE_PHOTOS_DIR) // .../Pictures/LivePhotos
    }

    /**
     * computeDownloadBytes and clearAllDownloadsLegacy both walk this list, comparing each root by
     * File equality to choose how it is handled.
     */
    private fun downloadRoots(): List<File> = listOf(moviesRootDir(), rootDir(), livePhotosRootDir())
    /**
     * The trailing slash keeps a LIKE pattern such as "Movies/DouyinDownloader/%" from also
     * matching a sibling folder like "Movies/DouyinDownloaderX/".
     */
    private fun moviesMediaStorePrefix(): String = Environment.DIRECTORY_MOVIES + "/" + ALBUM_NAME + "/"
    private fun picturesMediaStorePrefix(): String = Environment.DIRECTORY_PICTURES + "/" + ALBUM_NAME + "/"

    suspend fun computeAppCacheBytes(context: Context): Long = withContext(Dispatchers.IO) {
        // externalCacheDir is null when external storage is unavailable, and listOfNotNull drops
        // it.
        val dirs = listOfNotNull(context.cacheDir, context.externalCacheDir)
        dirs.sumOf { sumBytes(it) }
    }

    suspend fun computeDownloadBytes(): Long = withContext(Dispatchers.IO) {
        var total = 0L
        // For LivePhotos, compute the entire directory (not only app subfolder)
        downloadRoots().forEach { root ->
            if (!root.exists()) return@forEach
            // The LivePhotos folder and the Movies album, which holds the videos, are counted whole.
            // The Pictures album root counts only its subfolders.
            if (root == livePhotosRootDir() || root == moviesRootDir()) {
                total += sumBytes(root)
            } else {
                // Files lying directly in the Pictures album root add nothing; for example, a 3 MB
                // image there counts as 0.
                root.listFiles().orEmpty().filter { it.isDirectory }.forEach { sub ->
                    total += sumBytes(sub)
                }
            }
        }
        total
    }

    /**
     * The freed count is each directory's size taken before deletion and does not depend on what
     * delete() returns.
     */
    suspend fun clearAppCache(context: Context): Long = withContext(Dispatchers.IO) {
        val dirs = listOfNotNull(context.cacheDir, context.externalCacheDir)
        var freed = 0L
        dirs.forEach { dir ->
            freed += deleteRecursivelyBytes(dir)
        }
        freed
    }

    suspend fun clearAllDownloads(context: Context): Long = withContext(Dispatchers.IO) {
        // The size is measured before and after deleting, so the return value reports the bytes
        // actually freed; a delete that fails frees nothing.
        val before = computeDownloadBytes()
        // RELATIVE_PATH and VOLUME_EXTERNAL_PRIMARY exist only from API 29, hence the split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Use MediaStore to delete media items and their files
            clearAllDownloadsQ(context)
        } else {
            clearAllDownloadsLegacy()
        }
        before - computeDownloadBytes()
    }

    /**
     * Each delete runs in its own runCatching, so an exception from one query does not stop the
     * others.
     */
    private fun clearAllDownloadsQ(context: Context) {
        // Delete videos/movies (and sub-album) under Movies/DouyinDownloader
        runCatching {
            val videoUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val where = "${MediaStore.Video.Media.RELATIVE_PATH} LIKE ? OR ${MediaStore.Video.Media.RELATIVE_PATH} LIKE ?"
            val args = arrayOf(moviesMediaStorePrefix() + "%", moviesMediaStorePrefix() + "LivePicturesMovies/%")
            context.contentResolver.delete(videoUri, where, args)
        }

        // Delete images under Pictures/DouyinDownloader/Pictures
        runCatching {
            val imageUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val where = "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?"
            // Only the "Pictures" subfolder of the album is matched; images elsewhere under the
            // album stay.
            val args = arrayOf(picturesMediaStorePrefix() + "Pictures/%")
            context.contentResolver.delete(imageUri, where, args)
        }

        // Delete live photos assets under Pictures/LivePhotos
        runCatching {
            val imageUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val where = "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?"
            val args = arrayOf(Environment.DIRECTORY_PICTURES + "/" + LIVE_PHOTOS_DIR + "/%")
            context.contentResolver.delete(imageUri, where, args)
        }
    }

    /**
     * This removes one level only: entries directly in LivePhotos, or directly in each subfolder
     * of the other roots. File.delete() fails on non-empty directories, and files directly in an
     * album root are left alone.
     */
    private fun clearAllDownloadsLegacy() {
        downloadRoots().forEach { root ->
            if (!root.exists()) return@forEach
            if (root == livePhotosRootDir()) {
                // Delete the entries directly under LivePhotos
                root.listFiles()?.forEach { runCatching { it.delete() } }
            } else {
                root.listFiles().orEmpty().filter { it.isDirectory }.forEach { sub ->
                    sub.listFiles()?.forEach { runCatching { it.delete() } }
                }
            }
        }
    }

    /**
     * An unreadable directory yields null from listFiles, which orEmpty turns into 0 bytes.
     */
    private fun sumBytes(dir: File): Long {
        if (!dir.exists()) return 0L
        if (dir.isFile) return dir.length()
        return dir.listFiles().orEmpty().sumOf { sumBytes(it) }
    }

    /**
     * The size is measured first because nothing is left to measure afterwards. Children go before
     * their parent since File.delete() only removes empty directories.
     */
    private fun deleteRecursivelyBytes(dir: File): Long {
        if (!dir.exists()) return 0L
        var total = sumBytes(dir)
        if (dir.isDirectory) {
            dir.listFiles().orEmpty().forEach { child ->
                deleteRecursivelyBytes(child)
            }
        }
        dir.delete()
        return total
    }
}

/**
 * For example, 512 gives "512 B" and 1536 gives "1.50 KB". Units stop at GB, so 2 TB gives
 * "2048.00 GB". String.format uses the default locale, so the decimal separator can vary.
 */
fun Long.toReadableSize(): String {
    var value = this.toDouble()
    val units = arrayOf("B", "KB", "MB", "GB")
    var idx = 0
    while (value >= 1024 && idx < units.lastIndex) {
        value /= 1024.0
        idx++
    }
    return if (idx == 0) "${value.toLong()} ${units[idx]}" else String.format("%.2f %s", value, units[idx])
}
