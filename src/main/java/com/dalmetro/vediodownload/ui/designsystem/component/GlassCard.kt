/*
 * Frames one section in a raised glass panel. The convex glass is applied before the padding, so
 * the glass fills the card's full bounds while the children sit inside the inner padding.
 */
package com.dalmetro.vediodownload.ui.designsystem.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dalmetro.vediodownload.ui.designsystem.theme.AppSpacing
import com.dalmetro.vediodownload.ui.designsystem.theme.glassConvex

/**
 * Raised glass pane holding one section; its children stack vertically inside the inner padding.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Swapping the two modifiers would inset the glass itself instead of the content.
    Column(
        modifier = modifier
            .glassConvex(AppSpacing.cardCornerRadius)
            .padding(AppSpacing.cardInnerPadding),
        content = content
    )
}
