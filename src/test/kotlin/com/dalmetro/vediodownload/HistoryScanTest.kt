/*
 * Inserts MediaStore rows the way the app's save paths do, then checks what scanCategory and
 * scanLivePhotoPairs read back. setUp registers MediaStoreProvider under the "media" authority
 * before each test. This lets save insert a row and write its bytes through the ordinary content
 * resolver. names reduces a category scan to its display names, so the tests can compare folder
 * filtering, ordering and cover/video pairing as plain lists.
 */
package com.dalmetro.vediodownload

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ApplicationProvider
import com.dalmetro.vediodownload.stubs.MediaStoreProvider
import com.dalmetro.vediodownload.ui.screens.HistoryCategory
import com.dalmetro.vediodownload.ui.screens.scanCategory
import com.dalmetro.vediodownload.ui.screens.scanLivePhotoPairs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Rows saved as DownloaderBridge and LivePhotoMaker save them, read back by the history's scans. */
@RunWith(RobolectricTestRunner::class)
class HistoryScanTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Both collections point at the primary external volume, so their URIs resolve to the provider
     * registered in setUp.
     */
    private val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    private val videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /**
     * MediaStore content URIs use the "media" authority, so every insert and openOutputStream in
     * save goes to this provider.
     */
    @Before fun setUp() { Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media") }

    /**
     * DATE_ADDED is given in seconds, and the file gets size zero bytes so the scanned size
     * follows what was written. The returned URI lets a test compare it with the scanned row's
     * uri.
     */
    private fun save(collection: Uri, dir: String, name: String, added: Long = 100, size: Int = 1): Uri {
        val values = contentValuesOf(MediaColumns.DISPLAY_NAME to name, MediaColumns.RELATIVE_PATH to dir, MediaColumns.DATE_ADDED to added)
        return app.contentResolver.insert(collection, values)!!.also { uri ->
            app.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(size)) }
        }
    }

    private fun names(category: HistoryCategory) = scanCategory(app, category).map { it.displayName }

    @Test
    fun eachCategoryReadsItsOwnFolderNewestFirst() {
        // The only row with an older DATE_ADDED and a non-default size, so the last VIDEO row can
        // be checked field by field.
        val old = save(videos, "Movies/DouyinDownloader", "old.mp4", added = 100, size = 5)
        save(videos, "Movies/DouyinDownloader", "a.mp4", added = 200)
        save(videos, "Movies/DouyinDownloader", "b.mp4", added = 200)
        // Rows in the LivePicturesMovies subfolder and in Movies/Other must not show up in the
        // VIDEO category.
        save(videos, "Movies/DouyinDownloader/LivePicturesMovies", "x_2.mp4")
        save(videos, "Movies/Other", "other.mp4")
        save(images, "Pictures/DouyinDownloader/Pictures", "x_1.jpg")
        save(images, "Pictures/LivePhotos", "LivePhoto_1_0.jpg")

        // a.mp4 and b.mp4 share DATE_ADDED 200, and the expected order puts b.mp4 (inserted later)
        // first. old.mp4 (100) comes last, and the other folders are left out.
        assertEquals(listOf("b.mp4", "a.mp4", "old.mp4"), names(HistoryCategory.VIDEO))
        val oldest = scanCategory(app, HistoryCategory.VIDEO).last()
        // added = 100 seconds reads back as dateAddedMillis 100_000, and the 5 bytes written read
        // back as sizeBytes 5.
        assertEquals(listOf(old, 100_000L, 5L), listOf(oldest.uri, oldest.dateAddedMillis, oldest.sizeBytes))
        assertEquals(listOf("x_2.mp4"), names(HistoryCategory.LIVE_VIDEO))
        assertEquals(listOf("x_1.jpg"), names(HistoryCategory.IMAGE))
        assertEquals(listOf("LivePhoto_1_0.jpg"), names(HistoryCategory.LIVE_COMPOSED_PHOTO))
    }

    @Test
    fun eachLiveVideoPairsWithTheCoverNumberedJustBeforeIt() {
        val covers = "Pictures/DouyinDownloader/Pictures"
        val live = "Movies/DouyinDownloader/LivePicturesMovies"
        // Each cover is numbered one below its video: A_1.jpg goes with A_2.mp4, and A_3.jpg goes
        // with A_4.mp4.
        save(images, covers, "A_1.jpg"); save(videos, live, "A_2.mp4")
        save(images, covers, "A_3.jpg"); save(videos, live, "A_4.mp4")
        // Saved again: the provider numbers the second copies " (1)".
        save(images, covers, "A_1.jpg"); save(videos, live, "A_2.mp4")
        // B_6.mp4 has no B_5 cover, so its pair must carry a null image.
        save(videos, live, "B_6.mp4")
        // A cover with no video (C_1.jpg) yields no pair at all; the expected map has no key for
        // it.
        save(images, covers, "C_1.jpg")

        // Keys are video names without the extension, so the renamed copy appears as "A_2 (1)" and
        // pairs with "A_1 (1).jpg".
        val pairs = scanLivePhotoPairs(app).associate { it.baseName to it.image?.displayName }
        assertEquals(mapOf("A_2" to "A_1.jpg", "A_4" to "A_3.jpg", "A_2 (1)" to "A_1 (1).jpg", "B_6" to null), pairs)
    }
}
