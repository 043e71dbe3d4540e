package com.dalmetro.vediodownload.downloader;

import android.text.TextUtils;

import com.dalmetro.vediodownload.douyin.exception.FileDownloadException;
import com.dalmetro.vediodownload.util.DownloaderBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one URL to a local file with the browser headers DownloaderBridge uses.
 */
public final class HttpDownloader {

    public enum ExpectedContent { VIDEO, IMAGE }

    private final OkHttpClient okHttp;
    private final String userAgent;
    private final String referer;
    private final String cookie;

    public HttpDownloader(OkHttpClient okHttp, String userAgent, String referer, String cookie) {
        this.okHttp = okHttp;
        this.userAgent = userAgent;
        this.referer = referer;
        this.cookie = cookie;
    }

    /**
     * Writes the body to dest, reporting progress as DownloaderBridge.ProgressListener does. An
     * HTTP error or a body that is not the expected content fails and leaves no file behind.
     */
    public void download(String url, File dest, DownloaderBridge.ProgressListener listener,
                         ExpectedContent expected) throws IOException {
        Request.Builder req = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Referer", referer)
                .header("Accept-Encoding", "identity");
        if (!TextUtils.isEmpty(cookie)) {
            req.header("Cookie", cookie);
        }
        boolean ok = false;
        try (Response resp = okHttp.newCall(req.build()).execute()) {
            if (!resp.isSuccessful()) {
                throw new FileDownloadException("HTTP " + resp.code() + " for " + url);
            }
            long total = resp.body().contentLength();
            long copied = 0;
            byte[] buf = new byte[8192];
            try (InputStream in = resp.body().byteStream(); OutputStream out = new FileOutputStream(dest)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    copied += n;
                    if (listener != null && total > 0) {
                        listener.onProgress((int) (copied * 100 / total), copied, total);
                    }
                }
            }
            if (!isExpected(resp.header("Content-Type", ""), dest, expected)) {
                throw new FileDownloadException("Not " + expected + " content: " + url);
            }
            ok = true;
        } finally {
            if (!ok) dest.delete();
        }
    }

    /**
     * A declared image/ or video/ type decides; any other type (HTML, JSON, octet-stream, none) is
     * judged by the file's first bytes: MP4/MOV for video, JPEG, PNG, GIF or WebP for images.
     */
    private static boolean isExpected(String contentType, File file, ExpectedContent expected) throws IOException {
        String ct = contentType.toLowerCase(Locale.ROOT);
        if (ct.startsWith("image/") || ct.startsWith("video/")) {
            return ct.startsWith(expected == ExpectedContent.VIDEO ? "video/" : "image/");
        }
        byte[] head = new byte[12];
        int n;
        try (InputStream in = new FileInputStream(file)) {
            n = Math.max(in.read(head), 0);
        }
        String s = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        if (expected == ExpectedContent.VIDEO) return s.startsWith("ftyp", 4);
        return s.startsWith("\u00FF\u00D8\u00FF") || s.startsWith("\u0089PNG") || s.startsWith("GIF8")
                || (s.startsWith("RIFF") && s.startsWith("WEBP", 8));
    }
}
