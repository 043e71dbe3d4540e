/*
 * Saves the entered cookie through the cookie manager, shows a short confirmation toast, and then
 * calls the dismiss callback.
 */
package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.util.CookieManager

internal class CookieSaveAction(
    private val cookieManager: CookieManager,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val cookieInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Whitespace at both ends is trimmed before saving, so a pasted value with a trailing
        // newline is stored without it.
        cookieManager.setCookie(cookieInput.value.trim())
        Toast.makeText(context, context.getString(R.string.cookie_status_set), Toast.LENGTH_SHORT).show()
        // Dismiss runs last, after the toast has been queued.
        onDismiss()
    }
}
