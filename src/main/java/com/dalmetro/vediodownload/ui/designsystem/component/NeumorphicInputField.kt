/*
 * Draws a single-line style text input sunk into the glass surface. BasicTextField does the
 * editing, the concave modifier draws the background, and the decoration box adds padding and the
 * placeholder. The caller owns the text and gets each edit through onValueChange.
 */
package com.dalmetro.vediodownload.ui.designsystem.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalmetro.vediodownload.ui.designsystem.theme.LocalGlassTokens
import com.dalmetro.vediodownload.ui.designsystem.theme.glassConcave

/**
 * Recessed glass text field; [placeholder] shows while the value is empty.
 */
@Composable
fun NeumorphicInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
) {
    // Text, cursor and placeholder colours all come from the current glass tokens.
    val tokens = LocalGlassTokens.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.glassConcave(16.dp),
        textStyle = TextStyle(color = tokens.textPrimary, fontSize = 15.sp),
        cursorBrush = SolidColor(tokens.accent),
        decorationBox = { innerTextField ->
            Box(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                // The check reads the value passed in, so the placeholder returns as soon as the
                // caller clears its state.
                if (value.isEmpty()) {
                    Text(text = placeholder, color = tokens.textTertiary, fontSize = 15.sp)
                }
                // Drawn after the placeholder in the same Box, so the text and cursor lie on top
                // of it.
                innerTextField()
            }
        }
    )
}
