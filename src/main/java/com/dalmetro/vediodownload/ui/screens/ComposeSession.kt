/*
 * Compose batch counters (total, current, failed) plus an active flag; the defaults mean idle.
 */
package com.dalmetro.vediodownload.ui.screens

data class ComposeSession(
    val total: Int = 0,
    val current: Int = 0,
    val failed: Int = 0,
    val active: Boolean = false
)
