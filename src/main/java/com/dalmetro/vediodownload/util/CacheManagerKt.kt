@file:JvmName("CacheManagerKt")

package com.dalmetro.vediodownload.util

fun Long.toReadableSize(): String {
    var value = this.toDouble()
    val units = arrayOf("B", "KB", "MB", "GB")
    var idx = 0
    // Scaling stops at GB, so 2048 GB prints as "2048.00 GB".
    while (value >= 1024 && idx < units.lastIndex) {
        value /= 1024.0
        idx++
    }
    // 1536 gives "1.50 KB" and 512 gives "512 B".
    return if (idx == 0) "${value.toLong()} ${units[idx]}" else String.format("%.2f %s", value, units[idx])
}
