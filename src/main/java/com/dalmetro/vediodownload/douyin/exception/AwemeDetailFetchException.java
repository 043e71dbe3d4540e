package com.dalmetro.vediodownload.douyin.exception;

import java.io.IOException;

/** A work's detail can't be fetched: unknown, deleted or private, or the request was refused. */
public class AwemeDetailFetchException extends IOException {
    public AwemeDetailFetchException(String message) {
        super(message);
    }
}
