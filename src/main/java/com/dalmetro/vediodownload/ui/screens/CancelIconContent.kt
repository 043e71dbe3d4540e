/*
 * Draws the filled Close icon with a fixed accessibility description, tinted with the theme's
 * primary text color so it matches surrounding text.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.dalmetro.vediodownload.ui.designsystem.theme.GlassTokens

@Composable
internal fun CancelIconContent(
    tokens: GlassTokens,
) {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "取消",
            tint = tokens.textPrimary
        )
}
