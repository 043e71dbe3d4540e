/*
 * Singleton permission-result callback that receives the grant flag and ignores it.
 */
package com.dalmetro.vediodownload.ui.screens

internal object NotificationPermissionCallback : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // 授权结果不做处理
    }
}
