package com.dalmetro.vediodownload.util

import com.dalmetro.vediodownload.douyin.DouyinDownloader

/**
 * Whether the text holds a link of the platform. As a value of extension-function type it is
 * called both as `text.looksLikeDouyinShareLink()` and as `looksLikeDouyinShareLink(text)`.
 */
val looksLikeDouyinShareLink: String.() -> Boolean = { DouyinDownloader.findLink(this) != null }
