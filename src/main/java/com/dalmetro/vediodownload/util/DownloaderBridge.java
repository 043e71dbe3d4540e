/*
 * Downloads one media URL from a parsed profile on a background thread and saves it into shared
 * storage under DouyinDownloader folders. Each download call queues work on a single-thread
 * executor, so transfers run one after another. doDownload validates the index and builds a file
 * name, then probes the server's Content-Type with a HEAD request to settle the media type and
 * extension before handing off to saveToMediaStore. On Android 10 and later the body streams
 * straight into a pending MediaStore entry, while older releases download to a cache file that is
 * then copied into the public directory. The outcome is reported through CompleteListener from the
 * executor thread.
 */
package com.dalmetro.vediodownload.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dalmetro.vediodownload.douyin.AwemeProfile;
import com.dalmetro.vediodownload.douyin.MediaType;
import com.dalmetro.vediodownload.downloader.HttpDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads media of a parsed profile and saves it to public storage.
 *
 * Uses Android MediaStore API for Android 10+ to comply with Scoped Storage.
 */
public final class DownloaderBridge {

    private static final String TAG = "DouyinDownloader";

    /**
     * Browser-like User-Agent and Referer sent on the HEAD probe and the Android 10+ download
     * request, and also passed to HttpDownloader for older releases.
     */
    private static final String DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36";
    private static final String DEFAULT_REFERER = "https://www.douyin.com/?recommend=1";

    /**
     * Application context, so a queued download does not keep the caller's Activity alive.
     */
    private final Context appContext;
    private final OkHttpClient okHttp;
    private final ExecutorService executor;

    public DownloaderBridge(Context context) {
        this.appContext = context.getApplicationContext();
        // One worker thread, so queued downloads run in submission order and never overlap.
        this.executor = Executors.newSingleThreadExecutor();
        // Redirects are followed so a redirecting media URL still yields the final body, and the
        // HEAD probe sees the final Content-Type.
        this.okHttp = new OkHttpClient.Builder()
                .followRedirects(true)
                .build();
    }

    /**
     * On Android 10+ this is called after each chunk, but only when the response reports a
     * positive Content-Length.
     */
    public interface ProgressListener {
        void onProgress(int percent, long currentBytes, long totalBytes);
    }

    public interface CompleteListener {
        void onSuccess(String savedPath);
        void onError(Throwable t);
    }

    /** Overload without a Cookie string. */
    public void download(AwemeProfile profile,
                         int urlIndex,
                         ProgressListener progressListener,
                         CompleteListener completeListener) {
        // Passes an empty cookie rather than null, because the HEAD probe always sets the Cookie
        // header.
        download(profile, urlIndex, "", null, progressListener, completeListener);
    }

    /**
     * Overload with an explicit Cookie string; reads mediaType from the profile.
     */
    public void download(AwemeProfile profile,
                         int urlIndex,
                         String cookie,
                         ProgressListener progressListener,
                         CompleteListener completeListener) {
        download(profile, urlIndex, cookie, null, progressListener, completeListener);
    }

    /**
     * Full overload with explicit mediaType; a null mediaType falls back to the profile's type.
     */
    public void download(AwemeProfile profile,
                         int urlIndex,
                         String cookie,
                         MediaType mediaType,
                         ProgressListener progressListener,
                         CompleteListener completeListener) {
        // Returns immediately. All validation and I/O happen on the executor, so even a null
        // profile or a bad index is reported through completeListener.onError, which must
        // therefore be non-null.
        executor.execute(() -> doDownload(profile, urlIndex, cookie, mediaType,
                progressListener, completeListener));
    }

