package com.dalmetro.vediodownload.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dalmetro.vediodownload.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The Live photos saved as a cover and a video, one row per pair. Tap opens the video, long press
 * starts multi-select; deleting a pair deletes both files.
 */
@Composable
fun HistoryLivePhotoListScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Main, whatever the composition runs its effects on: the toast that ends a deletion needs it.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val pairs = remember { mutableStateListOf<LivePhotoPair>() }
    val selected = remember { mutableStateListOf<String>() }
    val multiSelect = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf(false) }
    val allSelected = remember { derivedStateOf { pairs.isNotEmpty() && pairs.all(LivePhotoSelectedPredicate(selected)) } }
    val loaded = historyLoad(pairs) { LivePhotoLoader(context).invoke() }

    BackHandler(enabled = multiSelect.value, onBack = LivePhotoCancelSelectionAction(selected, multiSelect))

    HistoryListFrame(
        title = stringResource(R.string.history_list_title_live),
        onBack = onBack,
        loaded = loaded,
        count = pairs.size,
        multiSelect = multiSelect.value,
        allSelected = allSelected.value,
        selectedCount = selected.size,
        onSelectAll = LivePhotoSelectAllAction(selected, pairs, allSelected),
        onDelete = LivePhotoRequestDeleteAction(pendingDelete),
        onExit = LivePhotoCancelSelectionAction(selected, multiSelect),
    ) {
        items(pairs.size, key = { LivePhotoBaseNameKey(pairs[it]) }) {
            HistoryLivePhotoItemContent(pairs, it, selected, multiSelect, context)
        }
    }

    if (pendingDelete.value) {
        HistoryConfirmDialog(
            title = stringResource(R.string.history_delete_confirm_title),
            message = stringResource(R.string.history_delete_confirm_msg, selected.size),
            onConfirm = {
                pendingDelete.value = false
                val delete = LivePhotoDeleteAction(pairs, selected, context, pairs.filter(LivePhotoSelectedPredicate(selected)), multiSelect)
                scope.launch { delete() }
            },
            onDismiss = { pendingDelete.value = false }
        )
    }
}

/**
 * The cover (the video's frame when there is no image), the base name and the pair's total size.
 */
@Composable
internal fun LivePhotoRow(
    pair: LivePhotoPair,
    multiSelect: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onSelectToggle: () -> Unit,
) {
    HistoryRowFrame(multiSelect, isSelected, onClick, onSelectToggle) {
        pair.cover?.let { HistoryThumbnail(it) }
        val size = listOfNotNull(pair.image, pair.video).sumOf { it.sizeBytes }
        HistoryRowTexts(pair.baseName, stringResource(R.string.history_live_subtype), historySizeText(size))
    }
}
