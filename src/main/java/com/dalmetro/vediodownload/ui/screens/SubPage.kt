/*
 * Each value is written into shared state by at least one callback class here.
 */
package com.dalmetro.vediodownload.ui.screens

enum class SubPage { HISTORY_HOME, HISTORY_VIDEO, HISTORY_IMAGE, HISTORY_LIVE, HISTORY_LIVE_COMPOSED, LIVE_COMPOSE }
