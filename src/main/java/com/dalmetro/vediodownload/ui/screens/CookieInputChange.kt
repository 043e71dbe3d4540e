/*
 * Copies each edit of the cookie text field into its state, so the field shows what was typed.
 */
package com.dalmetro.vediodownload.ui.screens

import androidx.compose.runtime.MutableState

internal class CookieInputChange(
    private val cookieInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        cookieInput.value = text
    }
}
