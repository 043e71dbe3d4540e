package com.dalmetro.vediodownload.ui.designsystem.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Colours of the glass skin: the mesh backdrop, pane tints and edges, and the text levels.
 * [accent] marks the active control.
 */
data class GlassTokens(
    val meshBase: Color,
    val meshSpots: List<MeshSpot>,
    val tintConvex: Color,
    val tintConcave: Color,
    val borderHi: Color,
    val borderLo: Color,
    val innerHighlight: Color,
    val outerShadow: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val accent: Color = Color(0xFF0060E0),
)

/**
 * Glassmorphism design tokens for the light theme.
 */
val LightGlassTokens = GlassTokens(
    Color(0xFFF8F5FF),
    listOf(
        MeshSpot(0.12f, 0.18f, Color(0x50FF6B6B), 0.55f),
        MeshSpot(0.78f, 0.10f, Color(0x456B9FFF), 0.50f),
        MeshSpot(0.20f, 0.82f, Color(0x40FFB36B), 0.52f),
        MeshSpot(0.88f, 0.78f, Color(0x456BFF9F), 0.50f),
        MeshSpot(0.45f, 0.55f, Color(0x30B3A0FF), 0.65f),
    ),
    Color(0x40FFFFFF),
    Color(0x15000000),
    Color(0xFFFFFFFF),
    Color(0x20000000),
    Color(0x99FFFFFF),
    Color(0x1A000000),
    Color(0xFF1A1A2E),
    Color(0xFF5A6270),
    Color(0xFF9CA3AF),
)

/**
 * Static local: changing the provided tokens recomposes the whole subtree below the provider.
 * Without a provider, readers get the light tokens.
 */
val LocalGlassTokens = staticCompositionLocalOf { LightGlassTokens }
/**
 * Without a provider, readers get NEUMORPHISM, regardless of which tokens are provided.
 */
val LocalAppSkin = staticCompositionLocalOf { AppSkin.NEUMORPHISM }
