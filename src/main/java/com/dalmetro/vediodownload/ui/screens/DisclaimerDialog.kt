/*
 * Shows a modal disclaimer whose only exit is the single confirm button, which calls onConfirm.
 * The dismiss request, the back press and taps outside all do nothing. The dialog therefore stays
 * up until the caller stops composing it, for example from inside onConfirm.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicButton
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens

@Composable
fun DisclaimerDialog(onConfirm: () -> Unit) {
    // Reads the enclosing glass theme, so the title and body colours follow whatever tokens are
    // provided above this call.
    val tokens = LocalGlassTokens.current

    // Tonal elevation is set to zero so Material 3 adds no elevation tint to the near-opaque white
    // container colour.
    AlertDialog(
        onDismissRequest = { /* 阻止外点关闭 */ },
        containerColor = Color(0xF2FFFFFF),
        tonalElevation = 0.dp,
        shape = RoundedCornerShape(28.dp),
        title = {
            Text(
                text = "免责声明",
                color = tokens.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(
                text = "本项目仅供本人学习研究，严禁用于任何商业用途。\n\n" +
                        "用户使用本软件产生的一切行为，全部由使用者本人承担全部法律责任。\n\n" +
                        "因违规使用本软件造成的版权侵权、民事赔偿、行政处罚等一切后果，项目开发者不承担任何连带责任。",
                modifier = Modifier.fillMaxWidth(),
                color = tokens.textSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Start,
                lineHeight = 24.sp
            )
        },
        confirmButton = {
            NeumorphicButton(
                text = "我已知悉",
                onClick = onConfirm,
                isPrimary = true,
                modifier = Modifier.fillMaxWidth(),
                minHeight = 48.dp,
                cornerRadius = 24.dp
            )
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    )
}
