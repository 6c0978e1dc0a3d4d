/*
 * Shows a foreground progress notification for a download run by ModelDownloadManager, and turns
 * the notification's buttons back into pause or cancel calls on that manager. Callers begin with
 * startTracking. They end with stopTracking, or with notifyCompleted or notifyFailed, which stop
 * tracking and then post a separate dismissible result notification. While the service exists it
 * listens to the manager and refreshes the notification on each state change. It stops itself once
 * the tracked snapshot, or the active one when no id is known, is missing or no longer active. All
 * notifications share one low-importance channel that is created on demand.
 */
package io.github.fensavo.hyperdigest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.SystemClock;

public final class ModelDownloadService extends Service implements ModelDownloadManager.Listener {
    private static final String TAG = "LocalAiNotif";
    private static final String CHANNEL_ID = "localai_model_download";
    /**
     * The progress and result notifications use different ids, so removing the foreground
     * notification when the service stops never takes down a result notification posted just
     * before.
     */
    private static final int PROGRESS_NOTIF_ID = 4997377;
    private static final int RESULT_NOTIF_ID = 4997378;

    private static final String ACTION_TRACK = "io.github.fensavo.hyperdigest.action.TRACK_DOWNLOAD";
    private static final String ACTION_STOP = "io.github.fensavo.hyperdigest.action.STOP_TRACKING";
    private static final String ACTION_PAUSE = "io.github.fensavo.hyperdigest.action.PAUSE_DOWNLOAD";
    private static final String ACTION_CANCEL = "io.github.fensavo.hyperdigest.action.CANCEL_DOWNLOAD";
    private static final String EXTRA_MODEL_ID = "model_id";

    private ModelDownloadManager mManager;
    private NotificationManager mNotifManager;
    /**
     * Holds the id from the latest track intent that carried one. While it is null the service
     * follows the manager's active snapshot instead.
     */
    private String mTrackingModelId;
    /**
     * Uptime of the last progress repost. It is used to limit repaints to one per 500 ms while
     * bytes are flowing.
     */
    private long mLastNotifyMs;
    /** The id of the latest start request, so a stop never cancels a start still queued. */
    private int mLastStartId;

    static void startTracking(Context context, String modelId) {
        Intent intent = new Intent(context, ModelDownloadService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_MODEL_ID, modelId);
        try {
            // Once started this way, the service must call startForeground soon. onStartCommand
            // does so on the track path before it may stop again. A refused start is only logged,
            // and the download itself is left running.
            context.startForegroundService(intent);
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Unable to start foreground download service: " + t);
        }
    }

    static void stopTracking(Context context) {
        Intent intent = new Intent(context, ModelDownloadService.class);
        intent.setAction(ACTION_STOP);
        try {
            // No startForeground is needed here because the stop branch only tears down. If the
            // service is not running, this creates it just to run that branch, which ends it at
            // once.
            context.startService(intent);
        } catch (Throwable ignored) {
        }
    }

    static void notifyCompleted(Context context, String displayName, boolean enabled) {
        // Tracking is stopped first so the ongoing progress notification goes away. The result is
        // then posted under its own id.
        stopTracking(context);
        NotificationManager manager;
        try {
            manager = context.getSystemService(NotificationManager.class);
            if (manager == null) return;
            ensureChannel(manager);
            // The wording depends on whether the model was enabled automatically. Both variants
            // open the download page when tapped.
            String text = enabled ? displayName + " 已下载并自动启用，推理引擎已就绪。"
                    : displayName + " 已下载完成，点击前往启用。";
            Notification n = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("端侧模型下载完成").setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(openDownloadPageIntent(context)).build();
            manager.notify(RESULT_NOTIF_ID, n);
        } catch (Throwable ignored) {
        }
    }

