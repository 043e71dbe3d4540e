/*
 * Builds the Live photo download tab from DownloadViewModel's uiState, which holds the URL input,
 * the parse button, and either a preview card or a multi-select grid for the parsed Live photos.
 * Every download action is forwarded back to the view model. The download-all buttons first set
 * the local batchConfirmTarget key, and the matching view model call runs only when the
 * confirmation dialog is accepted. While a batch is active the screen may request the notification
 * permission. Progress dialogs for batch downloads and Live photo composition are drawn after the
 * scrolling column. LiveSelectionGrid is the private tile list used in selection mode, and it
 * reports taps by index through onToggle.
 */
package com.dalmetro.vediodownload.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.ui.designsystem.component.GlassCard
import com.dalmetro.vediodownload.ui.designsystem.component.LivePhotoPreviewCard
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicButton
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicInputField
import com.dalmetro.vediodownload.ui.designsystem.theme.AppSpacing
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens
import com.dalmetro.vediodownload.ui.player.LivePhotoPreviewActivity
import com.dalmetro.vediodownload.util.CookieManager

/**
 * Live 图下载 Tab。
 *
 * 流程：输入 URL → 解析 → Live 图预览卡片 → 选择模式或点下载。
 * 这里处理封面/短片下载与 Live 图合成。
 */
