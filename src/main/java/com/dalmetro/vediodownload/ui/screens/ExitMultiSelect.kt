/*
 * A callback that leaves multi-select mode and drops every selected id in one call.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class ExitMultiSelect(private val selected: SnapshotStateList<Long>, private val multiSelect: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { multiSelect.value = false; selected.clear() }
}
