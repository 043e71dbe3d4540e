/*
 * Stages of a compose run, declared in the order downloading, composing, done.
 */
package com.dalmetro.vediodownload.ui.screens

enum class ComposePhase { DOWNLOADING, COMPOSING, DONE }
