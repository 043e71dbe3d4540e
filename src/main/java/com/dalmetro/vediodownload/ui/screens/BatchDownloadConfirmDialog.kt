/*
 * Shows a modal warning before a batch download. The text says Douyin's risk control may leave
 * large, quick downloads incomplete, and suggests choosing items instead. Only the primary button
 * reports onConfirm.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicButton
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens

/**
 * The dialog keeps no visibility flag. The caller decides when it appears and must stop composing
 * it in both callbacks.
 */
@Composable
fun BatchDownloadConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The tokens are read from the enclosing theme, so the title and body colours follow it.
    val glassTokens = LocalGlassTokens.current
    // The container colour 0xF2FFFFFF is white at alpha 242 of 255, about 95% opaque. A
    // tonalElevation of 0 keeps Material 3 from tinting it. Back press and outside taps both go to
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        // The cancel button sits in the confirm slot, the continue button in the dismiss slot
        confirmButton = { 
            NeumorphicButton(
                text = stringResource(R.string.history_action_cancel),
                onClick = onDismiss,
                isPrimary = false
            )
        },
        dismissButton = { 
            NeumorphicButton(
                text = stringResource(R.string.xuzhi),
                onClick = onConfirm,
                isPrimary = true
            )
        },
        shape = RoundedCornerShape(28.dp),
        containerColor = Color(0xF2FFFFFF),
        title = {
            Text(
                "须知",
                color = glassTokens.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(
                "由于抖音风控，短时间下载大量文件可能会遇到下载不全的情况，推荐进行选择下载，是否继续批量下载？",
                color = glassTokens.textSecondary,
                fontSize = 15.sp,
                lineHeight = 22.sp
            )
        },
        tonalElevation = 0.dp,
        properties = DialogProperties(
            dismissOnClickOutside = true,
            dismissOnBackPress = true
        )
    )
}
