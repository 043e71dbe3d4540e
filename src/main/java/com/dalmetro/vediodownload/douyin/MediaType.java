package com.dalmetro.vediodownload.douyin;

/**
 * Kind of one downloadable item. LIVE_VIDEO is the video half of a Live photo.
 */
public enum MediaType {
    VIDEO,
    IMAGE,
    LIVE_VIDEO
}
