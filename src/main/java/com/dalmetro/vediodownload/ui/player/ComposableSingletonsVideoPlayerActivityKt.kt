package com.dalmetro.vediodownload.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * lambda_1 has a RowScope receiver, so it only fits Row-scoped slots such as button content;
 * lambda_2 needs no scope.
 */
object ComposableSingletonsVideoPlayerActivityKt {
  // Label of the close button
  internal var lambda_1: @Composable RowScope.() -> Unit = {
      Text("关闭")
  }

  // White close icon for the video player
  internal var lambda_2: @Composable () -> Unit = {
      Icon(
          Icons.Default.Close,
          "关闭",
          tint = Color.White
      )
  }
}
