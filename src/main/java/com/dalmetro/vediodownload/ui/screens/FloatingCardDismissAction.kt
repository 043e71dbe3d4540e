package com.dalmetro.vediodownload.ui.screens

private class FloatingCardDismissAction(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * This only forwards the call, so any cleanup belongs in onDismiss itself.
     */
    override fun invoke() {
        onDismiss()
    }
}
