/*
 * Immutable value pairing a Color with three Float placement fields; being a data class, it gets
 * equality, hashing and copy.
 */
package com.dalmetro.vediodownload.ui.designsystem.theme

import androidx.compose.ui.graphics.Color

data class MeshSpot(
    val xFraction: Float,
    val yFraction: Float,
    val color: Color,
    val radiusFraction: Float,
)
