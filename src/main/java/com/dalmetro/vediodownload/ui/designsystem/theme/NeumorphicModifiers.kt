/*
 * Builds soft raised and sunken surface modifiers for Compose. The raised style paints two offset
 * blurred rounded rectangles behind a clipped, filled shape. The sunken style paints blurred
 * strokes inside the clipped fill before the content. Each modifier first reads LocalAppSkin and,
 * under GLASS, returns glassConvex or glassConcave with LocalGlassTokens instead. Colors come from
 * getNeumorphicColors, and neumorphic3D reuses the raised path.
 */
package com.dalmetro.vediodownload.ui.designsystem.theme

import android.graphics.BlurMaskFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Returns (background, light shadow, dark shadow).
@Composable
fun getNeumorphicColors(): Triple<androidx.compose.ui.graphics.Color, androidx.compose.ui.graphics.Color, androidx.compose.ui.graphics.Color> {
    // Only the background follows the theme through LocalHyperColors; both shadow colors are fixed
    // and stay the same across themes.
    val bgColor = LocalHyperColors.current.liquidScreenBg
    
    return Triple(
        bgColor, 
        Color(0xFFFFFFFF), 
        Color(0xFFC8CDD6)
    )
}

@Composable
fun Modifier.neumorphicConvex(
    cornerRadius: Dp = 24.dp,
    elevation: Dp = 6.dp
): Modifier {
    // The skin and tokens are composition locals, so they are read here during composition rather
    // than inside the draw lambdas. GLASS returns before any neumorphic drawing is set up.
    val appSkin = LocalAppSkin.current
    if (appSkin == AppSkin.GLASS) {
        val tokens = LocalGlassTokens.current
        return this.glassConvex(cornerRadius, tokens)
    }

    val (bgColor, lightColor, darkColor) = getNeumorphicColors()
    
    return this
        .drawBehind {
            val radius = cornerRadius.toPx()
            val elev = elevation.toPx()
            // The blur radius equals the elevation, while each shadow is offset by half of it. For
            // example, 6.dp at density 2 gives a 12px blur and a 6px shift each way.
            val shadowRadiusPx = elev
            
            drawIntoCanvas { canvas ->
                val paint = Paint()
                // One Paint serves both draws. The blur filter set here persists, and only the
                // color is replaced before each drawRoundRect.
                paint.asFrameworkPaint().apply {
                    isAntiAlias = true
                    maskFilter = BlurMaskFilter(shadowRadiusPx, BlurMaskFilter.Blur.NORMAL)
                }
                
                // Dark shadow shifted towards the bottom-right
                canvas.drawRoundRect(
                    elev * 0.5f, elev * 0.5f, size.width + elev * 0.5f, size.height + elev * 0.5f, radius, radius,
                    paint.apply { color = darkColor }
                )
                
                // Light highlight shifted towards the top-left
                canvas.drawRoundRect(
                    -elev * 0.5f, -elev * 0.5f, size.width - elev * 0.5f, size.height - elev * 0.5f, radius, radius,
                    paint.apply { color = lightColor }
                )
            }
        }
        // Clipped and filled after the shadows, so they show outside the edges, behind the shape.
        .clip(RoundedCornerShape(cornerRadius))
        .background(bgColor)
}

@Composable
fun Modifier.neumorphicConcave(
    cornerRadius: Dp = 24.dp,
    elevation: Dp = 4.dp
): Modifier {
    val appSkin = LocalAppSkin.current
    if (appSkin == AppSkin.GLASS) {
        val tokens = LocalGlassTokens.current
        return this.glassConcave(cornerRadius, tokens)
    }

    val (bgColor, lightColor, darkColor) = getNeumorphicColors()
    
    // Clipping comes before drawWithContent, so only the inner half of each stroke below stays
    // visible inside the rounded shape.
    return this
        .clip(RoundedCornerShape(cornerRadius))
        .background(bgColor)
        .drawWithContent {
            val radius = cornerRadius.toPx()
            val elev = elevation.toPx()
            val shadowRadiusPx = elev
            
            drawIntoCanvas { canvas ->
                val paint = Paint()
                paint.asFrameworkPaint().apply {
                    isAntiAlias = true
                    maskFilter = BlurMaskFilter(shadowRadiusPx, BlurMaskFilter.Blur.NORMAL)
                    style = android.graphics.Paint.Style.STROKE
                    // The stroke is centred on the rectangle edge. With 4.dp at density 2, elev is
                    // 8px and the stroke is 16px wide, so about 8px of it falls inside an
                    // unshifted edge.
                    strokeWidth = elev * 2f
                }
                
                // Blurred inner strokes: dark from the top-left, light from the bottom-right
                canvas.drawRoundRect(
                    -elev * 0.5f, -elev * 0.5f, size.width, size.height, radius, radius,
                    paint.apply { color = darkColor.copy(alpha = 0.8f) }
                )
                
                // This is drawn after the dark stroke, so the light color covers it wherever the
                // two overlap.
                canvas.drawRoundRect(
                    0f, 0f, size.width + elev * 0.5f, size.height + elev * 0.5f, radius, radius,
                    paint.apply { color = lightColor }
                )
            }
            // The content is drawn last, so the inner shading stays underneath child content.
            drawContent()
        }
}

// isPressed does not change the rendering.
@Composable
fun Modifier.neumorphic3D(
    cornerRadius: Dp = 28.dp,
    elevation: Dp = 8.dp,
    isPressed: Boolean
): Modifier {
    val appSkin = LocalAppSkin.current
    // Under GLASS the call maps to glassConvex, the same as neumorphicConvex.
    if (appSkin == AppSkin.GLASS) {
        val tokens = LocalGlassTokens.current
        return this.glassConvex(cornerRadius, tokens)
    }

    // Only the defaults differ from a direct call: 28.dp and 8.dp here, against 24.dp and 6.dp.
    return this.neumorphicConvex(cornerRadius, elevation)
}
