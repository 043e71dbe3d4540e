package com.dalmetro.vediodownload.douyin;

import com.dalmetro.vediodownload.douyin.exception.AwemeDetailFetchException;
import com.dalmetro.vediodownload.douyin.exception.FileDownloadException;
import com.dalmetro.vediodownload.douyin.exception.WorkListFetchException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads works from the platform's web API: a share text or link gives one work, an author's page
 * link all of that author's works. Every request carries the cookie and a browser's headers, and
 * every URL goes through {@link DouyinHosts#route}.
 */
public final class DouyinDownloader {

    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36";
    private static final String REFERER = "https://www.douyin.com/";
    private static final String API = "https://www.douyin.com/aweme/v1/web/aweme/";
    private static final String WEB_PARAMS = "device_platform=webapp&aid=6383&channel=channel_pc_web";
    private static final int PAGE_SIZE = 18;

    /** A platform link ends at whitespace or at the first character a URL doesn't hold. */
    private static final Pattern LINK = Pattern.compile(
            "https?://(?:[\\w-]+\\.)*(?:douyin|iesdouyin)\\.com(?:[/?#][\\w\\-./?=&%#~:+]*)?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT_LINK = Pattern.compile("https?://v\\.douyin\\.com/.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern WORK_ID = Pattern.compile("(?:/video/|/note/|/slides/|[?&]modal_id=)(\\d+)");
    private static final Pattern SEC_USER_ID = Pattern.compile("/user/([\\w.-]+)");

    private final String cookie;
    // A short link's redirect target names the work or author; it is read, not followed.
    private final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();

    public DouyinDownloader(String cookie) {
        this.cookie = cookie == null ? "" : cookie;
    }

    /** The first platform link in text, or null when it holds none. */
    public static String findLink(String text) {
        Matcher m = LINK.matcher(text);
        return m.find() ? m.group() : null;
    }

    /** The work a share text, short share link or work link names. */
    public AwemeProfile collectWorkInfo(String url) throws IOException {
        Matcher id = WORK_ID.matcher(resolve(url));
        if (!id.find()) throw new IllegalArgumentException();
        JSONObject page = getJson(API + "detail/?" + WEB_PARAMS + "&aweme_id=" + id.group(1));
        JSONObject detail = page == null ? null : page.optJSONObject("aweme_detail");
        if (detail == null) throw new AwemeDetailFetchException("no detail for work " + id.group(1));
        return toProfile(detail);
    }

    /** Every work of the author whose page link (or short link to it) is given, all list pages. */
    public List<AwemeProfile> collectAccountWorksInfo(String url) throws IOException {
        Matcher secUserId = SEC_USER_ID.matcher(resolve(url));
        if (!secUserId.find()) throw new WorkListFetchException("no author page: " + url);
        List<AwemeProfile> works = new ArrayList<>();
        long cursor = 0;
        while (true) {
            JSONObject page = getJson(API + "post/?" + WEB_PARAMS + "&sec_user_id=" + secUserId.group(1)
                    + "&max_cursor=" + cursor + "&count=" + PAGE_SIZE);
            if (page == null || page.optInt("status_code", -1) != 0) {
                throw new WorkListFetchException("no work list for " + secUserId.group(1));
            }
            JSONArray list = page.optJSONArray("aweme_list");
            for (int i = 0; list != null && i < list.length(); i++) {
                works.add(toProfile(list.optJSONObject(i)));
            }
            // A cursor that doesn't move would ask for the same page again.
            if (page.optInt("has_more") == 0 || page.optLong("max_cursor") == cursor) return works;
            cursor = page.optLong("max_cursor");
        }
    }

    /** The link in text; a short link is replaced by the location it redirects to. */
    private String resolve(String text) throws IOException {
        String link = findLink(text);
        if (link == null) throw new IllegalArgumentException();
        if (!SHORT_LINK.matcher(link).matches()) return link;
        try (Response resp = call(link)) {
            String location = resp.header("Location");
            return location == null ? link : location;
        }
    }

    /** The JSON body, or null when the server refuses or answers with no JSON. */
    private JSONObject getJson(String url) throws IOException {
        try (Response resp = call(url)) {
            String body = resp.body().string();
            return resp.isSuccessful() && !body.isEmpty() ? new JSONObject(body) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private Response call(String url) throws IOException {
        Request request = new Request.Builder()
                .url(DouyinHosts.route(url))
                .header("User-Agent", USER_AGENT)
                .header("Referer", REFERER)
                .header("Accept", "application/json, text/plain, */*")
                .header("Accept-Language", "zh-CN,zh;q=0.9")
                .header("Cookie", cookie)
                .build();
        return http.newCall(request).execute();
    }

    /**
     * A work of the API: an image or Live work lists its images, each with a video when it is a Live
     * item; a video work has its play address.
     */
    private static AwemeProfile toProfile(JSONObject aweme) throws FileDownloadException {
        JSONObject author = aweme.optJSONObject("author");
        JSONObject video = aweme.optJSONObject("video");
        JSONArray images = aweme.optJSONArray("images");
        boolean isImage = images != null && images.length() > 0;
        List<String> urls = new ArrayList<>();
        List<MediaType> types = new ArrayList<>();
        if (isImage) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                urls.add(firstUrl(image));
                types.add(MediaType.IMAGE);
                JSONObject live = image == null ? null : image.optJSONObject("video");
                String liveUrl = firstUrl(live == null ? null : live.optJSONObject("play_addr"));
                if (!liveUrl.isEmpty()) {
                    urls.add(liveUrl);
                    types.add(MediaType.VIDEO);
                }
            }
        } else {
            urls.add(firstUrl(video == null ? null : video.optJSONObject("play_addr")));
        }
        String awemeId = aweme.optString("aweme_id");
        if (urls.contains("")) throw new FileDownloadException("work " + awemeId + " has no media address");
        String cover = firstUrl(video == null ? null : video.optJSONObject("cover"));
        return new AwemeProfile(
                awemeId,
                aweme.optString("desc"),
                author == null ? "" : author.optString("nickname"),
                firstUrl(author == null ? null : author.optJSONObject("avatar_thumb")),
                author == null ? "" : author.optString("sec_uid"),
                cover.isEmpty() && isImage ? urls.get(0) : cover,
                isImage ? MediaType.IMAGE : MediaType.VIDEO,
                urls,
                types);
    }

    /** The first address of a {"url_list": [...]} object, routed; empty when there is none. */
    private static String firstUrl(JSONObject addresses) {
        JSONArray list = addresses == null ? null : addresses.optJSONArray("url_list");
        return list == null || list.length() == 0 ? "" : DouyinHosts.route(list.optString(0));
    }
}
