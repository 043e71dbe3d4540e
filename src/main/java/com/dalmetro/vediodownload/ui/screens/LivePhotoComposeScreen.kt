/*
 * Lays out the Live compose form and passes every user choice to LivePhotoComposeViewModel, whose
 * uiState drives what is drawn. Picked video and cover URIs go to setVideoUri and setCoverUri,
 * option rows call setQuality and setResize, and the start button calls startCompose. While
 * state.isComposing is true, the pick and start buttons are disabled and a progress card appears.
 * An error card or a saved-path card then appears, and each leads back through the view model.
 * Apart from the launchers and the scroll position, the screen keeps no state of its own.
 */
package com.dalmetro.vediodownload.ui.screens

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.ui.designsystem.component.GlassCard
import com.dalmetro.vediodownload.ui.designsystem.component.GlassTopAppBar
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicButton
import com.dalmetro.vediodownload.ui.designsystem.theme.AppSpacing
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens

/** Largest output height for each size option; null follows the chosen quality. */
private val RESIZE_OPTIONS = listOf(null to "跟随画质", "1080" to "1080P", "720" to "720P", "480" to "480P")

/**
 * Settings → Live 合成: pick a video and an optional cover, choose quality and size, and compose a
 * Motion Photo into the gallery.
 */
@Composable
fun LivePhotoComposeScreenContent(onBack: () -> Unit) {
    val context = LocalContext.current
    val tokens = LocalGlassTokens.current
    // The factory gets the Application rather than the activity context. viewModel() returns the
    // same instance for this owner across recompositions and configuration changes.
    val viewModel: LivePhotoComposeViewModel =
        viewModel(factory = LivePhotoComposeViewModelFactory(context.applicationContext as Application))
    // collectAsState with no initial value reads the flow's current value, so uiState is a
    // StateFlow, and every change to it recomposes this screen.
    val state by viewModel.uiState.collectAsState()
    // A cancelled pick keeps the current choice.
    val videoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.setVideoUri(it) }
    }
    // A separate launcher from the video picker, so each result reaches only its own setter; a
    // null result is dropped here as well.
    val coverPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.setCoverUri(it) }
    }
    // The answer goes to LivePhotoPermissionResultHandler; nothing on this screen waits for it
    // before allowing a compose.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        LivePhotoPermissionResultHandler
    )

    // Before Android 10 the Motion Photo is written into the public Pictures folder.
    LaunchedEffect(Unit) {
        // The request is made only below Android 10 and only when the permission is missing.
        // LaunchedEffect(Unit) runs this once when the screen enters composition, not on each
        // recomposition.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The top bar's onParseNew slot gets the same kind of ResetResultAction as the saved
        // card's button.
        GlassTopAppBar(
            title = stringResource(R.string.settings_section_live_compose),
            onBack = onBack,
            onParseNew = ResetResultAction(viewModel)
        )
        // Only this inner column scrolls, so the top bar stays fixed while the cards and the
        // progress and result cards below stay reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.safeHorizontal)
                .padding(top = 16.dp, bottom = 100.dp)
        ) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text("视频", color = tokens.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The URI's lastPathSegment is shown as the name; with no video, a hint is shown
                // instead.
                Text(
                    text = state.videoUri?.lastPathSegment ?: "未选择视频（需 H.264 编码）",
                    color = tokens.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Spacer(modifier = Modifier.height(12.dp))
                NeumorphicButton(
                    text = if (state.videoUri == null) "选择视频" else "更换视频",
                    onClick = if (state.videoUri == null) LivePhotoChooseVideo(videoPickerLauncher)
                    else LivePhotoChangeVideo(videoPickerLauncher),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isComposing
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text("封面（可选）", color = tokens.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    text = state.coverUri?.lastPathSegment ?: "未选择封面，将使用视频首帧",
                    color = tokens.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Spacer(modifier = Modifier.height(12.dp))
                // With no cover there is one full-width choose button; once a cover is set, the
                // card splits into change and remove buttons.
                if (state.coverUri == null) {
                    NeumorphicButton(
                        text = "选择封面",
                        onClick = LivePhotoChooseCover(coverPickerLauncher),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.isComposing
                    )
                } else {
                    // Both buttons take weight 1f, so they share the row equally on either side of
                    // the 12 dp spacer.
                    Row {
                        NeumorphicButton(
                            text = "更换封面",
                            onClick = LivePhotoChangeCover(coverPickerLauncher),
                            modifier = Modifier.weight(1f),
                            enabled = !state.isComposing
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // Removal goes through ClearCoverUri; once coverUri is null again, the
                        // card shows the first-frame hint and the single choose button.
                        NeumorphicButton(
                            text = "移除封面",
                            onClick = ClearCoverUri(viewModel),
                            modifier = Modifier.weight(1f),
                            enabled = !state.isComposing,
                            isPrimary = false
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text("画质", color = tokens.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // One row per ComposeQuality entry, in declaration order. A new
                // SetQualityOnRowSelect and SetQualityOnRadioClick pair is built for each quality
                // on every recomposition, and both set that same quality.
                ComposeQuality.entries.forEach { quality ->
                    OptionRow(
                        label = quality.displayName,
                        selected = state.quality == quality,
                        onSelect = SetQualityOnRowSelect(viewModel, quality),
                        onRadioClick = SetQualityOnRadioClick(viewModel, quality)
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text("尺寸", color = tokens.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Each pair gives the value passed to setResize and its label. The first option
                // passes null, and a row counts as selected when state.resize equals its value, so
                // a null in the state selects the first row.
                RESIZE_OPTIONS.forEach { (resize, label) ->
                    OptionRow(
                        label = label,
                        selected = state.resize == resize,
                        onSelect = { viewModel.setResize(resize) },
                        onRadioClick = { viewModel.setResize(resize) }
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Disabled and showing its loading state while a compose runs, so a second
            // startCompose cannot be started from this button.
            NeumorphicButton(
                text = "开始合成",
                onClick = { viewModel.startCompose() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isComposing,
                isLoading = state.isComposing
            )

            // The progress card exists only while isComposing is true and vanishes once the state
            // clears the flag.
            if (state.isComposing) {
                Spacer(modifier = Modifier.height(16.dp))
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    // Progress is clamped before scaling: 42 gives 0.42, while -5 or 130 draw as 0
                    // and 1. The text below prints the raw number.
                    LinearProgressIndicator(
                        progress = state.progress.coerceIn(0, 100) / 100f,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF7C3AED)
                    )
                    Text(
                        text = "${state.message} ${state.progress}%",
                        color = tokens.textSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }

            // Shown whenever errorMessage is non-null, independent of isComposing and savedPath;
            // its dismiss button is never disabled.
            state.errorMessage?.let { error ->
                Spacer(modifier = Modifier.height(16.dp))
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Text(text = error, color = Color(0xFFEF4444), fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    NeumorphicButton(
                        text = "知道了",
                        onClick = ClearErrorAction(viewModel),
                        modifier = Modifier.fillMaxWidth(),
                        isPrimary = false
                    )
                }
            }

            // Shown whenever savedPath is non-null, with the stored path printed unchanged.
            state.savedPath?.let { path ->
                Spacer(modifier = Modifier.height(16.dp))
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Text("Live 图已保存到相册", color = tokens.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(text = path, color = tokens.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    Spacer(modifier = Modifier.height(12.dp))
                    NeumorphicButton(
                        text = "再合成一张",
                        onClick = ResetResultAction(viewModel),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

/**
 * The row and its radio button each take their own callback. selectable with Role.RadioButton
 * makes the whole row one accessible radio item.
 */
@Composable
private fun OptionRow(label: String, selected: Boolean, onSelect: () -> Unit, onRadioClick: () -> Unit) {
    val tokens = LocalGlassTokens.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The radio keeps its own onClick, so tapping it calls onRadioClick instead of the row's
        // onSelect.
        RadioButton(selected = selected, onClick = onRadioClick)
        Text(text = label, color = tokens.textPrimary, fontSize = 14.sp)
    }
}
