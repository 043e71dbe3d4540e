package com.dalmetro.vediodownload.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.io.FileOutputStream

object FFmpegUtils {
    private const val TAG = "FFmpegUtils"

    /**
     * Extract first frame as JPEG using FFmpeg.
     */
    fun extractFrame(
        context: Context,
        inputPath: String,
        outputPath: String,
        timestamp: Double,
        quality: Int = 2
    ): Boolean {
        File(outputPath).parentFile?.mkdirs()
        val realInput = getRealPath(context, inputPath)
        val realOutput = getRealPath(context, outputPath)

        // JPEG output with -q:v quality (1=best, 31=worst). qscale 2 is high quality.
        val command =
            "-y -i \"$realInput\" " +
                    "-vf \"select='eq(n\\,0)',scale=iw:-1\" " +
                    "-vsync vfr " +
                    "-frames:v 1 " +
                    "-q:v $quality \"$realOutput\""

        // The select filter keeps only frame index 0, with the comma escaped for the filter
        // parser, so timestamp is not used here and matters only in the fallback.
        val ok = executeFFmpeg(command)
        // A zero exit with a missing or empty file returns false without trying the fallback.
        if (ok) return File(realOutput).exists() && File(realOutput).length() > 0L

        // Fallback to MediaMetadataRetriever if FFmpeg fails
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(realInput)
            // Seconds become microseconds, so 1.5 gives 1_500_000. CLOSEST_SYNC may return a
            // nearby keyframe rather than the exact time.
            val timeUs = (timestamp * 1_000_000).toLong()
            val frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            retriever.release()
            if (frame != null) {
                FileOutputStream(realOutput).use { out ->
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }
                // The bitmap is recycled only after the stream is closed by use, since compress
                // must finish first.
                frame.recycle()
                return File(realOutput).exists() && File(realOutput).length() > 0L
            }
            false
        } catch (e: Exception) {
            Log.e(TAG, "extractFrame fallback failed", e)
            retriever.release()
            false
        }
    }

    /**
     * Encode (re-encode) video to MP4 using Android hardware MediaCodec.
     *
     * @param crf 0-51, lower=better. Mapped to target bitrate.
     */
    fun encodeToMp4(
        context: Context,
        inputPath: String,
        outputPath: String,
        crf: Int = 23,
        audioBitrate: String = "128k",
        preset: String? = null,
        maxHeight: Int? = null,
        onProgress: ((Int) -> Unit)? = null
    ): Boolean {
        File(outputPath).parentFile?.mkdirs()
        val realInput = getRealPath(context, inputPath)
        val realOutput = getRealPath(context, outputPath)

        // For example, "128k" becomes 128000.
        val audioBitrateBps = parseBitrate(audioBitrate)

        // CRF to bitrate mapping (rough heuristic)
        val videoBitrate = when {
            // Checked top-down, so crf 22 gives 3_000_000, crf 30 gives 1_000_000, and any
            // negative value gets 5_000_000.
            crf <= 20 -> 5_000_000
            crf <= 23 -> 3_000_000
            crf <= 26 -> 1_500_000
            else -> 1_000_000
        }

        return try {
            MediaCodecMp4Encoder.encode(
                inputPath = realInput,
                outputPath = realOutput,
                videoBitrate = videoBitrate,
                audioBitrate = audioBitrateBps,
                maxHeight = maxHeight,
                onProgress = onProgress
            )
        } catch (e: Exception) {
            Log.e(TAG, "encodeToMp4 failed", e)
            false
        }
    }

    private fun executeFFmpeg(command: String, onProgress: ((Int) -> Unit)? = null): Boolean {
        Log.i(TAG, "FFmpeg command: $command")
        // execute blocks until FFmpeg ends and returns the session with its code and output.
        val session = FFmpegKit.execute(command)
        val returnCode = session.returnCode
        val success = ReturnCode.isSuccess(returnCode)
        Log.i(TAG, "FFmpeg returnCode: $returnCode, success: $success")
        if (!success) {
            Log.e(TAG, "FFmpeg FAIL output:\n${session.output}")
        }
        return success
    }

    private fun parseBitrate(bitrateStr: String): Int {
        val lower = bitrateStr.lowercase()
        // Every digit is joined into one number, and a string with no digits gives 128. So "2M"
        // becomes 2 × 1_000_000.
        val number = lower.filter { it.isDigit() }.toIntOrNull() ?: 128
        return when {
            // "m" is tested before "k", so a string containing both is read as megabits.
            lower.contains("m") -> number * 1_000_000
            lower.contains("k") -> number * 1_000
            else -> number
        }
    }

    private fun getRealPath(context: Context, path: String): String {
        return when {
            path.startsWith("content://") -> {
                // The millisecond timestamp keeps names apart, and the "ffmpeg_" prefix is what
                // clearTempFiles matches. If openInputStream returns null, this path is still
                // returned even though no file was written.
                val temp = File(context.cacheDir, "ffmpeg_temp_${System.currentTimeMillis()}.tmp")
                context.contentResolver.openInputStream(Uri.parse(path))?.use { input ->
                    FileOutputStream(temp).use { output ->
                        input.copyTo(output)
                    }
                }
                temp.absolutePath
            }
            path.startsWith("file://") -> {
                // Only the scheme is stripped. Percent-escapes in the path are kept as they are.
                path.removePrefix("file://")
            }
            else -> path
        }
    }

    fun clearTempFiles(context: Context) {
        context.cacheDir.listFiles()?.forEach { file ->
            if (file.name.startsWith("ffmpeg_") || file.name.startsWith("temp_")) {
                // Deletes any cache file with either prefix, including ones not created here.
                // Failed deletes are ignored.
                file.delete()
            }
        }
    }
}