    static void notifyFailed(Context context, String displayName, String reason) {
        stopTracking(context);
        NotificationManager manager;
        try {
            manager = context.getSystemService(NotificationManager.class);
            if (manager == null) return;
            ensureChannel(manager);
            Notification n = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle(displayName + " 下载中断")
                    .setContentText(reason == null ? "可返回应用断点续传。" : reason)
                    .setAutoCancel(true)
                    .setContentIntent(openDownloadPageIntent(context)).build();
            manager.notify(RESULT_NOTIF_ID, n);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = ModelDownloadManager.getInstance(this);
        mNotifManager = getSystemService(NotificationManager.class);
        if (mNotifManager != null) ensureChannel(mNotifManager);
        // The listener is registered for the service's lifetime and removed in onDestroy.
        mManager.addListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        // Pause and cancel arrive from the notification buttons with the model id in the extra.
        // After forwarding them, the service drops its notification and stops. START_NOT_STICKY
        // keeps the system from recreating it afterwards.
        if (ACTION_PAUSE.equals(action)) {
            mManager.pauseDownload(intent.getStringExtra(EXTRA_MODEL_ID));
            stopForegroundAndSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_CANCEL.equals(action)) {
            mManager.cancelDownload(intent.getStringExtra(EXTRA_MODEL_ID));
            stopForegroundAndSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            stopForegroundAndSelf();
            return START_NOT_STICKY;
        }

        // A track intent without the extra keeps the previously tracked id.
        if (intent != null && intent.hasExtra(EXTRA_MODEL_ID)) {
            mTrackingModelId = intent.getStringExtra(EXTRA_MODEL_ID);
        }
        ModelDownloadManager.Snapshot snapshot = mTrackingModelId != null
                ? mManager.getSnapshot(mTrackingModelId) : mManager.getActiveSnapshot();
        Notification notification = buildProgressNotification(snapshot);
        try {
            // Promotion happens even when the snapshot is about to be discarded, because a service
            // started with startForegroundService must enter the foreground. The next check then
            // stops it straight away if nothing is active.
            startForeground(PROGRESS_NOTIF_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "startForeground failed: " + t);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (snapshot == null || !snapshot.isActive()) stopForegroundAndSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDownloadStateChanged() {
        ModelDownloadManager.Snapshot snapshot = mTrackingModelId != null
                ? mManager.getSnapshot(mTrackingModelId) : mManager.getActiveSnapshot();
        if (snapshot == null || !snapshot.isActive()) {
            stopForegroundAndSelf();
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Only DOWNLOADING updates are throttled, so a change into another state shows at once.
        // Skipped updates leave mLastNotifyMs unchanged. For example, with the last post at 1000
        // ms, an update at 1300 is dropped and one at 1600 is posted, which sets the mark to 1600.
        if (now - mLastNotifyMs < 500L && snapshot.state == ModelDownloadManager.State.DOWNLOADING) return;
        mLastNotifyMs = now;
        if (mNotifManager != null) {
            // Reposting under the foreground id replaces the existing ongoing notification in
            // place.
            mNotifManager.notify(PROGRESS_NOTIF_ID, buildProgressNotification(snapshot));
        }
    }

    private void stopForegroundAndSelf() {
        try {
            // This is wrapped because the method also runs on paths where the service may not be
            // in the foreground. stopSelf runs in every case.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
        stopSelf(mLastStartId);
    }

    @Override
    public void onDestroy() {
        if (mManager != null) mManager.removeListener(this);
        super.onDestroy();
    }

    private Notification buildProgressNotification(ModelDownloadManager.Snapshot snapshot) {
        // With no snapshot, the tracked id is used instead. The title falls back to a generic
        // label when that id is null or not in the catalog.
        String modelId = snapshot != null ? snapshot.modelId : mTrackingModelId;
        ModelCatalog.ModelSpec spec = ModelCatalog.findById(modelId);
        String name = spec != null ? spec.displayName : "端侧模型";

        int progress = 0;
        boolean indeterminate = true;
        String title;
        String text;
        // A missing snapshot and FETCHING_META share the preparing text, and VERIFYING has its own
        // text. Any other state shows a byte count and a percentage.
        if (snapshot == null || snapshot.state == ModelDownloadManager.State.FETCHING_META) {
            title = "正在准备下载 " + name;
            text = "正在获取模型文件清单…";
        } else if (snapshot.state == ModelDownloadManager.State.VERIFYING) {
            title = "正在校验 " + name;
            text = "正在检查模型文件完整性…";
        } else {
            progress = snapshot.progressPercent();
            // The bar stays indeterminate when the total size is unknown (zero or less). The speed
            // part is left out when the formatter returns an empty string.
            indeterminate = snapshot.totalBytes <= 0L;
            title = "正在下载 " + name + "（" + progress + "%）";
            String speed = ModelCatalog.formatSpeed(snapshot.speedBytesPerSec);
            text = ModelCatalog.formatBytes(snapshot.downloadedBytes) + " / "
                    + ModelCatalog.formatBytes(snapshot.totalBytes)
                    + (speed.isEmpty() ? "" : "  " + speed);
        }

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title).setContentText(text)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(100, progress, indeterminate)
                .setContentIntent(openDownloadPageIntent(this));

        // The buttons appear only when a model id is known and the download is not verifying.
        // FLAG_UPDATE_CURRENT rewrites the extras, so the buttons always act on the current id.
        if (modelId != null && (snapshot == null
                || snapshot.state != ModelDownloadManager.State.VERIFYING)) {
            Intent pauseIntent = new Intent(this, ModelDownloadService.class);
            pauseIntent.setAction(ACTION_PAUSE);
            pauseIntent.putExtra(EXTRA_MODEL_ID, modelId);
            PendingIntent pausePending = PendingIntent.getService(this, 1, pauseIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Intent cancelIntent = new Intent(this, ModelDownloadService.class);
            cancelIntent.setAction(ACTION_CANCEL);
            cancelIntent.putExtra(EXTRA_MODEL_ID, modelId);
            PendingIntent cancelPending = PendingIntent.getService(this, 2, cancelIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new Notification.Action.Builder(null, "暂停", pausePending).build());
            builder.addAction(new Notification.Action.Builder(null, "取消", cancelPending).build());
        }
        return builder.build();
    }

    private static PendingIntent openDownloadPageIntent(Context context) {
        Intent intent = new Intent(context, ModelDownloadActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing download page forward instead of stacking a
        // second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void ensureChannel(NotificationManager manager) {
        // The channel is created once. Later calls return early, so they never change an existing
        // channel's name or importance.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "端侧模型下载",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("显示端侧语言模型下载进度与完成提醒");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }
}
