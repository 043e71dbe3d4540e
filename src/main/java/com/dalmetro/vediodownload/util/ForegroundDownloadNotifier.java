/*
 * Posts and replaces system notifications for two phases, a batch download and a photo-set
 * composing step, each under its own notification id on one shared low-importance channel. The
 * expected order per phase is a start call, any number of update calls, then a finish call, while
 * cancel clears both phases at once. Only start and startCompose create the channel, so the later
 * calls rely on it already existing. Every posting method returns silently when notification
 * permission is missing and ignores a SecurityException thrown while posting.
 */
package com.dalmetro.vediodownload.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.dalmetro.vediodownload.MainActivity;
import com.dalmetro.vediodownload.R;

/**
 * 批量下载 / 图集合成期间的系统通知（进度或完成）。
 */
public final class ForegroundDownloadNotifier {

    /**
     * Single channel used by both phases, so users control download and composing notifications
     * with one setting.
     */
    public static final String CHANNEL_ID = "batch_download_progress";
    /** 下载阶段通知 */
    public static final int NOTIFICATION_ID = 53361;
    /** 图集合成阶段通知 */
    public static final int COMPOSE_NOTIFICATION_ID = 53362;

    /**
     * Holds only static helpers, so instances are never needed.
     */
    private ForegroundDownloadNotifier() {}

    /**
     * Returns early below Android 8, where channels do not exist, and when a channel with this id
     * is already registered, so it can be called before every start.
     */
    public static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        if (nm.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        // Low importance plus no badge, lights or vibration keeps the frequent progress updates
        // silent.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notify_channel_download_name),
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(context.getString(R.string.notify_channel_download_desc));
        ch.setShowBadge(false);
        ch.enableLights(false);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Before Android 13 posting needs no runtime grant, so this returns true; from 13 on it
     * depends on the POST_NOTIFICATIONS grant.
     */
    private static boolean hasPostPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tapping brings MainActivity forward, with CLEAR_TOP and SINGLE_TOP reusing an existing
     * instance instead of stacking a new one. Request code 0 means every notification shares one
     * PendingIntent, refreshed in place by FLAG_UPDATE_CURRENT, and FLAG_IMMUTABLE is required
     * from Android 12.
     */
    private static PendingIntent contentPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    /**
     * Shows item 1 of totalPlanned at 0 percent as an ongoing notification; unlike update,
     * totalPlanned is not clamped here.
     */
    public static void start(Context context, int totalPlanned) {
        ensureChannel(context);
        if (!hasPostPermission(context)) {
            return;
        }
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        NotificationCompat.Builder b = baseBuilder(context)
                .setContentTitle(context.getString(R.string.notify_title_downloading, 1, totalPlanned))
                .setContentText(context.getString(R.string.notify_text_downloading, 1, totalPlanned))
                .setProgress(100, 0, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        try {
            nm.notify(NOTIFICATION_ID, b.build());
        } catch (SecurityException ignored) {
            // 已检查权限，仍被拒绝时忽略
        }
    }

    /**
     * Clamps inputs before display: index becomes at least 1, total at least the index, percent 0
     * to 100. For example update(ctx, 0, 0, 150) shows 1 of 1 at 100 percent. Reusing
     * NOTIFICATION_ID replaces the previous notification, and setOnlyAlertOnce keeps repeated
     * updates from alerting again.
     */
    public static void update(Context context, int downloadedIndex, int totalPlanned, int progressPercent) {
        if (!hasPostPermission(context)) {
            return;
        }
        int safeIndex = Math.max(1, downloadedIndex);
        int safeTotal = Math.max(safeIndex, totalPlanned);
        int p = Math.max(0, Math.min(100, progressPercent));
        NotificationCompat.Builder b = baseBuilder(context)
                .setContentTitle(context.getString(R.string.notify_title_downloading, safeIndex, safeTotal))
                .setContentText(context.getString(R.string.notify_text_downloading, safeIndex, safeTotal))
                .setProgress(100, p, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Replaces the progress notification with a summary: zero max removes the bar, it is no longer
     * ongoing, a tap dismisses it, and alerting is allowed again. The partial-success text is
     * chosen only when failCount is nonzero.
     */
    public static void finish(Context context, int successCount, int failCount) {
        if (!hasPostPermission(context)) {
            return;
        }
        String title = context.getString(R.string.notify_title_done);
        String text;
        if (failCount == 0) {
            text = context.getString(R.string.notify_text_done_success, successCount);
        } else {
            text = context.getString(R.string.notify_text_done_partial, successCount, failCount);
        }
        NotificationCompat.Builder b = baseBuilder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false);
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Cancels both phase ids without a permission check, which is harmless when nothing is shown.
     */
    public static void cancel(Context context) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancel(NOTIFICATION_ID);
        nm.cancel(COMPOSE_NOTIFICATION_ID);
    }
    /** 图集合成阶段的进度通知。 */
    public static void startCompose(Context context, int photoCount) {
        // Composing can start without a prior download start, so the channel is ensured here too.
        ensureChannel(context);
        if (!hasPostPermission(context)) {
            return;
        }
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        NotificationCompat.Builder b = baseBuilder(context)
                .setContentTitle(context.getString(R.string.notify_title_composing, 1, photoCount))
                .setContentText(context.getString(R.string.notify_text_composing, 1, photoCount))
                .setProgress(100, 0, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        try {
            nm.notify(COMPOSE_NOTIFICATION_ID, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Percent is derived from position rather than passed in: with i = 3 and t = 8, 300 / 8 gives
     * 37. The multiply is done in long so a large index cannot overflow, and the clamping keeps t
     * at least 1, so the division never sees zero.
     */
    public static void updateCompose(Context context, int index1Based, int total) {
        if (!hasPostPermission(context)) {
            return;
        }
        int i = Math.max(1, index1Based);
        int t = Math.max(i, total);
        NotificationCompat.Builder b = baseBuilder(context)
                .setContentTitle(context.getString(R.string.notify_title_composing, i, t))
                .setContentText(context.getString(R.string.notify_text_composing, i, t))
                .setProgress(100, (int) ((i * 100L) / t), false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        try {
            NotificationManagerCompat.from(context).notify(COMPOSE_NOTIFICATION_ID, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Mirrors finish for the composing id, choosing partial text only when failParts is nonzero.
     */
    public static void finishCompose(Context context, int successParts, int failParts) {
        if (!hasPostPermission(context)) {
            return;
        }
        String title = context.getString(R.string.notify_title_compose_done);
        String text;
        if (failParts == 0) {
            text = context.getString(R.string.notify_text_compose_done_success, successParts);
        } else {
            text = context.getString(R.string.notify_text_compose_done_partial, successParts, failParts);
        }
        NotificationCompat.Builder b = baseBuilder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false);
        try {
            NotificationManagerCompat.from(context).notify(COMPOSE_NOTIFICATION_ID, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Common settings for every notification: PRIORITY_LOW matches the channel importance on
     * devices below Android 8 that ignore channels, and the progress category plus the shared tap
     * intent apply to both phases.
     */
    private static NotificationCompat.Builder baseBuilder(Context context) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_download_notification)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentIntent(contentPendingIntent(context));
    }
}
