/*
 * Composes each live-photo pair in sequence and, after each one, posts to mainHandler an update of
 * the compose counters and the foreground notification; when successes plus failures reach the
 * total, finalizeCompose gets the final counts.
 */
package com.dalmetro.vediodownload.ui.screens

import android.app.Application
import com.dalmetro.vediodownload.util.ForegroundDownloadNotifier
import kotlinx.coroutines.flow.update

internal suspend fun DownloadViewModel.runComposePhase(pairs: List<LiveComposePair>) {
    pairs.forEachIndexed { i, pair ->
        val ok = composeOneLivePhoto(i, pair)
        mainHandler.post {
            // Skips the update if the compose state is gone by the time the post runs.
            val cur = _uiState.value.compose ?: return@post
            val nextCurrent = (cur.current + 1).coerceAtMost(cur.total + 1)
            val nextSuccess = cur.successCount + if (ok) 1 else 0
            val nextFailure = cur.failureCount + if (!ok) 1 else 0
            _uiState.update {
                it.copy(
                    compose = cur.copy(
                        current = nextCurrent,
                        percent = 0,
                        successCount = nextSuccess,
                        failureCount = nextFailure
                    )
                )
            }
            // current may reach total + 1, but the notification caps it, so 4 of 3 shows as 3 of
            // 3.
            ForegroundDownloadNotifier.updateCompose(getApplication<Application>(), nextCurrent.coerceAtMost(cur.total), cur.total)
            if (nextSuccess + nextFailure >= cur.total) {
                finalizeCompose(nextSuccess, nextFailure)
            }
        }
    }
}
