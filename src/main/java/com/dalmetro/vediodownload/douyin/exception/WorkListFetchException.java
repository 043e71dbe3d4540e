package com.dalmetro.vediodownload.douyin.exception;

import java.io.IOException;

/** An author's work list can't be fetched, or the link is no author page. */
public class WorkListFetchException extends IOException {
    public WorkListFetchException(String message) {
        super(message);
    }
}
