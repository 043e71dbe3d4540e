/*
 * Compose quality levels the user can pick, each pairing a display label with one LivePhotoMaker
 * quality preset.
 */
package com.dalmetro.vediodownload.ui.screens

import com.dalmetro.vediodownload.util.LivePhotoMaker

enum class ComposeQuality(val displayName: String, val preset: LivePhotoMaker.QualityPreset) {
    COMPACT("小体积 (快速)", LivePhotoMaker.QUALITY_COMPACT),
    BALANCED("均衡 (推荐)", LivePhotoMaker.QUALITY_BALANCED),
    PRISTINE("高画质 (大文件)", LivePhotoMaker.QUALITY_PRISTINE)
}
