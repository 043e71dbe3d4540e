/*
 * The two roles within a live-photo pair: the cover image or the video.
 */
package com.dalmetro.vediodownload.ui.screens

internal enum class LivePairRole { COVER, VIDEO }
