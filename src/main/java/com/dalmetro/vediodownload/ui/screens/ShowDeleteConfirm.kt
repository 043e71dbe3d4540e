/*
 * A callback that only sets pendingDelete to true and deletes nothing itself.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

class ShowDeleteConfirm(private val pendingDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { pendingDelete.value = true }
}
