/*
 * Composable 26 dp download icon whose accessibility description states how many selected works
 * will be downloaded.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FloatingDownloadIcon(private val count: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The count appears only in the content description for accessibility, and the icon itself
        // draws no number.
        Icon(
            Icons.Default.Download,
            contentDescription = "下载所选 $count 个作品",
            modifier = Modifier.size(26.dp),
        )
    }
}
