package com.dalmetro.vediodownload.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * label has a RowScope receiver, so it only fits Row-scoped slots such as button content;
 * icon needs no scope.
 */
object VideoPlayerCloseButtons {
  // Label of the close button
  internal var label: @Composable RowScope.() -> Unit = {
      Text("关闭")
  }

  // White close icon for the video player
  internal var icon: @Composable () -> Unit = {
      Icon(
          Icons.Default.Close,
          "关闭",
          tint = Color.White
      )
  }
}
