/*
 * Turns a video and an optional cover into one Motion Photo file and saves it to the gallery.
 * createMotionPhoto re-encodes the video through FFmpegUtils, or keeps the original if encoding
 * fails. It takes the cover or an extracted frame, converts it with toJpeg and inserts an XMP
 * segment with withMotionPhotoXmp. It then appends the video bytes and passes the result to
 * saveToGallery. All intermediate files live in a per-call cache folder that is deleted on every
 * exit.
 */
package com.dalmetro.vediodownload.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Builds Motion Photos: the cover JPEG carrying Motion Photo XMP, followed by the MP4 bytes.
 */
object LivePhotoMaker {
    private const val TAG = "LivePhotoMaker"
    /**
     * Written NUL-terminated before the packet, so readers recognise the APP1 segment as XMP.
     */
    private const val XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/"

    /** What FFmpegUtils.encodeToMp4 takes; a null maxHeight keeps the video's own height. */
    data class QualityPreset(val crf: Int, val audioBitrate: String, val preset: String?, val maxHeight: Int?)

    /**
     * From the smallest preset to the largest, crf falls 28, 23, 18, the audio bitrate rises, and
     * the height cap goes 720, 1080, none.
     */
    val QUALITY_COMPACT = QualityPreset(28, "96k", "veryfast", 720)
    val QUALITY_BALANCED = QualityPreset(23, "128k", "medium", 1080)
    val QUALITY_PRISTINE = QualityPreset(18, "192k", "slow", null)

    /**
     * Progress runs 0-24 while encoding, then 25 (metadata), 50 (join), 75 (save) and 100.
     * resize is a largest height in pixels ("720") that overrides the preset's. Without a cover the
     * video's first frame is used. Returns the content URI string (a file path before Android 10), or
     * null on failure.
     */
    fun createMotionPhoto(
        context: Context,
        videoPath: String,
        coverPath: String?,
        title: String,
        preset: QualityPreset,
        presentationTimestampUs: Long,
        resize: String? = null,
        onProgress: ((Int) -> Unit)? = null
    ): String? {
        /**
         * nanoTime in the name gives each call its own folder; the finally block removes it,
         * including after the early return of null.
         */
        val workDir = File(context.cacheDir, "motion_photo_${System.nanoTime()}").apply { mkdirs() }
        return try {
            onProgress?.invoke(0)
            val encoded = File(workDir, "video.mp4")
            // resize wins when it parses: "720" gives 720 even with QUALITY_PRISTINE, while "abc"
            // falls back to the preset's height. Encoder progress 50 maps to 12, and 100 or more
            // maps to 24.
            val ok = FFmpegUtils.encodeToMp4(
                context, videoPath, encoded.absolutePath, preset.crf, preset.audioBitrate, preset.preset,
                resize?.toIntOrNull() ?: preset.maxHeight
            ) { p -> onProgress?.invoke(p.coerceIn(0, 100) * 24 / 100) }
            // Without a working encoder the video is embedded as given.
            val video = File(if (ok && encoded.length() > 0L) encoded.absolutePath else videoPath).readBytes()

            onProgress?.invoke(25)
            // A missing or empty cover file has length 0 and falls through to a frame taken at
            // presentationTimestampUs, e.g. 1500000 µs becomes 1.5 s. If extraction fails, the
            // call returns null.
            val cover = coverPath?.let { File(it) }?.takeIf { it.length() > 0L }
                ?: File(workDir, "cover.jpg").takeIf {
                    FFmpegUtils.extractFrame(context, videoPath, it.absolutePath, presentationTimestampUs / 1_000_000.0)
                }
                ?: return null
            // The XMP records the size of the bytes actually appended, whether encoded or
            // original.
            val jpeg = withMotionPhotoXmp(toJpeg(cover), video.size.toLong(), presentationTimestampUs)

            onProgress?.invoke(50)
            val joined = File(workDir, "$title.jpg")
            // The XMP describes the video as the last video.size bytes, so nothing may be written
            // after it.
            joined.outputStream().use { it.write(jpeg); it.write(video) }

            onProgress?.invoke(75)
            val saved = saveToGallery(context, joined)
            onProgress?.invoke(100)
            saved
        } catch (e: Exception) {
            Log.e(TAG, "createMotionPhoto failed", e)
            null
        } finally {
            workDir.deleteRecursively()
        }
    }

