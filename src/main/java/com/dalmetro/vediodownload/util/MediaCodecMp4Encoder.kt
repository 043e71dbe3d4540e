/*
 * Decodes each kept track, hands every decoded buffer to a lazily created encoder, and drains that
 * encoder into one muxer, going round the tracks in a single loop until each reports end of
 * stream. The nested functions share the track list, the muxer and the started flag. The muxer can
 * only start once every track has an encoder output format or has finished, so encoded samples
 * that arrive earlier are copied and held per track. Any exception is logged and turns into false,
 * and the finally block releases every codec, extractor and the muxer either way.
 */
package com.dalmetro.vediodownload.util

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.nio.ByteBuffer

/**
 * Re-encodes a video to H.264 + AAC in an MP4: MediaExtractor → decoder → encoder → MediaMuxer,
 * one pipeline per track. Frames pass as YUV images and are scaled down (nearest pixel) to maxHeight.
 */
object MediaCodecMp4Encoder {
    private const val TAG = "MediaCodecMp4Encoder"
    /**
     * Wait used when dequeuing decoder buffers and encoder input buffers; draining encoder output
     * waits zero instead.
     */
    private const val TIMEOUT_US = 10_000L

    /**
     * Per-track state: a track moves from inputDone (extractor empty) to decodeDone (end of stream
     * passed to the encoder) to done (encoder gave end of stream).
     */
    private class Track(path: String, index: Int, val format: MediaFormat, val isVideo: Boolean) {
        /**
         * Each track has its own extractor with only its track selected, so reading one track
         * never skips samples of the other.
         */
        val extractor = MediaExtractor().apply { setDataSource(path); selectTrack(index) }
        val decoder: MediaCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        /**
         * Stays null until feedEncoder gets the first decoded buffer, because the audio encoder
         * needs the decoder's output format.
         */
        var encoder: MediaCodec? = null
        var outputFormat: MediaFormat? = null
        /**
         * Set by startMuxerWhenReady; -1 until then, and stays -1 for a track that ended with no
         * output format.
         */
        var muxerTrack = -1
        var inputDone = false
        var decodeDone = false
        var done = false
        /**
         * Copies of encoded samples, each with offset 0, written once the muxer starts.
         */
        val pending = ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>>()
    }

