/*
 * Toggles by passing the negation of the current checked state to the callback, without writing
 * that state itself.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

private class ClearCacheCheckToggle(
    private val onCheckChange: (Boolean) -> Unit,
    private val checked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onCheckChange(!checked.value)
    }
}