    private void doDownload(AwemeProfile profile,
                            int urlIndex,
                            String cookie,
                            MediaType overrideType,
                            ProgressListener progressListener,
                            CompleteListener completeListener) {
        if (profile == null) {
            completeListener.onError(new IllegalArgumentException("profile is null"));
            return;
        }
        // The index must lie in [0, size). For example, with 3 URLs an index of 3 fails here
        // before any network call.
        if (urlIndex < 0 || urlIndex >= profile.downloadUrls().size()) {
            completeListener.onError(new IndexOutOfBoundsException(
                    "urlIndex=" + urlIndex + " out of range [0, " + profile.downloadUrls().size() + ")"));
            return;
        }
        // An explicit type wins over the profile's per-URL type, and either one may still be
        // replaced by the HEAD probe below.
        MediaType mediaType = overrideType != null ? overrideType : profile.mediaTypeAt(urlIndex);
        String targetUrl = profile.downloadUrls().get(urlIndex);
        String nick = profile.authorNickname();
        String nickPrefix = (nick == null || nick.isEmpty()) ? "" : (sanitizeFileName(nick) + "_");
        // Example: nickname "Ann", empty desc, awemeId 123, three URLs and urlIndex 1 give the
        // base name "Ann_douyin_123_2". desc() must be non-null, since isEmpty() is called on it.
        String baseName = nickPrefix + (profile.desc().isEmpty() ? "douyin_" + profile.awemeId() : sanitizeFileName(profile.desc()));
        // The 1-based suffix is added only when the profile has several URLs, so files from the
        // same post get distinct names.
        if (profile.downloadUrls().size() > 1) {
            baseName += "_" + (urlIndex + 1);
        }
        // This guess comes from the URL text alone, and below it only decides between .png and
        // .jpg for non-video types.
        String guessExt = inferExtensionGuess(targetUrl);

        try {
            // 1. Resolve content-type BEFORE determining extension
            mediaType = probeContentType(targetUrl, cookie, mediaType);
            // Video types always get .mp4. Anything else gets .png only when the URL guess was
            // .png, so a .webp URL is saved as .jpg, and so is a URL containing "video" that
            // probes as an image.
            String resolvedExt = (mediaType == MediaType.VIDEO || mediaType == MediaType.LIVE_VIDEO)
                    ? ".mp4"
                    : (guessExt.contains("png") ? ".png" : ".jpg");
            String finalFileName = baseName + resolvedExt;

            // 2. Save to MediaStore (Android 10+) or fallback path (older versions)
            String savedPath = saveToMediaStore(targetUrl, finalFileName, mediaType, cookie, progressListener);
            Log.d(TAG, "saved " + mediaType + " to " + savedPath);
            completeListener.onSuccess(savedPath);
        } catch (Throwable t) {
            // Any failure ends up in onError, including MediaStore cleanup errors and exceptions
            // thrown by onSuccess itself.
            Log.e(TAG, "download failed: " + t.getMessage(), t);
            completeListener.onError(t);
        }
    }

    /**
     * Substrings are checked in order and query strings count too, so a URL containing both
     * "video" and ".png" yields .mp4.
     */
    private String inferExtensionGuess(String url) {
        String lower = url.toLowerCase();
        if (lower.contains(".mp4") || lower.contains("video")) return ".mp4";
        if (lower.contains(".mov")) return ".mov";
        if (lower.contains(".webp")) return ".webp";
        if (lower.contains(".png")) return ".png";
        return ".jpg";
    }

    private MediaType probeContentType(String url, String cookie, MediaType hint) {
        Request head = new Request.Builder()
                .url(url)
                .method("HEAD", null)
                .header("User-Agent", DEFAULT_USER_AGENT)
                .header("Referer", DEFAULT_REFERER)
                .header("Accept-Encoding", "identity")
                .header("Cookie", cookie)
                .build();
        try (Response resp = okHttp.newCall(head).execute()) {
            // A missing header becomes "", so the prefix checks below fall through to the hint.
            String ct = resp.header("Content-Type", "");
            ct = ct.toLowerCase();
            Log.d(TAG, "probeContentType url=" + url + " ct=" + ct);
            if (ct.startsWith("video/")) return hint == MediaType.LIVE_VIDEO ? MediaType.LIVE_VIDEO : MediaType.VIDEO;
            if (ct.startsWith("image/")) return MediaType.IMAGE;
        } catch (Exception e) {
            Log.w(TAG, "probe failed: " + e.getMessage());
        }
        return hint;
    }

