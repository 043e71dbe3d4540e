package com.dalmetro.vediodownload.ui.screens

// Removes the id when present, otherwise adds it.
internal fun <T> toggleSelection(list: MutableList<T>, id: T) {
    if (!list.remove(id)) list.add(id)
}
