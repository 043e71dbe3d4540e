/*
 * Wraps a Boolean callback so each checkbox change is forwarded unchanged.
 */
package com.dalmetro.vediodownload.ui.screens

internal class ClearCacheCheckChangeListener(
    private val onCheckChange: (Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onCheckChange(value)
    }
}
