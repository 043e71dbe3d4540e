/*
 * Asks for deletion by setting the pending flag; nothing is deleted here.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

internal class LivePhotoRequestDeleteAction(private val pendingDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = true
    }
}
