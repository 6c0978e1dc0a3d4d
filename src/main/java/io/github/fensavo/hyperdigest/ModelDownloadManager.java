/*
 * Downloads a catalog model's files into a staging directory on one worker thread, verifies them,
 * and renames that directory into place as an installed model. startDownload resolves the spec and
 * starts runDownload. runDownload lists the remote files through fetchFileTree, checks paths and
 * free space, and streams each file through downloadSingleFile into a ".part" file that resumes
 * with HTTP Range. It then checks sizes and SHA-256 digests before the final rename. Per-model
 * Snapshot values in mSnapshots are guarded by the instance monitor, and every change is posted to
 * listeners on the main thread. Pause and cancel set volatile flags that checkInterrupted turns
 * into unchecked signals, and they disconnect the current connection so a blocked read returns.
 */
package io.github.fensavo.hyperdigest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-level MNN model downloader (ModelScope or Hugging Face style sources).
 * Uses HttpURLConnection only — supports pause/resume via HTTP Range. Progress is published
 * from background threads and delivered to listeners on the main thread.
 */
final class ModelDownloadManager {
    private static final String TAG = "LocalAiNotif";

    /**
     * Content provider reached through ContentResolver.call for the "get_config", "reset_engine"
     * and "set_model_path" methods.
     */
    private static final Uri PROVIDER =
        Uri.parse("content://io.github.fensavo.hyperdigest.provider");
    private static final String USER_AGENT = "LocalAiNotif/1.0 (Android)";
    private static final int CONNECT_TIMEOUT_MS = 20_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * openWithRedirects tries hops 0 through 8, so it follows at most 8 redirects and sends at
     * most 9 requests.
     */
    private static final int MAX_REDIRECTS = 8;
    /** Minimum free space headroom above estimated download size. */
    private static final long STORAGE_HEADROOM_BYTES = 200L * 1024 * 1024;

    /**
     * volatile is required by the double-checked locking in getInstance, so no thread can see a
     * partly constructed instance.
     */
    private static volatile ModelDownloadManager sInstance;

