package com.dalmetro.vediodownload.ui.screens

import android.content.Context

/**
 * Each Live video the app saved, newest first, with its cover. A work's files are numbered in
 * item order and a Live item's cover comes right before its video ("A_text_1.jpg" and
 * "A_text_2.mp4"), so the cover's base name is the video's with the number one lower, or the
 * same base name when the video has no number. A copy saved again under a taken name gets the
 * same " (n)" after its number ("A_text_1 (1).jpg", "A_text_2 (1).mp4").
 */
internal fun scanLivePhotoPairs(context: Context): List<LivePhotoPair> {
    val covers = scanCategory(context, HistoryCategory.LIVE_IMAGE).associateBy { it.displayName.substringBeforeLast('.') }
    return scanCategory(context, HistoryCategory.LIVE_VIDEO).map { video ->
        val baseName = video.displayName.substringBeforeLast('.')
        LivePhotoPair(baseName, covers[coverBaseName(baseName)], video)
    }
}

internal fun coverBaseName(videoBaseName: String): String {
    val number = Regex("_(\\d+)( \\(\\d+\\))?$").find(videoBaseName) ?: return videoBaseName
    return videoBaseName.substring(0, number.range.first) + "_" + (number.groupValues[1].toLong() - 1) + number.groupValues[2]
}
