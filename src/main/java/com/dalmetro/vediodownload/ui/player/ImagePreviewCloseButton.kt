/*
 * Supplies the white close icon that ImagePreviewContent passes to PreviewPager. It is a plain
 * var, not Compose state, so a replacement shows only on a later recomposition.
 */
package com.dalmetro.vediodownload.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ImagePreviewCloseButton {
  // White close icon for the image preview
  internal var icon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        "关闭",
        tint = Color.White
    )
  }
}
