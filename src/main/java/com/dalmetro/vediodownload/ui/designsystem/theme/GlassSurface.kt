/*
 * Paints the glass backdrop and pane styles. drawMeshInternal fills a base colour and layers
 * radial blobs, and GlassMeshBackground runs it into an offscreen layer. glassConvex and
 * glassConcave chain draw modifiers, and the chain order decides both what is clipped and what
 * lands above the content.
 */
package com.dalmetro.vediodownload.ui.designsystem.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Reusable mesh-gradient backdrop for Liquid Glass: a flat base colour with
 * soft radial blobs from the token's mesh spots on top.
 */

private fun DrawScope.drawMeshInternal(
    tokens: GlassTokens,
    fullSize: Size,
    offset: Offset = Offset.Zero
) {
    // 1) Base fill.
    drawRect(color = tokens.meshBase, topLeft = offset, size = fullSize)

    // 2) Radial blobs, each fading out to transparent.
    val minDim = minOf(fullSize.width, fullSize.height)
    // Spots are placed as fractions of the full size, but the radius scales from the shorter side.
    // On a 1080x1920 area, spot (0.5, 0.5, 0.4) gives minDim 1080, r 432, centre (540, 960).
    tokens.meshSpots.forEach { spot ->
        val cx = spot.xFraction * fullSize.width + offset.x
        val cy = spot.yFraction * fullSize.height + offset.y
        // The minimum of 1 keeps the gradient radius positive when radiusFraction is zero or the
        // size collapses.
        val r = (spot.radiusFraction * minDim).coerceAtLeast(1f)
        val brush = Brush.radialGradient(
            colors = listOf(spot.color, Color.Transparent),
            center = Offset(cx, cy),
            radius = r
        )
        // The gradient is transparent past r, so a 2r square around the centre covers the whole
        // blob. In the example it spans 108..972 horizontally.
        drawRect(
            brush = brush,
            topLeft = Offset(cx - r, cy - r),
            size = Size(r * 2f, r * 2f)
        )
    }
}

/**
 * Backdrop mesh (canvas only), sized to the screen. Panes on top use [glassConvex]/[glassConcave].
 */
@Composable
fun GlassMeshBackground(
    tokens: GlassTokens,
    modifier: Modifier = Modifier
) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // The mesh is sized from the screen configuration, not the Box's measured size. It is
    // recomputed only when the screen size or density changes.
    val fullSize = remember(configuration.screenWidthDp, configuration.screenHeightDp, density) {
        with(density) {
            Size(configuration.screenWidthDp.dp.toPx(), configuration.screenHeightDp.dp.toPx())
        }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            // Render mesh offscreen.
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithCache {
                // drawWithCache keeps the lambda across draws and rebuilds it only when the size
                // changes or read state changes.
                onDrawBehind { drawMeshInternal(tokens, fullSize) }
            }
    )
}

/** Raised pane: drop shadow, tinted fill, top highlight and gradient border. */
@Composable
fun Modifier.glassConvex(
    cornerRadius: Dp = 24.dp,
    tokens: GlassTokens = LocalGlassTokens.current
): Modifier {
    val density = LocalDensity.current
    // This uses composition density. Offsets inside the draw lambdas use the draw scope's density
    // instead.
    val rp = with(density) { cornerRadius.toPx() }

    return this
        .drawBehind {
            drawRoundRect(
                color = tokens.outerShadow,
                topLeft = Offset(0f, 2.dp.toPx()),
                size = size,
                cornerRadius = CornerRadius(rp, rp)
            )
        }
        .clip(RoundedCornerShape(cornerRadius))
        // Pastel tint over the pane.
        .drawBehind {
            drawRect(tokens.tintConvex)
        }
        .drawWithContent {
            drawContent()
            // Crisp hairline top highlight.
            drawRect(
                color = tokens.innerHighlight,
                size = Size(size.width, 1.dp.toPx())
            )
        }
        .drawBehind {
            // The stroke is centred on the bounds and clipped, so only its inner half shows. The
            // default linearGradient runs from top-left to bottom-right.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(tokens.borderHi, tokens.borderLo)
                ),
                cornerRadius = CornerRadius(rp, rp),
                style = Stroke(width = 1.dp.toPx())
            )
        }
}

/**
 * Recessed channel: tinted fill and gradient border, no shadow or highlight.
 */
@Composable
fun Modifier.glassConcave(
    cornerRadius: Dp = 24.dp,
    tokens: GlassTokens = LocalGlassTokens.current
): Modifier {
    val density = LocalDensity.current
    val rp = with(density) { cornerRadius.toPx() }

    // Clipping comes first, so the tint and border both stay within the rounded shape.
    return this
        .clip(RoundedCornerShape(cornerRadius))
        // Deeper pastel scrim.
        .drawBehind {
            drawRect(tokens.tintConcave)
        }
        .drawBehind {
            // Gradient hairline border.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(tokens.borderHi, tokens.borderLo)
                ),
                cornerRadius = CornerRadius(rp, rp),
                style = Stroke(width = 1.dp.toPx())
            )
        }
}
