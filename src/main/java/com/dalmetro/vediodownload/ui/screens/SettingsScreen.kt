/*
 * Renders the settings tab and a small stack of sub-pages inside it, switching between them
 * through one nullable SubPage state owned by SettingsScreen. A null value shows
 * SettingsHomeContent, and each other value shows a history or live-photo screen. Every navigation
 * callback passed down is built around that same state, so changing pages means writing a new
 * value into it. The home content keeps its cookie and cache-clearing dialogs as local flags,
 * reads cache sizes through refreshCacheInfo on the IO dispatcher, and hands the clearing work to
 * clearCacheAndReport along with its state holders. Both the back key handling and the slide
 * direction of transitions are derived from the current SubPage value.
 */
package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.ui.designsystem.component.GlassCard
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicButton
import com.dalmetro.vediodownload.ui.designsystem.theme.AppSpacing
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens
import com.dalmetro.vediodownload.ui.designsystem.theme.glassConvex
import com.dalmetro.vediodownload.util.CacheManager
import com.dalmetro.vediodownload.util.CookieManager
import com.dalmetro.vediodownload.util.toReadableSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns subPage, the only navigation state for this tab, so a back press, a button and a callback
 * object all change the visible page by assigning to it.
 */
@Composable
fun SettingsScreen(
    onNavigateToLogin: () -> Unit
) {
    // Null means the home list. The value is kept with remember, not rememberSaveable, so it lasts
    // only as long as this composition.
    val subPage = remember { mutableStateOf<SubPage?>(null) }

    // Navigation depth decides the slide direction of the transition
    val currentDepth = when (subPage.value) {
        null -> 0
        SubPage.HISTORY_HOME -> 1
        else -> 2
    }
    // Holds the depth seen on the previous composition. It starts at 0, so the first render of the
    // home page counts as forward.
    val prevDepth = remember { mutableStateOf(0) }
    // Equal depths count as forward. Going from HISTORY_HOME (1) to HISTORY_VIDEO (2) gives 2 >=
    // 1, which is forward; returning gives 1 >= 2, false, so the reverse slide is used.
    // LIVE_COMPOSE sits at depth 2 even though it opens from the home page, so leaving it for null
    // gives 0 >= 2 and is treated as back.
    val isForward = currentDepth >= prevDepth.value
    // Overwritten during composition so that the next recomposition compares against this page.
    // isForward is captured before the overwrite, and that captured value is what the
    // transitionSpec lambda reads.
    prevDepth.value = currentDepth

    // Enabled only away from the home page, so on the home page a back press is left to other
    // handlers.
    BackHandler(enabled = subPage.value != null) {
        // History detail pages step back one level to HISTORY_HOME, while LIVE_COMPOSE and
        // HISTORY_HOME both return straight to the home page. The null branch only keeps the when
        // exhaustive, because the handler is disabled whenever the state is null.
        subPage.value = when (subPage.value) {
            SubPage.HISTORY_VIDEO,
            SubPage.HISTORY_IMAGE,
            SubPage.HISTORY_LIVE,
            SubPage.HISTORY_LIVE_COMPOSED -> SubPage.HISTORY_HOME
            SubPage.LIVE_COMPOSE -> null
            SubPage.HISTORY_HOME,
            null -> null
        }
    }

    // Keyed on the SubPage value, so each assignment to subPage runs one transition. The lambda
    // switches on page rather than subPage.value because it is also called for the outgoing page.
    // Going forward, the new page slides in from a full width on the right while the old one
    // drifts a third of its width left; going back mirrors this. Every part lasts 240 ms and is
    // paired with a fade.
    AnimatedContent(
        targetState = subPage.value,
        transitionSpec = {
            val forwardEnter = slideInHorizontally(animationSpec = tween(240)) { it } + fadeIn(animationSpec = tween(240))
            val forwardExit = slideOutHorizontally(animationSpec = tween(240)) { -it / 3 } + fadeOut(animationSpec = tween(240))
            val backEnter = slideInHorizontally(animationSpec = tween(240)) { -it / 3 } + fadeIn(animationSpec = tween(240))
            val backExit = slideOutHorizontally(animationSpec = tween(240)) { it } + fadeOut(animationSpec = tween(240))
            if (isForward) (forwardEnter togetherWith forwardExit)
            else (backEnter togetherWith backExit)
        },
        label = "SettingsSubPage"
    ) { page ->
        when (page) {
            // Only the home page receives onNavigateToLogin. Its other two callbacks are objects
            // built on the shared subPage state.
            null -> SettingsHomeContent(
                onNavigateToLogin = onNavigateToLogin,
                onOpenHistoryHome = OpenHistoryHomeSubPage(subPage),
                onOpenLiveCompose = OpenLiveComposeSubPage(subPage)
            )
            // Four callback objects are passed by position, each constructed from subPage. Their
            // order must match HistoryHomeScreen's parameter order, since no argument names are
            // given.
            SubPage.HISTORY_HOME -> HistoryHomeScreen(
                ClearSubPageAction(subPage),
                HistoryCategorySubPageAction(subPage),
                OpenHistoryLiveSubPage(subPage),
                OpenHistoryLiveComposedSubPage(subPage)
            )
            // The video, image and composed-live lists share HistoryListScreen and differ only in
            // the title resource and HistoryCategory. All three go back through
            // OpenHistoryHomeSubPage, which lines up with where the BackHandler sends them.
            SubPage.HISTORY_VIDEO -> HistoryListScreen(
                title = stringResource(R.string.history_list_title_video),
                category = HistoryCategory.VIDEO,
                onBack = OpenHistoryHomeSubPage(subPage)
            )
            SubPage.HISTORY_IMAGE -> HistoryListScreen(
                title = stringResource(R.string.history_list_title_image),
                category = HistoryCategory.IMAGE,
                onBack = OpenHistoryHomeSubPage(subPage)
            )
            // Live photos use their own list screen rather than HistoryListScreen.
            SubPage.HISTORY_LIVE -> HistoryLivePhotoListScreen(
                onBack = OpenHistoryHomeSubPage(subPage)
            )
            SubPage.HISTORY_LIVE_COMPOSED -> HistoryListScreen(
                title = stringResource(R.string.history_list_title_live_composed),
                category = HistoryCategory.LIVE_COMPOSED_PHOTO,
                onBack = OpenHistoryHomeSubPage(subPage)
            )
            // The back callback is built from ClearSubPageAction, the same kind of object
            // HISTORY_HOME receives as its first argument.
            SubPage.LIVE_COMPOSE -> LivePhotoComposeScreenContent(
                onBack = ClearSubPageAction(subPage)
            )
        }
    }
}

