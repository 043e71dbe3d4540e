/*
 * Singleton Boolean-to-Unit callback that takes a permission grant result and drops it.
 */
package com.dalmetro.vediodownload.ui.screens

internal object NotificationPermissionResult : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // 通知权限回调：结果不做处理
    }
}
