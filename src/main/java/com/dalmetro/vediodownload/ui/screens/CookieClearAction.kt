/*
 * Clears the stored cookie through the cookie manager, empties the text field state, and shows a
 * short toast with the empty-status text.
 */
package com.dalmetro.vediodownload.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dalmetro.vediodownload.R
import com.dalmetro.vediodownload.util.CookieManager

internal class CookieClearAction(
    private val cookieManager: CookieManager,
    private val context: Context,
    private val cookieInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        cookieManager.clearCookie()
        // Reset so the field no longer shows the removed value.
        cookieInput.value = ""
        Toast.makeText(context, context.getString(R.string.cookie_status_empty), Toast.LENGTH_SHORT).show()
    }
}
