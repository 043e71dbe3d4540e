/*
 * Persists the user's cookie string and a one-time disclaimer flag in a private SharedPreferences
 * file. Cookie values are trimmed on write and on read, so an unset, null or whitespace-only
 * cookie reads back as "" and isSet() returns false.
 */
package com.dalmetro.vediodownload.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class CookieManager {

    private static final String PREF_NAME = "douyin_prefs";
    private static final String KEY_COOKIE = "dy_cookie";
    private static final String KEY_DISCLAIMER_SHOWN = "disclaimer_shown";

    /**
     * Obtained once from the application context, so the manager can outlive an Activity without
     * holding on to it.
     */
    private final SharedPreferences prefs;

    public CookieManager(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getCookie() {
        String c = prefs.getString(KEY_COOKIE, "");
        return c == null ? "" : c.trim();
    }

    public void setCookie(String cookie) {
        if (cookie == null) cookie = "";
        // apply() writes to disk asynchronously, but a getCookie() right after still sees the new
        // value from the in-memory copy.
        prefs.edit().putString(KEY_COOKIE, cookie.trim()).apply();
    }

    public void clearCookie() {
        prefs.edit().remove(KEY_COOKIE).apply();
    }

    public boolean isSet() {
        return !getCookie().isEmpty();
    }

    /**
     * Whether the disclaimer has been shown to the user.
     * Uses synchronous {@code commit()} on write.
     */
    public boolean isDisclaimerShown() {
        boolean b = prefs.getBoolean(KEY_DISCLAIMER_SHOWN, false);
        android.util.Log.d("CookieManager", "isDisclaimerShown=" + b);
        return b;
    }

    /** Uses commit() instead of apply() so the flag is written before returning. */
    public void setDisclaimerShown() {
        boolean ok = prefs.edit().putBoolean(KEY_DISCLAIMER_SHOWN, true).commit();
        android.util.Log.d("CookieManager", "setDisclaimerShown ok=" + ok);
    }
}
