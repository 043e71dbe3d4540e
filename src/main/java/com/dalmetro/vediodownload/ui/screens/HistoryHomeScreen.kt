/*
 * Builds the download history entry page: four buttons that lead to the video, image, Live and
 * composed-Live lists, plus a danger button that clears everything. The video and image buttons
 * pass a HistoryCategory to one shared callback, while the two Live lists have callbacks of their
 * own. Clearing is guarded by a confirm dialog held in a local flag, and the deletion runs in a
 * coroutine scope tied to this composition. HistoryTopBar and HistoryConfirmDialog are also used
 * by the list pages.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.ui.designsystem.component.GlassCard
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicButton
import com.dalmetro.vediodownload.ui.designsystem.theme.AppSpacing
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Download history home: one entry per list, and clearing every download after a confirm.
 */
@Composable
fun HistoryHomeScreen(
    onBack: () -> Unit,
    onOpenCategory: (HistoryCategory) -> Unit,
    onOpenLive: () -> Unit,
    onOpenLiveComposed: () -> Unit
) {
    val context = LocalContext.current
    // Main, whatever the composition runs its effects on: the toast that ends a deletion needs it.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Local flag that shows the clear-all dialog. Remembered only for the composition, it resets
    // to false when the screen is left.
    var confirmClearAll by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = AppSpacing.safeHorizontal)) {
        HistoryTopBar(stringResource(R.string.history_home_title), onBack)
        // Only video and image go through onOpenCategory with an enum value; the Live entries use
        // their own callbacks.
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            NeumorphicButton(
                text = stringResource(R.string.history_option_video),
                onClick = { onOpenCategory(HistoryCategory.VIDEO) },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))
            NeumorphicButton(
                text = stringResource(R.string.history_option_image),
                onClick = { onOpenCategory(HistoryCategory.IMAGE) },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))
            NeumorphicButton(
                text = stringResource(R.string.history_option_live),
                onClick = onOpenLive,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))
            NeumorphicButton(
                text = stringResource(R.string.history_option_live_composed),
                onClick = onOpenLiveComposed,
                modifier = Modifier.fillMaxWidth()
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Deletes nothing itself; the tap only raises the confirm flag.
        NeumorphicButton(
            text = stringResource(R.string.history_option_clear_all),
            onClick = { confirmClearAll = true },
            modifier = Modifier.fillMaxWidth(),
            isDanger = true
        )
    }

    // Confirming hides the dialog before starting clearAllHistory, so it cannot be confirmed twice
    // while deletion runs. The scope from rememberCoroutineScope is cancelled when this screen
    // leaves composition, which also stops a clear that is still running.
    if (confirmClearAll) {
        HistoryConfirmDialog(
            title = stringResource(R.string.history_delete_confirm_clear_all_title),
            message = stringResource(R.string.history_delete_confirm_clear_all_msg),
            onConfirm = {
                confirmClearAll = false
                scope.launch { clearAllHistory(context) }
            },
            onDismiss = { confirmClearAll = false }
        )
    }
}

/**
 * Back arrow and title of the history pages.
 */
@Composable
internal fun HistoryTopBar(title: String, onBack: () -> Unit) {
    val tokens = LocalGlassTokens.current
    // The 48dp top padding leaves room above the bar, which every history page reuses.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 48.dp, bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = tokens.textPrimary)
        }
        Text(
            text = title,
            style = MaterialTheme.typography.headlineSmall,
            color = tokens.textPrimary,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Confirms a deletion: 删除 runs [onConfirm], 取消 or dismissing runs [onDismiss].
 */
@Composable
internal fun HistoryConfirmDialog(title: String, message: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // A tap outside the dialog or a back press counts as cancel and goes to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.history_action_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.history_action_cancel)) }
        }
    )
}
