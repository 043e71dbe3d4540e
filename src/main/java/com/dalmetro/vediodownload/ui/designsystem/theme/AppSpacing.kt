/*
 * Holds fixed dp constants for padding, gaps, corner radii, control heights and icon sizes, read
 * as AppSpacing members with no shared state.
 */
package com.dalmetro.vediodownload.ui.designsystem.theme

import androidx.compose.ui.unit.dp

object AppSpacing {
    val safeHorizontal = 24.dp
    val cardGap = 12.dp

    val cardCornerRadius = 28.dp
    /**
     * Set far above half of chipHeight or controlButtonHeight, so the value is not tied to any one
     * control's height.
     */
    val pillCornerRadius = 999.dp

    val cardInnerPadding = 16.dp
    val cardInnerGap = 12.dp

    val controlButtonHeight = 48.dp
    val chipHeight = 32.dp

    val iconSizeSm = 16.dp
    val iconSizeMd = 20.dp
    val iconSizeLg = 24.dp

    val fabSize = 48.dp
}
