/*
 * Immutable progress state of a live-photo compose run; the defaults give an inactive session with
 * zero counts in the DOWNLOADING phase.
 */
package com.dalmetro.vediodownload.ui.screens

data class LiveComposeSession(
    val total: Int = 0,
    val current: Int = 0,
    val percent: Int = 0,
    val dialogDismissed: Boolean = false,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val phase: ComposePhase = ComposePhase.DOWNLOADING,
    val active: Boolean = false,
)
