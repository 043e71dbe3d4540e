/*
 * Clears the selection when allSelected is true, otherwise selects every listed item.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

class SelectAllToggle(private val selected: SnapshotStateList<Long>, private val items: SnapshotStateList<HistoryItem>, private val allSelected: State<Boolean>) : () -> Unit {
    /**
     * The membership check stops an id being added twice when part of the list is already
     * selected.
     */
    override fun invoke() { if (allSelected.value) selected.clear() else { items.forEach { if (it.id !in selected) selected.add(it.id) } } }
}
