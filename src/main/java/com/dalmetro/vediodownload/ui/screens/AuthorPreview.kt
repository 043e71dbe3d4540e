/*
 * Author summary in which every field defaults to empty or zero, so it can be constructed without
 * arguments.
 */
package com.dalmetro.vediodownload.ui.screens

data class AuthorPreview(
    val secUid: String = "",
    val nickname: String = "",
    val avatarUrl: String = "",
    val douyinId: String = "",
    val signature: String = "",
    val totalWorks: Int = 0,
)
