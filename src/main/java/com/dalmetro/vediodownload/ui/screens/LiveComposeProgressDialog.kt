/*
 * Renders a modal dialog that reports progress from a LiveComposeSession snapshot and recomposes
 * whenever the caller passes a new session. The session's counters are clamped before display. The
 * first bar shows the item currently being worked on. When the session holds more than one item, a
 * second bar shows how many items have finished. Both bars are drawn by ComposeProgressBarTrack.
 * The dialog cannot be dismissed by back press or outside taps, so its single button, which calls
 * onBackground, is the only way out, and the caller must stop showing it.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicButton
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens

@Composable
fun LiveComposeProgressDialog(
    session: LiveComposeSession,
    onBackground: () -> Unit,
) {
    val tokens = LocalGlassTokens.current
    // Capping current at total keeps the count label from reading past the end, for example 5 / 4
    // becomes 4 / 4.
    val current = session.current.coerceAtMost(session.total)
    val total = session.total
    // The percent is clamped to the range 0 to 100 so that both the text label and the fraction
    // passed to the bar stay in range, for example 57 gives 0.57.
    val percent = session.percent.coerceIn(0, 100)
    AlertDialog(
        onDismissRequest = {},
        shape = RoundedCornerShape(28.dp),
        containerColor = Color(0xF2FFFFFF),
        tonalElevation = 0.dp,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
        title = {
            Text(
                text = "合成 Live 图中…",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = tokens.textPrimary,
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The label reads the capped current value, while the bar beside it uses the
                // session's own percent. The two are therefore independent and can disagree.
                Text(
                    text = "正在合成第 $current / $total 张",
                    fontSize = 15.sp,
                    color = tokens.textSecondary,
                    lineHeight = 22.sp,
                )
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Modifier.weight(1f) lets the bar take whatever width the percent text beside
                    // it leaves free.
                    ComposeProgressBarTrack(
                        progress = percent / 100f,
                        height = 8.dp,
                        color = Color(0xFF7C3AED),
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = "$percent%",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = tokens.textPrimary,
                    )
                }
                // A single-item session hides the overall section. This guard also means total is
                // at least 2 below, so the division can never be by zero.
                if (total > 1) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Failed items count as done alongside successful ones. For example, with
                        // 3 successes, 1 failure and a total of 8, the sum times 100 is 400,
                        // divided by 8 gives 50, so the bar shows 50%.
                        val overall = (((session.successCount + session.failureCount) * 100f) / total).toInt()
                            .coerceIn(0, 100)
                        ComposeProgressBarTrack(
                            progress = overall / 100f,
                            height = 6.dp,
                            color = Color(0xFFA78BFA),
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            text = "$overall%",
                            fontSize = 12.sp,
                            color = tokens.textTertiary,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    // The finished count repeats the same success-plus-failure sum that drives the
                    // overall bar above it.
                    Text(
                        text = "已完成 ${session.successCount + session.failureCount} / $total 张",
                        fontSize = 12.sp,
                        color = tokens.textTertiary,
                    )
                }
            }
        },
        confirmButton = {
            NeumorphicButton(
                text = "后台合成",
                onClick = onBackground,
                modifier = Modifier.widthIn(min = 132.dp),
                isPrimary = true,
            )
        },
        dismissButton = {},
    )
}

/**
 * Draws a pill-shaped bar. The Box paints a faint translucent track behind it. The indicator's own
 * track is transparent, so only its filled part covers the Box's track. The progress value is
 * clamped to the range 0 to 1, so callers may pass values outside that range.
 */
@Composable
internal fun ComposeProgressBarTrack(
    progress: Float,
    height: Dp,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // A corner radius of half the height gives fully rounded ends, for example 8.dp yields a 4.dp
    // radius.
    val shape = RoundedCornerShape(height / 2)
    val trackColor = Color(0x20000000)
    Box(
        modifier = modifier
            .height(height)
            .clip(shape)
            .background(trackColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // Clipping the indicator to the same shape rounds the leading end of the filled part,
        // matching the track.
        LinearProgressIndicator(
            progress = progress.coerceIn(0f, 1f),
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(shape),
            color = color,
            trackColor = Color.Transparent,
        )
    }
}
