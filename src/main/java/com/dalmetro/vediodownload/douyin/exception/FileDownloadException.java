package com.dalmetro.vediodownload.douyin.exception;

import java.io.IOException;

/** A work's media is missing from its data, or a media download failed. */
public class FileDownloadException extends IOException {
    public FileDownloadException(String message) {
        super(message);
    }
}
