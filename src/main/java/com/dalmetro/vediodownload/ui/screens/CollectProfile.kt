/*
 * Each call builds a new DouyinDownloader from the cookie and returns the work info it collects
 * for url.
 */
package com.dalmetro.vediodownload.ui.screens

import com.dalmetro.vediodownload.douyin.AwemeProfile
import com.dalmetro.vediodownload.douyin.DouyinDownloader

internal suspend fun collectProfile(cookie: String, url: String): AwemeProfile {
    val downloader = DouyinDownloader(cookie)
    return downloader.collectWorkInfo(url)
}
