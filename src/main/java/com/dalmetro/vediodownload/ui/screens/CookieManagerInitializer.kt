/*
 * Acts as a no-argument factory that builds a new CookieManager from the application on every
 * call.
 */
package com.dalmetro.vediodownload.ui.screens

import android.app.Application

import com.dalmetro.vediodownload.util.CookieManager

internal class CookieManagerInitializer(
    private val application: Application
) : () -> CookieManager {

    override fun invoke(): CookieManager {
        return CookieManager(application)
    }
}