/**
 * The home list of the settings tab: cookie, history, live-compose and cache cards, a disclaimer
 * and a version footer, with two dialogs composed outside the scrolling column. Each dialog flag
 * and cache figure is kept both as a State object and as a by-delegate. The delegate is used for
 * reads and writes here, and the State object is what gets handed to action classes and
 * clearCacheAndReport so they can write back.
 */
@Composable
private fun SettingsHomeContent(
    onNavigateToLogin: () -> Unit,
    onOpenHistoryHome: () -> Unit,
    onOpenLiveCompose: () -> Unit
) {
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    val tokens = LocalGlassTokens.current
    // Rebuilt only if the Context instance changes. The same instance is passed to CookieDialog,
    // so its reads and writes go through one manager.
    val cookieManager = remember(context) { CookieManager(context) }
    val scope = rememberCoroutineScope()
    val showCookieDialogState = remember { mutableStateOf(false) }
    var showCookieDialog by showCookieDialogState

    // Both sizes start at 0 until the first refresh finishes, so the cache card briefly shows zero
    // formatted by toReadableSize.
    val appCacheBytesState = remember { mutableStateOf(0L) }
    var appCacheBytes by appCacheBytesState
    val downloadsDirBytesState = remember { mutableStateOf(0L) }
    var downloadsDirBytes by downloadsDirBytesState
    val showClearCacheDialogState = remember { mutableStateOf(false) }
    var showClearCacheDialog by showClearCacheDialogState
    // clearDownloads outlives the dialog. It becomes the initial checkbox value the next time the
    // dialog opens, and it is the flag clearCacheAndReport receives.
    val clearDownloadsState = remember { mutableStateOf(false) }
    var clearDownloads by clearDownloadsState
    // Set to true on confirm, and it holds off the size refresh below until it is false again.
    val isClearingCacheState = remember { mutableStateOf(false) }
    var isClearingCache by isClearingCacheState

    // Restarts whenever either flag changes and refreshes only when both are false, meaning no
    // dialog is open and no clear is running. For example, confirm sets the dialog flag to false
    // and isClearingCache to true, so the effect restarts but skips; the sizes are read again once
    // isClearingCache returns to false. A key change cancels the previous run's coroutine.
    LaunchedEffect(showClearCacheDialog, isClearingCache) {
        if (!showClearCacheDialog && !isClearingCache) {
            refreshCacheInfo(context, { appCacheBytes = it }, { downloadsDirBytes = it })
        }
    }
    // Runs each time this content enters composition, including every return from a sub-page,
    // because AnimatedContent drops the home content while another page is shown.
    LaunchedEffect(Unit) {
        refreshCacheInfo(context, { appCacheBytes = it }, { downloadsDirBytes = it })
    }

    // verticalScroll comes before the padding, so the padding sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = AppSpacing.safeHorizontal)
            .padding(bottom = 100.dp)
    ) {
        Spacer(modifier = Modifier.height(48.dp))

        Text(
            text = stringResource(R.string.tab_settings),
            style = MaterialTheme.typography.headlineMedium,
            color = tokens.textPrimary,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 24.dp)
        )

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.settings_section_cookie),
                color = tokens.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.settings_cookie_desc),
                color = tokens.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            NeumorphicButton(
                text = stringResource(R.string.btn_auto_login),
                onClick = onNavigateToLogin,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The action receives the State holder rather than the delegated value, which lets it
            // set the dialog flag.
            NeumorphicButton(
                text = stringResource(R.string.btn_set_cookie),
                onClick = SettingsHomeShowCookieDialogAction(showCookieDialogState),
                modifier = Modifier.fillMaxWidth()
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.settings_section_history),
                color = tokens.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.settings_history_desc),
                color = tokens.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            NeumorphicButton(
                text = stringResource(R.string.btn_download_history),
                onClick = onOpenHistoryHome,
                modifier = Modifier.fillMaxWidth()
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.settings_section_live_compose),
                color = tokens.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.settings_live_compose_desc),
                color = tokens.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            NeumorphicButton(
                text = stringResource(R.string.btn_open_live_compose),
                onClick = onOpenLiveCompose,
                modifier = Modifier.fillMaxWidth()
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.settings_section_cache),
                color = tokens.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.settings_cache_desc),
                color = tokens.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.settings_cache_current_label),
                        color = tokens.textSecondary,
                        fontSize = 11.sp
                    )
                    // Reads appCacheBytes on each recomposition, so it updates as soon as a
                    // refreshCacheInfo callback assigns a new value.
                    Text(
                        text = appCacheBytes.toReadableSize(),
                        color = tokens.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                    Text(
                        text = stringResource(R.string.settings_cache_download_size_label),
                        color = tokens.textSecondary,
                        fontSize = 11.sp
                    )
                    Text(
                        text = downloadsDirBytes.toReadableSize(),
                        color = tokens.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Given only the clearDownloads state and the dialog flag. The clearing itself starts
            // from the dialog's confirm, not from this button.
            NeumorphicButton(
                text = stringResource(R.string.btn_clear_cache),
                onClick = SettingsHomeClearCacheAction(clearDownloadsState, showClearCacheDialogState),
                modifier = Modifier.fillMaxWidth(),
                isDanger = true
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(48.dp).glassConvex(24.dp),
                    contentAlignment = Alignment.Center
                ) { Text("\u26a0\ufe0f", fontSize = 24.sp) }
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = stringResource(R.string.disclaimer_title),
                        color = Color(0xFFB45309),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(R.string.disclaimer_content),
                        color = tokens.textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(40.dp))

        // Recomputed on every recomposition of this column. It falls back to "1.0" when
        // getPackageInfo throws, for example if the package name cannot be resolved.
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) {
            "1.0"
        }
        Text(
            text = stringResource(R.string.app_name) + " v" + appVersion,
            color = tokens.textTertiary,
            fontSize = 12.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
        Text(
            text = stringResource(R.string.settings_credits),
            color = tokens.textTertiary,
            fontSize = 11.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 4.dp)
        )
        Text(
            text = stringResource(R.string.settings_author),
            color = tokens.textTertiary,
            fontSize = 11.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 2.dp)
        )
    }

    // Dismissing only clears the flag, which removes the dialog and its remembered input.
    if (showCookieDialog) {
        CookieDialog(cookieManager = cookieManager, onDismiss = { showCookieDialog = false })
    }

    // While this dialog is open the refresh effect skips, so the sizes it shows are the ones read
    // before it opened. On confirm, the dialog flag is cleared and isClearingCache is set before
    // the coroutine starts, so the effect restarts with the clearing flag already true and does
    // not re-read sizes in the middle of a clear.
    if (showClearCacheDialog) {
        ClearCacheDialog(
            appCacheBytes = appCacheBytes,
            downloadBytes = downloadsDirBytes,
            initialCheck = clearDownloads,
            onCheckChange = { clearDownloads = it },
            onDismiss = { showClearCacheDialog = false },
            onConfirm = {
                showClearCacheDialog = false
                isClearingCache = true
                scope.launch {
                    // clearDownloads is read while the clear runs, so it carries whatever the
                    // dialog's checkbox last reported.
                    clearCacheAndReport(context, clearDownloadsState, appCacheBytesState, downloadsDirBytesState, isClearingCacheState)
                }
            }
        )
    }
}

