/*
 * Renders one 56dp thumbnail cell of a lazy list for the image URL at index i. The cell highlights
 * itself when i equals the shared currentIndex state, and a click runs
 * ImagePreviewCardSelectAction to write i into that state; because intValue is read during
 * composition, the change recomposes the cells with the new highlight. Coil loads the image
 * asynchronously, cropped to fill the cell.
 */
package com.dalmetro.vediodownload.ui.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dalmetro.vediodownload.ui.designsystem.theme.GlassTokens

internal class ImagePreviewItemContent(
    private val items: List<String>,
    private val tokens: GlassTokens,
    private val currentIndex: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val url = items[i]
        val selected = i == currentIndex.intValue
        // Selected cells get a 2dp ring: the near-opaque textPrimary background shows through the
        // 2dp padding, and the inner clip shrinks from 8dp to 6dp so the ring follows the outer
        // 8dp corners.
        val modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) tokens.textPrimary.copy(alpha = 0.9f) else Color.Transparent)
            .padding(if (selected) 2.dp else 0.dp)
            .clip(RoundedCornerShape(if (selected) 6.dp else 8.dp))
            .clickable(onClick = ImagePreviewCardSelectAction(i, currentIndex))
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(url).crossfade(true).build(),
                contentDescription = "缩略图 ${i + 1}",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