    /**
     * Returns true only after the muxer has stopped. It returns false when there is no video track
     * or anything throws. Progress runs 0–100 from video presentation times, then 100 at the end.
     */
    fun encode(
        inputPath: String,
        outputPath: String,
        videoBitrate: Int,
        audioBitrate: Int,
        maxHeight: Int?,
        onProgress: ((Int) -> Unit)?
    ): Boolean {
        val tracks = ArrayList<Track>()
        var muxer: MediaMuxer? = null
        try {
            val probe = MediaExtractor()
            probe.setDataSource(inputPath)
            for (i in 0 until probe.trackCount) {
                val format = probe.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                val isVideo = mime.startsWith("video/")
                // Keeps the first video track and the first audio track only; a second audio
                // track, for example, is skipped.
                if ((isVideo || mime.startsWith("audio/")) && tracks.none { it.isVideo == isVideo }) {
                    tracks += Track(inputPath, i, format, isVideo)
                }
            }
            probe.release()
            // With no video track, nothing more is built; finally still releases the tracks that
            // were made.
            val video = tracks.firstOrNull { it.isVideo } ?: return false
            // A duration of 0 means the length is unknown and turns progress reports off.
            val durationUs = if (video.format.containsKey(MediaFormat.KEY_DURATION)) video.format.getLong(MediaFormat.KEY_DURATION) else 0L
            val mux = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            // Frames are copied unrotated, so the source rotation goes into the output as a hint.
            if (video.format.containsKey(MediaFormat.KEY_ROTATION)) mux.setOrientationHint(video.format.getInteger(MediaFormat.KEY_ROTATION))
            // Flexible YUV is asked for before the decoder is configured below, so getOutputImage
            // can return an Image for scale.
            video.format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            for (t in tracks) {
                t.decoder.configure(t.format, null, null, 0)
                t.decoder.start()
            }
            var started = false

            fun startMuxerWhenReady() {
                // Waits until each track either has an encoder output format or has finished
                // without one.
                if (started || !tracks.all { it.outputFormat != null || it.done }) return
                for (t in tracks) t.outputFormat?.let { t.muxerTrack = mux.addTrack(it) }
                mux.start()
                started = true
                // Held samples are flushed in track order. The started flag keeps this from
                // running twice.
                for (t in tracks) t.pending.forEach { (buf, info) -> mux.writeSampleData(t.muxerTrack, buf, info) }
            }

            // Does not block (timeout 0): it returns on TRY_AGAIN_LATER and otherwise keeps taking
            // output until end of stream.
            fun drainEncoder(t: Track) {
                val encoder = t.encoder ?: return
                val info = MediaCodec.BufferInfo()
                while (!t.done) {
                    val index = encoder.dequeueOutputBuffer(info, 0)
                    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        t.outputFormat = encoder.outputFormat
                        startMuxerWhenReady()
                    }
                    if (index < 0) continue
                    val buf = encoder.getOutputBuffer(index)!!
                    // Codec config buffers are skipped, since the muxer takes that data from the
                    // format passed to addTrack.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                        if (started) {
                            mux.writeSampleData(t.muxerTrack, buf, info)
                        } else {
                            // Samples that come before every track's format is known wait for the muxer.
                            val copy = ByteBuffer.allocate(info.size).put(buf.duplicate().apply { position(info.offset); limit(info.offset + info.size) })
                            copy.flip()
                            // The offset is 0 because the copy starts at the sample's first byte.
                            t.pending += copy to MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
                        }
                        // For example, a presentation time of 2,500,000 µs with a 10,000,000 µs
                        // duration reports 25.
                        if (t.isVideo && durationUs > 0) onProgress?.invoke((info.presentationTimeUs * 100 / durationUs).toInt().coerceIn(0, 100))
                    }
                    encoder.releaseOutputBuffer(index, false)
                    // Marking done ends this loop, and the main loop then skips the track.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) t.done = true
                }
            }

            // Blocks until an encoder input buffer is free and drains encoder output while
            // waiting, so an encoder with full output cannot stall the feed.
            fun encoderInput(t: Track): Int {
                while (true) {
                    val index = t.encoder!!.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) return index
                    drainEncoder(t)
                }
            }

            fun createEncoder(t: Track): MediaCodec {
                val format = if (t.isVideo) {
                    val srcWidth = t.format.getInteger(MediaFormat.KEY_WIDTH)
                    val srcHeight = t.format.getInteger(MediaFormat.KEY_HEIGHT)
                    // A 1920×1080 source with maxHeight 720 gives height 720 and width
                    // 1920·720/1080 = 1280.
                    val height = if (maxHeight != null && srcHeight > maxHeight) maxHeight else srcHeight
                    val width = (srcWidth.toLong() * height / srcHeight).toInt()
                    // Both sides are rounded down to even, e.g. a portrait 1080×1920 at maxHeight
                    // 720 gives width 405, which becomes 404.
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width and 1.inv(), height and 1.inv()).apply {
                        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                        setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate)
                        // Uses 30 when the source format has no frame rate.
                        setInteger(MediaFormat.KEY_FRAME_RATE, runCatching { t.format.getInteger(MediaFormat.KEY_FRAME_RATE) }.getOrDefault(30))
                        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                    }
                } else {
                    // Sample rate and channel count come from the decoder's output format, which
                    // is known only once the decoder has produced output.
                    val pcm = t.decoder.outputFormat
                    MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC,
                        pcm.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        pcm.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    ).apply {
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                        setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate)
                    }
                }
                return MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                }
            }

            // Moves one decoded buffer into the encoder: a scaled frame, or PCM split to fit the input buffers.
            fun feedEncoder(t: Track, index: Int, info: MediaCodec.BufferInfo) {
                val encoder = t.encoder ?: createEncoder(t).also { t.encoder = it }
                if (info.size > 0 && t.isVideo) {
                    val input = encoderInput(t)
                    // An error here throws, so encode logs it and returns false.
                    val frame = t.decoder.getOutputImage(index) ?: error("decoder gives no YUV image")
                    val target = encoder.getInputImage(input) ?: error("encoder takes no YUV image")
                    scale(frame, target)
                    frame.close()
                    // The size is the YUV 4:2:0 byte count, e.g. 1280×720 gives 1,382,400.
                    encoder.queueInputBuffer(input, 0, target.width * target.height * 3 / 2, info.presentationTimeUs, 0)
                } else if (info.size > 0) {
                    val pcm = t.decoder.getOutputBuffer(index)!!.apply { position(info.offset); limit(info.offset + info.size) }
                    val out = t.decoder.outputFormat
                    // Two bytes per sample per channel, i.e. 16-bit PCM. For 44,100 Hz stereo this
                    // gives 176,400 bytes per second.
                    val bytesPerSecond = out.getInteger(MediaFormat.KEY_SAMPLE_RATE).toLong() * out.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2
                    while (pcm.hasRemaining()) {
                        val input = encoderInput(t)
                        val buf = encoder.getInputBuffer(input)!!
                        val n = minOf(pcm.remaining(), buf.remaining())
                        // Each chunk's time is offset by the bytes already used. At 176,400
                        // bytes/s, 8,192 bytes in adds 46,439 µs.
                        val ptsUs = info.presentationTimeUs + (pcm.position() - info.offset) * 1_000_000L / bytesPerSecond
                        // The limited duplicate makes put copy exactly n bytes.
                        buf.put(pcm.duplicate().apply { limit(position() + n) })
                        pcm.position(pcm.position() + n)
                        encoder.queueInputBuffer(input, 0, n, ptsUs, 0)
                    }
                }
                // The decoder's end of stream is passed on as an empty encoder input. The decoder
                // is then no longer read.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    encoder.queueInputBuffer(encoderInput(t), 0, 0, info.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    t.decodeDone = true
                }
            }

            while (tracks.any { !it.done }) {
                for (t in tracks) {
                    if (t.done) continue
                    if (!t.inputDone) {
                        // If no decoder input buffer is free within the timeout, this pass only
                        // reads output and drains.
                        val index = t.decoder.dequeueInputBuffer(TIMEOUT_US)
                        if (index >= 0) {
                            val size = t.extractor.readSampleData(t.decoder.getInputBuffer(index)!!, 0)
                            // A negative size means the extractor has no more samples for this
                            // track.
                            if (size < 0) {
                                t.decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                t.inputDone = true
                            } else {
                                t.decoder.queueInputBuffer(index, 0, size, t.extractor.sampleTime, 0)
                                t.extractor.advance()
                            }
                        }
                    }
                    if (!t.decodeDone) {
                        val info = MediaCodec.BufferInfo()
                        val index = t.decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                        if (index >= 0) {
                            feedEncoder(t, index, info)
                            t.decoder.releaseOutputBuffer(index, false)
                        }
                    }
                    // The encoder is drained on every pass, so its output never piles up between
                    // feeds.
                    drainEncoder(t)
                }
            }
            // Starts the muxer when the last track finished without its format change having
            // triggered the start.
            startMuxerWhenReady()
            mux.stop()
            onProgress?.invoke(100)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "encode failed: $inputPath", e)
            return false
        } finally {
            for (t in tracks) {
                // stop is wrapped because a codec that failed or never started can throw on stop;
                // release still runs.
                runCatching { t.encoder?.stop() }
                t.encoder?.release()
                runCatching { t.decoder.stop() }
                t.decoder.release()
                t.extractor.release()
            }
            runCatching { muxer?.release() }
        }
    }

    /** Nearest-pixel copy of the decoded frame's visible area into the encoder's frame, plane by plane. */
    private fun scale(src: Image, dst: Image) {
        // Only the decoder's crop rectangle is copied, not any padding around it.
        val crop = src.cropRect
        for (p in 0 until 3) {
            // Planes 1 and 2 are chroma at half width and half height in 4:2:0, so sizes and crop
            // offsets are halved.
            val sub = if (p == 0) 1 else 2
            val s = src.planes[p]
            val d = dst.planes[p]
            val srcBuf = s.buffer
            val dstBuf = d.buffer
            val dstWidth = dst.width / sub
            val dstHeight = dst.height / sub
            val srcWidth = crop.width() / sub
            val srcHeight = crop.height() / sub
            for (y in 0 until dstHeight) {
                // Each target row picks the nearest source row. With 1080 rows scaled to 720, y=2
                // reads source row 2·1080/720 = 3.
                val srcRow = (crop.top / sub + y * srcHeight / dstHeight) * s.rowStride
                val dstRow = y * d.rowStride
                for (x in 0 until dstWidth) {
                    // Pixel strides cover both planar and interleaved chroma layouts; each byte is
                    // copied by a single get and put.
                    dstBuf.put(dstRow + x * d.pixelStride, srcBuf.get(srcRow + (crop.left / sub + x * srcWidth / dstWidth) * s.pixelStride))
                }
            }
        }
    }
}
