/*
 * Hosts the app's five swipeable tabs (video, image, live, author, settings) in a HorizontalPager,
 * with a glass-styled pill tab bar laid over the pager at the bottom. MainScreen creates one view
 * model per content tab, passes each to its page, and disables swiping while the current tab's
 * view model is in selection mode. Taps on the bar scroll the pager, and the pager's position
 * drives each tab item's highlight, scale and lift. On first launch a disclaimer dialog appears
 * after a short delay, and confirming it stores a flag so later launches skip it.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalmetro.vediodownload.ui.designsystem.theme.GlassMeshBackground
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens
import com.dalmetro.vediodownload.util.CookieManager

import kotlinx.coroutines.launch

/**
 * Order matters: an entry's index is its pager page, so it must match the key mapping and the page
 * branches in MainScreen.
 */
val tabItems = listOf(
    TabItem("video", "视频", "📹"),
    TabItem("image", "图片", "🖼️"),
    TabItem("live", "Live", "📸"),
    TabItem("author", "作者", "👤"),
    TabItem("settings", "设置", "⚙️")
)

@Composable
fun MainScreen(
    onNavigateToLogin: () -> Unit
) {
    val tokens = LocalGlassTokens.current
    val context = LocalContext.current
    // The Application is handed to the cookie initializer and to every view model factory below.
    val application = context.applicationContext as android.app.Application
    val cookieManager = remember(calculation = CookieManagerInitializer(application))

    var showDisclaimer by remember { mutableStateOf(false) }

    // Keyed on Unit, so the check runs once when MainScreen enters composition. The 300 ms delay
    // runs only when the flag is not yet set.
    LaunchedEffect(Unit) {
        if (!cookieManager.isDisclaimerShown()) {
            kotlinx.coroutines.delay(300)
            showDisclaimer = true
        }
    }

    if (showDisclaimer) {
        // The dialog stays up until confirmed. Storing the flag before hiding it makes the check
        // above skip the dialog on later launches.
        DisclaimerDialog(
            onConfirm = {
                cookieManager.setDisclaimerShown()
                showDisclaimer = false
            }
        )
    }

    // All three download tabs use the same DownloadViewModel class, so the distinct keys are what
    // give each its own instance. Without them, viewModel() would return one shared instance to
    // all three pages.
    val videoViewModel: DownloadViewModel = viewModel(
        key = "video_view_model",
        factory = DownloadViewModelFactory(application)
    )
    val imageViewModel: DownloadViewModel = viewModel(
        key = "image_view_model",
        factory = DownloadViewModelFactory(application)
    )
    val liveViewModel: DownloadViewModel = viewModel(
        key = "live_view_model",
        factory = DownloadViewModelFactory(application)
    )
    val authorViewModel: AuthorViewModel = viewModel(
        key = "author_view_model",
        factory = AuthorViewModelFactory(application)
    )

    // The lambda reads tabItems.size, so the page count is five.
    val pagerState = rememberPagerState(pageCount = { tabItems.size })
    val currentPage = pagerState.currentPage
    val scope = rememberCoroutineScope()

    // 当前 tab 处于多选状态时禁用 pager 水平滑动
    val imageSelectionMode = imageViewModel.uiState.value.isSelectionMode
    val liveSelectionMode = liveViewModel.uiState.value.isSelectionMode
    val authorSelectionMode = authorViewModel.uiState.value.isSelectionMode
    // Evaluates to false only when the visible page is image (1), live (2) or author (3) and that
    // tab is in selection mode. For example, page 2 with liveSelectionMode true gives false. Pages
    // 0 and 4 can always be swiped.
    val swipeEnabled = remember(currentPage, imageSelectionMode, liveSelectionMode, authorSelectionMode) {
        !(currentPage == 1 && imageSelectionMode) && !(currentPage == 2 && liveSelectionMode) && !(currentPage == 3 && authorSelectionMode)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // 背景: Liquid Glass mesh
        GlassMeshBackground(tokens = tokens)

        // beyondViewportPageCount equal to the tab count keeps all five pages composed, so
        // off-screen tabs keep their scroll and UI state.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = tabItems.size,
            pageSpacing = 0.dp,
            key = { index ->
                when (index) {
                    // These keys follow the same index-to-tab order as the page branches below.
                    // Reordering one without the other would pair a page's saved state with the
                    // wrong content.
                    0 -> "video"
                    1 -> "image"
                    2 -> "live"
                    3 -> "author"
                    else -> "settings"
                }
            },
            userScrollEnabled = swipeEnabled,
        ) { page ->
            when (page) {
                0 -> VideoScreen(
                    viewModel = videoViewModel
                )
                1 -> ImageScreen(
                    viewModel = imageViewModel
                )
                2 -> LiveScreen(
                    viewModel = liveViewModel
                )
                3 -> AuthorScreen(
                    viewModel = authorViewModel
                )
                // Only index 4 reaches here, since pageCount is five. The else in the key lambda
                // covers the same index.
                4 -> SettingsScreen(onNavigateToLogin = onNavigateToLogin)
            }
        }

        // 底部 Pill Tab Bar — Liquid Glass 风格
        GlassTabBar(
            selectedIndex = currentPage,
            pagerState = pagerState,
            onTabSelected = { index ->
                scope.launch {
                    // animateScrollToPage suspends, so it runs in the composition's scope. A
                    // second tap during the animation starts another scroll.
                    pagerState.animateScrollToPage(index)
                }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .imePadding(),
        )
    }
}