    /**
     * Data already starting with the JPEG SOI marker passes through unchanged. Anything else is
     * decoded and re-encoded at quality 95. Undecodable data throws, and createMotionPhoto turns
     * that into null.
     */
    private fun toJpeg(file: File): ByteArray {
        val bytes = file.readBytes()
        if (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) return bytes
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("cover is not an image")
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /** Inserts an APP1 XMP segment right after SOI; the video item's length is the appended MP4's size. */
    private fun withMotionPhotoXmp(jpeg: ByteArray, videoLength: Long, timestampUs: Long): ByteArray {
        // The MotionPhoto and MicroVideo attributes get the same timestamp, and both give the
        // video length.
        val xmp = """<x:xmpmeta xmlns:x="adobe:ns:meta/">
  <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
    <rdf:Description rdf:about=""
        xmlns:GCamera="http://ns.google.com/photos/1.0/camera/"
        xmlns:Container="http://ns.google.com/photos/1.0/container/"
        xmlns:Item="http://ns.google.com/photos/1.0/container/item/"
        GCamera:MotionPhoto="1"
        GCamera:MotionPhotoVersion="1"
        GCamera:MotionPhotoPresentationTimestampUs="$timestampUs"
        GCamera:MicroVideo="1"
        GCamera:MicroVideoVersion="1"
        GCamera:MicroVideoOffset="$videoLength"
        GCamera:MicroVideoPresentationTimestampUs="$timestampUs">
      <Container:Directory>
        <rdf:Seq>
          <rdf:li rdf:parseType="Resource">
            <Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary" Item:Length="0" Item:Padding="0"/>
          </rdf:li>
          <rdf:li rdf:parseType="Resource">
            <Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="$videoLength" Item:Padding="0"/>
          </rdf:li>
        </rdf:Seq>
      </Container:Directory>
    </rdf:Description>
  </rdf:RDF>
</x:xmpmeta>""".toByteArray(Charsets.UTF_8)
        val header = (XMP_NAMESPACE + "\u0000").toByteArray(Charsets.US_ASCII)
        // The segment length counts its own two bytes, the namespace header and the packet.
        val length = 2 + header.size + xmp.size
        // The capacity is the exact output size: the JPEG, plus the segment length, plus the two
        // marker bytes.
        return ByteArrayOutputStream(jpeg.size + length + 2).apply {
            write(jpeg, 0, 2)
            // APP1 marker, then the length high byte first: 1231 is written as 0x04, 0xCF.
            write(0xFF); write(0xE1); write(length shr 8); write(length and 0xFF)
            write(header)
            write(xmp)
            write(jpeg, 2, jpeg.size - 2)
        }.toByteArray()
    }

    /**
     * Below Android 10, the file is copied under CacheManager.livePhotosRootDir(), replacing any
     * file of the same name, and the absolute path is returned.
     */
    private fun saveToGallery(context: Context, file: File): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val target = File(CacheManager.livePhotosRootDir().apply { mkdirs() }, file.name)
            return file.copyTo(target, overwrite = true).absolutePath
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + CacheManager.LIVE_PHOTOS_DIR)
            // IS_PENDING 1 hides the row from other apps until the bytes are written and the flag
            // is set back to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: return null
        return try {
            (resolver.openOutputStream(uri) ?: error("openOutputStream returned null")).use { out ->
                file.inputStream().use { it.copyTo(out) }
            }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            uri.toString()
        } catch (e: Exception) {
            // A failed write removes the half-written row before the exception reaches
            // createMotionPhoto's catch.
            resolver.delete(uri, null, null)
            throw e
        }
    }
}
