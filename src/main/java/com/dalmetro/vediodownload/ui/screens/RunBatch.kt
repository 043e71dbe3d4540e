package com.dalmetro.vediodownload.ui.screens

/** Runs a batch job; if it fails, the batch is finalized. */
internal suspend fun DownloadViewModel.runBatch(work: suspend () -> Unit) {
    // finalizeBatchIfFinished runs only on failure; the error is not rethrown.
    try {
        work()
    } catch (e: Throwable) {
        finalizeBatchIfFinished()
    }
}
