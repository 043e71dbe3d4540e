package com.dalmetro.vediodownload.ui.designsystem.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens

/**
 * 毛玻璃风格 TopAppBar
 *
 * 统一应用：20dp 圆角裁切 + 顶部高光 + 纯色底色 + 渐变描边 + 外阴影
 * 内容（返回/标题/加号）用 Material3 TopAppBar 处理。
 */
@Composable
fun GlassTopAppBar(
    title: String,
    onBack: () -> Unit,
    onParseNew: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalGlassTokens.current

    // Modifier order sets the paint order: the shadow first, then tint, border, the TopAppBar and
    // the highlight. Status-bar padding comes first, so nothing is painted
    // behind the status bar. The 1dp border stroke is centred on the bar's edge, so the clip trims
    // its outer half and about 0.5dp stays visible.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .drawWithContent {
                // This sits outside the clip, so the 3dp that reaches below the bar is not cut
                // off. It is drawn before the content, so it lies behind the bar.
                // 外阴影：向下偏移 3dp 的圆角矩形
                drawRoundRect(
                    color = tokens.outerShadow,
                    topLeft = Offset(0f, 3.dp.toPx()),
                    size = size,
                    cornerRadius = CornerRadius(20.dp.toPx(), 20.dp.toPx()),
                )
                drawContent()
            }
            .clip(RoundedCornerShape(20.dp))
            .drawBehind {
                // 底色
                drawRect(color = tokens.tintConvex)
            }
            .drawWithContent {
                // The highlight is drawn after the TopAppBar so it stays on top. The 20dp clip
                // shortens it at both rounded corners.
                drawContent()
                // 顶部高光线（1.5dp）
                drawRect(
                    color = tokens.innerHighlight,
                    size = Size(size.width, 1.5.dp.toPx()),
                )
            }
            .drawBehind {
                // 渐变描边（左上 borderHi → 右下 borderLo）
                drawRoundRect(
                    brush = Brush.linearGradient(
                        listOf(tokens.borderHi, tokens.borderLo),
                    ),
                    cornerRadius = CornerRadius(20.dp.toPx(), 20.dp.toPx()),
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
            .height(64.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both container colours are transparent so the tint and border show through, even while
        // the bar reports a scrolled state.
        TopAppBar(
            title = {
                Text(
                    text = title,
                    color = tokens.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = tokens.textPrimary,
                    )
                }
            },
            actions = {
                IconButton(onClick = onParseNew) {
                    Icon(
                        Icons.Default.PersonAdd,
                        contentDescription = "解析新作者",
                        tint = tokens.textPrimary,
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                scrolledContainerColor = Color.Transparent,
                navigationIconContentColor = tokens.textPrimary,
                titleContentColor = tokens.textPrimary,
                actionIconContentColor = tokens.textPrimary,
            ),
        )
    }
}
