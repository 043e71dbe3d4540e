package com.dalmetro.vediodownload.ui.designsystem.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Screen colours of the neumorphic skin; [getNeumorphicColors] takes its background from here.
 */
data class HyperColors(
    val liquidScreenBg: Color,
)

val LocalHyperColors = staticCompositionLocalOf { HyperColors(Color(0xFFE6EAF0)) }
