/*
 * Turns a picked video and an optional cover image into a motion photo through LivePhotoMaker, and
 * exposes each step as a ComposeUiState in a StateFlow. startCompose checks the video codec on the
 * calling thread and marks the state as composing. It then runs composeLivePhoto on the IO
 * dispatcher. That step copies the inputs into a per-run cache folder, extracts a frame with
 * FFmpegUtils when there is no usable cover, and hands everything to createMotionPhoto. Progress
 * from the worker is posted through mainHandler, and the temporary folder is deleted in a finally
 * block whatever the outcome.
 */
package com.dalmetro.vediodownload.ui.screens

import android.app.Application
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalmetro.vediodownload.util.FFmpegUtils
import com.dalmetro.vediodownload.util.LivePhotoMaker
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LivePhotoComposeViewModel(
    application: Application
) : AndroidViewModel(application) {
    
    /**
     * The single source of truth for the screen; each setter swaps in a copy, so collectors always
     * receive a new value.
     */
    private val _uiState = MutableStateFlow(ComposeUiState())
    val uiState: StateFlow<ComposeUiState> = _uiState.asStateFlow()
    
    /**
     * Main-looper handler that lets updateProgress and the maker's progress callback apply state
     * changes from IO work on the main thread, in the order they were posted.
     */
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    
    /**
     * A new video clears the previous error and saved path, so results from the last input are not
     * shown against the new one.
     */
    fun setVideoUri(uri: Uri?) {
        _uiState.update { it.copy(videoUri = uri, errorMessage = null, savedPath = null) }
    }
    
    fun setCoverUri(uri: Uri?) {
        _uiState.update { it.copy(coverUri = uri, errorMessage = null, savedPath = null) }
    }
    
    fun setQuality(quality: ComposeQuality) {
        _uiState.update { it.copy(quality = quality) }
    }
    
    fun setResize(resize: String?) {
        _uiState.update { it.copy(resize = resize) }
    }
    
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
    
    fun clearSuccess() {
        _uiState.update { it.copy(savedPath = null) }
    }
    
    /**
     * Both checks below return before isComposing is set, so a rejected video never shows
     * progress.
     */
    fun startCompose() {
        val state = _uiState.value
        
        if (state.videoUri == null) {
            _uiState.update { it.copy(errorMessage = "请先选择一个视频文件") }
            return
        }
        
        // 校验视频编码是否为 H.264
        val codecError = checkVideoCodec(state.videoUri)
        // checkVideoCodec returns null both for H.264 and when the codec cannot be read, so only a
        // confirmed non-H.264 track stops composing here.
        if (codecError != null) {
            _uiState.update { it.copy(errorMessage = codecError) }
            return
        }
        
        _uiState.update {
            it.copy(
                isComposing = true,
                progress = 0,
                message = "准备中...",
                errorMessage = null,
                savedPath = null
            )
        }
        
        // viewModelScope cancels this job when the ViewModel is cleared; the file work moves to
        // IO, and state updates resume on the launching dispatcher.
        viewModelScope.launch {
            try {
                val savedPath = withContext(Dispatchers.IO) {
                    composeLivePhoto()
                }
                
                // A null path becomes a generic failure message, while thrown exceptions have
                // their message appended in the catch below.
                if (savedPath != null) {
                    _uiState.update {
                        it.copy(
                            isComposing = false,
                            progress = 100,
                            message = "完成！",
                            savedPath = savedPath
                        )
                    }
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Live 图已保存到相册", Toast.LENGTH_LONG).show()
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            isComposing = false,
                            errorMessage = "合成失败，请重试"
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isComposing = false,
                        errorMessage = "合成失败: ${e.message}"
                    )
                }
            }
        }
    }




    
    /**
     * Reads the state again when it runs, so quality and resize are taken at that moment rather
     * than when startCompose was called.
     */
    private suspend fun composeLivePhoto(): String? {
        val state = _uiState.value
        val videoUri = state.videoUri ?: return null
        val coverUri = state.coverUri
        
        // The timestamp gives each run its own folder, so consecutive runs never mix files.
        val tempDir = File(context.cacheDir, "live_photo_compose_${System.currentTimeMillis()}")
        tempDir.mkdirs()
        
        return try {
            updateProgress(5, "复制视频文件...")
            val inputVideo = File(tempDir, "input_video.mp4")
            copyUriToFile(videoUri, inputVideo)
            
            // copyUriToFile does nothing when the resolver gives no stream, so this check is what
            // turns an unreadable video into a failure.
            if (!inputVideo.exists() || inputVideo.length() == 0L) {
                throw Exception("视频文件复制失败")
            }
            
            updateProgress(30, "复制封面图片...")
            val inputCover = if (coverUri != null) {
                val coverFile = File(tempDir, "input_cover.jpg")
                copyUriToFile(coverUri, coverFile)
                // A missing or empty cover copy falls back to null, which triggers frame
                // extraction below.
                if (coverFile.exists() && coverFile.length() > 0) coverFile else null
            } else {
                null
            }
            
            updateProgress(40, "提取视频帧作为封面...")
            var actualCover = inputCover
            if (actualCover == null) {
                val extractedCover = File(tempDir, "extracted_cover.jpg")
                val success = FFmpegUtils.extractFrame(
                    context,
                    inputVideo.absolutePath,
                    extractedCover.absolutePath,
                    1.0,
                    2
                )
                // If extraction fails, actualCover stays null and createMotionPhoto receives a
                // null cover path.
                if (success && extractedCover.exists()) {
                    actualCover = extractedCover
                }
            }
            
            updateProgress(50, "开始合成 Live 图...")
            
            val title = "LivePhoto_${System.currentTimeMillis()}"
            val result = LivePhotoMaker.createMotionPhoto(
                context,
                inputVideo.absolutePath,
                actualCover?.absolutePath,
                title,
                state.quality.preset,
                1_000_000L,
                state.resize
            ) { p ->
                // 将合成进度映射到 50-100% 区间
                val mappedProgress = 50 + (p * 50 / 100)
                // The callback's 0–100 maps to 50–100 with integer math: p=60 gives
                // 50+3000/100=80, and p=1 still gives 50.
                mainHandler.post {
                    _uiState.update {
                        it.copy(
                            progress = mappedProgress,
                            message = when {
                                p < 25 -> "编码视频中..."
                                p < 50 -> "注入元数据..."
                                p < 75 -> "拼接文件中..."
                                else -> "保存到相册..."
                            }
                        )
                    }
                }
            }
            
            result
        } finally {
            // Runs after success, a null result or an exception, so no cached copies are left
            // behind.
            tempDir.deleteRecursively()
        }
    }
    
    /**
     * Only the first video track decides; a file with no video track, or one whose probe throws,
     * returns null and is allowed through.
     */
    private fun checkVideoCodec(videoUri: Uri): String? {
        val extractor = android.media.MediaExtractor()
        try {
            val pfd = context.contentResolver.openFileDescriptor(videoUri, "r")
            if (pfd != null) {
                // Prefers the file-descriptor source and falls back to the context-and-Uri
                // overload when the resolver returns no descriptor.
                pfd.use { extractor.setDataSource(it.fileDescriptor) }
            } else {
                extractor.setDataSource(context, videoUri, null)
            }
            
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(android.media.MediaFormat.KEY_MIME)
                if (mime?.startsWith("video/") == true) {
                    extractor.release()
                    if (!mime.contains("avc", ignoreCase = true) && !mime.contains("h264", ignoreCase = true)) {
                        return "该视频无法合成Live图，因为视频非H.264编码！"
                    }
                    return null
                }
            }
            extractor.release()
        } catch (e: Exception) {
            // Codec cannot be determined; composing is not blocked
            extractor.release()
        }
        return null
    }

    /**
     * Posts instead of updating directly, because it is called from the IO dispatcher inside
     * composeLivePhoto.
     */
    private fun updateProgress(progress: Int, message: String) {
        mainHandler.post {
            _uiState.update {
                it.copy(progress = progress, message = message)
            }
        }
    }
    
    /**
     * Both streams are closed by use even if copying throws; a null input stream leaves destFile
     * uncreated.
     */
    private fun copyUriToFile(uri: Uri, destFile: File) {
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(destFile).use { output ->
                input.copyTo(output)
            }
        }
    }
    
    /**
     * Application context, so the ViewModel keeps no reference to a screen.
     */
    private val context get() = getApplication<Application>()
}