    /**
     * Creates the singleton lazily, taking the lock only while it is still null. It keeps the
     * application context, so a passed Activity is not retained, and later calls ignore their
     * context argument.
     */
    static ModelDownloadManager getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (ModelDownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new ModelDownloadManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Carries no data; listeners re-read state through getSnapshot or getActiveSnapshot.
     * notifyListeners always invokes it on the main thread.
     */
    interface Listener {
        void onDownloadStateChanged();
    }

    /**
     * FETCHING_META, DOWNLOADING and VERIFYING count as active in Snapshot.isActive. A completed
     * or cancelled download goes back to IDLE rather than to a state of its own.
     */
    enum State {
        IDLE, FETCHING_META, DOWNLOADING, PAUSED, VERIFYING, FAILED
    }

    /**
     * Immutable progress record. Updates replace the whole object in mSnapshots, so a reader never
     * sees fields from two different moments.
     */
    static final class Snapshot {
        final String modelId;
        final State state;
        final long downloadedBytes;
        final long totalBytes;
        final int completedFiles;
        final int totalFiles;
        final long speedBytesPerSec;
        final String currentFile;
        final String errorMessage;
        final String source;

        Snapshot(final String modelId, final State state,
                final long downloadedBytes, final long totalBytes,
                final int completedFiles, final int totalFiles,
                final long speedBytesPerSec, final String currentFile,
                final String errorMessage, final String source) {
            this.modelId = modelId;
            this.state = state;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            this.completedFiles = completedFiles;
            this.totalFiles = totalFiles;
            this.speedBytesPerSec = speedBytesPerSec;
            this.currentFile = currentFile;
            this.errorMessage = errorMessage;
            this.source = source;
        }

        /**
         * Integer percent clamped to 0..100, and 0 when the total is unknown or zero. For example,
         * 150 MB of 600 MB gives 15000/600 = 25. The clamp matters because staged bytes measured
         * from disk can exceed the estimated total.
         */
        int progressPercent() {
            if (totalBytes <= 0) {
                return 0;
            }
            return (int) Math.max(0L, Math.min(100L, downloadedBytes * 100L / totalBytes));
        }

        /**
         * PAUSED, FAILED and IDLE are inactive, so startDownload lets another model replace a
         * download in those states.
         */
        boolean isActive() {
            return state == State.FETCHING_META || state == State.DOWNLOADING
                || state == State.VERIFYING;
        }
    }

    /**
     * One file from the remote listing: a path relative to the model root, a size of -1 when the
     * listing gave none, and a lowercase SHA-256 that is empty when no digest was listed.
     */
    private static final class RemoteFile {
        final String path;
        final long size;
        final String sha256;

        RemoteFile(final String path, final long size, final String sha256) {
            this.path = path;
            this.size = size;
            // Lowercasing matches the lowercase output of sha256Hex. Turning null into "" lets the
            // verify loop skip the hash check without a null test.
            this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        }
    }

    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners be added or removed from any thread while the main thread
     * iterates, and the set ignores duplicate registrations.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * A plain HashMap, read and written only while holding this object's monitor.
     */
    private final Map<String, Snapshot> mSnapshots = new HashMap<>();

    /**
     * Model the current worker runs for. Each of runDownload's success, pause, cancel and failure
     * paths clears it under the monitor.
     */
    private String mActiveModelId;
    private Thread mWorkerThread;
    /**
     * Written by pause and cancel calls on caller threads and polled by the worker, so both flags
     * are volatile. startDownload resets both before a new worker starts.
     */
    private volatile boolean mPauseRequested;
    private volatile boolean mCancelRequested;
    /**
     * Connection the worker is currently waiting on, if any, so pause and cancel can disconnect it
     * and unblock a read.
     */
    private volatile HttpURLConnection mCurrentConn;
    private volatile boolean mImporting;
    /**
     * One-shot message for the UI, set on success or after an import and cleared by
     * consumeLastCompletionNotice.
     */
    private volatile String mLastCompletionNotice;

    private ModelDownloadManager(final Context appContext) {
        mAppContext = appContext;
        // Best-effort cleanup of legacy removed-model staging entries (never block start).
        new Thread(() -> {
            final File root = ModelCatalog.modelsRoot(appContext);
            for (final String retiredId : List.of(
                "qwen3-0.6b-mnn", "qwen3-1.7b-mnn", "qwen3-4b-mnn")) {
                ModelCatalog.deleteRecursively(new File(root, "." + retiredId + ".downloading"));
            }
        }, "LocalAiNotif-retired-downloads").start();
    }

    boolean isImporting() {
        return mImporting;
    }

    /**
     * The synchronized check of mImporting makes a second call during a running import a no-op.
     * Listeners are notified before and after, so the UI can poll isImporting, and the outcome
     * text goes to mLastCompletionNotice rather than into any snapshot.
     */
    synchronized void importLocalModel(final Uri treeUri) {
        if (mImporting) return;
        mImporting = true;
        notifyListeners();
        new Thread(() -> {
            try {
                mLastCompletionNotice = "已导入 " + LocalModels.importTree(mAppContext, treeUri);
            } catch (final IOException | RuntimeException e) {
                mLastCompletionNotice = "导入失败：" + e.getLocalizedMessage();
            } finally {
                // Runs on every exit of the import, so the flag is cleared and listeners hear of
                // the end even when importTree throws.
                mImporting = false;
                notifyListeners();
            }
        }, "LocalAiNotif-model-import").start();
    }

    void addListener(final Listener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    void removeListener(final Listener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Prefers the recorded snapshot. With none recorded, a catalog model that is not installed but
     * has leftover staging data is reported as PAUSED with its on-disk byte count, so a resume can
     * be offered after a process restart. Anything else, including unknown IDs, reports IDLE with
     * zero progress.
     */
    synchronized Snapshot getSnapshot(final String modelId) {
        final Snapshot snap = mSnapshots.get(modelId);
        if (snap != null) {
            return snap;
        }
        final ModelCatalog.ModelSpec spec = ModelCatalog.findById(modelId);
        if (spec != null && !ModelCatalog.isInstalled(mAppContext, spec)
            && ModelCatalog.hasPartialStaging(mAppContext, spec)) {
            final long staged = ModelCatalog.directorySizeBytes(
                ModelCatalog.stagingDir(mAppContext, spec));
            return new Snapshot(modelId, State.PAUSED, staged,
                spec.estimatedSizeBytes, 0, 0, 0L, null, null, null);
        }
        return new Snapshot(modelId, State.IDLE, 0L, 0L, 0, 0, 0L, null, null, null);
    }

    /**
     * Returns null unless a model is set as active and its last snapshot is in an active state.
     */
    synchronized Snapshot getActiveSnapshot() {
        if (mActiveModelId == null) {
            return null;
        }
        final Snapshot snap = mSnapshots.get(mActiveModelId);
        return snap != null && snap.isActive() ? snap : null;
    }

    /** Human-visible message after completion/failure; cleared when read. */
    String consumeLastCompletionNotice() {
        final String notice = mLastCompletionNotice;
        mLastCompletionNotice = null;
        return notice;
    }

    /**
     * Decides by transport alone: true when the active network has Wi-Fi or Ethernet transport,
     * false when there is no active network or no capabilities. It also returns true when
     * ConnectivityManager is missing or any call throws, so a check that cannot be made does not
     * block.
     */
    boolean isOnUnmeteredWifi() {
        try {
            final ConnectivityManager cm = mAppContext.getSystemService(ConnectivityManager.class);
            if (cm == null) {
                return true;
            }
            final Network active = cm.getActiveNetwork();
            if (active == null) {
                return false;
            }
            final NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps == null) {
                return false;
            }
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (final Throwable t) {
            return true;
        }
    }

    /**
     * Requires the INTERNET capability on the active network. It falls back to true on a missing
     * service or any exception, as isOnUnmeteredWifi does.
     */
    boolean hasActiveNetwork() {
        try {
            final ConnectivityManager cm = mAppContext.getSystemService(ConnectivityManager.class);
            if (cm == null) {
                return true;
            }
            final Network active = cm.getActiveNetwork();
            if (active == null) {
                return false;
            }
            final NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (final Throwable t) {
            return true;
        }
    }

    /**
     * Starts (or resumes) a download. Returns null on success or a human error message.
     */
    synchronized String startDownload(final String modelId, final String source) {
        // Unknown IDs fail here, before any state changes.
        final ModelCatalog.ModelSpec spec = ModelCatalog.findById(modelId);
        if (spec == null) {
            return "未找到该模型配置";
        }
        // Only one active model download at a time.
        if (mActiveModelId != null && !mActiveModelId.equals(modelId)) {
            // A different model blocks this call only while its snapshot is active. A paused or
            // failed other model is simply replaced as the active one.
            final Snapshot active = mSnapshots.get(mActiveModelId);
            if (active != null && active.isActive()) {
                final ModelCatalog.ModelSpec activeSpec = ModelCatalog.findById(mActiveModelId);
                return "正在下载 " + (activeSpec != null ? activeSpec.displayName : mActiveModelId)
                    + "，请先暂停或取消当前任务";
            }
        }
        // A repeat start for the model whose worker is still alive returns success without
        // starting a second worker.
        if (mActiveModelId != null && mActiveModelId.equals(modelId)
            && mWorkerThread != null && mWorkerThread.isAlive()) {
            return null;
        }

        // Clears any leftover pause or cancel request, which would otherwise stop the new worker
        // at its first checkInterrupted.
        mPauseRequested = false;
        mCancelRequested = false;
        mActiveModelId = modelId;
        final String resolvedSource = source != null ? source : "modelscope";
        // Bytes already in staging become the starting progress, so a resumed download does not
        // show 0% while metadata is fetched. The first snapshot's currentFile field carries a
        // status message instead of a file path.
        final long staged = ModelCatalog.directorySizeBytes(ModelCatalog.stagingDir(mAppContext, spec));
        mSnapshots.put(modelId, new Snapshot(modelId, State.FETCHING_META, staged,
            spec.estimatedSizeBytes, 0, 0, 0L, "正在获取文件清单…", null, resolvedSource));
        ModelDownloadService.startTracking(mAppContext, modelId);
        notifyListeners();

        // The worker is started only after the snapshot is stored and listeners are notified, so
        // the first published state is FETCHING_META.
        final Thread worker = new Thread(() -> runDownload(spec, resolvedSource),
            "LocalAiNotif-dl-" + modelId);
        mWorkerThread = worker;
        worker.start();
        return null;
    }

    /**
     * A null modelId pauses whatever download is active, a different ID is ignored, and with no
     * active model nothing happens. The connection is read under the lock but disconnected on a
     * separate thread, off the caller's thread. The worker then reaches checkInterrupted, directly
     * or through its IOException handler, and throws PausedSignal.
     */
    void pauseDownload(final String modelId) {
        final HttpURLConnection conn;
        synchronized (this) {
            if (modelId != null && !modelId.equals(mActiveModelId)) {
                return;
            }
            if (mActiveModelId == null) {
                return;
            }
            mPauseRequested = true;
            conn = mCurrentConn;
        }
        if (conn != null) {
            abortConnectionAsync(conn);
        }
    }

    /**
     * With a live worker for this model, it only raises the flag, and the worker deletes staging
     * in its CancelledSignal handler. Otherwise, for a paused, failed or never-started model, it
     * records IDLE at once and deletes staging on a background thread. Listeners are told only
     * after the directory is gone, or right away for an unknown ID.
     */
    void cancelDownload(final String modelId) {
        if (modelId == null) {
            return;
        }
        final boolean hasActiveWorker;
        final HttpURLConnection conn;
        synchronized (this) {
            hasActiveWorker = modelId.equals(mActiveModelId)
                && mWorkerThread != null && mWorkerThread.isAlive();
            if (hasActiveWorker) {
                mCancelRequested = true;
                conn = mCurrentConn;
            } else {
                mSnapshots.put(modelId, new Snapshot(modelId, State.IDLE, 0L, 0L, 0, 0, 0L, null, null, null));
                conn = null;
            }
        }
        if (conn != null) {
            abortConnectionAsync(conn);
        }
        if (!hasActiveWorker) {
            final ModelCatalog.ModelSpec spec = ModelCatalog.findById(modelId);
            if (spec != null) {
                new Thread(() -> {
                    ModelCatalog.deleteRecursively(ModelCatalog.stagingDir(mAppContext, spec));
                    notifyListeners();
                }, "LocalAiNotif-clean").start();
            } else {
                notifyListeners();
            }
        }
    }

    /**
     * Any error from disconnect is swallowed. The point is to make a blocked connect or read on
     * the worker fail with an IOException.
     */
    private void abortConnectionAsync(final HttpURLConnection conn) {
        new Thread(() -> {
            try {
                conn.disconnect();
            } catch (final Throwable ignored) {
            }
        }, "LocalAiNotif-abort").start();
    }

    /**
     * Runs entirely on the worker thread. Every outcome is routed through exactly one catch or the
     * success path, and each of them writes a final snapshot, clears mActiveModelId and notifies
     * listeners.
     */
    private void runDownload(final ModelCatalog.ModelSpec spec, final String source) {
        final File modelsRoot = ModelCatalog.modelsRoot(mAppContext);
        final File staging = ModelCatalog.stagingDir(mAppContext, spec);
        final File finalDir = ModelCatalog.modelDir(mAppContext, spec);
        long totalBytes = spec.estimatedSizeBytes;
        int completedFiles = 0;
        int totalFiles = 0;
        long downloadedBytes = 0L;
        try {
            // Checked first so that having no network gives a specific message instead of a
            // generic connection failure.
            if (!hasActiveNetwork()) {
                throw new DownloadException("当前无网络连接，请检查网络后重试");
            }
            if (!modelsRoot.exists() && !modelsRoot.mkdirs()) {
                throw new DownloadException("无法创建本地模型目录");
            }
            if (!staging.exists() && !staging.mkdirs()) {
                throw new DownloadException("无法创建下载缓存目录");
            }
            // The marker stays in staging until every size and hash check passes, and is removed
            // just before the directory is validated and installed.
            ensureIncompleteMarker(staging);

            final List<RemoteFile> files = fetchFileTree(spec, source);
            if (files.isEmpty()) {
                throw new DownloadException("未从下载源获取到有效模型文件，可切换下载源重试");
            }
            totalFiles = files.size();
            long sumKnown = 0L;
            boolean sawConfig = false;
            boolean sawMnn = false;
            for (final RemoteFile file : files) {
                // Canonical-path check rejecting any listed path that would resolve outside
                // staging, such as "../x", before anything is written.
                if (!isInsideDir(staging, file.path)) {
                    throw new DownloadException("下载源返回了无效的文件路径：" + file.path);
                }
                if ("config.json".equals(file.path)) {
                    sawConfig = true;
                }
                if (file.path.endsWith(".mnn")) {
                    sawMnn = true;
                }
                if (file.size > 0) {
                    sumKnown += file.size;
                }
                final File target = new File(staging, file.path);
                final File part = new File(staging, file.path + ".part");
                // A file counts as done when its target exists and either the listing has no size
                // or the lengths match. Otherwise the bytes in its .part file count toward resumed
                // progress.
                if (target.isFile() && (file.size <= 0 || target.length() == file.size)) {
                    completedFiles++;
                    downloadedBytes += target.length();
                } else if (part.isFile()) {
                    downloadedBytes += part.length();
                }
            }
            // The listing must include config.json at the root and at least one file ending in
            // .mnn anywhere.
            if (!sawConfig || !sawMnn) {
                throw new DownloadException("下载源目录缺少 MNN 模型核心文件，请切换下载源");
            }
            // Listed sizes replace the catalog estimate. If no file has a known size, the estimate
            // stays as the total.
            if (sumKnown > 0) {
                totalBytes = sumKnown;
            }

            final long remainingNeeded = Math.max(0L, totalBytes - downloadedBytes);
            final long freeBytes = ModelCatalog.availableStorageBytes(mAppContext);
            // For example, a 1,500 MB total with 500 MB already present needs 1,000 MB + 200 MB
            // headroom = 1,200 MB free. A negative free-space value skips the check.
            if (freeBytes >= 0 && freeBytes < remainingNeeded + STORAGE_HEADROOM_BYTES) {
                throw new DownloadException("存储空间不足，至少需要保留 "
                    + ModelCatalog.formatBytes(remainingNeeded + STORAGE_HEADROOM_BYTES));
            }

            updateSnapshot(new Snapshot(spec.id, State.DOWNLOADING, downloadedBytes, totalBytes,
                completedFiles, totalFiles, 0L, null, null, source));

            // Recount only fully downloaded files as the baseline for progress.
            completedFiles = 0;
            // The baseline counts only finished files and excludes .part bytes. Those bytes are
            // reported later by the progress callback, which passes the current file's full size
            // on disk.
            long bytesBeforeCurrentFile = 0L;
            for (final RemoteFile file : files) {
                final File target = new File(staging, file.path);
                if (target.isFile() && (file.size <= 0 || target.length() == file.size)) {
                    bytesBeforeCurrentFile += target.length();
                    completedFiles++;
                }
            }
            // Single-element arrays act as mutable cells that the per-file lambdas can update,
            // since lambdas capture only effectively final locals. The speed window therefore
            // carries over from one file to the next.
            final long[] speedWindowStart = { System.nanoTime() };
            final long[] speedWindowBytes = { bytesBeforeCurrentFile };
            final long[] speedBytesPerSec = { 0L };
            final long[] lastPublishMs = { 0L };
            final long progressTotalBytes = totalBytes;
            final int progressTotalFiles = totalFiles;
            for (final RemoteFile file : files) {
                // Checked before each file, so a pause between files stops without opening a
                // connection.
                checkInterrupted();
                final File target = new File(staging, file.path);
                // The same completeness rule as the counting loop, so finished files are skipped
                // and never re-requested.
                if (target.isFile() && (file.size <= 0 || target.length() == file.size)) {
                    continue;
                }
                final File parent = target.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new DownloadException("无法创建子目录：" + file.path);
                }
                final File part = new File(staging, file.path + ".part");
                // Bytes already in this file's .part were not received in the current window.
                speedWindowBytes[0] += part.isFile() ? part.length() : 0L;
                // Frozen per file: progress for this file is its on-disk count added to the bytes
                // of all files finished before it.
                final long base = bytesBeforeCurrentFile;
                final int currentCompleted = completedFiles;
                // Publishes at most once per 350 ms. Speed is recomputed only once at least 0.4 s
                // of data has accumulated, as bytes × 1e9 / elapsed nanoseconds. For example,
                // 500,000 bytes in 0.5 s gives 1,000,000 B/s, and blending that with a previous
                // 2,000,000 gives (12,000,000 + 4,000,000) / 10 = 1,600,000. The first sample is
                // used as it is.
                final ProgressCallback progress = fileBytes -> {
                    final long total = base + fileBytes;
                    final long now = SystemClock.uptimeMillis();
                    if (now - lastPublishMs[0] < 350L) {
                        return;
                    }
                    final long nowNanos = System.nanoTime();
                    final long sinceNanos = nowNanos - speedWindowStart[0];
                    if (sinceNanos >= 400_000_000L) {
                        final long deltaBytes = Math.max(0L, total - speedWindowBytes[0]);
                        final long instant = (deltaBytes * 1_000_000_000L) / sinceNanos;
                        speedBytesPerSec[0] = speedBytesPerSec[0] == 0L ? instant
                            : (speedBytesPerSec[0] * 6L + instant * 4L) / 10L;
                        speedWindowStart[0] = nowNanos;
                        speedWindowBytes[0] = total;
                    }
                    lastPublishMs[0] = now;
                    updateSnapshot(new Snapshot(spec.id, State.DOWNLOADING, total, progressTotalBytes,
                        currentCompleted, progressTotalFiles, speedBytesPerSec[0], file.path, null, source));
                };
                final long written = downloadSingleFile(spec, source, file, part, progress);
                // written is the file's total size on disk after this attempt, so a resumed file
                // is checked as a whole.
                if (file.size > 0 && written != file.size) {
                    throw new DownloadException("文件大小校验失败（" + file.path + "），请重试");
                }
                // The old target is removed first so the rename never depends on replacing an
                // existing file.
                if (target.exists() && !target.delete()) {
                    throw new DownloadException("无法覆盖缓存文件：" + file.path);
                }
                if (!part.renameTo(target)) {
                    throw new DownloadException("保存文件失败：" + file.path);
                }
                // Advancing the baseline gives the next file's callback the right starting point.
                bytesBeforeCurrentFile += written;
                completedFiles++;
                downloadedBytes = bytesBeforeCurrentFile;
                updateSnapshot(new Snapshot(spec.id, State.DOWNLOADING, downloadedBytes, totalBytes,
                    completedFiles, totalFiles, speedBytesPerSec[0], file.path, null, source));
            }

            checkInterrupted();
            // Verification reports full totals, because every file has passed the download step by
            // now.
            updateSnapshot(new Snapshot(spec.id, State.VERIFYING, totalBytes, totalBytes,
                totalFiles, totalFiles, 0L, "正在校验模型文件完整性…", null, source));
            for (final RemoteFile file : files) {
                checkInterrupted();
                final File target = new File(staging, file.path);
                if (!target.isFile() || (file.size > 0 && target.length() != file.size)) {
                    throw new DownloadException("模型文件不完整，请重试下载");
                }
                // Only a 64-character digest is compared. A mismatching file is deleted, so the
                // next attempt downloads that file again while keeping the others.
                if (!file.sha256.isEmpty() && file.sha256.length() == 64) {
                    final String actual = sha256Hex(target);
                    if (!file.sha256.equals(actual)) {
                        target.delete();
                        throw new DownloadException("文件校验未通过（" + file.path + "），请重新下载");
                    }
                }
            }

            // The marker must be gone before staging becomes the installed directory.
            new File(staging, ".incomplete").delete();
            if (!ModelCatalog.isModelDirValid(staging)) {
                throw new DownloadException("下载目录缺少有效的 config.json 或模型图文件");
            }

            // An existing installed copy is replaced. The engine is reset first if it is
            // configured to use that directory, before the files under it are deleted.
            if (finalDir.exists()) {
                callResetEngineIfNeeded(finalDir);
                ModelCatalog.deleteRecursively(finalDir);
            }
            if (!staging.renameTo(finalDir)) {
                throw new DownloadException("安装模型到私有目录失败，请重试");
            }

            // Activation runs only after the rename, so the provider is given the final path and
            // never the staging path.
            final boolean activated = activateIfNoReadyModel(finalDir);
            mLastCompletionNotice = activated
                ? spec.displayName + " 下载完成并已自动启用"
                : spec.displayName + " 下载完成，可随时切换启用";
            // Success returns the model to IDLE with zero progress. Its installed state is then
            // read from disk by callers of ModelCatalog.
            synchronized (this) {
                mSnapshots.put(spec.id, new Snapshot(spec.id, State.IDLE, 0L, 0L, 0, 0, 0L, null, null, source));
                if (spec.id.equals(mActiveModelId)) {
                    mActiveModelId = null;
                }
            }
            notifyListeners();
            ModelDownloadService.notifyCompleted(mAppContext, spec.displayName, activated);
        } catch (final PausedSignal pause) {
            downloadedBytes = Math.max(downloadedBytes, ModelCatalog.directorySizeBytes(staging));
            synchronized (this) {
                mSnapshots.put(spec.id, new Snapshot(spec.id, State.PAUSED, downloadedBytes,
                    totalBytes, completedFiles, totalFiles, 0L, null, null, source));
                if (spec.id.equals(mActiveModelId)) {
                    mActiveModelId = null;
                }
            }
            notifyListeners();
            ModelDownloadService.stopTracking(mAppContext);
        } catch (final CancelledSignal cancel) {
            // Cancel discards everything downloaded so far, including finished files.
            ModelCatalog.deleteRecursively(staging);
            synchronized (this) {
                mSnapshots.put(spec.id, new Snapshot(spec.id, State.IDLE, 0L, 0L, 0, 0, 0L, null, null, source));
                if (spec.id.equals(mActiveModelId)) {
                    mActiveModelId = null;
                }
            }
            notifyListeners();
            ModelDownloadService.stopTracking(mAppContext);
        } catch (final Throwable t) {
            // Only DownloadException messages are shown as they are. Any other error becomes a
            // generic connection message. Staging is kept, so a retry resumes from what is on
            // disk.
            final String msg = t instanceof DownloadException
                ? t.getMessage()
                : "连接下载源失败，请重试或切换下载源";
            DiagnosticLog.e(TAG, "Model download failed (" + spec.id + "): " + t);
            downloadedBytes = Math.max(downloadedBytes, ModelCatalog.directorySizeBytes(staging));
            synchronized (this) {
                mSnapshots.put(spec.id, new Snapshot(spec.id, State.FAILED, downloadedBytes,
                    totalBytes, completedFiles, totalFiles, 0L, null, msg, source));
                if (spec.id.equals(mActiveModelId)) {
                    mActiveModelId = null;
                }
            }
            notifyListeners();
            ModelDownloadService.notifyFailed(mAppContext, spec.displayName, msg);
        } finally {
            // Clears the reference on every exit, so a later pause cannot disconnect a finished
            // connection.
            mCurrentConn = null;
        }
    }

    /** Returns total bytes for the file on disk after this attempt. */
    private long downloadSingleFile(final ModelCatalog.ModelSpec spec, final String source,
                                    final RemoteFile file, final File part,
                                    final ProgressCallback progress) throws Exception {
        // The existing .part length is where a resume would start.
        final long already = part.isFile() ? part.length() : 0L;
        // A .part file that already has the full listed size is reported and returned without any
        // network request.
        if (file.size > 0 && already == file.size) {
            progress.onBytes(already);
            return already;
        }
        final long rangeFrom;
        // A .part file larger than the listed size cannot be a prefix of the file, so it is
        // discarded and the download starts over.
        if (file.size > 0 && already > file.size) {
            part.delete();
            rangeFrom = 0L;
        } else {
            rangeFrom = already;
        }
        // "modelscope" selects the ModelScope URL builder. Any other source string is passed to
        // the Hugging Face style builder.
        final String url = "modelscope".equals(source)
            ? ModelCatalog.modelScopeFileUrl(spec, file.path)
            : ModelCatalog.huggingFaceFileUrl(source, spec, file.path);
        // Resuming is used only for files of unknown size or above 64 KiB. For example, a 40 KiB
        // file with a 10 KiB .part file is deleted and fetched whole.
        final boolean appendMode = rangeFrom > 0L && (file.size < 0 || file.size > 64 * 1024);
        final long appendFrom = appendMode ? rangeFrom : 0L;
        if (!appendMode && rangeFrom > 0L) {
            part.delete();
        }
        // -1 means no Range header. A positive offset asks for bytes from that offset to the end.
        HttpURLConnection conn = openWithRedirects(url, appendFrom > 0L ? appendFrom : -1L);
        // Published so that a pause or cancel can disconnect this connection.
        mCurrentConn = conn;
        try {
            int code = conn.getResponseCode();
            if (code == 416 && file.size > 0 && appendFrom >= file.size) {
                progress.onBytes(appendFrom);
                return appendFrom;
            }
            final String contentRange = conn.getHeaderField("Content-Range");
            // The append is accepted when a range request gets 206, or gets 200 with a
            // Content-Range that starts at the requested offset.
            boolean serverAppended = code == HttpURLConnection.HTTP_PARTIAL && appendMode;
            if (code == HttpURLConnection.HTTP_OK && appendMode && contentRange != null
                && contentRange.startsWith("bytes " + appendFrom + "-")) {
                serverAppended = true;
            }
            // A plain 200 without Content-Range is taken as the full body and overwrites the .part
            // file. A 200 on a resume with some other Content-Range restarts without Range. Any
            // other status fails.
            if (!serverAppended && !(code == HttpURLConnection.HTTP_OK && contentRange == null)) {
                if (code == HttpURLConnection.HTTP_OK && appendMode) {
                    conn.disconnect();
                    part.delete();
                    conn = openWithRedirects(url, -1L);
                    mCurrentConn = conn;
                    code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new DownloadException("下载源响应异常（HTTP " + code + "），可稍后重试或切换镜像");
                    }
                } else {
                    throw new DownloadException("下载源响应异常（HTTP " + code + "），可稍后重试或切换镜像");
                }
            }
            // Starting from the offset makes each callback report the file's total bytes on disk
            // rather than the bytes of this response alone.
            long received = serverAppended ? appendFrom : 0L;
            progress.onBytes(received);
            try (InputStream in = new BufferedInputStream(conn.getInputStream(), 64 * 1024);
                 FileOutputStream out = new FileOutputStream(part, serverAppended)) {
                final byte[] buf = new byte[64 * 1024];
                int read;
                while ((read = in.read(buf)) != -1) {
                    // Polled every chunk of up to 64 KiB, so a pause takes effect even when the
                    // connection is not disconnected.
                    checkInterrupted();
                    out.write(buf, 0, read);
                    received += read;
                    progress.onBytes(received);
                }
                out.flush();
            }
            // Checked again after the stream ends, so a pause or cancel that arrives as the body
            // finishes is not reported as a finished file.
            checkInterrupted();
            return received;
        } catch (final IOException ioe) {
            // An IOException caused by a pause or cancel disconnect is turned into the matching
            // signal before being treated as a failure.
            checkInterrupted();
            throw ioe;
        } finally {
            mCurrentConn = null;
            conn.disconnect();
        }
    }

    private List<RemoteFile> fetchFileTree(final ModelCatalog.ModelSpec spec, final String source)
        throws Exception {
        // Only "modelscope" uses the single-request listing. Other sources are listed recursively,
        // starting at the repository root.
        if ("modelscope".equals(source)) {
            return fetchModelScopeTree(spec);
        }
        final List<RemoteFile> files = new ArrayList<>();
        fetchHuggingFaceTree(source, spec, "", files);
        return files;
    }

    /**
     * Expects a top-level Success flag and a Data.Files array. It keeps only "blob" entries,
     * strips a leading "./", filters them through shouldDownloadFile, and stores -1 when Size is
     * absent.
     */
    private List<RemoteFile> fetchModelScopeTree(final ModelCatalog.ModelSpec spec) throws Exception {
        final String json = httpGetString(ModelCatalog.modelScopeTreeUrl(spec));
        final JSONObject root = new JSONObject(json);
        if (!root.optBoolean("Success", false)) {
            throw new DownloadException("魔搭社区返回失败，可尝试切换 HF-Mirror");
        }
        final JSONObject data = root.optJSONObject("Data");
        final JSONArray entries = data != null ? data.optJSONArray("Files") : null;
        if (entries == null) {
            throw new DownloadException("魔搭社区未返回文件列表");
        }
        final List<RemoteFile> files = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            final JSONObject entry = entries.optJSONObject(i);
            if (entry == null || !"blob".equals(entry.optString("Type", ""))) {
                continue;
            }
            String path = entry.optString("Path", "");
            if (path.startsWith("./")) {
                path = path.substring(2);
            }
            if (!ModelCatalog.shouldDownloadFile(path)) {
                continue;
            }
            final long size = entry.optLong("Size", -1L);
            final String sha256 = entry.optString("Sha256", "");
            files.add(new RemoteFile(path, size, sha256));
        }
        return files;
    }

    /**
     * Recurses into each directory entry, skipping ones whose path starts with "." and ones with
     * an empty path. For LFS entries it prefers the LFS size and uses the LFS oid as the SHA-256,
     * so non-LFS files are checked only by size. checkInterrupted runs before each listing
     * request.
     */
    private void fetchHuggingFaceTree(final String source, final ModelCatalog.ModelSpec spec,
                                      final String relativeDir, final List<RemoteFile> out)
        throws Exception {
        checkInterrupted();
        final String json = httpGetString(ModelCatalog.huggingFaceTreeUrl(source, spec, relativeDir));
        final JSONArray entries = new JSONArray(json);
        for (int i = 0; i < entries.length(); i++) {
            final JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            final String type = entry.optString("type", "");
            final String path = entry.optString("path", "");
            if ("directory".equals(type) && !path.isEmpty() && !path.startsWith(".")) {
                fetchHuggingFaceTree(source, spec, path, out);
            } else if ("file".equals(type) && ModelCatalog.shouldDownloadFile(path)) {
                final JSONObject lfs = entry.optJSONObject("lfs");
                long size = lfs != null ? lfs.optLong("size", entry.optLong("size", -1L))
                    : entry.optLong("size", -1L);
                final String sha256 = lfs != null ? lfs.optString("oid", "") : "";
                out.add(new RemoteFile(path, size, sha256));
            }
        }
    }

    /**
     * Only HTTP 200 is accepted. The whole body is buffered in memory and decoded as UTF-8, and
     * each chunk read checks for pause or cancel.
     */
    private String httpGetString(final String url) throws Exception {
        final HttpURLConnection conn = openWithRedirects(url, -1L);
        mCurrentConn = conn;
        try {
            final int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new DownloadException("获取模型信息失败（HTTP " + code + "），可切换下载源重试");
            }
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                final byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) != -1) {
                    checkInterrupted();
                    baos.write(buf, 0, read);
                }
                return baos.toString(StandardCharsets.UTF_8.name());
            }
        } catch (final IOException ioe) {
            checkInterrupted();
            throw ioe;
        } finally {
            mCurrentConn = null;
            conn.disconnect();
        }
    }

    /**
     * Follows redirects itself, resolving a relative Location against the current URL. Every hop
     * gets the same timeouts, User-Agent, identity encoding and Range header. Identity encoding
     * keeps byte counts and Range offsets in raw file bytes. The returned connection has already
     * received its status line.
     */
    private HttpURLConnection openWithRedirects(String url, final long rangeFrom) throws Exception {
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            checkInterrupted();
            final URL target = new URL(url);
            final HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (rangeFrom > 0L) {
                conn.setRequestProperty("Range", "bytes=" + rangeFrom + "-");
            }
            // Set on every hop, so a pause can also abort a request that is still being
            // redirected.
            mCurrentConn = conn;
            final int code;
            try {
                code = conn.getResponseCode();
            } catch (final IOException ioe) {
                checkInterrupted();
                throw ioe;
            }
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER
                || code == 307
                || code == 308) {
                final String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null || location.isEmpty()) {
                    throw new DownloadException("下载链接重定向异常");
                }
                url = new URL(target, location).toString();
                continue;
            }
            return conn;
        }
        throw new DownloadException("下载重定向次数过多");
    }

    /**
     * Appending the separator stops a sibling such as "staging2" from passing as inside "staging".
     * A path that resolves to the directory itself, such as ".", is rejected because it lacks the
     * trailing separator. Null and empty paths are rejected.
     */
    private static boolean isInsideDir(final File dir, final String relativePath) throws IOException {
        if (relativePath == null || relativePath.isEmpty()) {
            return false;
        }
        final String base = dir.getCanonicalPath() + File.separator;
        return new File(dir, relativePath).getCanonicalPath().startsWith(base);
    }

    /**
     * Failing to create the marker is ignored, so it never stops a download.
     */
    private void ensureIncompleteMarker(final File staging) {
        final File marker = new File(staging, ".incomplete");
        if (!marker.exists()) {
            try {
                marker.createNewFile();
            } catch (final IOException ignored) {
            }
        }
    }

    /**
     * Produces lowercase hex to match the normalized digests in RemoteFile. It checks for pause or
     * cancel every 256 KiB, so hashing a large file can be interrupted.
     */
    private String sha256Hex(final File file) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), 256 * 1024)) {
            final byte[] buf = new byte[256 * 1024];
            int read;
            while ((read = in.read(buf)) != -1) {
                checkInterrupted();
                digest.update(buf, 0, read);
            }
        }
        final byte[] hash = digest.digest();
        final StringBuilder sb = new StringBuilder(hash.length * 2);
        for (final byte b : hash) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * Resets the engine only when its configured model path, or the built-in default when the key
     * is missing, resolves to the directory about to be deleted. Provider errors are ignored.
     */
    void callResetEngineIfNeeded(final File finalDir) {
        try {
            final Bundle cfg = mAppContext.getContentResolver().call(PROVIDER, "get_config", null, null);
            if (cfg != null) {
                final String current = cfg.getString("model_path",
                    "/data/user/0/io.github.fensavo.hyperdigest/files/models/qwen3.5-2b-mnn");
                if (ModelCatalog.canonicalOrAbsolute(new File(current))
                    .equals(ModelCatalog.canonicalOrAbsolute(finalDir))) {
                    mAppContext.getContentResolver().call(PROVIDER, "reset_engine", null, null);
                }
            }
        } catch (final Throwable ignored) {
        }
    }

    /** Activates the downloaded model when no model is ready or it replaces the current one. */
    private boolean activateIfNoReadyModel(final File finalDir) {
        // A null config counts as no ready model, so activation is attempted. It returns true only
        // when set_model_path answers with status "0". If another model is ready and differs from
        // finalDir, the configuration is left as it is.
        try {
            final Bundle cfg = mAppContext.getContentResolver().call(PROVIDER, "get_config", null, null);
            final boolean modelReady = cfg != null && cfg.getBoolean("model_ready", false);
            final String current = cfg != null
                ? cfg.getString("model_path", "/data/user/0/io.github.fensavo.hyperdigest/files/models/qwen3.5-2b-mnn")
                : "/data/user/0/io.github.fensavo.hyperdigest/files/models/qwen3.5-2b-mnn";
            final boolean currentIsFinal = ModelCatalog.canonicalOrAbsolute(new File(current))
                .equals(ModelCatalog.canonicalOrAbsolute(finalDir));
            if (!modelReady || currentIsFinal) {
                final Bundle in = new Bundle();
                in.putString("model_path", finalDir.getAbsolutePath());
                final Bundle out = mAppContext.getContentResolver().call(PROVIDER, "set_model_path", null, in);
                return out != null && "0".equals(out.getString("status"));
            }
        } catch (final Throwable t) {
            DiagnosticLog.w(TAG, "activateIfNoReadyModel: " + t);
        }
        return false;
    }

    /**
     * Cancel is checked first, so it wins when both flags are set.
     */
    private void checkInterrupted() {
        if (mCancelRequested) {
            throw new CancelledSignal();
        }
        if (mPauseRequested) {
            throw new PausedSignal();
        }
    }

    /**
     * The map is updated under the lock, and listeners are notified after the lock is released.
     */
    private void updateSnapshot(final Snapshot snapshot) {
        synchronized (this) {
            mSnapshots.put(snapshot.modelId, snapshot);
        }
        notifyListeners();
    }

    /**
     * Each call posts its own runnable, so callbacks always run on the main thread, even when
     * called from worker threads.
     */
    private void notifyListeners() {
        mMainHandler.post(() -> {
            for (final Listener listener : mListeners) {
                listener.onDownloadStateChanged();
            }
        });
    }

    private interface ProgressCallback {
        /**
         * The value is the current file's cumulative size on disk, not the bytes added since the
         * last call.
         */
        void onBytes(long totalBytesOnDisk);
    }

    /**
     * Its message is user-facing text, stored as it is in the FAILED snapshot and passed to the
     * failure notification.
     */
    private static final class DownloadException extends Exception {
        DownloadException(final String message) {
            super(message);
        }
    }

    /**
     * Unchecked so it can travel out of callbacks and helpers without throws clauses. runDownload
     * catches it by type.
     */
    private static final class PausedSignal extends RuntimeException {
    }

    private static final class CancelledSignal extends RuntimeException {
    }
}
