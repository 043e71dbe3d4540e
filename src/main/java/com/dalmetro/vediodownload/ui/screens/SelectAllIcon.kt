/*
 * Draws a filled select-all icon tinted with the theme's primary text colour, called like a
 * composable function through invoke.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.dalmetro.vediodownload.ui.designsystem.theme.GlassTokens

internal class SelectAllIcon(
    private val tokens: GlassTokens
) {
    @Composable
    operator fun invoke() {
        // The content description "全选" is what accessibility services announce for this icon.
        Icon(
            imageVector = Icons.Filled.SelectAll,
            contentDescription = "全选",
            tint = tokens.textPrimary
        )
    }
}