/**
 * An editor for the stored cookie string. The text field is seeded once from cookieManager.cookie
 * when the dialog enters composition, and because the parent removes the dialog on dismiss, each
 * reopening reads the stored value again. The save and clear actions receive the same inputCookie
 * holder the field edits, so they see the current text.
 */
@Composable
private fun CookieDialog(cookieManager: CookieManager, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val inputCookie = remember { mutableStateOf<String>(cookieManager.cookie) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.cookie_dialog_title)) },
        text = {
            Column {
                // At least 96 dp tall and up to 6 lines, so long cookie strings wrap instead of
                // running along a single line.
                OutlinedTextField(
                    value = inputCookie.value,
                    onValueChange = CookieInputChange(inputCookie),
                    label = { Text("粘贴 Cookie") },
                    placeholder = { Text("a=1; b=2; ...") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
                    singleLine = false,
                    maxLines = 6
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.cookie_dialog_help),
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            TextButton(onClick = CookieSaveAction(cookieManager, context, onDismiss, inputCookie)) { Text("保存") }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Clear shares the dismiss slot with cancel. It is given the inputCookie holder
                // but not onDismiss.
                TextButton(onClick = CookieClearAction(cookieManager, context, inputCookie)) { Text("清除") }
                Spacer(modifier = Modifier.width(4.dp))
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        }
    )
}

