/*
 * Drives a media download screen: it checks and parses a pasted share link into a cached profile
 * and preview, then runs downloads of the video, images or Live photo parts as counted batches.
 * Each batch lives in `_uiState.batch`. Downloader callbacks are posted to `mainHandler`, where
 * they update the success and failure counts, the progress percent and a throttled foreground
 * notification. When every file is counted, the batch ends with a toast. The full-Live-photo flows
 * instead set `suppressBatchFinalization` and fill `pendingComposePairs` while they download. When
 * that batch completes, a compose session starts and turns each captured cover and video pair into
 * one motion photo on the IO dispatcher.
 */
package com.dalmetro.vediodownload.ui.screens

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalmetro.vediodownload.douyin.AwemeProfile
import com.dalmetro.vediodownload.douyin.MediaType
import com.dalmetro.vediodownload.douyin.exception.AwemeDetailFetchException
import com.dalmetro.vediodownload.douyin.exception.FileDownloadException
import com.dalmetro.vediodownload.douyin.exception.WorkListFetchException
import com.dalmetro.vediodownload.util.CookieManager
import com.dalmetro.vediodownload.util.DownloaderBridge
import com.dalmetro.vediodownload.util.ForegroundDownloadNotifier
import com.dalmetro.vediodownload.util.LivePhotoMaker
import com.dalmetro.vediodownload.util.looksLikeDouyinShareLink
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DownloadViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only this class and same-module helpers write the state; the UI observes the read-only
     * `uiState` view built from it.
     */
    internal val _uiState = MutableStateFlow(DownloadUiState())
    val uiState: StateFlow<DownloadUiState> = _uiState.asStateFlow()

    private val cookieManager: CookieManager by lazy { CookieManager(application) }
    /**
     * The provider value is passed to `lazy` as its initializer, so the bridge is built on first
     * download, not when the view model is created.
     */
    private val downloaderBridge: DownloaderBridge by lazy(DownloaderBridgeProvider(application))
    /**
     * Set only after a successful parse; every download entry point returns silently while it is
     * null.
     */
    private var cachedProfile: AwemeProfile? = null
    /**
     * Wall-clock time of the last notification update sent by `notifyProgressThrottled`, used for
     * its 250 ms throttle.
     */
    private var lastNotifyAt = 0L
    /**
     * When true, a finished batch starts the compose phase instead of the normal finish and toast;
     * it is cleared the first time that happens.
     */
    private var suppressBatchFinalization = false
    /**
     * Downloader callbacks arrive on the download thread and are posted here, so state and counter
     * updates run one at a time on the main looper.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds one slot per Live pair for the current compose flow, filled by download callbacks and
     * emptied by `finalizeCompose`.
     */
    internal val pendingComposePairs = mutableListOf<LiveComposePair>()

    fun updateUrl(url: String) {
        // Any edit clears the previous error, so a stale message does not outlive the text it
        // refers to.
        _uiState.update { it.copy(url = url, errorText = null) }
    }

    fun parse() {
        // Input is trimmed before both checks, so whitespace-only text counts as empty.
        val input = _uiState.value.url.trim()
        if (input.isEmpty()) {
            _uiState.update { it.copy(errorText = "请输入分享链接") }
            return
        }
        if (!input.looksLikeDouyinShareLink()) {
            _uiState.update { it.copy(errorText = "链接格式不正确，请粘贴完整的抖音分享文案或链接", isLoading = false) }
            return
        }

        // The old preview is cleared up front, so a failed parse leaves no result from an earlier
        // link on screen.
        _uiState.update {
            it.copy(isLoading = true, errorText = null, preview = null, loadingMessage = "正在解析...")
        }

        viewModelScope.launch {
            try {
                val cookieText = cookieManager.getCookie()
                // The profile fetch runs on IO; exceptions thrown there reach the catch clauses
                // below in this coroutine.
                val profile = withContext(Dispatchers.IO) {
                    collectProfile(cookieText, input)
                }
                cachedProfile = profile

                val isVideo = profile.mediaType() == MediaType.VIDEO
                val isImage = profile.mediaType() == MediaType.IMAGE
                val imageMediaTypes = profile.imageMediaTypes()
                val hasVideoItems = imageMediaTypes.any { it == MediaType.VIDEO }

                val imageUrls = mutableListOf<String>()
                val liveVideoUrls = mutableListOf<String>()
                // URLs are split by the media type at the same index; an index past the end of
                // `imageMediaTypes` counts as an image. Example: types [IMAGE, VIDEO, IMAGE,
                // VIDEO] with URLs u0..u3 give images u0,u2 and live videos u1,u3, so `imageCount`
                // is 4.
                profile.downloadUrls().forEachIndexed { index, url ->
                    if (index < imageMediaTypes.size && imageMediaTypes[index] == MediaType.VIDEO) {
                        liveVideoUrls.add(url)
                    } else {
                        imageUrls.add(url)
                    }
                }

                // Only a video uses the first URL; an empty list would throw here and land in the
                // final `Exception` branch.
                val downloadUrl = if (isVideo) profile.downloadUrls()[0] else ""

                // URL lists are flattened into strings joined by "|||"; Live covers reuse the
                // image list because the still frames are the covers.
                val preview = MediaPreview(
                    coverUrl = profile.thumbnailUrl(),
                    authorName = profile.authorNickname(),
                    authorAvatarUrl = profile.authorAvatarUrl(),
                    description = profile.desc(),
                    imageCount = liveVideoUrls.size + imageUrls.size,
                    videoUrl = downloadUrl,
                    imageUrls = imageUrls.joinToString("|||"),
                    liveVideoUrls = liveVideoUrls.joinToString("|||"),
                    liveCoverUrls = imageUrls.joinToString("|||"),
                )

                // Image posts that contain any video item are flagged as Live photos rather than
                // plain images, so at most one of the three media flags is true.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        preview = preview,
                        isVideo = isVideo,
                        isImage = isImage && !hasVideoItems,
                        isLivePhoto = isImage && hasVideoItems,
                    )
                }
            } catch (ex: AwemeDetailFetchException) {
                _uiState.update { it.copy(isLoading = false, errorText = "无法解析该作品，可能已删除、设为私密或所在地区不可访问") }
            } catch (ex: WorkListFetchException) {
                _uiState.update { it.copy(isLoading = false, errorText = "无法获取作品列表，请稍后重试") }
            } catch (ex: IllegalArgumentException) {
                _uiState.update { it.copy(isLoading = false, errorText = "链接格式不正确，请粘贴完整的抖音分享文案或链接") }
            } catch (ex: FileDownloadException) {
                _uiState.update { it.copy(isLoading = false, errorText = "作品数据缺失，请换个链接重试") }
            } catch (ex: Exception) {
                _uiState.update { it.copy(isLoading = false, errorText = "解析失败，请检查网络后重试") }
            }
        }
    }

    fun downloadVideo() {
        val profile = cachedProfile ?: return
        startBatch(total = 1) { downloadOne(profile, 0) }
    }

    fun downloadAllImages() {
        val profile = cachedProfile ?: return
        // Every URL is downloaded, including Live video entries, since the list is not filtered by
        // type.
        val imageUrls = profile.downloadUrls()
        if (imageUrls.isEmpty()) return
        startBatch(total = imageUrls.size) {
            downloadAllImages(imageUrls, this, profile)
        }
    }

    /** 下载全部 Live 图的图片部分 */
    fun downloadLivePhoto() {
        val profile = cachedProfile ?: return
        // Live images are taken at even indices only. For example, types [IMAGE, VIDEO, IMAGE,
        // VIDEO] give indices [0, 2].
        val imageIndices = profile.imageMediaTypes()
            .indices.filter { it % 2 == 0 && profile.imageMediaTypes()[it] == MediaType.IMAGE }
        if (imageIndices.isEmpty()) return
        startBatch(total = imageIndices.size) {
            downloadLivePhotos(imageIndices, this, profile)
        }
    }

    fun downloadLiveVideo() {
        val profile = cachedProfile ?: return
        // This is the mirror of the image case, taking odd indices that hold VIDEO; the same
        // example gives [1, 3].
        val videoIndices = profile.imageMediaTypes()
            .indices.filter { it % 2 == 1 && profile.imageMediaTypes()[it] == MediaType.VIDEO }
        if (videoIndices.isEmpty()) return
        startBatch(total = videoIndices.size) {
            downloadLiveVideos(videoIndices, this, profile)
        }
    }

    /** 切换多选模式 */
    fun toggleSelectionMode() {
        // Turning the mode on keeps any earlier selections; turning it off clears both sets.
        _uiState.update { state ->
            val newMode = !state.isSelectionMode
            state.copy(
                isSelectionMode = newMode,
                selectedImageIndices = if (newMode) state.selectedImageIndices else emptySet(),
                selectedLiveIndices = if (newMode) state.selectedLiveIndices else emptySet(),
            )
        }
    }

    /** 退出多选模式 */
    fun exitSelectionMode() {
        _uiState.update {
            it.copy(
                isSelectionMode = false,
                selectedImageIndices = emptySet(),
                selectedLiveIndices = emptySet(),
            )
        }
    }

    /** 切换单张图片选中状态 */
    fun toggleImageSelection(index: Int) {
        _uiState.update { state ->
            val newIndices = if (index in state.selectedImageIndices) {
                state.selectedImageIndices - index
            } else {
                state.selectedImageIndices + index
            }
            state.copy(selectedImageIndices = newIndices)
        }
    }

    /** 全选图片 */
    fun selectAllImages(totalCount: Int) {
        // Selects indices 0 until `totalCount`, so a count of 0 or less leaves the set empty.
        _uiState.update { it.copy(selectedImageIndices = (0 until totalCount).toSet()) }
    }

    /** 取消全选图片 */
    fun deselectAllImages() {
        _uiState.update { it.copy(selectedImageIndices = emptySet()) }
    }

    /** 批量下载选中图片 */
    fun downloadSelectedImages() {
        val profile = cachedProfile ?: return
        // Indices are sorted so files are downloaded in display order, whatever order the user
        // tapped them.
        val indices = _uiState.value.selectedImageIndices.toList().sorted()
        if (indices.isEmpty()) return
        startBatch(total = indices.size) {
            downloadSelectedImages(indices, this, profile)
        }
    }

    /** 切换单张 Live 图选中状态 */
    fun toggleLiveSelection(index: Int) {
        _uiState.update { state ->
            val newIndices = if (index in state.selectedLiveIndices) {
                state.selectedLiveIndices - index
            } else {
                state.selectedLiveIndices + index
            }
            state.copy(selectedLiveIndices = newIndices)
        }
    }

    /** 全选 Live 图 */
    fun selectAllLive(totalCount: Int) {
        _uiState.update { it.copy(selectedLiveIndices = (0 until totalCount).toSet()) }
    }

    /** 取消全选 Live 图 */
    fun deselectAllLive() {
        _uiState.update { it.copy(selectedLiveIndices = emptySet()) }
    }

    /** 下载选中 Live 图的图片部分 */
    fun downloadSelectedLivePhotos() {
        val profile = cachedProfile ?: return
        val indices = _uiState.value.selectedLiveIndices.toList().sorted()
        if (indices.isEmpty()) return
        startBatch(total = indices.size) {
            downloadSelectedLivePhotos(indices, profile, this)
        }
    }

    /** 下载全部 Live 图 (图片 + 视频) */
    fun downloadAllLivePhotos() {
        val profile = cachedProfile ?: return
        // Only positions where an IMAGE is directly followed by a VIDEO become pairs, so ordinary
        // images in the post are skipped.
        val pairs = computeAllLivePairs(profile)
        if (pairs.isEmpty()) return

        startLivePhotoFlow(profile, pairs)
    }

    /** 下载选中 Live 图的视频部分 */
    fun downloadSelectedLiveVideos() {
        val profile = cachedProfile ?: return
        val indices = _uiState.value.selectedLiveIndices.toList().sorted()
        if (indices.isEmpty()) return
        startBatch(total = indices.size) {
            downloadSelectedLiveVideosLoop(indices, profile)
        }
    }

    /** 合成选中 Live 图 (即下载 + 合成) */
    fun downloadSelectedLivePhotosCompose() {
        val profile = cachedProfile ?: return
        val indices = _uiState.value.selectedLiveIndices.toList().sorted()
        if (indices.isEmpty()) return
        // Live index i maps to image 2i and video 2i+1; index 1 gives (2, 3). A pair whose video
        // index falls past the type list is dropped. Unlike `computeAllLivePairs`, the types at
        // those positions are not checked.
        val pairs = indices.mapNotNull { idx ->
            val imageIdx = idx * 2
            val videoIdx = imageIdx + 1
            if (videoIdx < profile.imageMediaTypes().size) {
                imageIdx to videoIdx
            } else null
        }
        if (pairs.isEmpty()) return
        startLivePhotoFlow(profile, pairs)
    }

    /** 计算所有 Live 图的 (imageIdx, videoIdx) 对 */
    private fun computeAllLivePairs(profile: AwemeProfile): List<Pair<Int, Int>> {
        val types = profile.imageMediaTypes()
        // For example, types [IMAGE, VIDEO, IMAGE, IMAGE] yield only (0, 1), because position 3 is
        // not a video.
        return types.indices
            .filter { it % 2 == 0 && it + 1 < types.size }
            .filter { types[it] == MediaType.IMAGE && types[it + 1] == MediaType.VIDEO }
            .map { it to it + 1 }
    }

    /** 启动 Live 图流程: 下载 + 合成 */
    private fun startLivePhotoFlow(profile: AwemeProfile, pairs: List<Pair<Int, Int>>) {
        // Slots from an earlier flow are discarded so indices line up with the new `pairs` list.
        pendingComposePairs.clear()
        // One empty slot per pair. Callbacks fill slot i for pair i, so order matches `pairs`.
        repeat(pairs.size) { pendingComposePairs.add(LiveComposePair()) }
        suppressBatchFinalization = true
        // Each pair means two downloads, the cover and the video, so 3 pairs count as a batch of 6
        // files.
        startBatch(total = pairs.size * 2) { runLivePhotoFlow(pairs, profile) }
    }

    /**
     * 下载单个文件，完成后回调保存位置的 URI。
     *
     * @param onComplete 在下载线程回调;URI 为 null 表示失败
     */
    internal fun downloadOneCaptured(
        profile: AwemeProfile,
        index: Int,
        overrideType: MediaType?,
        onComplete: (Uri?) -> Unit,
    ) {
        // Mirrors `downloadOne`, but completion is passed to `CapturedCompleteListener` with the
        // callback, so the saved URI can be captured for composing.
        val cookieText = cookieManager.getCookie()
        downloaderBridge.download(
            profile,
            index,
            cookieText,
            overrideType,
            object : DownloaderBridge.ProgressListener {
                override fun onProgress(progress: Int, downloadedBytes: Long, totalBytes: Long) {
                    mainHandler.post {
                        // Progress that arrives after the batch has ended is ignored rather than
                        // starting a new session.
                        val b = _uiState.value.batch ?: return@post
                        _uiState.update { it.copy(batch = b.copy(percent = progress)) }
                        notifyProgressThrottled()
                    }
                }
            },
            CapturedCompleteListener(onComplete, this),
        )
    }

    /**
     * 单个 Live Photo 的转换 + 清理。返回是否成功。
     */
    internal suspend fun composeOneLivePhoto(pairIndex: Int, pair: LiveComposePair): Boolean {
        // Both halves must have been saved; a pair missing either URI fails without touching the
        // cache.
        val coverUri = pair.coverUri ?: return false
        val videoUri = pair.videoUri ?: return false
        val app = getApplication<android.app.Application>()

        // The timestamp and pair index make the folder name distinct per call, so temporary inputs
        // of different pairs do not collide.
        val cacheSubDir = File(app.cacheDir, "live_compose_${System.currentTimeMillis()}_$pairIndex").apply { mkdirs() }
        return try {
            updateComposeProgress(15)
            // `copyUriToFile` throws when the stream cannot be opened, which the `Throwable` catch
            // turns into a failure.
            val mp4File = File(cacheSubDir, "input_video.mp4").apply { copyUriToFile(videoUri, this) }
            if (!mp4File.exists() || mp4File.length() == 0L) {
                return false
            }

            updateComposeProgress(30)
            val cover = File(cacheSubDir, "input_cover.jpg").apply { copyUriToFile(coverUri, this) }

            updateComposeProgress(45)
            val name = "LivePhoto_${System.currentTimeMillis()}_$pairIndex"
            val result = LivePhotoMaker.createMotionPhoto(
                app,
                mp4File.absolutePath,
                cover.absolutePath,
                name,
                LivePhotoMaker.QUALITY_BALANCED,
                1_000_000L,
                null,
            ) { p -> updateComposeProgress(45 + p * 50 / 100) }

            updateComposeProgress(98)

            // The downloaded cover and video are deleted only after a non-null result, so a failed
            // compose keeps the separate files.
            if (result != null) {
                // 合成成功后删除两个源文件
                runCatching { app.contentResolver.delete(coverUri, null, null) }
                runCatching { app.contentResolver.delete(videoUri, null, null) }
                true
            } else {
                false
            }
        } catch (e: Throwable) {
            false
        } finally {
            // Runs on success, failure and the early return alike, removing the temporary inputs
            // every time.
            cacheSubDir.deleteRecursively()
        }
    }

    private fun updateComposeProgress(percent: Int) {
        // Posted to the main handler, since this is called from the IO compose coroutine; it does
        // nothing once the compose session is gone and clamps the value to 0–100.
        mainHandler.post {
            _uiState.update { state ->
                val cur = state.compose ?: return@post
                state.copy(compose = cur.copy(percent = percent.coerceIn(0, 100)))
            }
        }
    }

    /**
     * 把 content:// URI 内容复制到 cacheDir 下的文件。
     */
    @Throws(IOException::class)
    private fun copyUriToFile(uri: Uri, dest: File) {
        // A null stream from the resolver becomes an `IOException`, so callers see one kind of
        // failure for an unreadable source.
        getApplication<android.app.Application>().contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(dest).use { output ->
                input.copyTo(output)
            }
        } ?: throw IOException("openInputStream returned null for $uri")
    }

    fun dismissComposeDialog() {
        // Only an active compose session can be dismissed; otherwise the call does nothing.
        val cur = _uiState.value.compose ?: return
        if (!cur.active) return
        _uiState.update { it.copy(compose = cur.copy(dialogDismissed = true)) }
        // The notification is cancelled and then reposted as a compose update; the current count
        // is capped at the total, so 4 of 3 shows as 3 of 3.
        ForegroundDownloadNotifier.cancel(getApplication<android.app.Application>())
        ForegroundDownloadNotifier.updateCompose(
            getApplication<android.app.Application>(),
            cur.current.coerceAtMost(cur.total),
            cur.total,
        )
    }


    fun dismissBatchDialog() {
        // Hiding the dialog keeps the batch running; the forced update reposts the notification
        // straight away, bypassing the 250 ms throttle.
        val cur = _uiState.value.batch ?: return
        _uiState.update { it.copy(batch = cur.copy(dialogDismissed = true)) }
        ForegroundDownloadNotifier.cancel(getApplication<android.app.Application>())
        notifyProgressThrottled(force = true)
    }

    fun onForegroundReturned() {
        // The app is visible again, so the notification is removed and the dialogs of any active
        // batch or compose session are shown again.
        ForegroundDownloadNotifier.cancel(getApplication<android.app.Application>())
        val cur = _uiState.value.batch
        if (cur != null && cur.active) {
            _uiState.update { it.copy(batch = cur.copy(dialogDismissed = false)) }
        }
        val compose = _uiState.value.compose
        if (compose != null && compose.active) {
            _uiState.update { it.copy(compose = compose.copy(dialogDismissed = false)) }
        }
    }

    private fun startBatch(total: Int, work: suspend () -> Unit) {
        // A zero or negative total does nothing: no state change, no notification, no coroutine.
        if (total <= 0) return
        // A batch still running in the background takes these tasks in, so its callbacks and the
        // new ones count toward one total.
        val running = _uiState.value.batch?.takeIf { it.active }
        _uiState.update {
            it.copy(
                batch = running?.copy(total = running.total + total, dialogDismissed = false) ?: BatchSession(
                    total = total,
                    current = 1,
                    percent = 0,
                    dialogDismissed = false,
                    successCount = 0,
                    failureCount = 0,
                    active = true,
                ),
            )
        }
        ForegroundDownloadNotifier.cancel(getApplication<android.app.Application>())
        ForegroundDownloadNotifier.start(getApplication<android.app.Application>(), (running?.total ?: 0) + total)
        // The work runs in the view-model scope, so it stops if the view model is cleared.
        viewModelScope.launch { runBatch(work) }
    }

    internal fun finalizeBatchIfFinished() {
        val cur = _uiState.value.batch ?: return
        if (!cur.active) return
        // The batch is done once every file is counted. For example, total 4 with 3 successes and
        // 1 failure finishes.
        if (cur.successCount + cur.failureCount >= cur.total) {
            if (suppressBatchFinalization) {
                // 批量下载完成，进入合成阶段
                suppressBatchFinalization = false
                // The batch is cleared before the compose session starts, so only one of the two
                // progress dialogs shows at a time.
                _uiState.update { it.copy(batch = null) }
                startComposePhase()
                return
            }
            finalizeBatch()
        }
    }

    private fun startComposePhase() {
        // A snapshot is taken, so later changes to the shared list do not alter the pairs being
        // composed.
        val paired = pendingComposePairs.toList()
        if (paired.isEmpty()) {
            // With no pairs, the flow ends at once with a zero-count toast and notification.
            finalizeCompose(success = 0, failure = 0)
            return
        }
        _uiState.update {
            it.copy(
                compose = LiveComposeSession(
                    total = paired.size,
                    current = 1,
                    percent = 0,
                    dialogDismissed = false,
                    successCount = 0,
                    failureCount = 0,
                    phase = ComposePhase.COMPOSING,
                    active = true,
                ),
            )
        }
        ForegroundDownloadNotifier.cancel(getApplication<android.app.Application>())
        ForegroundDownloadNotifier.startCompose(getApplication<android.app.Application>(), paired.size)

        // Pairs are composed one after another on IO; each result is applied on the main handler.
        viewModelScope.launch(Dispatchers.IO) { runComposePhase(paired) }
    }

    internal fun finalizeCompose(success: Int, failure: Int) {
        ForegroundDownloadNotifier.finishCompose(getApplication<android.app.Application>(), success, failure)
        // The wording depends only on whether any pair failed; zero failures shows just the
        // success count.
        val msg = if (failure == 0) {
            "合成完成：$success 张 Live 图"
        } else {
            "合成完成：$success 张成功，$failure 张失败"
        }
        Toast.makeText(getApplication<android.app.Application>(), msg, Toast.LENGTH_LONG).show()
        // Clearing the slots and the session here leaves the next Live flow starting from empty
        // state.
        pendingComposePairs.clear()
        _uiState.update { it.copy(compose = null) }
    }

    private fun finalizeBatch() {
        val cur = _uiState.value.batch ?: return
        val success = cur.successCount
        val failed = cur.failureCount
        // The foreground notification is finished with both counts before the batch is cleared, so
        // the summary uses final numbers.
        ForegroundDownloadNotifier.finish(getApplication<android.app.Application>(), success, failed)
        val msg = if (failed == 0) {
            "下载完成：$success 个文件"
        } else {
            "下载完成：$success 个成功，$failed 个失败"
        }
        Toast.makeText(getApplication<android.app.Application>(), msg, Toast.LENGTH_LONG).show()
        _uiState.update { it.copy(batch = null) }
    }

    internal fun advanceFile(percent: Int = 0) {
        val cur = _uiState.value.batch ?: return
        // `current` is capped at total+1. With total 3, current goes 3 to 4 and then stays at 4;
        // the notifier caps it again, so it shows 3 of 3. Percent resets to 0 for the next file
        // unless a value is passed.
        _uiState.update { it.copy(batch = cur.copy(current = (cur.current + 1).coerceAtMost(cur.total + 1), percent = percent)) }
    }

    internal fun recordSuccess() {
        val cur = _uiState.value.batch ?: return
        // The new count comes from the state read just before, not inside `update`; the callbacks
        // in this class call it from the main handler, one at a time.
        _uiState.update { it.copy(batch = cur.copy(successCount = cur.successCount + 1)) }
    }

    internal fun recordFailure() {
        val cur = _uiState.value.batch ?: return
        _uiState.update { it.copy(batch = cur.copy(failureCount = cur.failureCount + 1)) }
    }

    internal fun downloadOne(profile: AwemeProfile, index: Int, overrideType: MediaType? = null) {
        val cookieText = cookieManager.getCookie()
        downloaderBridge.download(
            profile,
            index,
            cookieText,
            overrideType,
            object : DownloaderBridge.ProgressListener {
                override fun onProgress(progress: Int, downloadedBytes: Long, totalBytes: Long) {
                    // The batch is read inside the posted block, so progress arriving after the
                    // batch has ended is dropped.
                    mainHandler.post {
                        val cur = _uiState.value.batch ?: return@post
                        _uiState.update { it.copy(batch = cur.copy(percent = progress)) }
                        notifyProgressThrottled()
                    }
                }
            },
            object : DownloaderBridge.CompleteListener {
                override fun onSuccess(filePath: String) {
                    // The order matters: counting the file before `finalizeBatchIfFinished` lets
                    // the completion check see it, and the forced update shows the new count at
                    // once.
                    mainHandler.post {
                        recordSuccess()
                        advanceFile()
                        notifyProgressThrottled(force = true)
                        finalizeBatchIfFinished()
                    }
                }

                override fun onError(throwable: Throwable) {
                    // A failure advances the batch just like a success, so one bad file still lets
                    // the batch reach its total and finish.
                    mainHandler.post {
                        recordFailure()
                        advanceFile()
                        notifyProgressThrottled(force = true)
                        finalizeBatchIfFinished()
                    }
                }
            },
        )
    }

    internal fun notifyProgressThrottled(force: Boolean = false) {
        val cur = _uiState.value.batch ?: return
        val now = System.currentTimeMillis()
        // Unforced calls are limited to one every 250 ms. With the last update at 1000, a call at
        // 1200 is skipped and one at 1250 goes through.
        if (!force && now - lastNotifyAt < 250L) return
        lastNotifyAt = now
        ForegroundDownloadNotifier.update(
            getApplication<android.app.Application>(),
            cur.current.coerceAtMost(cur.total),
            cur.total,
            cur.percent,
        )
    }
}
