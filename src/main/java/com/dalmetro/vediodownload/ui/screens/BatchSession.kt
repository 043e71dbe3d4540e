/*
 * Immutable snapshot of a batch run's progress and outcome counts; the all-default instance
 * describes an idle, inactive session.
 */
package com.dalmetro.vediodownload.ui.screens

data class BatchSession(
    val total: Int = 0,
    val current: Int = 0,
    val percent: Int = 0,
    val dialogDismissed: Boolean = false,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val active: Boolean = false
)
