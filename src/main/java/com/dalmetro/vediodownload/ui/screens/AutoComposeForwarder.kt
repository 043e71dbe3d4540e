/*
 * Passes each Boolean it receives unchanged to the wrapped auto-compose toggle callback.
 */
package com.dalmetro.vediodownload.ui.screens

internal class AutoComposeForwarder(
    private val onToggleAutoCompose: (Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onToggleAutoCompose(value)
    }
}
