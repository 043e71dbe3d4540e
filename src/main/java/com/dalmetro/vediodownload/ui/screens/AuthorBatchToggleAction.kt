/*
 * Calls the toggle callback with the inverse of the auto-compose value captured when this object
 * was constructed.
 */
package com.dalmetro.vediodownload.ui.screens

internal class AuthorBatchToggleAction(
    private val onToggleAutoCompose: (Boolean) -> Unit,
    private val autoComposeLive: Boolean,
) : () -> Unit {
    override fun invoke() {
        onToggleAutoCompose(!autoComposeLive)
    }
}
