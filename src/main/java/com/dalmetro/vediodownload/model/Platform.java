/*
 * Lists the two supported source platforms, DOUYIN and TIKTOK.
 */
package com.dalmetro.vediodownload.model;

public enum Platform {
    DOUYIN,
    TIKTOK
}
