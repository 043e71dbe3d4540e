/*
 * Draws an author banner with a fixed height. It shows a cropped background image, or a gradient
 * fallback, under a dark vertical scrim, with a bottom row holding a circular avatar and up to
 * three text lines. AuthorHeaderCard picks its background image once and then stacks layers in a
 * Box, where later children paint over earlier ones, so the scrim must sit between the background
 * and the foreground row. AuthorHeaderPlaceholder is a shorter card on the same glassConvex
 * surface that only shows a prompt to paste an author page link. Nothing is remembered; every
 * layer is derived from the parameters on each recomposition.
 */
package com.dalmetro.vediodownload.ui.designsystem.component

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens
import com.dalmetro.vediodownload.ui.designsystem.theme.glassConvex

/**
 * 作者头部卡片：背景图带暗色渐变遮罩，
 * 底部叠加作者头像 + 昵称 + 抖音号 + 作品数。
 *
 * 背景图优先使用 `backgroundUrl`，为空时使用头像；
 * 两者都为空则退化为渐变 + 大 emoji。
 */
@Composable
fun AuthorHeaderCard(
    nickname: String,
    avatarUrl: String,
    backgroundUrl: String = "",
    douyinId: String = "",
    totalWorks: Int = 0,
    modifier: Modifier = Modifier,
) {
    // Read once and shared by both ImageRequest builders below, since Coil's builder needs a
    // Context.
    val context = LocalContext.current
    // 背景：优先用 backgroundUrl；没有则复用头像
    val resolvedBackground = backgroundUrl.ifBlank { avatarUrl }

    // The same 24.dp radius is passed to glassConvex and used for clip, so the cropped image and
    // scrim stay inside the rounded surface instead of spilling past its corners.
    val shape = RoundedCornerShape(24.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .glassConvex(cornerRadius = 24.dp)
            .clip(shape)
            .height(220.dp),
    ) {
        // 背景层
        if (resolvedBackground.isNotBlank()) {
            // The request is rebuilt on every recomposition. For example, with backgroundUrl ""
            // and avatarUrl "a.jpg", the banner loads a.jpg and crops it to fill the 220.dp box.
            val req = ImageRequest.Builder(context)
                .data(resolvedBackground)
                .crossfade(true)
                .build()
            AsyncImage(
                model = req,
                contentDescription = "作者主页背景",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // 渐变 + emoji
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Color(0xFFFFE4B5),
                                Color(0xFFFFB6C1),
                                Color(0xFFB0E0E6),
                            )
                        )
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Reached only when both backgroundUrl and avatarUrl are blank, because
                // resolvedBackground falls back to the avatar first.
                Text(text = "\uD83D\uDC64", fontSize = 64.sp)
            }
        }

        // 暗色渐变遮罩（保证前景文字可读）
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.2f),
                            Color.Black.copy(alpha = 0.65f),
                        )
                    )
                )
        )

        // 前景：头像 + 昵称/作品数，底部对齐
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 头像
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(Color.White)
                    .padding(3.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape),
            ) {
                // The outer box clips to a circle, paints white, pads 3.dp and clips again, so the
                // 64.dp avatar shows as a 58.dp image inside a white ring.
                if (avatarUrl.isNotBlank()) {
                    val req = ImageRequest.Builder(context).data(avatarUrl).crossfade(true).build()
                    AsyncImage(
                        model = req,
                        contentDescription = "作者头像",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(androidx.compose.foundation.shape.CircleShape),
                    )
                } else {
                    // The fallback uses the same glyph text as the banner fallback, at a smaller
                    // size that fits the 58.dp inner circle.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(androidx.compose.foundation.shape.CircleShape)
                            .background(Color(0xFFE0E7FF)),
                        contentAlignment = Alignment.Center,
                    ) { Text(text = "\uD83D\uDC64", fontSize = 28.sp) }
                }
            }

            Spacer(Modifier.width(14.dp))

            // The weight gives the text column whatever width is left after the 64.dp avatar and
            // the 14.dp gap, so long text cannot push the avatar out.
            Column(modifier = Modifier.weight(1f)) {
                // A blank nickname is replaced by a fixed fallback label, so the card never shows
                // an empty title.
                Text(
                    text = nickname.ifBlank { "未知作者" },
                    color = Color.White,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (douyinId.isNotBlank()) {
                    // Each optional line brings its own 4.dp spacer, so a missing line leaves no
                    // stray gap.
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "抖音号：$douyinId",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                    )
                }
                // A default or non-positive count hides this line entirely, so 0 never displays as
                // "共 0 个作品".
                if (totalWorks > 0) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "共 $totalWorks 个作品",
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * The same glass surface at 120.dp with no clip, because there is only centred text and no image
 * to contain.
 */
@Composable
fun AuthorHeaderPlaceholder(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .glassConvex(cornerRadius = 24.dp)
            .height(120.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The colour comes from the glass theme tokens rather than fixed white, since there is no
        // dark scrim behind this text.
        Text(
            text = "请粘贴作者主页链接开始解析",
            color = LocalGlassTokens.current.textSecondary,
            fontSize = 14.sp,
        )
    }
}
