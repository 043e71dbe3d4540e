/*
 * Zero-argument callback that just invokes the wrapped dismiss callback.
 */
package com.dalmetro.vediodownload.ui.screens

internal class FloatingCardDismissAction(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