/**
 * The draw layers, from bottom to top, are: shadow, tint, gradient border, tab row, and top
 * highlight. The border stroke is centred on the edge, and the clip hides its outer half.
 */
@Composable
private fun GlassTabBar(
    selectedIndex: Int,
    pagerState: androidx.compose.foundation.pager.PagerState,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalGlassTokens.current
    // The shadow, the clip and the border all share this one radius, so their curves line up.
    val corner: Dp = 28.dp

    Box(
        modifier = modifier
            .fillMaxWidth()
            // Outer shadow
            .drawWithContent {
                // This modifier sits before clip, so the copy shifted 3 dp down may extend past
                // the bar's rounded bounds. It is drawn before the content, behind the bar.
                val offset = 3.dp.toPx()
                // A full-size copy of the bar's shape, shifted 3 dp down, so it shows only along
                // the bottom edge beneath the bar.
                drawRoundRect(
                    color = tokens.outerShadow,
                    topLeft = androidx.compose.ui.geometry.Offset(0f, offset),
                    size = size,
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(corner.toPx(), corner.toPx()),
                )
                drawContent()
            }
            .clip(RoundedCornerShape(corner))
            .drawBehind {
                // Tint layer
                drawRect(color = tokens.tintConvex)
            }
            .drawWithContent {
                // The highlight is drawn after the content, so it sits above the tab row. It is a
                // band 1.5 dp tall, and the clip rounds its ends.
                drawContent()
                // Top inner highlight
                drawRect(
                    color = tokens.innerHighlight,
                    size = androidx.compose.ui.geometry.Size(size.width, 1.5.dp.toPx()),
                )
            }
            .drawBehind {
                // Border
                drawRoundRect(
                    brush = androidx.compose.ui.graphics.Brush.linearGradient(
                        listOf(tokens.borderHi, tokens.borderLo),
                    ),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(corner.toPx(), corner.toPx()),
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.dp.toPx()),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every item gets weight 1f, so the five tabs share the width equally.
            tabItems.forEachIndexed { index, item ->
                GlassTabItem(
                    icon = item.icon,
                    title = item.title,
                    isSelected = index == selectedIndex,
                    pagerState = pagerState,
                    pagerIndex = index,
                    onClick = { onTabSelected(index) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun GlassTabItem(
    icon: String,
    title: String,
    isSelected: Boolean,
    pagerState: androidx.compose.foundation.pager.PagerState,
    pagerIndex: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalGlassTokens.current

    // One interaction source feeds both the ripple and the pressed state, so a press also shrinks
    // the icon.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // The selected tab gets a blue fill at 12% alpha. Both colours cross-fade over 200 ms when the
    // selection changes.
    val bgColor by animateColorAsState(
        targetValue = if (isSelected) Color(0xFF3B82F6).copy(alpha = 0.12f) else Color.Transparent,
        animationSpec = tween(200),
        label = "tab_bg",
    )
    val textColor by animateColorAsState(
        targetValue = if (isSelected) Color(0xFF3B82F6) else tokens.textSecondary,
        animationSpec = tween(200),
        label = "tab_text",
    )
    // 未选 tab 字体偏灰，选中 tab 保持高亮，通过 alpha 区分

    // Squash-stretch scale based on pager scroll fraction
    val pageOffset = (1f - kotlin.math.abs(pagerState.currentPage - pagerIndex + pagerState.currentPageOffsetFraction))
        .coerceIn(0f, 1f)

    // pageOffset is 1 minus the distance between the pager position and this item, clamped to
    // 0..1. Take currentPage 2 with fraction 0.4: item 2 gets 1 − 0.4 = 0.6, so its scale is 1.132
    // and its lift is −6. When the pager is settled, the value is 1, giving a scale of 1.22. Only
    // the selected item uses the value.
    val targetScale: Float = if (isSelected) 1f + 0.22f * pageOffset else 1f
    // Damping 0.5 makes the spring overshoot and bounce. During a swipe the target changes every
    // frame, and the spring chases it.
    val animScale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = targetScale,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.5f,
            stiffness = 400f,
        ),
        label = "tab_scale",
    )

    // translationY is in pixels, so the lift is at most 10 px, not 10 dp.
    val targetTranslateY: Float = if (isSelected) pageOffset * (-10f) else 0f
    val animTranslateY by androidx.compose.animation.core.animateFloatAsState(
        targetValue = targetTranslateY,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.5f,
            stiffness = 400f,
        ),
        label = "tab_translate",
    )

    Column(
        modifier = modifier
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(bgColor)
            .clickable(
                interactionSource = interactionSource,
                indication = androidx.compose.material.ripple.rememberRipple(
                    color = Color(0xFF3B82F6).copy(alpha = 0.1f),
                ),
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = icon,
            fontSize = 22.sp,
            modifier = Modifier.graphicsLayer {
                // Pressing multiplies the spring scale, so a selected, settled icon drops from
                // 1.22 to about 1.12. Scaling in graphicsLayer leaves the measured layout
                // unchanged.
                scaleX = animScale * (if (isPressed) 0.92f else 1f)
                scaleY = animScale * (if (isPressed) 0.92f else 1f)
                translationY = animTranslateY
            },
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = title,
            fontSize = 11.sp,
            color = textColor,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.graphicsLayer {
                // Unselected titles get reduced alpha in addition to their grey colour.
                alpha = if (isSelected) 1f else 0.85f
            },
        )
    }
}

/**
 * This is a fixed 110 dp. It is not measured from the bar, so changing the bar's paddings or font
 * sizes will not change it.
 */
val TabBarReservedBottomHeight = 110.dp
