/*
 * Draws a full-width pill-shaped glass button whose gradient tint, label colour and spinner colour
 * depend on the danger, primary or neutral style. Pressing snaps the button down to 95% scale and
 * releasing eases it back. A completed tap gives haptic feedback and then calls the latest
 * onClick. While it is disabled or loading it ignores touches, and while loading it shows a
 * spinner instead of the text.
 */
package com.dalmetro.vediodownload.ui.designsystem.component

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens
import com.dalmetro.vediodownload.ui.designsystem.theme.glassConvex

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 3D 凸起立体按钮 — 毛玻璃pill胶囊形 + 轻触反馈 + 按压缩放.
 *
 * @param text       按钮文字
 * @param onClick    点击回调
 * @param modifier   Compose 修饰符
 * @param enabled    是否可用
 * @param isPrimary  是否主按钮（使用强调色）
 * @param isDanger   是否危险操作（使用红色）
 * @param isLoading  是否显示loading状态
 */
@Composable
fun NeumorphicButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isPrimary: Boolean = true,
    isDanger: Boolean = false,
    isLoading: Boolean = false,
    minHeight: Dp = 52.dp,
    cornerRadius: Dp = 26.dp,
) {
    val haptic = LocalHapticFeedback.current
    val tokens = LocalGlassTokens.current
    // Shared by the press handler and the colour logic, so pressing triggers a recomposition with
    // deeper tints.
    val isPressed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Animatable driven from the gesture coroutines through scope, read each composition by the
    // scale modifier.
    val scale = remember { androidx.compose.animation.core.Animatable(1f) }
    // The tap detector outlives recompositions, so it calls the latest onClick through this.
    val currentOnClick = rememberUpdatedState(onClick)

    // This alpha replaces the alpha byte of baseColor through copy. The gradient runs from 1.3x at
    // the top to 0.7x at the bottom, so an idle enabled button goes from 0.455 to 0.245, a pressed
    // one from 0.585 to 0.315, and a disabled one from 0.325 to 0.175.
    val accentAlpha = when {
        !enabled   -> 0.25f
        else       -> if (isPressed.value) 0.45f else 0.35f
    }
    // isDanger is checked before isPrimary, so danger styling wins when both are true. The same
    // order holds for the spinner and the text.
    val baseColor = when {
        isDanger   -> if (isPressed.value) Color(0x80EF4444) else Color(0x60EF4444)
        isPrimary  -> if (isPressed.value) Color(0x600060E0) else Color(0x400060E0)
        else       -> if (isPressed.value) Color(0x30000000) else Color(0x20000000)
    }

    // Scale comes before glassConvex and clip so the shadow shrinks along with the pill. Clip
    // comes before background so the gradient keeps the rounded corners. Padding comes last so the
    // padded area still receives taps.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .scale(scale.value)
            .glassConvex(cornerRadius)
            .clip(RoundedCornerShape(cornerRadius))
            .background(
                androidx.compose.ui.graphics.Brush.verticalGradient(
                    listOf(
                        baseColor.copy(alpha = accentAlpha * 1.3f),
                        baseColor.copy(alpha = accentAlpha * 0.7f),
                    ),
                ),
            )
            .pointerInput(enabled, isLoading) {
                // Keyed on enabled and isLoading, the block restarts when either changes.
                // Returning early installs no detector, so touches do nothing.
                if (!enabled || isLoading) return@pointerInput
                // onPress runs for every press, whether it is released or cancelled. onTap fires
                // only on a normal release.
                detectTapGestures(
                    onPress = {
                        isPressed.value = true
                        scope.launch { scale.snapTo(0.95f) }
                        tryAwaitRelease()
                        isPressed.value = false
                        scope.launch {
                            // Holds the shrunk state for 60 ms so even a very quick tap shows it,
                            // then eases back to full size over 200 ms.
                            delay(60)
                            scale.animateTo(1f, tween(200, easing = FastOutSlowInEasing))
                        }
                    },
                    onTap = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        currentOnClick.value()
                    },
                )
            }
            .padding(horizontal = 24.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner keeps the 22 dp size and the button height, so the layout does not jump when
        // loading starts.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = when {
                    isDanger  -> Color(0xFFEF4444)
                    isPrimary -> Color(0xFF2563EB)
                    else      -> tokens.textSecondary
                },
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = text,
                color = when {
                    isDanger  -> Color.White
                    isPrimary -> Color.White
                    else      -> tokens.textPrimary
                },
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