    /**
     * Save file to MediaStore public directory (Android 10+) or fallback for Android 9-.
     */
    private String saveToMediaStore(String url, String fileName, MediaType mediaType,
                                    String cookie, ProgressListener progressListener) throws Exception {
        // Built with the same client and headers for the pre-Android-10 branch.
        HttpDownloader downloader = new HttpDownloader(okHttp, DEFAULT_USER_AGENT, DEFAULT_REFERER, cookie);

        // Android 10 (Q) and later write through MediaStore instead of a direct file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return writeToMediaStoreStream(url, fileName, mediaType, cookie, progressListener);
        } else {
            // Temporary file in the app cache that uses the final name. It is deleted only after
            // the copy succeeds.
            File tempFile = new File(appContext.getCacheDir(), fileName);
            // Both video types map to ExpectedContent.VIDEO, and every other type maps to IMAGE.
            HttpDownloader.ExpectedContent expected =
                    (mediaType == MediaType.VIDEO || mediaType == MediaType.LIVE_VIDEO)
                            ? HttpDownloader.ExpectedContent.VIDEO
                            : HttpDownloader.ExpectedContent.IMAGE;
            // Wraps the listener so a null progressListener is tolerated.
            downloader.download(url, tempFile,
                    (p, c, t) -> { if (progressListener != null) progressListener.onProgress(p, c, t); },
                    expected);
            String path = copyToPublicDir(tempFile, fileName, mediaType);
            tempFile.delete();
            return path;
        }
    }

    /**
     * Write file to MediaStore using OutputStream (streaming approach).
     */
    private String writeToMediaStoreStream(String url, String fileName, MediaType mediaType,
                                           String cookie, ProgressListener progressListener) throws Exception {
        String relativePath;
        Uri collection;

        // Non-video types go to Pictures/DouyinDownloader/Pictures, VIDEO to
        // Movies/DouyinDownloader, and LIVE_VIDEO to Movies/DouyinDownloader/LivePicturesMovies.
        // These match the folders copyToPublicDir uses on older releases.
        if (mediaType != MediaType.VIDEO && mediaType != MediaType.LIVE_VIDEO) {
            relativePath = Environment.DIRECTORY_PICTURES + "/DouyinDownloader/Pictures";
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else if (mediaType == MediaType.VIDEO) {
            relativePath = Environment.DIRECTORY_MOVIES + "/DouyinDownloader";
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            relativePath = Environment.DIRECTORY_MOVIES + "/DouyinDownloader/LivePicturesMovies";
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }

        ContentResolver resolver = appContext.getContentResolver();
        Uri uri = null;
        // Set only after the whole body has been written. The finally block uses it to decide
        // whether to publish or delete the entry.
        boolean succeeded = false;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, inferMimeType(fileName, mediaType));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // IS_PENDING=1 keeps the entry hidden from other apps while bytes are still arriving.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            // The entry is inserted first to obtain the URI that openOutputStream later writes
            // into.
            uri = resolver.insert(collection, values);
            if (uri == null) throw new IllegalStateException("MediaStore insert failed");
            Log.d(TAG, "Created pending entry: " + uri + " for file: " + fileName);

            Request.Builder reqBuilder = new Request.Builder()
                    .url(url)
                    .header("User-Agent", DEFAULT_USER_AGENT)
                    .header("Referer", DEFAULT_REFERER)
                    .header("Accept-Encoding", "identity");
            // Unlike the HEAD probe, this request omits the Cookie header when the cookie is
            // empty.
            if (!TextUtils.isEmpty(cookie)) {
                reqBuilder.header("Cookie", cookie);
            }

            byte[] buf = new byte[8192];
            long copied = 0;
            try (Response resp = okHttp.newCall(reqBuilder.build()).execute()) {
                // A non-2xx response fails here before anything is written, and the pending entry
                // is then deleted in finally.
                if (!resp.isSuccessful()) {
                    throw new IOException("HTTP " + resp.code() + " - Cookie may be missing or expired");
                }
                // contentLength() is -1 when the length is unknown, which turns off progress
                // callbacks in the loop below.
                long total = resp.body().contentLength();

                try (OutputStream out = resolver.openOutputStream(uri);
                     InputStream in = resp.body().byteStream()) {
                    if (out == null) {
                        throw new IllegalStateException("openOutputStream returned null");
                    }
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        copied += n;
                        if (progressListener != null && total > 0) {
                            // The multiplication is done in long to avoid int overflow. For
                            // example, 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
                            int percent = (int) (copied * 100 / total);
                            progressListener.onProgress(percent, copied, total);
                        }
                    }
                    out.flush();
                }
            }
            succeeded = true;
            Log.d(TAG, "Download completed: " + copied + " bytes");

            // Query back to verify RELATIVE_PATH persisted (diagnostic)
            try {
                // This read-back only feeds the log. Any error in it is swallowed and does not
                // change the returned URI.
                try (Cursor c = resolver.query(uri,
                        new String[]{
                                MediaStore.MediaColumns.RELATIVE_PATH,
                                MediaStore.MediaColumns.DISPLAY_NAME
                        }, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        String actualPath = c.getString(c.getColumnIndexOrThrow(
                                MediaStore.MediaColumns.RELATIVE_PATH));
                        String actualName = c.getString(c.getColumnIndexOrThrow(
                                MediaStore.MediaColumns.DISPLAY_NAME));
                        Log.d(TAG, "MediaStore ACTUAL relative_path=[" + actualPath
                                + "] display_name=[" + actualName + "]");
                    }
                }
            } catch (Throwable diag) {
                Log.w(TAG, "Failed to read back RELATIVE_PATH: " + diag.getMessage());
            }

            // Returns the content URI as a string, not a filesystem path.
            return uri.toString();

        } catch (Throwable t) {
            Log.e(TAG, "Download failed: " + t.getMessage());
            // The error is rethrown unchanged after logging, and the finally block runs before it
            // propagates.
            throw t;
        } finally {
            // Always update IS_PENDING: 0 on success, delete on failure
            if (uri != null) {
                try {
                    ContentValues doneValues = new ContentValues();
                    // On success, clearing IS_PENDING makes the file visible. An update that
                    // touches 0 rows is only logged.
                    if (succeeded) {
                        doneValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        int n = resolver.update(uri, doneValues, null, null);
                        if (n > 0) {
                            Log.d(TAG, "IS_PENDING -> 0, rows updated: " + n);
                        } else {
                            Log.w(TAG, "IS_PENDING update returned 0 rows, entry may have been deleted or not found");
                        }
                    } else {
                        // On failure, the half-written entry is removed so no partial file stays
                        // in shared storage.
                        int n = resolver.delete(uri, null, null);
                        Log.d(TAG, "Deleted pending entry, rows deleted: " + n);
                    }
                } catch (Throwable cleanupEx) {
                    Log.e(TAG, "Cleanup failed: " + cleanupEx.getMessage());
                    // A cleanup error after a successful download is only logged. After a failed
                    // download it is thrown from finally, which replaces the original download
                    // exception.
                    if (!succeeded) {
                        // A pending entry left behind after a failed download is reported as an error
                        throw new IllegalStateException("Failed to cleanup pending entry", cleanupEx);
                    }
                }
            }
        }
    }

    /**
     * Copies the cache file into the shared folder that matches the media type, creating the
     * folders as needed. An existing file with the same name is overwritten, because
     * FileOutputStream truncates it.
     */
    private String copyToPublicDir(File tempFile, String fileName, MediaType mediaType) throws Exception {
        File targetDir;
        if (mediaType == MediaType.VIDEO) {
            targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DouyinDownloader");
        } else if (mediaType == MediaType.LIVE_VIDEO) {
            targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DouyinDownloader/LivePicturesMovies");
        } else {
            targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DouyinDownloader/Pictures");
        }
        // Fails only when the folder is missing and cannot be created.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IllegalStateException("mkdirs failed: " + targetDir);
        }
        File finalFile = new File(targetDir, fileName);
        try (InputStream in = new FileInputStream(tempFile);
             OutputStream out = new FileOutputStream(finalFile)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        }
        // Returns an absolute path, unlike the URI string returned on Android 10+.
        return finalFile.getAbsolutePath();
    }

    /**
     * The media type decides first and the extension second. A video type yields video/mp4 unless
     * the name ends in .mov, and a non-video name with an unknown extension becomes image/jpeg.
     */
    private String inferMimeType(String fileName, MediaType mediaType) {
        String lower = fileName.toLowerCase();
        if (mediaType == MediaType.VIDEO || mediaType == MediaType.LIVE_VIDEO) {
            return lower.endsWith(".mov") ? "video/quicktime" : "video/mp4";
        }
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }

    /**
     * Null or blank input becomes "douyin". Backslash, / : * ? " < > |, CR, LF and tab become
     * underscores, and the result is cut to 80 chars. For example, "a/b: c" becomes "a_b_ c".
     */
    private String sanitizeFileName(String name) {
        if (name == null) return "douyin";
        String t = name.trim();
        if (t.isEmpty()) return "douyin";
        t = t.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
        return t.length() > 80 ? t.substring(0, 80) : t;
    }
}
