/*
 * Renders a download count as small bold badge text.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class FloatingDownloadBadge(
    private val count: Int,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(badge: RowScope) {
        // Values above 99 collapse to 99+, so 100 shows 99+ and 99 shows 99; zero and negative
        // values print unchanged.
        Text(
            text = if (count > 99) "99+" else "$count",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
