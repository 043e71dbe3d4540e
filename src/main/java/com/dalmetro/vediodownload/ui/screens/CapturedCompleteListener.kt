/*
 * Hands a finished download to the caller's callback, then posts the view model's bookkeeping to
 * its main handler. There, the result is counted, the file advanced, progress forced out and the
 * batch checked for completion.
 */
package com.dalmetro.vediodownload.ui.screens

import android.net.Uri

import com.dalmetro.vediodownload.util.DownloaderBridge

class CapturedCompleteListener(
    private val onComplete: (Uri?) -> Unit,
    private val model: DownloadViewModel
) : DownloaderBridge.CompleteListener {

    override fun onSuccess(savedPath: String) {
        // A path that Uri.parse rejects becomes null, so the caller is still called.
        val uri = runCatching { Uri.parse(savedPath) }.getOrNull()
        onComplete(uri)
        model.mainHandler.post {
            model.recordSuccess()
            model.advanceFile()
            model.notifyProgressThrottled(true)
            model.finalizeBatchIfFinished()
        }
    }

    override fun onError(error: Throwable) {
        onComplete(null)
        model.mainHandler.post {
            model.recordFailure()
            model.advanceFile()
            model.notifyProgressThrottled(true)
            model.finalizeBatchIfFinished()
        }
    }
}