@Composable
fun LiveScreen(viewModel: DownloadViewModel = viewModel()) {
    // The scroll state is remembered so the position survives recomposition. The whole column
    // scrolls because the preview and its buttons can be taller than the screen.
    val scrollState = rememberScrollState()
    // Collecting uiState recomposes this screen on every view model change, and every section
    // below reads from this one state snapshot.
    val state by viewModel.uiState.collectAsState()
    val fm = LocalFocusManager.current
    val ctx = LocalContext.current
    val tokens = LocalGlassTokens.current

    val preview = state.preview
    // 多个 URL 以 "|||" 拼接，拆分后去掉空项。
    val imageUrls = preview?.imageUrls?.split("|||")?.filter { it.isNotEmpty() }
        ?: emptyList()
    // This uses the same split as the image URLs. liveCount below is the size of this list, so
    // "v1|||v2|||" gives 2 however many image URLs there are.
    val liveVideoUrls = preview?.liveVideoUrls?.split("|||")?.filter { it.isNotEmpty() }
        ?: emptyList()

    // The manager is remembered so the parse button's cookie check does not build a new one on
    // each recomposition. It takes the application context, not the activity.
    val cm = remember { CookieManager(ctx.applicationContext) }
    // Null means no confirmation dialog is shown. The keys "video", "cover" and "live" name the
    // pending download. Any other value would just close the dialog on confirm without calling the
    // view model.
    var batchConfirmTarget by remember { mutableStateOf<String?>(null) }

    if (batchConfirmTarget != null) {
        // Confirm runs the view model call for the current key and then resets the key to null,
        // which removes the dialog on the next recomposition. Dismiss resets the key without
        // starting any download.
        BatchDownloadConfirmDialog(
            onConfirm = {
                when (batchConfirmTarget) {
                    "video" -> viewModel.downloadLiveVideo()
                    "cover" -> viewModel.downloadLivePhoto()
                    "live" -> viewModel.downloadAllLivePhotos()
                }
                batchConfirmTarget = null
            },
            onDismiss = { batchConfirmTarget = null },
        )
    }
    // Back is intercepted only in selection mode; otherwise system back behaves as usual. The top
    // bar's close button uses the same ExitSelectionAction.
    BackHandler(enabled = state.isSelectionMode, onBack = ExitSelectionAction(viewModel))

    val lifecycleOwner = LocalLifecycleOwner.current
    // The launcher must be registered during composition, so it is created every time rather than
    // inside the effect below. Its result goes to NotificationPermissionResult.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotificationPermissionResult,
    )

    // Because the effect is keyed on batch?.active, it reruns only when that value changes. The
    // request fires only when a batch is active, the device is on API 33 (TIRAMISU) or newer, and
    // POST_NOTIFICATIONS is not yet granted.
    LaunchedEffect(state.batch?.active) {
        if (state.batch?.active == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Adds the observer to the current lifecycle. When the owner changes or the screen leaves
    // composition, onDispose removes it, so it never stays attached to a stale lifecycle.
    DisposableEffect(lifecycleOwner) {
        val observer = ForegroundResumeObserver(viewModel)
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = AppSpacing.safeHorizontal)
            .padding(bottom = 100.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(48.dp))

        // ===== 选择模式顶部栏 =====
        if (state.isSelectionMode) {
            // In selection mode the title is replaced by a bar showing the selected count, a
            // toggle button for all items and a close button.
            GlassCard(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("已选择 ${state.selectedLiveIndices.size} 项", color = tokens.textPrimary, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Calls toggleLiveSelection once for every index of imageUrls (for example
                        // 0, 1 and 2 for three images) instead of replacing the selection set
                        // directly.
                        IconButton(onClick = {
                            imageUrls.indices.forEach { viewModel.toggleLiveSelection(it) }
                        }) { Icon(Icons.Outlined.CheckCircle, contentDescription = "反选", tint = tokens.accent) }
                        IconButton(onClick = ExitSelectionAction(viewModel)) { Icon(Icons.Outlined.Close, contentDescription = "取消", tint = tokens.accent) }
                    }
                }
            }
        } else {
            Text(stringResource(R.string.tab_live), modifier = Modifier.padding(bottom = 24.dp), color = tokens.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        }

        // The URL field and parse button are hidden while selecting, so only the selection bar,
        // grid and selection buttons remain.
        if (!state.isSelectionMode) {
            NeumorphicInputField(value = state.url, onValueChange = { viewModel.updateUrl(it) }, modifier = Modifier.fillMaxWidth(), placeholder = stringResource(R.string.hint_input_url))
            Spacer(Modifier.height(16.dp))
            // Parsing requires a cookie. Without one, a long toast points to the settings page and
            // parse is not called. Otherwise focus is cleared before parsing, which closes the
            // keyboard. The button is disabled while loading or when the URL is blank, for example
            // only spaces.
            NeumorphicButton(text = stringResource(R.string.btn_parse), onClick = { if (!cm.isSet) { android.widget.Toast.makeText(ctx, "请先在设置页设置 Cookie", android.widget.Toast.LENGTH_LONG).show() } else { fm.clearFocus(); viewModel.parse() } }, modifier = Modifier.fillMaxWidth(), enabled = !state.isLoading && state.url.isNotBlank())
            Spacer(Modifier.height(20.dp))
        }

        if (state.isLoading) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = Color(0xFF3B82F6))
                    Spacer(Modifier.width(12.dp))
                    Text(state.loadingMessage, color = tokens.textSecondary, fontSize = 14.sp)
                }
            }
        }

        // The error card depends only on errorText being non-null, so it can appear together with
        // the loading card.
        state.errorText?.let { err ->
            Spacer(Modifier.height(12.dp))
            GlassCard(modifier = Modifier.fillMaxWidth()) { Text(text = err, color = Color(0xFFEF4444), fontSize = 14.sp) }
        }

        // A preview is drawn only when isLivePhoto is true; otherwise nothing appears below the
        // error area.
        preview?.let { p ->
            if (state.isLivePhoto) {
                // The count comes from the video URL list, not from imageUrls, so the two numbers
                // can differ.
                val liveCount = liveVideoUrls.size
                if (state.isSelectionMode) {
                    // Grid tiles follow imageUrls positions, so selectedLiveIndices are indices
                    // into that split list.
                    LiveSelectionGrid(imageUrls = imageUrls, selectedIndices = state.selectedLiveIndices, onToggle = { viewModel.toggleLiveSelection(it) })
                    Spacer(Modifier.height(20.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The three selection buttons are disabled when nothing is selected. They
                        // call the view model at once, with no confirmation dialog, unlike the
                        // download-all buttons.
                        NeumorphicButton(text = "下载所选封面 (${state.selectedLiveIndices.size})", onClick = { viewModel.downloadSelectedLivePhotos() }, enabled = state.selectedLiveIndices.isNotEmpty(), modifier = Modifier.weight(1f))
                        NeumorphicButton(text = "下载所选短片 (${state.selectedLiveIndices.size})", onClick = { viewModel.downloadSelectedLiveVideos() }, enabled = state.selectedLiveIndices.isNotEmpty(), modifier = Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(12.dp))
                    NeumorphicButton(text = "下载所选Live图 (${state.selectedLiveIndices.size})", onClick = { viewModel.downloadSelectedLivePhotosCompose() }, enabled = state.selectedLiveIndices.isNotEmpty(), isPrimary = true, modifier = Modifier.fillMaxWidth())
                } else {
                    Spacer(Modifier.height(12.dp))
                    // The card and the preview intent get the raw "|||"-joined strings from the
                    // preview, not the split lists, plus the tapped index as current_index.
                    LivePhotoPreviewCard(
                        authorName = p.authorName,
                        authorAvatarUrl = p.authorAvatarUrl,
                        description = p.description,
                        liveCount = liveCount,
                        imageUrls = p.imageUrls,
                        onPreviewClick = { index ->
                            val intent = Intent(ctx, LivePhotoPreviewActivity::class.java)
                            intent.putExtra("image_urls", p.imageUrls)
                            intent.putExtra("video_urls", p.liveVideoUrls)
                            intent.putExtra("cover_urls", p.liveCoverUrls)
                            intent.putExtra("current_index", index)
                            ctx.startActivity(intent)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(Modifier.height(20.dp))
                    // The count line appears only for two or more Live photos; with one, it is
                    // skipped.
                    if (liveCount > 1) {
                        Text("共 $liveCount 张 Live 图", modifier = Modifier.align(Alignment.CenterHorizontally), color = tokens.textSecondary, style = MaterialTheme.typography.bodyMedium)
                    }

                    Spacer(Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // This button enters selection mode through toggleSelectionMode, which
                        // swaps this block for the grid on the next state update.
                        NeumorphicButton(text = "选择", onClick = { viewModel.toggleSelectionMode() }, isPrimary = true, modifier = Modifier.weight(1f))
                        // Each download-all button only sets batchConfirmTarget; the actual
                        // download starts from the confirmation dialog at the top.
                        NeumorphicButton(text = stringResource(R.string.btn_download_all_live_photos), onClick = { batchConfirmTarget = "live" }, isPrimary = false, modifier = Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(12.dp))
                    NeumorphicButton(text = stringResource(R.string.btn_download_live_photo), onClick = { batchConfirmTarget = "cover" }, isPrimary = false, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                    NeumorphicButton(text = stringResource(R.string.btn_download_live_video), onClick = { batchConfirmTarget = "video" }, isPrimary = false, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }

    // These dialogs are composed after the column, outside its scroll. The batch dialog shows only
    // while active and not dismissed. Dismissal goes through the view model, so the flag lives in
    // uiState, not in local state.
    state.batch?.let { batch ->
        if (batch.active && !batch.dialogDismissed) {
            BatchDownloadProgressDialog(batch = batch, onDismiss = { viewModel.dismissBatchDialog() })
        }
    }
    // The composition dialog follows the same active-and-not-dismissed rule. Its background action
    // only calls dismissComposeDialog.
    state.compose?.let { compose ->
        if (compose.active && !compose.dialogDismissed) {
            LiveComposeProgressDialog(
                session = compose,
                onBackground = { viewModel.dismissComposeDialog() },
            )
        }
    }
}

/**
 * Draws one full-width 80dp tile per URL in a plain Column, so every tile is composed at once
 * inside the parent's scroll. It keeps no state: selection is read from selectedIndices, and taps
 * are reported through onToggle.
 */
@Composable
private fun LiveSelectionGrid(
    imageUrls: List<String>,
    selectedIndices: Set<Int>,
    onToggle: (Int) -> Unit
) {
    // 逐项排列，点击切换选中状态。
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Tiles are keyed by position, so a repeated URL still gets its own tile and index.
        imageUrls.forEachIndexed { index, url ->
            val selected = index in selectedIndices
            // A selected tile gets a 3dp blue border; otherwise it gets a 1dp translucent gray
            // border. The clip and border share one 12dp corner shape.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(if (selected) 3.dp else 1.dp, if (selected) Color(0xFF3B82F6) else Color.Gray.copy(0.3f), RoundedCornerShape(12.dp))
                    .clickable { onToggle(index) }
            ) {
                // Images are cropped to fill the tile, and the description uses the 1-based
                // number, e.g. index 0 becomes "Live 图 1".
                AsyncImage(model = url, contentDescription = "Live 图 ${index + 1}", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // The top-end badge is filled blue with a check mark when selected. Otherwise it
                // is translucent white with a gray ring and shows the 1-based number, so index 2
                // shows "3".
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(28.dp).clip(CircleShape).background(if (selected) Color(0xFF3B82F6) else Color.White.copy(0.7f)).border(2.dp, if (selected) Color(0xFF3B82F6) else Color.Gray, CircleShape), contentAlignment = Alignment.Center) {
                    if (selected) Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White) else Text("${index + 1}", color = Color.DarkGray, fontSize = 12.sp)
                }
            }
        }
    }
}
