/*
 * Builds the preview cards for a parsed work: video, image set and Live photo. Each sits in a
 * GlassCard and opens with PreviewHeader. The image and Live cards split a `|||`-joined URL string
 * into a list and keep the selected index in remembered state. SelectedImage shows that index
 * above a row of thumbnails, and a tap on the large image passes the index to the caller. The
 * selection resets whenever the URL string changes.
 */
package com.dalmetro.vediodownload.ui.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalmetro.vediodownload.ui.designsystem.theme.AppSpacing
import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens

/**
 * 视频作品预览：作者、文案、封面；点封面播放（没有视频地址时不可点）。
 */
@Composable
fun VideoPreviewCard(
    coverUrl: String,
    authorName: String,
    avatarUrl: String,
    description: String,
    videoUrl: String,
    onPlayClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    GlassCard(modifier = modifier) {
        PreviewHeader(authorName, avatarUrl, description)
        // Taps are enabled only for a non-blank videoUrl. The same test hides the play icon below,
        // so the icon shows exactly when a tap will work.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3f / 4f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.Black.copy(alpha = 0.08f))
                .clickable(enabled = videoUrl.isNotBlank(), onClick = onPlayClick),
            contentAlignment = Alignment.Center,
        ) {
            // The cover is cropped into the fixed 3:4 box, so the card keeps its height while the
            // image loads or if it fails.
            AsyncImage(
                model = coverUrl,
                contentDescription = "视频封面",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            if (videoUrl.isNotBlank()) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = "播放",
                    tint = Color.White,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(8.dp),
                )
            }
        }
    }
}

/**
 * 图集预览：选中的大图在上，缩略图一行在下，点缩略图切换，点大图把它的序号交给 onImageClick。
 * imageUrls 是以 `|||` 连接的列表。
 */
@Composable
fun ImagePreviewCard(
    authorName: String,
    authorAvatarUrl: String,
    description: String,
    imageCount: Int,
    imageUrls: String,
    onImageClick: (Int) -> Unit = ImagePreviewCardNoOpClick,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalGlassTokens.current
    // Blank pieces are dropped: "a|||b|||" gives [a, b], and "" gives an empty list, which leaves
    // only the header. The string is split again only when it changes.
    val urls = remember(imageUrls) { imageUrls.split("|||").filter { it.isNotBlank() } }
    // Keyed on imageUrls, so a new work starts at index 0. The same state object goes to
    // SelectedImage and the thumbnail content.
    val currentIndex = remember(imageUrls) { mutableIntStateOf(0) }
    // Rebuilt when the URL list or the tokens change, and it gets the same index state.
    val itemContent = remember(urls, tokens) { ImagePreviewItemContent(urls, tokens, currentIndex) }
    GlassCard(modifier = modifier) {
        PreviewHeader(authorName, authorAvatarUrl, description)
        if (urls.isNotEmpty()) {
            // The label counts from 1 and takes its total from imageCount, not from the list:
            // index 2 with imageCount 5 reads "3/5".
            SelectedImage(urls, currentIndex, "${currentIndex.intValue + 1}/$imageCount", onImageClick)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = urls.size,
                    key = ImagePreviewCardItemKeyLambda({ i, url -> "$i|$url" }, urls),
                    contentType = ImagePreviewCardContentTypeLambda(urls),
                ) { i -> with(itemContent) { invoke(i) } }
            }
        }
    }
}

/**
 * Live 图预览：与图集相同的大图 + 缩略图布局，大图带 LIVE 标记；点大图把序号交给 onPreviewClick。
 */
@Composable
fun LivePhotoPreviewCard(
    authorName: String,
    authorAvatarUrl: String,
    description: String,
    liveCount: Int,
    imageUrls: String,
    onPreviewClick: (Int) -> Unit = LivePhotoPreviewCardNoOpClick,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalGlassTokens.current
    val urls = remember(imageUrls) { imageUrls.split("|||").filter { it.isNotBlank() } }
    val currentIndex = remember(imageUrls) { mutableIntStateOf(0) }
    GlassCard(modifier = modifier) {
        PreviewHeader(authorName, authorAvatarUrl, description)
        if (urls.isNotEmpty()) {
            // Same label scheme as the image card, prefixed with LIVE and totalled from liveCount:
            // index 0 with liveCount 4 reads "LIVE 1/4".
            SelectedImage(urls, currentIndex, "LIVE ${currentIndex.intValue + 1}/$liveCount", onPreviewClick)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = urls.size,
                    key = LivePhotoItemKeyLambda({ i, url -> "$i|$url" }, urls),
                    contentType = LivePhotoContentTypeLambda(urls),
                ) { i ->
                    val shape = RoundedCornerShape(8.dp)
                    // Both border states share one colour, so the selected thumbnail stands out
                    // only by its 2dp border against 0.5dp for the others.
                    AsyncImage(
                        model = urls[i],
                        contentDescription = "Live 缩略图 ${i + 1}",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(56.dp)
                            .clip(shape)
                            .border(if (i == currentIndex.intValue) 2.dp else 0.5.dp, tokens.textPrimary.copy(alpha = 0.9f), shape)
                            .clickable(onClick = LivePhotoSelectAction(i, currentIndex)),
                    )
                }
            }
        }
    }
}

/** Avatar and name, then the work's text: the head of every preview card. */
@Composable
private fun PreviewHeader(authorName: String, avatarUrl: String, description: String) {
    val tokens = LocalGlassTokens.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The tinted circle shows behind the avatar while it loads or when avatarUrl is empty.
        AsyncImage(
            model = avatarUrl,
            contentDescription = "作者头像",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(0xFFE0E7FF)),
        )
        Spacer(Modifier.width(12.dp))
        // A blank name falls back to a fixed unknown-author label and is cut to one line.
        Text(
            text = authorName.ifBlank { "未知作者" },
            color = tokens.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The description and its spacer appear only for non-blank text, so a work without text leaves
    // no gap. Long text stops at four lines with an ellipsis.
    if (description.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Text(text = description, color = tokens.textSecondary, fontSize = 14.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
    }
    // The gap is always added, so the card's body starts at the same distance below the header.
    Spacer(Modifier.height(AppSpacing.cardInnerGap))
}

/** The large image of the selected index with its position label; a tap hands on the index. */
@Composable
private fun SelectedImage(urls: List<String>, currentIndex: MutableIntState, label: String, onClick: (Int) -> Unit) {
    // coerceIn keeps the index within the list: index 5 with three URLs shows urls[2]. An empty
    // list would give an empty range and throw, which is why both callers check isNotEmpty first.
    val index = currentIndex.intValue.coerceIn(0, urls.lastIndex)
    // The tap passes the clamped index, the same one whose image is shown.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3f / 4f)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = 0.08f))
            .clickable { onClick(index) },
    ) {
        AsyncImage(
            model = urls[index],
            contentDescription = "图片 ${index + 1}",
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Drawn after the image in the same Box, so the position label sits on top at the
        // top-right corner.
        Text(
            text = label,
            color = Color.White,
            fontSize = 12.sp,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
                .clip(RoundedCornerShape(AppSpacing.pillCornerRadius))
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
    // Separates the large image from the thumbnail row that follows.
    Spacer(Modifier.height(AppSpacing.cardInnerGap))
}