/**
 * Asks before clearing cache, shows both sizes, and offers an opt-in to also clear the download
 * directory. The checkbox displays a local draft that is recreated from initialCheck whenever that
 * key changes, while every change is reported upward through onCheckChange.
 */
@Composable
private fun ClearCacheDialog(
    appCacheBytes: Long,
    downloadBytes: Long,
    initialCheck: Boolean,
    onCheckChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    val tokens = LocalGlassTokens.current
    // Keying on initialCheck lets the parent's value win. Tapping the Checkbox itself: its
    // listener gets only onCheckChange, the parent sets clearDownloads to true, the dialog
    // recomposes with initialCheck true, and the key change recreates the draft as true. Tapping
    // the row flips the draft directly and reports it, ending at the same value.
    val draftClearDownloads = remember(initialCheck) { mutableStateOf(initialCheck) }
    val dialogShape = RoundedCornerShape(28.dp)

    AlertDialog(
        onDismissRequest = onDismiss,
        // Cancel takes the trailing confirm slot, the destructive action the dismiss slot
        confirmButton = {
            NeumorphicButton(
                text = stringResource(R.string.cache_cancel),
                onClick = onDismiss,
                modifier = Modifier.widthIn(min = 96.dp),
                minHeight = 44.dp,
                cornerRadius = 22.dp,
                isPrimary = false
            )
        },
        dismissButton = {
            NeumorphicButton(
                text = stringResource(R.string.cache_confirm),
                onClick = onConfirm,
                modifier = Modifier.widthIn(min = 96.dp),
                minHeight = 44.dp,
                cornerRadius = 22.dp,
                isDanger = true
            )
        },
        title = {
            Text(
                text = stringResource(R.string.cache_dialog_title),
                color = tokens.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column {
                // Both sizes are snapshots passed in by the parent and do not change while the
                // dialog is open.
                Text(
                    text = stringResource(R.string.settings_cache_current_label) + "：" + appCacheBytes.toReadableSize(),
                    color = tokens.textSecondary,
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.settings_cache_download_size_label) + "：" + downloadBytes.toReadableSize(),
                    color = tokens.textSecondary,
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(12.dp))
                // selectable with Role.Checkbox makes the whole row one accessible toggle. onClick
                // flips the draft first, so onCheckChange receives the new value rather than the
                // old one.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = draftClearDownloads.value,
                            role = Role.Checkbox,
                            onClick = {
                                draftClearDownloads.value = !draftClearDownloads.value
                                onCheckChange(draftClearDownloads.value)
                            }
                        )
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Not given the draft state, so its shown value changes only through the
                    // initialCheck round trip.
                    Checkbox(
                        checked = draftClearDownloads.value,
                        onCheckedChange = ClearCacheCheckChangeListener(onCheckChange)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.cache_dialog_option_clear_downloads),
                            color = tokens.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // The hint appears only when the directory holds bytes; at zero only the
                        // option label shows.
                        if (downloadBytes > 0) {
                            Text(
                                text = stringResource(R.string.cache_dialog_option_clear_downloads_hint, downloadBytes.toReadableSize()),
                                color = tokens.textSecondary,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(top = 2.dp)
                            )
                        }
                    }
                }
            }
        },
        shape = dialogShape,
        containerColor = Color(0xF2FFFFFF),
        tonalElevation = 0.dp,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    )
}

/**
 * Reads both sizes off the main thread and reports them through the callbacks. The callbacks run
 * inside withContext(Dispatchers.IO), so callers receive values on an IO worker thread, app cache
 * first and then downloads. The function returns only after both have been delivered.
 */
internal suspend fun refreshCacheInfo(
    context: Context,
    onAppCacheChanged: (Long) -> Unit,
    onDownloadChanged: (Long) -> Unit
) {
    withContext(Dispatchers.IO) {
        // If computeAppCacheBytes throws, onDownloadChanged is never called and the exception
        // propagates to the calling coroutine.
        onAppCacheChanged(CacheManager.computeAppCacheBytes(context))
        // Only this computation takes no Context argument.
        onDownloadChanged(CacheManager.computeDownloadBytes())
    }
}
