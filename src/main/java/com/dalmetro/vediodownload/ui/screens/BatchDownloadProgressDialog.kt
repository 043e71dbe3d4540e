/*
 * Draws a modal dialog for a running download batch from a BatchSession: a file counter, a
 * progress bar with its percentage, and a single button that reports back through onDismiss.
 * Values are clamped before display, so the counter does not pass the total and the percentage
 * stays within 0–100. Back presses and outside taps are ignored, which leaves the button as the
 * only way out of the dialog.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
 * Modal progress of a download batch; the button sends the batch to the background.
 */
@Composable
fun BatchDownloadProgressDialog(
    batch: BatchSession,
    onDismiss: () -> Unit,
) {
    val tokens = LocalGlassTokens.current
    // The session marks "all done" with current = total + 1, so the label is capped at total.
    val current = batch.current.coerceAtMost(batch.total)
    // Clamped at both ends before use. For example, 130 shows as 100 and -5 shows as 0, and the
    // bar below uses the same clamped value.
    val percent = batch.percent.coerceIn(0, 100)
    // The empty onDismissRequest and the DialogProperties flags together keep back presses and
    // outside taps from closing the dialog.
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
                text = stringResource(R.string.batch_progress_title),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = tokens.textPrimary,
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The file label receives the capped current value and the total. A session at
                // current 11 of total 10 is shown as 10 of 10.
                Text(
                    text = stringResource(R.string.batch_progress_file_label, current, batch.total),
                    fontSize = 15.sp,
                    color = tokens.textSecondary,
                )
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The bar takes a 0..1 fraction, so a percent of 45 becomes 0.45. With weight
                    // 1f it fills the width that the percentage text leaves.
                    ComposeProgressBarTrack(
                        progress = percent / 100f,
                        height = 8.dp,
                        color = Color(0xFF2563EB),
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = stringResource(R.string.batch_progress_percent, percent),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = tokens.textPrimary,
                    )
                }
            }
        },
        confirmButton = {
            NeumorphicButton(
                text = stringResource(R.string.batch_progress_action_background),
                onClick = onDismiss,
                modifier = Modifier.widthIn(min = 132.dp),
                isPrimary = true,
            )
        },
        dismissButton = {},
    )
}
