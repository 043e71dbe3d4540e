/*
 * Shows the author tab: a URL field that parses an author, then the author's header,
 * batch-download buttons and a selectable list of works, all drawn from the view model's uiState
 * flow. Each tap is forwarded to AuthorViewModel, and the screen redraws from the next state it
 * emits; it keeps no screen data of its own beyond remembered helpers and scroll position. The
 * preview field picks the branch: null shows the input with its loading and error cards, a value
 * shows the author detail. Effects request the notification permission when a batch becomes active
 * and register a lifecycle observer. Confirmation and progress dialogs are drawn above the layout
 * when their state fields are set.
 */
package com.dalmetro.vediodownload.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import coil.compose.AsyncImage
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.douyin.MediaType
import com.dalmetro.vediodownload.ui.designsystem.component.AuthorHeaderCard
import com.dalmetro.vediodownload.ui.designsystem.component.AuthorHeaderPlaceholder
import com.dalmetro.vediodownload.ui.designsystem.component.GlassCard
import com.dalmetro.vediodownload.ui.designsystem.component.GlassTopAppBar
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicButton
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicInputField
import com.dalmetro.vediodownload.ui.designsystem.theme.AppSpacing
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens
import com.dalmetro.vediodownload.util.CookieManager

@Composable
fun AuthorScreen(viewModel: AuthorViewModel) {
    // collectAsState with no initial value needs a StateFlow, whose current value becomes the
    // first frame; every later emission recomposes the whole screen.
    val uiState by viewModel.uiState.collectAsState()
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    val tokens = LocalGlassTokens.current
    // Built once per composition from the application context, so the cookie helper does not hold
    // on to the activity across recompositions.
    val cookieManager = remember { CookieManager(context.applicationContext) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Back is intercepted only while selecting, and then it leaves selection mode instead of the
    // screen; otherwise back falls through to the normal handling.
    BackHandler(enabled = uiState.isSelectionMode) { viewModel.exitSelectionMode() }

    // The launcher must be registered during composition, before any launch call; the grant result
    // is passed to NotificationPermissionCallback.
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(), NotificationPermissionCallback
    )
    // Keyed on the active flag, so the effect restarts whenever it changes, for example from null
    // to true or from true to false, and only the true case may ask. Before Android 13 (TIRAMISU)
    // there is no runtime notification permission, so nothing is requested. If the user denied it,
    // the request is repeated each time a new batch becomes active.
    LaunchedEffect(uiState.batch?.active) {
        if (uiState.batch?.active == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Runs only when a batch is active on Android 13 or later and the permission is not
            // yet granted.
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The block of a DisposableEffect must end with a DisposableEffectResult;
    // LifecycleObserverDisposable is that result, built from the owner and the observer. Keying on
    // lifecycleOwner reruns the effect, and disposes the old result, when the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = AuthorForegroundObserver(viewModel)
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The whole page scrolls as one column, and its 100dp bottom padding matches the bottom
        // offset of the floating column drawn over it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.safeHorizontal)
                .padding(bottom = 100.dp)
        ) {
            Spacer(modifier = Modifier.height(48.dp))
            // Copied to a local so the else branch can use it as non-null.
            val preview = uiState.preview
            if (preview == null) {
                // 输入态
                Text(
                    text = stringResource(R.string.tab_author),
                    style = MaterialTheme.typography.headlineMedium,
                    color = tokens.textPrimary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 24.dp)
                )
                // The field shows uiState.url, so typed text appears only after updateUrl has put
                // it back into the state.
                NeumorphicInputField(
                    value = uiState.url,
                    onValueChange = viewModel::updateUrl,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = stringResource(R.string.hint_input_url)
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Enabled only while not loading and with non-blank text. Without a stored cookie,
                // a tap shows a toast asking the user to set one on the settings page and does not
                // parse. Otherwise focus is cleared from the input field first and then parse
                // runs.
                NeumorphicButton(
                    text = stringResource(R.string.btn_parse),
                    onClick = {
                        if (!cookieManager.isSet()) {
                            Toast.makeText(context, "请先在设置页设置 Cookie", Toast.LENGTH_LONG).show()
                        } else {
                            focusManager.clearFocus()
                            viewModel.parse()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uiState.loading && uiState.url.isNotBlank()
                )
                Spacer(modifier = Modifier.height(20.dp))
                // While loading, a card shows a spinner with statusMessage. The error card below
                // is independent and can appear at the same time.
                if (uiState.loading) {
                    GlassCard(modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF3B82F6), strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(12.dp))
                            Text(text = uiState.statusMessage, color = tokens.textSecondary, fontSize = 14.sp)
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }
                uiState.errorMessage?.let {
                    GlassCard(modifier = Modifier.fillMaxWidth()) {
                        Text(text = it, color = Color(0xFFEF4444), fontSize = 14.sp)
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }
                AuthorHeaderPlaceholder()
            } else {
                // 作者详情
                if (uiState.isSelectionMode) {
                    // In selection mode, this card with the selected count and its actions takes
                    // the place of the top app bar.
                    GlassCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "已选择 ${uiState.selectedIndices.size} 项",
                                color = tokens.textPrimary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Select-all works as a toggle by comparing counts. With 3 of 5 works
                            // selected, the tap selects all; with 5 of 5, it deselects all. With
                            // no works and nothing selected, 0 equals 0, so the deselect branch
                            // runs.
                            Row {
                                // 全选 / 取消全选
                                IconButton(onClick = {
                                    if (uiState.selectedIndices.size == uiState.works.size) viewModel.deselectAllWorks()
                                    else viewModel.selectAllWorks()
                                }) { SelectAllIcon(tokens)() }
                                IconButton(onClick = viewModel::exitSelectionMode) { CloseIcon(tokens)() }
                            }
                        }
                    }
                } else {
                    // Both the back arrow and the parse-new action call exitAuthorDetail.
                    GlassTopAppBar(
                        title = preview.nickname,
                        onBack = viewModel::exitAuthorDetail,
                        onParseNew = viewModel::exitAuthorDetail
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                AuthorHeaderCard(
                    nickname = preview.nickname,
                    avatarUrl = preview.avatarUrl,
                    douyinId = preview.douyinId,
                    totalWorks = preview.totalWorks
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Both buttons take weight 1f, so they split the row width equally after the 12dp
                // gap.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The confirmation dialog at the end of the screen is driven by
                    // uiState.confirmTarget, not directly by these taps.
                    NeumorphicButton(
                        text = "下载作者全部作品",
                        onClick = viewModel::requestDownloadAll,
                        modifier = Modifier.weight(1f)
                    )
                    NeumorphicButton(
                        text = "下载纯视频",
                        onClick = viewModel::requestDownloadVideoOnly,
                        modifier = Modifier.weight(1f),
                        isPrimary = false
                    )
                }
                // Shown only when the author has at least one Live work. Tapping the whole row and
                // flipping the switch both lead to setAutoComposeLive; the row action is given the
                // current value.
                if (uiState.liveVideoCount > 0) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = AuthorBatchToggleAction(viewModel::setAutoComposeLive, uiState.autoComposeLive)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = "自动合成 Live 图", color = tokens.textPrimary, fontSize = 15.sp)
                            Text(
                                text = "共 ${uiState.liveVideoCount} 张 Live 图，下载完成后合成",
                                color = tokens.textSecondary,
                                fontSize = 12.sp
                            )
                        }
                        Switch(
                            checked = uiState.autoComposeLive,
                            onCheckedChange = AutoComposeForwarder(viewModel::setAutoComposeLive)
                        )
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selection is tracked by position in works, so toggleWorkSelection and
                    // selectedIndices both refer to list indices, not to work ids.
                    uiState.works.forEachIndexed { index, work ->
                        val selected = index in uiState.selectedIndices
                        // Order matters here: a work whose image media include a video counts as a
                        // Live photo even if its own media type is also video. Only after that
                        // check does a video media type give the video label; anything else is
                        // labelled as images.
                        val type = when {
                            MediaType.VIDEO in work.imageMediaTypes() -> R.string.label_type_live_photo
                            work.mediaType() == MediaType.VIDEO -> R.string.label_type_video
                            else -> R.string.label_type_images
                        }
                        // A selected row gets a 3dp blue border instead of a 1dp translucent grey
                        // one. Tapping anywhere on the row toggles its index.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .border(
                                    width = if (selected) 3.dp else 1.dp,
                                    color = if (selected) Color(0xFF3B82F6) else Color.Gray.copy(alpha = 0.3f),
                                    shape = RoundedCornerShape(12.dp)
                                )
                                .clickable { viewModel.toggleWorkSelection(index) }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            AsyncImage(
                                model = work.thumbnailUrl(),
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp))
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = work.desc(), color = tokens.textPrimary, fontSize = 14.sp, maxLines = 2)
                                Text(text = stringResource(type), color = tokens.textSecondary, fontSize = 12.sp)
                            }
                            // A check mark is shown at the row's end only when the row is
                            // selected.
                            if (selected) {
                                Icon(Icons.Default.CheckCircle, null, tint = Color(0xFF3B82F6))
                            }
                        }
                    }
                }
            }
        }

        // 选择模式下的悬浮下载按钮，以及合成进度小卡片（收起后合成在后台继续）
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = AppSpacing.safeHorizontal)
                .padding(bottom = 100.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The floating download button exists only in selection mode, and its badge and icon
            // are both given the selected count.
            if (uiState.isSelectionMode) {
                val count = uiState.selectedIndices.size
                // The pieces are called, not passed as content: a class implementing a composable
                // function type lacks the bridge that a call through the function type needs.
                BadgedBox(badge = { Badge { FloatingDownloadBadge(count)(this) } }) {
                    FloatingActionButton(onClick = viewModel::requestDownloadSelected) { FloatingDownloadIcon(count)() }
                }
            }
            // The compose progress card is shown only while a compose session exists and is
            // active. Its button calls dismissComposeCard through FloatingCardDismissAction.
            uiState.compose?.takeIf { it.active }?.let { compose ->
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = stringResource(R.string.compose_progress_title), color = tokens.textPrimary, fontSize = 14.sp)
                            Text(
                                text = stringResource(R.string.compose_progress_file_label, compose.current, compose.total),
                                color = tokens.textSecondary,
                                fontSize = 12.sp
                            )
                        }
                        NeumorphicButton(
                            text = stringResource(R.string.compose_progress_action_background),
                            onClick = FloatingCardDismissAction(viewModel::dismissComposeCard),
                            isPrimary = false,
                            minHeight = 36.dp
                        )
                    }
                }
            }
        }
    }

    // Drawn after the main Box so the dialog sits above the screen whenever a confirm target is
    // set.
    if (uiState.confirmTarget != null) {
        BatchDownloadConfirmDialog(onConfirm = viewModel::confirmDownload, onDismiss = viewModel::dismissConfirm)
    }

    // The progress dialog needs both an active batch and dialogDismissed false. Once the user
    // sends it to the background, it stays hidden for that batch even while the batch is still
    // active.
    uiState.batch?.takeIf { it.active && !it.dialogDismissed }?.let { batch ->
        BatchDownloadProgressDialog(batch = batch, onDismiss = { viewModel.dismissBatchDialog() })
    }
}
