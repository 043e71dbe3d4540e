/*
 * Drives a screen that resolves a Douyin author link (or any work link) into the author's full
 * work list, then downloads all, pure-video or selected works in one progress-tracked batch. UI
 * state lives in a single StateFlow that every public action rewrites through copy. Selected works
 * are expanded into per-file DownloadTask lists and downloaded one after another with a pause
 * between files. Bridge callbacks are posted to the main thread, where they update counters, the
 * foreground notification and the Live pair buffers. When the success and failure counts reach the
 * total, the batch is finalised, and optionally collected cover/video pairs go to a background
 * coroutine that builds Motion Photos one pair at a time.
 */
package com.dalmetro.vediodownload.ui.screens

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalmetro.vediodownload.douyin.AwemeProfile
import com.dalmetro.vediodownload.douyin.DouyinDownloader
import com.dalmetro.vediodownload.douyin.MediaType
import com.dalmetro.vediodownload.douyin.exception.AwemeDetailFetchException
import com.dalmetro.vediodownload.douyin.exception.WorkListFetchException
import com.dalmetro.vediodownload.util.CookieManager
import com.dalmetro.vediodownload.util.DownloaderBridge
import com.dalmetro.vediodownload.util.ForegroundDownloadNotifier
import com.dalmetro.vediodownload.util.LivePhotoMaker
import com.dalmetro.vediodownload.util.looksLikeDouyinShareLink
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthorViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "AuthorViewModel"
    }

    /**
     * The single source of UI truth; the Live pair buffers below are kept outside it because
     * background callbacks and the compose worker touch them.
     */
    private val _uiState = MutableStateFlow(AuthorUiState())
    val uiState: StateFlow<AuthorUiState> = _uiState.asStateFlow()

    private val cookieManager by lazy { CookieManager(application) }
    private val downloaderBridge by lazy { DownloaderBridge(application) }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Time of the last non-forced notification push, used by notifyProgressThrottled to limit
     * updates to one per 250 ms.
     */
    private var lastNotifyAt = 0L

    // 自动合成 Live Photo：把每个 Live Image pair 记到这里，等 batch 完成后交给后台协程合成
    private val livePairTasks = mutableMapOf<Pair<Int, Int>, LivePairTask>()
    /**
     * Pairs whose cover and video have both been saved, moved here out of livePairTasks; only
     * these are handed to the compose worker. Both collections are guarded by locking on
     * livePairTasks.
     */
    private val pendingLivePairs = mutableListOf<LivePairTask>()

    /**
     * Separate from viewModelScope so composition runs on IO; SupervisorJob keeps one failing
     * child from cancelling the scope. It is cancelled in onCleared.
     */
    private val composeScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("AuthorCompose")
    )
    /**
     * Set and cleared on the main thread (finalizeBatch and the worker's final post), so
     * composeBacklog is only read and written there.
     */
    @Volatile private var composeWorkerRunning = false
    private val composeBacklog = mutableListOf<LivePairTask>()

    fun updateUrl(url: String) {
        // Editing the link also clears any stale error so the message does not outlive the input
        // it described.
        _uiState.update { it.copy(url = url, errorMessage = null) }
    }

    /**
     * 退出作者详情视图，回到输入态。
     */
    fun exitAuthorDetail() {
        // Leaves url untouched so the user can re-parse or edit the same link.
        _uiState.update {
            it.copy(
                loading = false,
                errorMessage = null,
                preview = null,
                works = emptyList(),
                isSelectionMode = false,
                selectedIndices = emptySet()
            )
        }
    }

    fun parse() {
        // Trimmed before checks, so a whitespace-only input counts as empty.
        val url = _uiState.value.url.trim()
        if (url.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "请输入作者主页链接或作品分享链接") }
            return
        }
        if (!looksLikeDouyinShareLink(url)) {
            _uiState.update {
                it.copy(
                    loading = false,
                    errorMessage = "链接格式不正确，请粘贴作者主页链接或任意抖音作品分享链接"
                )
            }
            return
        }

        // Clears the previous author's data and selection before the network call so the screen
        // never shows old works beside a new loading state.
        _uiState.update {
            it.copy(
                loading = true,
                statusMessage = "正在解析作者主页...",
                errorMessage = null,
                preview = null,
                works = emptyList(),
                isSelectionMode = false,
                selectedIndices = emptySet()
            )
        }

        // The cookie is read on the launching dispatcher; only the downloader calls run inside
        // withContext(Dispatchers.IO).
        viewModelScope.launch {
            try {
                val cookie = cookieManager.getCookie()
                val works = withContext(Dispatchers.IO) {
                    val downloader = DouyinDownloader(cookie)
                    try {
                        // First attempt treats the link as an author home page.
                        downloader.collectAccountWorksInfo(url)
                    } catch (_: WorkListFetchException) {
                        // 传入的是单作品链接但页面不是主页，尝试从作品详情拿作者 sec_uid，
                        // 再回退到用户主页接口拿全部作品
                        _uiState.update { it.copy(statusMessage = "正在识别作品作者...") }
                        // A single-work link is resolved to its author's sec_uid, which is then
                        // turned into a /user/ URL and fed back through the home-page path.
                        val authorSecUserId = downloader.collectWorkInfo(url)
                            .authorSecUserId().trim()
                        if (authorSecUserId.isEmpty()) {
                            // Caught by the IllegalArgumentException branch below, whose handler
                            // shows this message as the error.
                            throw IllegalArgumentException(
                                "无法从该作品获取作者信息，请改用作者主页链接（含 /user/）"
                            )
                        }
                        _uiState.update { it.copy(statusMessage = "正在获取作者的全部作品...") }
                        downloader.collectAccountWorksInfo(
                            "https://www.douyin.com/user/$authorSecUserId"
                        )
                    }
                }
                // An empty list is reported as an error instead of showing an empty author view.
                if (works.isEmpty()) {
                    _uiState.update {
                        it.copy(
                            loading = false,
                            errorMessage = "该作者未发布任何作品或已被风控，请稍后重试"
                        )
                    }
                    return@launch
                }

                // The author fields of the preview are taken from the first work; works.size
                // becomes the work count.
                val first = works.first()
                val preview = AuthorPreview(
                    first.authorSecUserId(),
                    first.authorNickname(),
                    first.authorAvatarUrl(),
                    "",
                    first.desc(),
                    works.size
                )

                // Counts every VIDEO entry inside image-style works, i.e. the video halves of Live
                // images; pure video works have empty imageMediaTypes and add 0.
                val liveCount = works.sumOf { w ->
                    w.imageMediaTypes().count { it == MediaType.VIDEO }
                }

                _uiState.update {
                    it.copy(
                        loading = false,
                        preview = preview,
                        works = works,
                        liveVideoCount = liveCount
                    )
                }
            } catch (error: WorkListFetchException) {
                // Order matters: the specific exceptions are matched before the catch-all
                // Exception branch.
                _uiState.update {
                    it.copy(
                        loading = false,
                        errorMessage = "无法获取作者作品列表，可能已设为私密或地区不可访问"
                    )
                }
            } catch (error: AwemeDetailFetchException) {
                _uiState.update {
                    it.copy(
                        loading = false,
                        errorMessage = "无法解析该作品，可能已删除、设为私密或地区不可访问"
                    )
                }
            } catch (error: IllegalArgumentException) {
                _uiState.update {
                    it.copy(
                        loading = false,
                        errorMessage = error.message ?: "链接格式不正确，请粘贴作者主页链接或任意抖音作品分享链接"
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        loading = false,
                        errorMessage = "解析失败，请检查网络后重试"
                    )
                }
            }
        }
    }

    /** 点击「下载作者全部作品」 */
    fun requestDownloadAll() {
        // With no parsed works there is nothing to confirm, so the dialog is not opened.
        val works = _uiState.value.works
        if (works.isEmpty()) return
        _uiState.update { it.copy(confirmTarget = "all") }
    }

    /** 点击「下载纯视频」 */
    fun requestDownloadVideoOnly() {
        val works = _uiState.value.works
        // Checks before opening the confirm dialog so the user learns at once that no pure video
        // work exists.
        if (works.none { it.isPureVideoWork() }) {
            android.widget.Toast.makeText(getApplication(), "该作者没有视频作品（不含 Live）", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        _uiState.update { it.copy(confirmTarget = "video") }
    }

    fun dismissConfirm() {
        _uiState.update { it.copy(confirmTarget = null) }
    }

    /** 切换 Live Photo 自动合成开关（开启后批次结束时自动合成）。 */
    fun setAutoComposeLive(enabled: Boolean) {
        _uiState.update { it.copy(autoComposeLive = enabled) }
    }

    /** 用户在 confirm 框点“确认”——根据 confirmTarget 真正开始下载。 */
    fun confirmDownload() {
        // The target is cleared before dispatching so the dialog closes even if the chosen
        // download returns early; an unrecognised target string starts nothing.
        val target = _uiState.value.confirmTarget ?: return
        _uiState.update { it.copy(confirmTarget = null) }
        when (target) {
            "all" -> downloadAll()
            "video" -> downloadVideoOnly()
            "selected" -> downloadSelected()
        }
    }

    /**
     * 切换选择模式；退出时清空选中。
     */
    fun toggleSelectionMode() {
        // Entering keeps any existing selection; leaving always empties it.
        _uiState.update { state ->
            val entering = !state.isSelectionMode
            state.copy(
                isSelectionMode = entering,
                selectedIndices = if (entering) state.selectedIndices else emptySet()
            )
        }
    }

    /** 退出选择模式，清除所有选中。 */
    fun exitSelectionMode() {
        _uiState.update { it.copy(isSelectionMode = false, selectedIndices = emptySet()) }
    }

    /** 切换单作品选中状态；不在选择模式时也可点击（自动进入模式）。 */
    fun toggleWorkSelection(index: Int) {
        _uiState.update { state ->
            val newSelected = state.selectedIndices.toMutableSet()
            // Tapping a work while not in selection mode selects it and enters the mode;
            // deselecting the last item leaves the mode on.
            val nowSelected = !newSelected.contains(index)
            if (nowSelected) newSelected.add(index) else newSelected.remove(index)
            val enterSelectionMode = state.isSelectionMode || nowSelected
            state.copy(isSelectionMode = enterSelectionMode, selectedIndices = newSelected)
        }
    }

    /** 全选：把 works 全部 index 加入 selectedIndices。 */
    fun selectAllWorks() {
        // Indices, not work objects, are stored, so they stay valid only while works is unchanged.
        _uiState.update { state ->
            state.copy(selectedIndices = (0 until state.works.size).toSet())
        }
    }

    /** 取消全选 / 清空选中。 */
    fun deselectAllWorks() {
        _uiState.update { it.copy(selectedIndices = emptySet()) }
    }

    /** 用户点击"下载选中"。 */
    fun requestDownloadSelected() {
        // An empty selection never reaches the confirm dialog.
        if (_uiState.value.selectedIndices.isEmpty()) return
        _uiState.update { it.copy(confirmTarget = "selected") }
    }

    // ===== 批量下载引擎 =====

    /** 把一组作品按 "Live Image 拆分规则" 展开为待下载任务清单。 */
    private fun expandWorkToTasks(work: AwemeProfile, workIndex: Int, startTaskId: Int): List<DownloadTask> {
        // Task ids run on from startTaskId so ids are unique across the whole batch built by
        // buildTaskList.
        var taskId = startTaskId
        val types = work.imageMediaTypes()
        // Works with no per-image types become a single task with urlIndex 0 and the work's own
        // media type.
        if (types.isEmpty()) {
            // 单作品（视频/普通图）一项
            return listOf(
                DownloadTask(taskId++, workIndex, 0, work.mediaType())
            )
        }
        val list = mutableListOf<DownloadTask>()
        var livePairIndex = 0
        var i = 0
        while (i < types.size) {
            val t = types[i]
            // An IMAGE immediately followed by a VIDEO forms one Live pair. Any other entry
            // becomes its own task. For [IMAGE, VIDEO, IMAGE, IMAGE, VIDEO] starting at id 0, this
            // gives cover 0 + video 1 (pair 0), image 2, then cover 3 + video 4 (pair 1).
            val nextIsVideo = i + 1 < types.size && types[i + 1] == MediaType.VIDEO
            // An IMAGE that is not followed by a VIDEO, or a lone VIDEO, falls to the else branch
            // and gets no livePairIndex or role, so it never enters the pair buffers.
            if (t == MediaType.IMAGE && nextIsVideo) {
                // IMAGE+VIDEO pair → 拆分为封面 + 视频两个 task，共享 livePairIndex.
                list.add(DownloadTask(taskId++, workIndex, i, MediaType.IMAGE, livePairIndex, LivePairRole.COVER))
                // The video half is downloaded as LIVE_VIDEO. Both halves carry the same
                // livePairIndex, which together with workIndex keys the pair in livePairTasks.
                list.add(DownloadTask(taskId++, workIndex, i + 1, MediaType.LIVE_VIDEO, livePairIndex, LivePairRole.VIDEO))
                livePairIndex++
                i += 2
            } else {
                // Non-pair entries keep their own type and urlIndex i.
                list.add(DownloadTask(taskId++, workIndex, i, t))
                i += 1
            }
        }
        return list
    }

    private fun AwemeProfile.isPureVideoWork(): Boolean {
        // A work counts as pure video only when it has no image list at all, which excludes
        // Live-image works even though they contain videos.
        return imageMediaTypes().isEmpty() && mediaType() == MediaType.VIDEO
    }

    private fun downloadAll() {
        // The work list is read once here; the batch lambda indexes this snapshot, not later
        // state.
        val works = _uiState.value.works
        if (works.isEmpty()) return
        // The batch total is the number of files, not works, so one Live work with two pairs
        // counts as 4.
        val tasks = buildTaskList(works.indices.toList())
        if (tasks.isEmpty()) return
        startBatch(tasks.size) {
            for ((i, task) in tasks.withIndex()) {
                downloadOne(works[task.workIndex], task)
                // An 800 ms pause separates consecutive files; no pause follows the last one.
                if (i < tasks.size - 1) delay(800)
            }
        }
    }

    private fun downloadVideoOnly() {
        val works = _uiState.value.works
        // Filters indices rather than works so task.workIndex still points into the full works
        // list.
        val videoIndices = works.indices.filter { works[it].isPureVideoWork() }
        if (videoIndices.isEmpty()) {
            android.widget.Toast.makeText(getApplication(), "该作者没有纯视频作品（不含 Live）", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        val tasks = buildTaskList(videoIndices)
        if (tasks.isEmpty()) return
        startBatch(tasks.size) {
            for ((i, task) in tasks.withIndex()) {
                downloadOne(works[task.workIndex], task)
                if (i < tasks.size - 1) delay(800)
            }
        }
    }

    /**
     * 下载用户在选择模式下选中的作品；按 selectedIndices 升序处理。
     */
    private fun downloadSelected() {
        val works = _uiState.value.works
        // Sorted so files download in list order, whatever order the items were tapped in.
        val selected = _uiState.value.selectedIndices.sorted()
        if (selected.isEmpty()) return
        val tasks = buildTaskList(selected)
        if (tasks.isEmpty()) return
        startBatch(tasks.size) {
            for ((i, task) in tasks.withIndex()) {
                downloadOne(works[task.workIndex], task)
                if (i < tasks.size - 1) delay(800)
            }
        }
    }

    /**
     * Example: indices [2, 5] where work 2 is a video and work 5 is [IMAGE, VIDEO] gives task ids
     * 0 for work 2, then 1 (cover) and 2 (video) for work 5.
     */
    private fun buildTaskList(workIndices: List<Int>): List<DownloadTask> {
        val works = _uiState.value.works
        val all = mutableListOf<DownloadTask>()
        var taskId = 0
        for (wi in workIndices) {
            val sub = expandWorkToTasks(works[wi], wi, taskId)
            all.addAll(sub)
            taskId += sub.size
        }
        return all
    }

    private fun startBatch(total: Int, work: suspend () -> Unit) {
        // A zero total never starts a session, so no session can begin already satisfying
        // successCount + failureCount >= total.
        if (total <= 0) return
        // A batch still running in the background takes these tasks in, keeping its counts and
        // Live pair buffers, so its callbacks and the new ones count toward one total.
        val running = _uiState.value.batch?.takeIf { it.active }
        // 重置自动合成 Live Photo 的缓冲区——上一批结束后可能还有残留
        if (running == null) synchronized(livePairTasks) {
            // Only a fresh batch clears leftovers; a joining batch keeps the half-filled pairs of
            // the running one.
            livePairTasks.clear()
            pendingLivePairs.clear()
        }
        // A new session starts with current 1, percent 0 and the dialog shown; a joining batch
        // adds its count to the running total and re-shows the dialog.
        _uiState.update {
            it.copy(
                batch = running?.copy(total = running.total + total, dialogDismissed = false)
                    ?: BatchSession(total, 1, 0, false, 0, 0, true)
            )
        }
        // 收掉可能残留的旧前台通知
        ForegroundDownloadNotifier.cancel(getApplication())
        // The notification total matches the session total, e.g. a running batch of 5 plus 3 new
        // files starts it with 8.
        ForegroundDownloadNotifier.start(getApplication(), (running?.total ?: 0) + total)
        // A thrown exception only triggers a completion check; files that never reported back are
        // not counted, so the session ends only if the counts already reach the total.
        viewModelScope.launch {
            try {
                work()
            } catch (_: Throwable) {
                finalizeBatchIfFinished()
            }
        }
    }

    /**
     * 所有任务都进入终态（成功 / 失败）时调用。
     * 当前以 successCount + failureCount >= total 判定全部完成。
     */
    private fun finalizeBatchIfFinished() {
        // Called after every terminal callback; the check is idempotent because finalizeBatch sets
        // batch to null, so later calls return at the first line.
        val session = _uiState.value.batch ?: return
        if (!session.active) return
        // Example: total 5 with 3 successes and 2 failures gives 5 >= 5 and finalises; with 3 and
        // 1 it waits.
        if (session.successCount + session.failureCount < session.total) return
        finalizeBatch()
    }

    private fun finalizeBatch() {
        val session = _uiState.value.batch ?: return
        val ok = session.successCount
        val fail = session.failureCount
        // The notifier and Toast are driven from the counts read before the session is cleared
        // below.
        ForegroundDownloadNotifier.finish(getApplication(), ok, fail)
        val msg = if (fail == 0) {
            "下载完成：${ok} 个文件"
        } else {
            "下载完成：${ok} 个成功，${fail} 个失败"
        }
        android.widget.Toast.makeText(getApplication(), msg, android.widget.Toast.LENGTH_LONG).show()
        // Clearing batch here is what makes a later startBatch begin a fresh session instead of
        // joining.
        _uiState.update { it.copy(batch = null) }

        // 自动合成 Live Photo：把已收集的 (cover + video) 交给后台 worker；合成成功后删除两份源文件
        val pairs = synchronized(livePairTasks) {
            // Pairs still in livePairTasks (one half missing or failed) are dropped here; only
            // complete pairs are composed.
            val list = pendingLivePairs.toList()
            livePairTasks.clear()
            pendingLivePairs.clear()
            list
        }
        // 重置标记，避免下一批不小心继续触发
        val shouldCompose = _uiState.value.autoComposeLive.also {
            _uiState.update { it.copy(autoComposeLive = false) }
        }
        if (shouldCompose && pairs.isNotEmpty()) {
            // If a worker is already running these pairs go to composeBacklog instead of starting
            // a second worker.
            startComposeWorker(pairs)
        } else if (shouldCompose) {
            Log.d(TAG, "autoComposeLive=true but no Live pairs to compose")
        }
    }

    private fun advanceFile() {
        // The copy is made from the snapshot read here, not from the value inside update.
        val session = _uiState.value.batch ?: return
        _uiState.update {
            it.copy(batch = session.copy(
                current = (session.current + 1).coerceAtMost(session.total + 1),
                percent = 0
            ))
        }
    }

    /**
     * Like advanceFile, this copies a snapshot, so the increment relies on running on the main
     * thread where the callbacks are posted.
     */
    private fun recordSuccess() {
        val s = _uiState.value.batch ?: return
        _uiState.update { it.copy(batch = s.copy(successCount = s.successCount + 1)) }
    }

    private fun recordFailure() {
        val s = _uiState.value.batch ?: return
        _uiState.update { it.copy(batch = s.copy(failureCount = s.failureCount + 1)) }
    }

    private fun downloadOne(work: AwemeProfile, task: DownloadTask) {
        // The cookie is read per file, so a cookie change during a batch applies to later files.
        val cookie = cookieManager.getCookie()

        // urlIndex picks the image or video inside the work and overrideType forces how it is
        // saved, e.g. LIVE_VIDEO for a pair's video half.
        downloaderBridge.download(
            work,
            task.urlIndex,
            cookie,
            task.overrideType,
            object : DownloaderBridge.ProgressListener {
                override fun onProgress(percent: Int, downloaded: Long, total: Long) {
                    // Progress arrives from the bridge and is posted to the main handler, which
                    // serialises it with the success and failure handlers.
                    mainHandler.post {
                        val s = _uiState.value.batch ?: return@post
                        _uiState.update { it.copy(batch = s.copy(percent = percent)) }
                        // Non-forced, so rapid percent updates reach the notification at most
                        // every 250 ms.
                        notifyProgressThrottled()
                    }
                }
            },
            object : DownloaderBridge.CompleteListener {
                override fun onSuccess(savedPath: String) {
                    mainHandler.post {
                        // 收集 Live pair 配对信息，写入到缓冲区
                        val liveIdx = task.livePairIndex
                        val role = task.role
                        if (liveIdx != null && role != null) {
                            // The pair path is recorded before recordSuccess so that, when this is
                            // the last file, the pair is already in pendingLivePairs when
                            // finalizeBatchIfFinished runs.
                            onLivePairPath(task.workIndex, liveIdx, role, savedPath)
                        }
                        // The order success count, advance, forced notify, completion check makes
                        // the last callback show the final count before the session ends.
                        recordSuccess()
                        advanceFile()
                        notifyProgressThrottled(true)
                        finalizeBatchIfFinished()
                    }
                }

                override fun onError(error: Throwable) {
                    mainHandler.post {
                        val liveIdx = task.livePairIndex
                        val role = task.role
                        if (liveIdx != null && role != null) {
                            // Marks the failed half of the pair; that pair can then never
                            // complete, so it is dropped when the batch finalises.
                            onLivePairFailure(task.workIndex, liveIdx, role)
                        }
                        // Failures count toward completion exactly like successes, so one failed
                        // file never stalls the batch.
                        recordFailure()
                        advanceFile()
                        notifyProgressThrottled(true)
                        finalizeBatchIfFinished()
                    }
                }
            }
        )
    }

    /**
     * 缓冲一遍 Live pair 信息等 batch 完成后统一合成。
     * covers / videos 路径由保存后回调写到 coverPath / videoPath，两侧都到齐即可 pair。
     */
    private fun onLivePairPath(workIdx: Int, liveIdx: Int, role: LivePairRole, path: String) {
        synchronized(livePairTasks) {
            val key = workIdx to liveIdx
            // The pair is created on whichever half arrives first; its taskId is the map size at
            // that moment and is later used only to name the temp directory.
            val pair = livePairTasks.getOrPut(key) { LivePairTask(livePairTasks.size, workIdx, liveIdx) }
            when (role) {
                LivePairRole.COVER -> pair.coverPath = path
                LivePairRole.VIDEO -> pair.videoPath = path
            }
            // Once both paths are known the pair moves to pendingLivePairs and leaves the map, so
            // a second callback for the same key would start a new entry.
            if (pair.coverPath != null && pair.videoPath != null) {
                pendingLivePairs.add(pair)
                livePairTasks.remove(key)
            }
        }
    }

    /** 配对任一端失败时标记。 */
    private fun onLivePairFailure(workIdx: Int, liveIdx: Int, role: LivePairRole) {
        synchronized(livePairTasks) {
            val key = workIdx to liveIdx
            // Uses the same key as onLivePairPath, so a failure and a success for the two halves
            // land on one entry.
            val pair = livePairTasks.getOrPut(key) { LivePairTask(livePairTasks.size, workIdx, liveIdx) }
            when (role) {
                LivePairRole.COVER -> pair.coverFailed = true
                LivePairRole.VIDEO -> pair.videoFailed = true
            }
        }
    }

    /**
     * 启动后台合成 worker。每个 pair：
     *  - 拷贝 cover（如有）→ tmp/cover.jpg
     *  - 拷贝 video → tmp/video.mp4
     *  - LivePhotoMaker.createMotionPhoto 产出 Motion Photo
     *  - 成功后删掉两份源文件（仅产物留下）
     */
    private fun startComposeWorker(pairs: List<LivePairTask>) {
        if (pairs.isEmpty()) return
        // 同一时间只跑一个 worker; pairs arriving meanwhile wait for it in composeBacklog.
        if (composeWorkerRunning) { composeBacklog.addAll(pairs); return }
        composeWorkerRunning = true
        // The compose session replaces any previous one and starts with current 0 until the first
        // pair is posted.
        _uiState.update {
            it.copy(compose = ComposeSession(total = pairs.size, current = 0, failed = 0, active = true))
        }
        // Any leftover download notification is removed before the compose notification takes its
        // place.
        ForegroundDownloadNotifier.cancel(getApplication())
        ForegroundDownloadNotifier.startCompose(getApplication(), pairs.size)
        composeScope.launch {
            var done = 0
            var failed = 0
            for ((index, pair) in pairs.withIndex()) {
                // UI and notification updates are posted to the main thread while composition
                // itself stays on the IO scope.
                mainHandler.post {
                    _uiState.update { ui -> ui.copy(compose = ui.compose?.copy(current = index + 1)) }
                    ForegroundDownloadNotifier.updateCompose(getApplication(), index + 1, pairs.size)
                }
                // A thrown exception counts the same as a false result: a failed pair.
                val ok = try {
                    composeOnePair(pair)
                } catch (t: Throwable) {
                    Log.e(TAG, "compose failed for workIdx=${pair.workIndex} liveIdx=${pair.liveIndex}", t)
                    false
                }
                if (ok) {
                    // Source files are removed only after a successful compose; on failure both
                    // are kept, which the failure messages below tell the user.
                    pair.coverPath?.let { deleteMedia(it) }
                    pair.videoPath?.let { deleteMedia(it) }
                    done++
                } else {
                    // done and failed are local to this coroutine; the UI's failed count is
                    // updated separately by a posted increment.
                    failed++
                    mainHandler.post {
                        _uiState.update { ui ->
                            ui.copy(compose = ui.compose?.copy(failed = ui.compose.failed + 1))
                        }
                    }
                }
            }
            // 所有 pair 处理完毕，收起合成状态并提示结果
            mainHandler.post {
                // The flag is cleared on the main thread before the backlog is drained, so the
                // recursive call below starts a new worker instead of re-queuing.
                composeWorkerRunning = false
                _uiState.update { it.copy(compose = null) }
                ForegroundDownloadNotifier.finishCompose(getApplication(), done, failed)
                // With done 2 and failed 1 the first branch applies; with both 0 no Toast is
                // shown.
                val msg = when {
                    done > 0 && failed > 0 -> "已合成 $done 张 Live 图，$failed 张失败（源文件已保留）"
                    failed > 0 -> "${failed} 张 Live 图合成失败（源文件已保留）"
                    done > 0 -> "已合成 ${done} 张 Live 图"
                    else -> null
                }
                msg?.let { android.widget.Toast.makeText(getApplication(), it, android.widget.Toast.LENGTH_LONG).show() }
                // Pairs of a batch that finished while this worker ran are composed next.
                startComposeWorker(composeBacklog.toList().also { composeBacklog.clear() })
            }
        }
    }

    /** 合成单个 Live pair：源文件拷到临时目录后生成 Motion Photo，成功返回 true；临时目录用完即删。 */
    private fun composeOnePair(pair: LivePairTask): Boolean {
        val app = getApplication<Application>()
        // The video is required; the cover is optional and may stay null.
        val videoPath = pair.videoPath ?: return false
        val coverPath = pair.coverPath
        // Timestamp plus the pair's taskId gives each attempt its own directory under cacheDir.
        val tmpDir = File(app.cacheDir, "live_compose_${System.currentTimeMillis()}_${pair.taskId}")
        // A mkdirs failure is only logged; the following copy then fails and the pair returns
        // false.
        if (!tmpDir.mkdirs()) {
            Log.w(TAG, "tmpDir mkdirs failed: ${tmpDir.absolutePath}")
        }
        try {
            val videoFile = File(tmpDir, "video.mp4")
            // A zero-length copy is treated as a failure even if the copy itself reported success.
            if (!copyToCacheFile(videoPath, videoFile) || videoFile.length() == 0L) {
                Log.w(TAG, "copy video failed: $videoPath")
                return false
            }
            val coverFile = if (coverPath != null) {
                // A cover that cannot be copied becomes null, so composition goes on with the
                // video alone.
                File(tmpDir, "cover.jpg").takeIf { copyToCacheFile(coverPath, it) && it.length() > 0L }
            } else {
                null
            }
            // Success means createMotionPhoto returned a non-null result.
            return LivePhotoMaker.createMotionPhoto(
                app,
                videoFile.absolutePath,
                coverFile?.absolutePath,
                "LivePhoto_${pair.workIndex}_${pair.liveIndex}_${System.currentTimeMillis()}",
                LivePhotoMaker.QUALITY_BALANCED,
                1000000L,
                null,
                null
            ) != null
        } finally {
            // The temp copies are deleted whether composition succeeded, failed or threw.
            tmpDir.deleteRecursively()
        }
    }

    /** 把 pathOrUri（文件路径或 content://...）拷到 dest，拷贝成功且非空时返回 true */
    private fun copyToCacheFile(pathOrUri: String, dest: File): Boolean {
        return try {
            val app = getApplication<Application>()
            when {
                // Saved media may be a MediaStore content URI, which must be read through the
                // ContentResolver; anything else is treated as a file path.
                pathOrUri.startsWith("content://") -> {
                    // A null stream from the resolver returns false at once instead of creating an
                    // empty destination.
                    val input = app.contentResolver.openInputStream(Uri.parse(pathOrUri))
                        ?: return false
                    input.use { inStream -> FileOutputStream(dest).use { outStream -> inStream.copyTo(outStream) } }
                }
                else -> {
                    val src = File(pathOrUri)
                    if (!src.exists()) return false
                    // overwrite = true lets a stale file with the same name be replaced.
                    src.copyTo(dest, overwrite = true)
                }
            }
            // The final check covers both branches, so an empty source also yields false.
            dest.exists() && dest.length() > 0
        } catch (e: Exception) {
            // Any exception becomes false, so callers only need to handle the Boolean.
            Log.w(TAG, "copyToCacheFile failed: $pathOrUri", e); false
        }
    }

    /** 删除已保存的媒体：content:// 用 ContentResolver.delete，其余按文件路径删除 */
    private fun deleteMedia(pathOrUri: String): Boolean {
        return try {
            val app = getApplication<Application>()
            if (pathOrUri.startsWith("content://")) {
                // Success is at least one deleted row for a URI, or File.delete returning true for
                // a path.
                app.contentResolver.delete(Uri.parse(pathOrUri), null, null) > 0
            } else File(pathOrUri).delete()
        } catch (e: Exception) {
            Log.w(TAG, "deleteMedia failed: $pathOrUri", e); false
        }
    }

    /**
     * 关闭批量进度弹窗。
     * 不取消下载任务，只标记弹窗已收起。
     */
    fun dismissBatchDialog() {
        // Only the dialog flag changes; the download keeps running and its callbacks keep updating
        // the session.
        val s = _uiState.value.batch ?: return
        // 第 4 项为弹窗收起标记
        _uiState.update { it.copy(batch = s.copy(s.total, s.current, s.percent, true)) }
        // The old notification is cleared so the forced push below recreates it with current
        // counts.
        ForegroundDownloadNotifier.cancel(getApplication())
        // 立即推一次最新进度，让通知内容正确
        notifyProgressThrottled(force = true)
    }

    /**
     * App 回到前台——触发：
     *  1. 立即取消通知栏里的下载进度通知（用户已经在屏幕上了，通知冗余）
     *  2. 批次仍在进行时重新显示进度弹窗
     */
    fun onForegroundReturned() {
        // The notification is cancelled even when no batch exists.
        ForegroundDownloadNotifier.cancel(getApplication())
        val s = _uiState.value.batch ?: return
        if (s.active) {
            // An inactive session is left alone so a dialog is not re-shown for a finished batch.
            _uiState.update { it.copy(batch = s.copy(s.total, s.current, s.percent, false)) }
        }
    }

    /** 关闭合成完成小卡片 */
    fun dismissComposeCard() {
        // An inactive card (already dismissed) is a no-op; the posted progress updates keep
        // copying compose, so the card stays hidden until compose becomes null.
        val s = _uiState.value.compose ?: return
        if (!s.active) return
        // 只收起卡片，合成仍在后台继续；worker 完成后会把 compose 置为 null
        _uiState.update { it.copy(compose = it.compose?.copy(active = false)) }
    }

    /** 节流地推送前台通知进度；force 时忽略节流间隔。 */
    private fun notifyProgressThrottled(force: Boolean = false) {
        val s = _uiState.value.batch ?: return
        val now = System.currentTimeMillis()
        // Example: calls at 0 ms, 100 ms and 300 ms push at 0 and 300 only, unless force is set.
        if (!force && now - lastNotifyAt < 250) return
        lastNotifyAt = now
        ForegroundDownloadNotifier.update(
            getApplication(),
            s.current.coerceAtMost(s.total),
            s.total,
            s.percent
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the compose worker when the ViewModel is destroyed; viewModelScope work is
        // cancelled by the framework, and both source files of an unfinished pair stay in place.
        composeScope.coroutineContext[Job]?.cancel()
    }
}
