/*
 * Composable content lambda that draws a close icon tinted with the tokens' tertiary text color,
 * for slots that expect icon content.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.dalmetro.vediodownload.ui.designsystem.theme.GlassTokens

/**
 * The tokens are fixed when the object is built, so the tint follows whatever theme was passed
 * then.
 */
private class CloseIconContent(
    private val tokens: GlassTokens
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = tokens.textTertiary
        )
    }
}
