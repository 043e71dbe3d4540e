/*
 * Lists the saved files of one history category and supports multi-select deletion.
 * HistoryListScreen owns the state: the loaded items, the selected item ids, and flags for select
 * mode and the pending delete dialog. historyLoad fills the items once on the IO dispatcher, and
 * HistoryListFrame chooses between a loading, failed or empty text and the lazy list. Rows are
 * built from HistoryRowFrame, HistoryThumbnail and HistoryRowTexts, which other list pages can
 * reuse with their own content. Deletion first snapshots the selected items, then runs in a
 * Main-bound coroutine scope.
 */
package com.dalmetro.vediodownload.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.ui.designsystem.theme.AppSpacing
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens
import com.dalmetro.vediodownload.ui.designsystem.theme.glassConvex
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The saved files of one category, newest first. Tap opens a file, long press starts multi-select.
 */
@Composable
fun HistoryListScreen(title: String, category: HistoryCategory, onBack: () -> Unit) {
    val context = LocalContext.current
    // Main, whatever the composition runs its effects on: the toast that ends a deletion needs it.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Items start empty and are filled by historyLoad below. The deletion coroutine receives this
    // same list.
    val items = remember { mutableStateListOf<HistoryItem>() }
    // Selection is held as item ids rather than list positions.
    val selected = remember { mutableStateListOf<Long>() }
    val multiSelect = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf(false) }
    // Recomputed only when items or selected change. An empty list is never "all selected"; with
    // three items whose ids are all in selected, the value is true.
    val allSelected = remember { derivedStateOf { items.isNotEmpty() && items.all { it.id in selected } } }
    // loaded is null until the load finishes, then true on success or false on failure.
    val loaded = historyLoad(items) { loadCategory(context, category) }

    // While in multi-select, back leaves that mode through ExitMultiSelect instead of leaving the
    // page.
    BackHandler(enabled = multiSelect.value, onBack = ExitMultiSelect(selected, multiSelect))

    HistoryListFrame(
        title = title,
        onBack = onBack,
        loaded = loaded,
        count = items.size,
        multiSelect = multiSelect.value,
        allSelected = allSelected.value,
        selectedCount = selected.size,
        onSelectAll = SelectAllToggle(selected, items, allSelected),
        onDelete = ShowDeleteConfirm(pendingDelete),
        onExit = ExitMultiSelect(selected, multiSelect),
    ) {
        // LazyColumn requires keys to be unique, so HistoryItemKey has to give a distinct value
        // for each item; the key lets rows keep their state when others are removed.
        items(items.size, key = { HistoryItemKey(items[it]) }) {
            HistoryListItemContent(items, selected, multiSelect, context)(this, it)
        }
    }

    // Confirming closes the dialog and copies the selected items into toDelete before launching,
    // so selection changes made while the coroutine runs do not change what is deleted.
    if (pendingDelete.value) {
        HistoryConfirmDialog(
            title = stringResource(R.string.history_delete_confirm_title),
            message = stringResource(R.string.history_delete_confirm_msg, selected.size),
            onConfirm = {
                pendingDelete.value = false
                val toDelete = items.filter { it.id in selected }
                scope.launch { deleteSelected(items, selected, context, toDelete, multiSelect) }
            },
            onDismiss = { pendingDelete.value = false }
        )
    }
}

/**
 * Fills [into] once with what [load] returns on the IO dispatcher. Null while loading, then
 * whether it succeeded.
 */
@Composable
internal fun <T> historyLoad(into: SnapshotStateList<T>, load: suspend () -> List<T>): Boolean? {
    // Starts as null, which the frame shows as the loading text.
    var loaded by remember { mutableStateOf<Boolean?>(null) }
    // The Unit key runs the load once per entry into composition, not on every recomposition.
    // runCatching turns any exception from load into false. Results are appended to into only on
    // success.
    LaunchedEffect(Unit) {
        loaded = runCatching { withContext(Dispatchers.IO) { load() } }.onSuccess { into.addAll(it) }.isSuccess
    }
    return loaded
}

/**
 * Top bar, the multi-select actions, and the list or its loading, failed or empty text.
 */
