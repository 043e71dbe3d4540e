/*
 * Renders the video tab as a scrolling column driven entirely by the state flow of
 * DownloadViewModel. Typing updates the URL in the view model, the parse button starts parsing,
 * and the collected state decides which of these appear: the loading card, the error card, the
 * preview card with its download button, and the batch progress dialog. The screen keeps no state
 * of its own; every change goes through a view-model call and comes back as new state, which
 * recomposes the column. Its side effects are tied to composition: a notification permission
 * request keyed on whether a batch is active, and a lifecycle observer that tells the view model
 * each time the screen resumes.
 */
package com.dalmetro.vediodownload.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.ui.designsystem.component.GlassCard
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicButton
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicInputField
import com.dalmetro.vediodownload.ui.designsystem.component.VideoPreviewCard
import com.dalmetro.vediodownload.ui.designsystem.theme.AppSpacing
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens
import com.dalmetro.vediodownload.ui.player.VideoPlayerActivity
import com.dalmetro.vediodownload.util.CookieManager

@Composable
fun VideoScreen(
    viewModel: DownloadViewModel = viewModel(),
) {
    val scrollState = rememberScrollState()
    // collectAsState makes each new state emission recompose the screen, so the click handlers and
    // checks below always read the latest url, preview and batch.
    val uiState by viewModel.uiState.collectAsState()
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    val tokens = LocalGlassTokens.current
    // remember keeps a single CookieManager across recompositions, and it is built from the
    // application context rather than the composition's context.
    val cookieManager = remember { CookieManager(context.applicationContext) }

    val lifecycleOwner = LocalLifecycleOwner.current

    // The result callback is empty, so granting or denying the permission changes nothing on this
    // screen.
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotificationPermissionResultHandler
    )

    // Ask for notification permission once a batch download becomes active
    LaunchedEffect(uiState.batch?.active) {
        // The effect reruns only when batch?.active changes, for example from null to true as a
        // batch starts. The check is still needed because a change to false or null also reruns
        // it. POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
        // the request, and a permission already granted is never asked for again.
        if (uiState.batch?.active == true &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Keyed on lifecycleOwner, so a new owner gets a fresh observer and the old one is removed in
    // onDispose. Without that removal, the observer would keep calling the view model after the
    // screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // An observer added to a lifecycle that is already resumed is sent ON_RESUME at
                // once. This call therefore also runs when the screen first appears, not only on a
                // return from the background.
                viewModel.onForegroundReturned()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The extra 100 dp of bottom padding lets the last item scroll up past the bottom edge instead
    // of stopping flush against it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = AppSpacing.safeHorizontal)
            .padding(bottom = 100.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(48.dp))
        Text(
            text = stringResource(R.string.tab_video),
            style = MaterialTheme.typography.headlineMedium,
            color = tokens.textPrimary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 24.dp),
        )

        NeumorphicInputField(
            value = uiState.url,
            onValueChange = { viewModel.updateUrl(it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = stringResource(R.string.hint_input_url),
        )

        Spacer(modifier = Modifier.height(16.dp))

        NeumorphicButton(
            text = stringResource(R.string.btn_parse),
            onClick = {
                if (!cookieManager.isSet()) {
                    Toast.makeText(context, "请先在设置页设置 Cookie", Toast.LENGTH_LONG).show()
                } else {
                    // Clearing focus first dismisses the keyboard, so the loading card and the
                    // results below it can be seen.
                    focusManager.clearFocus()
                    viewModel.parse()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.isLoading && uiState.url.isNotBlank(),
        )

        Spacer(modifier = Modifier.height(20.dp))

        // Loading, error and preview are separate checks rather than one when, so several can show
        // at once, such as an error card above a preview if the state holds both.
        if (uiState.isLoading) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color(0xFF3B82F6),
                        strokeWidth = 2.dp,
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = uiState.loadingMessage,
                        color = tokens.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            }
        }

        uiState.errorText?.let { error ->
            Spacer(modifier = Modifier.height(12.dp))
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = error,
                    color = Color(0xFFEF4444),
                    fontSize = 14.sp,
                )
            }
        }

        // A preview alone is not enough. It and its download button appear only when isVideo is
        // true, so a preview with isVideo false renders nothing here.
        uiState.preview?.let { preview ->
            if (uiState.isVideo) {
                Spacer(modifier = Modifier.height(12.dp))
                VideoPreviewCard(
                    coverUrl = preview.coverUrl,
                    authorName = preview.authorName,
                    avatarUrl = preview.authorAvatarUrl,
                    description = preview.description,
                    videoUrl = preview.videoUrl,
                    onPlayClick = {
                        context.startActivity(
                            Intent(context, VideoPlayerActivity::class.java).apply {
                                // These extra keys are the only link to VideoPlayerActivity, so
                                // renaming either one has to be matched where the player reads it.
                                putExtra("video_url", preview.videoUrl)
                                putExtra("cover_url", preview.coverUrl)
                            },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )

                Spacer(modifier = Modifier.height(20.dp))
                NeumorphicButton(
                    text = stringResource(R.string.btn_download_video),
                    onClick = { viewModel.downloadVideo() },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

    // The dialog sits outside the Column, so it is not part of the scrolled content. It shows only
    // while the batch is active and not dismissed. Dismissal goes through the view model rather
    // than local state, so visibility follows the collected state alone.
    uiState.batch?.takeIf { it.active && !it.dialogDismissed }?.let { batch ->
        BatchDownloadProgressDialog(
            batch = batch,
            onDismiss = { viewModel.dismissBatchDialog() },
        )
    }
}
