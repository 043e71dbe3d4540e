/*
 * Compose screen that takes a link, has the shared view model parse it, and shows the resulting
 * image set with preview, multi-select and batch download. Everything rendered comes from
 * viewModel.uiState, and user actions go back as view model calls; the one exception is a local
 * flag for the download confirmation dialog. The image list comes from splitting preview.imageUrls
 * on "|||", and selection indices are positions in that split list. Preview taps launch
 * ImagePreviewActivity with the whole joined string and the tapped index. Two side effects run
 * beside the UI: a notification permission request when a batch starts, and a lifecycle observer
 * that reports resumes to the view model.
 */
package com.dalmetro.vediodownload.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.ui.designsystem.component.GlassCard
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicButton
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicInputField
import com.dalmetro.vediodownload.ui.designsystem.component.ImagePreviewCard
import com.dalmetro.vediodownload.ui.designsystem.theme.AppSpacing
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens
import com.dalmetro.vediodownload.ui.player.ImagePreviewActivity
import com.dalmetro.vediodownload.util.CookieManager

/**
 * The default viewModel() returns the instance scoped to the current ViewModelStoreOwner, so
 * screens under the same owner share one DownloadViewModel and its state.
 */
@Composable
fun ImageScreen(viewModel: DownloadViewModel = viewModel()) {
    val scrollState = rememberScrollState()
    // collectAsState recomposes the screen on each new uiState emission. Every read below works on
    // the snapshot taken in that recomposition.
    val uiState by viewModel.uiState.collectAsState()
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    val tokens = LocalGlassTokens.current

    // 获取图片URL列表
    val imageUrlsList = uiState.preview?.imageUrls?.split("|||")?.filter { it.isNotEmpty() } ?: emptyList()

    // Cookie 检查
    val cookieManager = remember { CookieManager(context.applicationContext) }

    // 批量下载确认对话框
    var showBatchConfirmDialog by remember { mutableStateOf(false) }
    // The flag lives in remember, not in the view model, so it is lost if the screen leaves
    // composition. Confirm clears it before calling downloadAllImages, so the dialog closes even
    // if that call runs for a while.
    if (showBatchConfirmDialog) {
        BatchDownloadConfirmDialog(
            onConfirm = {
                showBatchConfirmDialog = false
                viewModel.downloadAllImages()
            },
            onDismiss = { showBatchConfirmDialog = false }
        )
    }

    // 监听返回键，处于选择模式时退出
    // BackHandler is enabled only in selection mode, so back leaves selection there and
    // otherwise falls through to the default handling.
    BackHandler(enabled = uiState.isSelectionMode, onBack = ExitSelectionModeAction(viewModel))

    // Android 13+ 通知权限请求
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = NotificationPermissionResultHandler
    )
    // Keyed on batch?.active, so this reruns only on first composition or when active changes
    // value. The request fires only on Android 13 (TIRAMISU) or later, where POST_NOTIFICATIONS is
    // a runtime permission, and only while it is not yet granted.
    LaunchedEffect(uiState.batch?.active) {
        // Copying the batch into a local val lets the null check smart-cast, which a repeated
        // uiState.batch property read would not allow.
        val batch = uiState.batch
        if (batch != null && batch.active && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // 监听生命周期事件
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner so the observer moves with the owner; the disposable removes it,
    // otherwise it would outlive the screen and keep calling the view model. Each ON_RESUME
    // (returning from the preview activity or from background) tells the view model it is back in
    // the foreground.
    DisposableEffect(lifecycleOwner) {
        // A new observer is built on each effect run, so it always holds the viewModel passed to
        // this composition.
        val observer = ImageScreenLifecycleObserver(viewModel)
        // A newly added observer is brought up to the owner's current state, so if the screen is
        // already resumed ON_RESUME is delivered at once and the call also runs on first
        // composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Must be the block's last expression, because DisposableEffect takes that value as its
        // dispose handle. It gets both the owner and this same observer instance so it can detach
        // exactly what was added.
        ImageScreenDisposable(lifecycleOwner, observer)
    }

    // The whole screen scrolls as one Column. ImageSelectionGrid is also a plain Column, so every
    // image row is composed at once rather than only the visible ones.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = AppSpacing.safeHorizontal)
            .padding(bottom = 100.dp)
    ) {
        Spacer(modifier = Modifier.height(48.dp))

        // 选择模式顶部栏
        if (uiState.isSelectionMode) {
            GlassCard(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count is the size of a Set, so an index can never be counted twice.
                    Text(
                        text = "已选择 ${uiState.selectedImageIndices.size} 项",
                        color = tokens.textPrimary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Gets the same split list that the grid renders, so "select all" covers
                        // exactly the indices the grid shows.
                        IconButton(onClick = SelectAllImagesAction(viewModel, imageUrlsList)) {
                            SelectAllIconContent(tokens)
                        }
                        IconButton(onClick = { viewModel.deselectAllImages() }) {
                            CancelIconContent(tokens)
                        }
                    }
                }
            }
        } else {
            // The title shows only outside selection mode; there the header card above takes its
            // place.
            Text(
                text = stringResource(R.string.tab_image),
                style = MaterialTheme.typography.headlineMedium,
                color = tokens.textPrimary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 24.dp)
            )
        }

        // Input Area
        if (!uiState.isSelectionMode) {
            // Each keystroke goes to updateUrl, and the field shows uiState.url back. The visible
            // text therefore changes only once the view model has updated its state.
            NeumorphicInputField(
                value = uiState.url,
                onValueChange = viewModel::updateUrl,
                modifier = Modifier.fillMaxWidth(),
                placeholder = stringResource(R.string.hint_input_url)
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Stays disabled while a parse is loading or the URL is blank, e.g. a field holding
            // only spaces.
            NeumorphicButton(
                text = stringResource(R.string.btn_parse),
                onClick = {
                    if (!cookieManager.isSet()) {
                        // The cookie check runs at click time rather than in enabled, so the
                        // button stays clickable and a toast explains why parsing did not start.
                        Toast.makeText(context, "请先在设置页设置 Cookie", Toast.LENGTH_LONG).show()
                    } else {
                        // Focus is cleared before parsing, so the input field no longer holds
                        // focus while results load.
                        focusManager.clearFocus()
                        viewModel.parse()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.isLoading && uiState.url.isNotBlank()
            )
            Spacer(modifier = Modifier.height(20.dp))
        }

        // 状态
        if (uiState.isLoading) {
            // Shown whenever isLoading is true, in both normal and selection mode.
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF3B82F6), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(text = uiState.loadingMessage, color = tokens.textSecondary, fontSize = 14.sp)
                }
            }
        }

        // The spacer sits inside let, so no gap is added when there is no error text.
        uiState.errorText?.let {
            Spacer(modifier = Modifier.height(12.dp))
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(text = it, color = Color(0xFFEF4444), fontSize = 14.sp)
            }
        }

        // 解析结果展示
        val preview = uiState.preview
        // Results appear only when a preview exists and isImage is true. A preview with isImage
        // false renders nothing in this section.
        if (preview != null) {
            if (uiState.isImage) {
                // Counts the split list, not preview.imageCount. For example, "a|||b|||" gives 2
                // because the trailing empty segment is filtered out. Only this count decides
                // whether the total line below appears.
                val imageCount = imageUrlsList.size

                if (uiState.isSelectionMode) {
                    ImageSelectionGrid(
                        imageUrls = imageUrlsList,
                        selectedIndices = uiState.selectedImageIndices,
                        onToggle = { viewModel.toggleImageSelection(it) },
                        onPreview = { index ->
                            val intent = Intent(context, ImagePreviewActivity::class.java).apply {
                                // Passes the joined string as-is, not the split list, together
                                // with the tapped index.
                                putExtra("image_urls", preview.imageUrls)
                                putExtra("current_index", index)
                            }
                            context.startActivity(intent)
                        }
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // Disabled while nothing is selected. The label repeats the selection count,
                    // e.g. "(3)".
                    NeumorphicButton(
                        text = "下载所选图片 (${uiState.selectedImageIndices.size})",
                        onClick = { viewModel.downloadSelectedImages() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = uiState.selectedImageIndices.isNotEmpty()
                    )
                } else {
                    Spacer(modifier = Modifier.height(12.dp))
                    // Receives the raw joined URL string and preview.imageCount, unlike the
                    // selection grid, which gets the split list.
                    ImagePreviewCard(
                        authorName = preview.authorName,
                        authorAvatarUrl = preview.authorAvatarUrl,
                        description = preview.description,
                        imageCount = preview.imageCount,
                        imageUrls = preview.imageUrls,
                        onImageClick = { index ->
                            val intent = Intent(context, ImagePreviewActivity::class.java).apply {
                                putExtra("image_urls", preview.imageUrls)
                                putExtra("current_index", index)
                            }
                            context.startActivity(intent)
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // A single-image result hides the total line. For example, a count of 1 shows
                    // nothing and 4 shows "共 4 张图".
                    if (imageCount > 1) {
                        Text(
                            text = "共 $imageCount 张图",
                            color = tokens.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Switches into selection mode, which hides the input area and this card
                        // and shows the grid instead.
                        NeumorphicButton(
                            text = "选择",
                            onClick = { viewModel.toggleSelectionMode() },
                            modifier = Modifier.weight(1f),
                            isPrimary = false
                        )
                        // Opens the confirmation dialog instead of starting the download directly;
                        // downloadAllImages runs only from its confirm action.
                        NeumorphicButton(
                            text = stringResource(R.string.btn_download_images),
                            onClick = { showBatchConfirmDialog = true },
                            modifier = Modifier.weight(1f),
                            isPrimary = true
                        )
                    }
                }
            }
        }
    }

    // 批量下载进度弹窗
    if (uiState.batch?.active == true && uiState.batch?.dialogDismissed == false) {
        // batch?.active == true is false when batch is null, so the !! relies on that check
        // against the same uiState snapshot. Dismissing calls dismissBatchDialog, which hides the
        // dialog through dialogDismissed even while active stays true.
        BatchDownloadProgressDialog(
            batch = uiState.batch!!,
            onDismiss = { viewModel.dismissBatchDialog() }
        )
    }
}

/**
 * Lists every URL as an 80dp row with a corner badge, so a position in imageUrls identifies the
 * image in selectedIndices, onToggle and onPreview.
 */
@Composable
private fun ImageSelectionGrid(
    imageUrls: List<String>,
    selectedIndices: Set<Int>,
    onToggle: (Int) -> Unit,
    onPreview: (Int) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // index is the position in the given list, which is the same numbering used by
        // selectedIndices and sent to the preview activity.
        imageUrls.forEachIndexed { index, url ->
            val isSelected = selectedIndices.contains(index)
            // A selected row gets a 3dp blue border, an unselected one a 1dp translucent gray
            // border. Clip and border share the same 12dp rounded shape, so the outline follows
            // the clipped image.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(
                        width = if (isSelected) 3.dp else 1.dp,
                        color = if (isSelected) Color(0xFF3B82F6) else Color.Gray.copy(alpha = 0.3f),
                        shape = RoundedCornerShape(12.dp)
                    )
                    // A tap toggles the selection; a long press opens the preview at this image.
                    .combinedClickable(onClick = { onToggle(index) }, onLongClick = { onPreview(index) })
            ) {
                // Crop fills the full row width and 80dp height, cutting off whatever falls
                // outside that box.
                AsyncImage(
                    model = url,
                    contentDescription = "图片 ${index + 1}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // 选择指示
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(if (isSelected) Color(0xFF3B82F6) else Color.White.copy(alpha = 0.7f))
                        .border(2.dp, if (isSelected) Color(0xFF3B82F6) else Color.Gray, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The badge shows a check when selected, otherwise the 1-based position. For
                    // example, index 0 shows "1".
                    if (isSelected) {
                        Icon(Icons.Default.Check, null, Modifier.size(18.dp), tint = Color.White)
                    } else {
                        Text(text = "${index + 1}", fontSize = 12.sp, color = Color.DarkGray)
                    }
                }
            }
        }
    }
}