@Composable
internal fun HistoryListFrame(
    title: String,
    onBack: () -> Unit,
    loaded: Boolean?,
    count: Int,
    multiSelect: Boolean,
    allSelected: Boolean,
    selectedCount: Int,
    onSelectAll: () -> Unit,
    onDelete: () -> Unit,
    onExit: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    val tokens = LocalGlassTokens.current
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = AppSpacing.safeHorizontal)) {
        HistoryTopBar(title, onBack)
        if (multiSelect) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onSelectAll) {
                    Text(stringResource(if (allSelected) R.string.history_deselect_all else R.string.history_select_all))
                }
                // Delete is disabled until at least one item is selected.
                TextButton(onClick = onDelete, enabled = selectedCount > 0) {
                    Text(stringResource(R.string.history_delete_selected))
                }
                Spacer(modifier = Modifier.weight(1f))
                TextButton(onClick = onExit) { Text(stringResource(R.string.history_action_exit_multi)) }
            }
        }
        // The checks run in order, so loading wins over failure and failure wins over empty. For
        // example, loaded true with count 0 shows the empty text, and only loaded true with items
        // draws the list.
        val state = when {
            loaded == null -> R.string.history_loading
            !loaded -> R.string.history_loading_failed
            count == 0 -> R.string.history_empty
            else -> null
        }
        if (state != null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = stringResource(state), color = tokens.textSecondary, fontSize = 14.sp)
            }
        } else {
            // The 100dp bottom content padding lets the last row scroll clear of the page bottom.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content
            )
        }
    }
}

@Composable
internal fun HistoryListRow(
    item: HistoryItem,
    multiSelect: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    HistoryRowFrame(multiSelect, isSelected, onClick, onLongClick) {
        HistoryThumbnail(item)
        HistoryRowTexts(item.displayName, historySizeText(item.sizeBytes), historyTimeText(item.dateAddedMillis))
    }
}

/**
 * A glass row with a check box in multi-select; tap and long press go to the given actions.
 */
@Composable
internal fun HistoryRowFrame(
    multiSelect: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // Padding is applied after combinedClickable, so the padded area is part of the touch target
    // as well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glassConvex(20.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With onCheckedChange null the box does not take input itself, so taps reach the row's
        // click handlers.
        if (multiSelect) Checkbox(checked = isSelected, onCheckedChange = null)
        content()
    }
}

@Composable
internal fun RowScope.HistoryRowTexts(name: String, vararg details: String) {
    val tokens = LocalGlassTokens.current
    // Weight 1f gives the texts whatever width the thumbnail and check box leave. Each extra
    // detail string gets its own smaller line.
    Column(modifier = Modifier.weight(1f)) {
        Text(text = name, color = tokens.textPrimary, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        details.forEach { Text(text = it, color = tokens.textSecondary, fontSize = 12.sp) }
    }
}

/**
 * Images through Coil; videos as a frame taken off the main thread.
 */
@Composable
internal fun HistoryThumbnail(item: HistoryItem) {
    val context = LocalContext.current
    val modifier = Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)).background(LocalGlassTokens.current.tintConcave)
    // Both plain videos and Live videos use a decoded frame instead of Coil.
    if (item.category == HistoryCategory.VIDEO || item.category == HistoryCategory.LIVE_VIDEO) {
        // produceState restarts when the uri changes, and the frame is loaded on Dispatchers.IO
        // through the loader block. Until a bitmap arrives, or when it stays null, an empty tinted
        // box of the same size holds the spot.
        val frame by produceState<Bitmap?>(null, item.uri) {
            value = withContext(Dispatchers.IO, videoThumbnailFrameLoader(context, item.uri))
        }
        val bitmap = frame
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
        } else {
            Box(modifier = modifier)
        }
    } else {
        AsyncImage(model = item.uri, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    }
}

@Composable
internal fun historySizeText(bytes: Long): String = when {
    bytes >= 1L shl 30 -> stringResource(R.string.history_size_gb, bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> stringResource(R.string.history_size_mb, bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> stringResource(R.string.history_size_kb, bytes / (1L shl 10).toDouble())
    else -> stringResource(R.string.history_size_bytes, bytes)
}

@Composable
internal fun historyTimeText(millis: Long): String =
    SimpleDateFormat(stringResource(R.string.history_time_format), Locale.getDefault()).format(Date(millis))
