/*
 * Tells whether a pair is selected by looking up its base name in the selection list.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class LivePhotoSelectedPredicate(private val selected: SnapshotStateList<String>) : (LivePhotoPair) -> Boolean {
    override fun invoke(pair: LivePhotoPair): Boolean = selected.contains(pair.baseName)
}
