/*
 * Collects diagnostic entries from the module's code and mirrors each one to the platform or
 * Xposed log. It also keeps a formatted, redacted copy in a bounded in-memory ring and,
 * optionally, in a rotating file. Every logging call funnels into record, which builds the line
 * with formatLine (redaction, length caps, optional stack trace), appends it to the ring and
 * queues it on a single-thread writer that runs appendToFileLocked. Entries logged before
 * enableFileSink reach only the ring. readPersistedLogs waits for the writer and then joins the
 * backup and current files. Once installDumpReceiverOnce has registered a receiver, a DUMP_LOGS
 * broadcast sends a ring snapshot to a content provider on a second single-thread executor.
 */
package io.github.fensavo.hyperdigest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import io.github.libxposed.api.XposedModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Lightweight, dependency-free diagnostic logger. This class:
 *
 * <ul>
 *   <li>Formats every entry with a timestamp, pid, tid, level and tag.</li>
 *   <li>Keeps a small fixed-capacity in-memory ring so a dump always has
 *       a recent window of breadcrumbs without unbounded memory growth.</li>
 *   <li>Optionally appends every entry to a file, rotating it to a single
 *       {@code .1} backup to keep the disk footprint bounded.</li>
 *   <li>Provides {@link #snapshot()} and a {@code DUMP_LOGS} broadcast receiver
 *       that pushes the ring to the module's content provider.</li>
 * </ul>
 */
final class DiagnosticLog {

    /**
     * Cap on message characters in a formatted entry; longer messages are cut
     * and end with an ellipsis.
     */
    private static final int MAX_LINE_CHARS = 1024;

    /**
     * Stack traces keep at most this many lines after the message; any further lines are
     * summarised as a count.
     */
    private static final int MAX_STACK_LINES = 24;

    /**
     * Character budget for the kept stack lines, counted without their indentation; crossing it
     * ends the trace with a truncation marker.
     */
    private static final int MAX_STACK_CHARS = 2800;

    /** The last N entries are retained for quick inspection without disk access. */
    static final int MAX_RING_ENTRIES = 600;

    /** Approximate cap for persisted log files; rotated at this boundary. */
    static final long MAX_LOG_FILE_BYTES = 256L * 1024L;

    /**
     * Month-day time with milliseconds and no year, formatted with a fixed locale so the output
     * does not depend on device settings.
     */
    private static final DateTimeFormatter TS_FMT =
            DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS", Locale.ROOT);

    /**
     * Group 1 keeps everything up to and including "title=", so the replacement drops the rest of
     * the line: "classify 3: class=promo vip=false title=Big sale" becomes "classify 3:
     * class=promo vip=false title=<redacted>".
     */
    private static final Pattern CLASSIFY_TITLE_PATTERN =
            Pattern.compile("(classify\\s+\\d+:\\s+class=\\S+\\s+vip=\\S+\\s+title=).*");

    /**
     * Matches notification keys of the form {@code user|package|id|tag|uid} so the
     * tag segment can be redacted.
     */
    private static final Pattern SBN_KEY_TAG_PATTERN =
            Pattern.compile("(\\b\\d+\\|[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+\\|-?\\d+\\|)"
                    + "(?!null\\|)([^|\\s]+)(\\|\\d+\\b)");

    /** Minimum elapsed-realtime gap between broadcast-triggered log dumps ({@value}). */
    private static final long DUMP_COOLDOWN_MS = 1500L;

    /** Max time to wait for the file writer to apply pending I/O before reading persisted logs. */
    private static final long FILE_FLUSH_TIMEOUT_MS = 600L;

    /**
     * Guards sRing and sDroppedCount; record and snapshot both take it, so a snapshot's count and
     * text always agree.
     */
    private static final Object RING_LOCK = new Object();
    /**
     * Holds the oldest entry first; record keeps the size at or below MAX_RING_ENTRIES by evicting
     * from the front.
     */
    private static final ArrayDeque<String> sRing =
            new ArrayDeque<>(MAX_RING_ENTRIES);
    /**
     * Counts entries evicted since class load or the last clearRingForTesting, so a dump shows how
     * much history is missing.
     */
    private static int sDroppedCount = 0;

    /**
     * Volatile because logging, snapshot and the session header all read it without a lock.
     */
    private static volatile String sProcessName = "unknown";

    /**
     * Guards the sink location and writer fields. The writer also holds it for each append, and
     * readPersistedLogs holds it while reading, so a read never sees a half-rotated pair of files.
     */
    private static final Object FILE_LOCK = new Object();
    private static File sLogDir;
    private static String sLogFileName;
    /**
     * Created on the first enableFileSink and reused afterwards; because it has one thread,
     * appends reach the file in the order they were queued.
     */
    private static ExecutorService sFileExecutor;

    /**
     * Guards the receiver flag, the dump executor and the last dump time.
     */
    private static final Object DUMP_LOCK = new Object();
    private static boolean sDumpReceiverInstalled;
    private static ExecutorService sDumpExecutor;
    /**
     * Starts one cooldown in the past so the first broadcast passes even when elapsed realtime is
     * near zero: with now = 0, 0 - (-1500) = 1500, which is not below the cooldown.
     */
    private static long sLastDumpElapsedMs = -DUMP_COOLDOWN_MS;

    private DiagnosticLog() {
    }

    // ---- Initialization -----------------------------------------------------

    /** Records which process is currently writing, used as a header in every dump. */
    static void initProcess(@Nullable String procTag) {
        // A null or empty tag keeps the previous name.
        if (procTag != null && !procTag.isEmpty()) {
            sProcessName = procTag;
        }
    }

    /** Returns the currently configured process tag (defaults to {@code "unknown"}). */
    static String processName() {
        return sProcessName;
    }

    /**
     * Enables on-disk persistence to {@code <context.filesDir>/logs/<dirName>}.
     * Safe no-op when already enabled with the same file name. The writer runs
     * on a dedicated single-thread executor so byte-level I/O never blocks callers.
     */
    static void enableFileSink(@Nullable Context ctx, @Nullable String dirName) {
        if (ctx == null || dirName == null || dirName.isEmpty()) {
            return;
        }
        try {
            // Any failure resolving the files directory leaves the sink disabled; logging then
            // continues with the ring only.
            File base = new File(ctx.getFilesDir(), "logs");
            enableFileSink(base, dirName);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Enables on-disk persistence to the file {@code dirName} inside {@code parentDir}.
     */
    static void enableFileSink(@Nullable File parentDir, @Nullable String dirName) {
        if (parentDir == null || dirName == null || dirName.isEmpty()) {
            return;
        }
        synchronized (FILE_LOCK) {
            // A repeated call with the same file name returns here, so no second session header is
            // written.
            if (sLogDir != null && dirName.equals(sLogFileName)) {
                return; // already enabled against the same file
            }
            // Later record calls read these fields, so new entries go to this location, while
            // already queued entries keep the location captured when they were queued.
            sLogDir = parentDir;
            sLogFileName = dirName;
            if (sFileExecutor == null) {
                // Daemon thread, so a pending write never keeps the process alive.
                sFileExecutor = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "LocalAiNotif-log-writer");
                    t.setDaemon(true);
                    return t;
                });
            }
            // The header goes through formatLine, so it carries the usual timestamp, pid, tid and
            // level prefix; it is written to the file only, never to the ring.
            final String header = formatLine(Log.INFO, "LocalAiNotif",
                    "--- Session started: process=" + sProcessName + " pid=" + safePid()
                            + " version=v" + Config.MODULE_VERSION_NAME
                            + " (" + Config.MODULE_VERSION_CODE + ") ---", null);
            sFileExecutor.execute(() -> appendToFileLocked(parentDir, dirName, header));
        }
    }

    // ---- Logging API --------------------------------------------------------

    static void v(@Nullable String tag, @Nullable String msg) {
        // The platform call is wrapped so that a failure there still lets record keep the entry;
        // every level method below follows the same pattern.
        try {
            Log.v(tag, safeMsg(msg));
        } catch (Throwable ignored) {
        }
        record(Log.VERBOSE, tag, msg, null);
    }

    static void d(@Nullable String tag, @Nullable String msg) {
        try {
            Log.d(tag, safeMsg(msg));
        } catch (Throwable ignored) {
        }
        record(Log.DEBUG, tag, msg, null);
    }

    static void i(@Nullable String tag, @Nullable String msg) {
        try {
            Log.i(tag, safeMsg(msg));
        } catch (Throwable ignored) {
        }
        record(Log.INFO, tag, msg, null);
    }

    static void w(@Nullable String tag, @Nullable String msg) {
        try {
            Log.w(tag, safeMsg(msg));
        } catch (Throwable ignored) {
        }
        record(Log.WARN, tag, msg, null);
    }

    static void w(@Nullable String tag, @Nullable String msg, @Nullable Throwable t) {
        try {
            Log.w(tag, safeMsg(msg), t);
        } catch (Throwable ignored) {
        }
        record(Log.WARN, tag, msg, t);
    }

    static void e(@Nullable String tag, @Nullable String msg) {
        try {
            Log.e(tag, safeMsg(msg));
        } catch (Throwable ignored) {
        }
        record(Log.ERROR, tag, msg, null);
    }

    static void e(@Nullable String tag, @Nullable String msg, @Nullable Throwable t) {
        try {
            Log.e(tag, safeMsg(msg), t);
        } catch (Throwable ignored) {
        }
        record(Log.ERROR, tag, msg, t);
    }

    /**
     * Writes both to the Xposed module's log (when a module is given) and to the
     * local sink.
     */
    static void xposed(@Nullable XposedModule module,
                       int level, @Nullable String tag, @Nullable String msg) {
        // The Xposed log receives the raw message, with null turned into an empty string;
        // redaction and length caps apply only to the recorded copy.
        if (module != null) {
            try {
                module.log(level, tag, safeMsg(msg));
            } catch (Throwable ignored) {
            }
        }
        record(level, tag, msg, null);
    }

    /**
     * Throwable-aware variant of {@link #xposed(XposedModule, int, String, String)}.
     */
    static void xposed(@Nullable XposedModule module,
                       int level, @Nullable String tag, @Nullable String msg,
                       @Nullable Throwable t) {
        if (module != null) {
            try {
                module.log(level, tag, safeMsg(msg), t);
            } catch (Throwable ignored) {
            }
        }
        record(level, tag, msg, t);
    }

    // ---- Internal -----------------------------------------------------------

    /**
     * Formats an entry, appends it to the in-memory ring and queues it for the
     * file sink when one is enabled. Levels use {@link android.util.Log} values.
     */
    static void record(int level, @Nullable String tag, @Nullable String msg, @Nullable Throwable t) {
        try {
            // Formatting happens outside any lock, so concurrent callers contend only for the
            // short ring update.
            final String entry = formatLine(level, tag, msg, t);
            synchronized (RING_LOCK) {
                // At capacity the oldest entry is evicted and counted: the 601st entry drops the
                // first one and raises the dropped count to 1.
                if (sRing.size() >= MAX_RING_ENTRIES) {
                    sRing.pollFirst();
                    sDroppedCount++;
                }
                sRing.addLast(entry);
            }
            final ExecutorService exec;
            final File dir;
            final String name;
            // The sink fields are copied under FILE_LOCK and the task is queued outside it; the
            // writer task takes FILE_LOCK itself.
            synchronized (FILE_LOCK) {
                exec = sFileExecutor;
                dir = sLogDir;
                name = sLogFileName;
            }
            if (exec != null && dir != null && name != null) {
                exec.execute(() -> appendToFileLocked(dir, name, entry));
            }
        } catch (Throwable ignored) {
            // Logging must never crash the host process.
        }
    }

    /**
     * Returns a point-in-time snapshot of the in-memory ring, one entry per line.
     */
    @NonNull
    static Snapshot snapshot() {
        synchronized (RING_LOCK) {
            // Capacity is estimated at 96 characters per entry and capped at 64 KiB, so a full
            // ring of 600 entries gives 57,600.
            StringBuilder sb = new StringBuilder(Math.min(65536, sRing.size() * 96));
            boolean first = true;
            for (String s : sRing) {
                if (!first) {
                    sb.append('\n');
                }
                first = false;
                sb.append(s);
            }
            return new Snapshot(sProcessName, safePid(), sRing.size(), sDroppedCount, sb.toString());
        }
    }

    /** Empties the in-memory ring and resets the dropped-entry count. */
    @VisibleForTesting
    static void clearRingForTesting() {
        synchronized (RING_LOCK) {
            sRing.clear();
            sDroppedCount = 0;
        }
    }

    // ---- Persistence -------------------------------------------------------

    /** Returns up to {@code maxBytes} of the most recent text written to the file sink. */
    @NonNull
    static String readPersistedLogs(@Nullable Context ctx, @Nullable String fileName, int maxBytes) {
        if (ctx == null || fileName == null || fileName.isEmpty()) {
            return "";
        }
        return readPersistedLogs(new File(ctx.getFilesDir(), "logs"), fileName, maxBytes);
    }

    @VisibleForTesting
    @NonNull
    static String readPersistedLogs(@Nullable File parentDir,
                                    @Nullable String fileName,
                                    int maxBytes) {
        if (parentDir == null || fileName == null || fileName.isEmpty() || maxBytes <= 0) {
            return "";
        }
        final ExecutorService exec;
        synchronized (FILE_LOCK) {
            exec = sFileExecutor;
        }
        // Drain queued writes so the reader sees the latest persisted bytes.
        if (exec != null) {
            // An empty task on the single-thread writer completes only after every append queued
            // before it. The wait happens outside FILE_LOCK because those appends need that lock.
            // On a timeout or failure, the read goes ahead with whatever is already on disk.
            try {
                exec.submit(() -> {
                }).get(FILE_FLUSH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (Throwable ignored) {
            }
        }
        synchronized (FILE_LOCK) {
            // The backup holds the older text, so reading it first keeps the combined bytes in
            // chronological order.
            File older = new File(parentDir, fileName + ".1");
            File current = new File(parentDir, fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            appendFileBytes(older, out);
            appendFileBytes(current, out);
            byte[] all = out.toByteArray();
            if (all.length == 0) {
                return "";
            }
            if (all.length <= maxBytes) {
                // trim drops the trailing newline that every append writes.
                return sanitizeText(new String(all, StandardCharsets.UTF_8)).trim();
            }
            // Skips forward to just past the next newline so the kept text starts on a line
            // boundary and never splits a UTF-8 sequence. With 1000 bytes and maxBytes 300,
            // scanning starts at 700; if the next newline is at 712, bytes 713 to 999 are kept. If
            // no newline follows, only the marker remains.
            int start = all.length - maxBytes;
            while (start < all.length && all[start] != '\n') {
                start++;
            }
            if (start < all.length) {
                start++;
            }
            return "... (truncated earlier persisted logs) ...\n"
                    + sanitizeText(new String(all, start, all.length - start,
                    StandardCharsets.UTF_8)).trim();
        }
    }

    // ---- Support-report broadcast dump -----------------------------------

    /**
     * Registers, once per process, a {@link BroadcastReceiver} that responds to
     * {@code DUMP_LOGS} broadcasts by pushing the in-memory ring to the module's
     * content provider.
     *
     * @param ctx        any context; application context is used internally
     * @param procLabel  label reported to the provider with the dump
     * @return {@code false} if the arguments are invalid or receiver registration failed
     */
    static boolean installDumpReceiverOnce(@Nullable Context ctx, @Nullable String procLabel) {
        if (ctx == null || procLabel == null || procLabel.isEmpty()) {
            return false;
        }
        synchronized (DUMP_LOCK) {
            // Returns true without registering again. The flag is set only after a successful
            // registration, so a failed attempt can be retried by a later call.
            if (sDumpReceiverInstalled) {
                return true;
            }
            // The application context is preferred so the receiver is not tied to a short-lived
            // component; if it is null, the given context is used instead.
            Context app = ctx.getApplicationContext();
            if (app == null) {
                app = ctx;
            }
            final Context appCtx = app;
            try {
                // The receiver is registered as exported so broadcasts from other processes reach
                // it, and it hands the context captured here to the handler.
                IntentFilter filter = new IntentFilter("io.github.fensavo.hyperdigest.DUMP_LOGS");
                appCtx.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context recvCtx, Intent intent) {
                        handleDumpBroadcast(appCtx, intent, procLabel);
                    }
                }, filter, Context.RECEIVER_EXPORTED);
                sDumpReceiverInstalled = true;
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * Handles a {@code DUMP_LOGS} broadcast carrying a request id, at most once
     * per {@link #DUMP_COOLDOWN_MS}.
     */
    @VisibleForTesting
    static void handleDumpBroadcast(@Nullable Context ctx, @Nullable Intent intent,
                                    @Nullable String procLabel) {
        if (ctx == null || intent == null) {
            return;
        }
        if (!"io.github.fensavo.hyperdigest.DUMP_LOGS".equals(intent.getAction())) {
            return;
        }
        // The request id must be 1 to 64 characters; it is sent back to the provider unchanged.
        final String requestId = intent.getStringExtra("localai_log_request_id");
        if (requestId == null || requestId.isEmpty() || requestId.length() > 64) {
            return;
        }

        final long now = SystemClock.elapsedRealtime();
        final ExecutorService exec;
        synchronized (DUMP_LOCK) {
            // The cooldown is stamped before any work is queued, so even a dump that later fails
            // blocks the next one: a second broadcast 1000 ms after the first is dropped.
            if (now - sLastDumpElapsedMs < DUMP_COOLDOWN_MS) {
                return;
            }
            sLastDumpElapsedMs = now;
            // Dump work runs on its own daemon thread, separate from the file writer, so a slow
            // provider call does not hold up log appends.
            if (sDumpExecutor == null) {
                sDumpExecutor = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "LocalAiNotif-log-dump");
                    t.setDaemon(true);
                    return t;
                });
            }
            exec = sDumpExecutor;
        }

        // Capture the snapshot on the caller's thread; the provider call runs off-thread.
        final Snapshot snap = snapshot();
        final Context app = ctx.getApplicationContext();
        final Context appCtx = app != null ? app : ctx;
        // A missing label falls back to the process name set by initProcess.
        final String procForReport = procLabel == null || procLabel.isEmpty()
                ? snap.processName : procLabel;
        exec.execute(() -> pushSnapshotToProvider(appCtx, requestId, procForReport, snap));
    }

    private static void pushSnapshotToProvider(@NonNull Context ctx,
                                               @NonNull String requestId,
                                               @NonNull String procLabel,
                                               @NonNull Snapshot snap) {
        // The provider is called with method report_process_logs, the label as its string
        // argument, and every snapshot field in extras.
        final Uri authority = Uri.parse("content://io.github.fensavo.hyperdigest.provider");
        final Bundle extras = new Bundle();
        extras.putString("log_request_id", requestId);
        extras.putString("log_process", procLabel);
        extras.putInt("log_pid", snap.pid);
        extras.putInt("log_entries", snap.entryCount);
        extras.putInt("log_dropped", snap.droppedCount);
        extras.putString("log_text", snap.text);
        // Makes at most two calls, 150 ms apart. A null reply counts as a failure just like an
        // exception, and after the second failure the snapshot is discarded.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                Bundle reply = ctx.getContentResolver().call(
                        authority, "report_process_logs", procLabel, extras);
                if (reply != null) {
                    return;
                }
            } catch (Throwable ignored) {
            }
            if (attempt == 0) {
                try {
                    Thread.sleep(150L);
                } catch (InterruptedException e) {
                    // An interrupt during the pause restores the interrupt flag and gives up
                    // without making the second attempt.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Redacts classify titles and notification-key tags in one log line.
     * Applied before ring + disk append and in {@link #readPersistedLogs}.
     */
    @NonNull
    static String sanitizeLine(@Nullable String line) {
        if (line == null || line.isEmpty()) {
            return "";
        }
        String out = line;
        // Cheap substring checks skip the regexes on lines that cannot match.
        if (out.contains("classify ") && out.contains("title=")) {
            out = CLASSIFY_TITLE_PATTERN.matcher(out).replaceFirst("$1<redacted>");
        }
        if (out.indexOf('|') >= 0) {
            // Redacts the tag segment of notification keys: "0|com.example.app|42|mytag|10123"
            // becomes "0|com.example.app|42|<redacted>|10123". A tag that is literally null is
            // left alone, and the package part must contain at least one dot.
            out = SBN_KEY_TAG_PATTERN.matcher(out).replaceAll("$1<redacted>$3");
        }
        return out;
    }

    /** Applies {@link #sanitizeLine} to each line of a multi-line log string. */
    @NonNull
    static String sanitizeText(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Both redactions need either "title=" or a '|', so text with neither is returned without
        // being split.
        if (!text.contains("title=") && text.indexOf('|') < 0) {
            return text;
        }
        // The -1 limit keeps trailing empty pieces, so a trailing newline survives the rebuild.
        String[] lines = text.split("\n", -1);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(sanitizeLine(lines[i]));
        }
        return sb.toString();
    }

    /**
     * Formats one entry as {@code "timestamp pid tid level tag: message"},
     * followed by a bounded stack trace when a throwable is given.
     */
    @VisibleForTesting
    @NonNull
    static String formatLine(int level, @Nullable String tag, @Nullable String msg, @Nullable Throwable t) {
        String ts;
        try {
            ts = LocalDateTime.now().format(TS_FMT);
        } catch (Throwable ex) {
            ts = "00-00 00:00:00.000";
        }
        // A null or empty tag falls back to a default tag.
        final String safeTag = tag == null || tag.isEmpty() ? "LocalAiNotif" : tag;
        String safeMsg = safeMsg(msg);
        // Redaction runs before truncation, so a cut cannot hide a title or key tag from the
        // patterns. Carriage returns become spaces but newlines are kept, so one entry may span
        // several lines.
        safeMsg = sanitizeText(safeMsg).replace('\r', ' ');
        // A 1500-character message keeps its first 1024 characters plus one ellipsis character,
        // 1025 in all.
        if (safeMsg.length() > MAX_LINE_CHARS) {
            safeMsg = safeMsg.substring(0, MAX_LINE_CHARS) + "\u2026";
        }
        final StringBuilder sb = new StringBuilder(safeMsg.length() + 64);
        sb.append(ts).append(' ')
                .append(safePid()).append(' ')
                .append(safeTid()).append(' ')
                .append(levelChar(level)).append(' ')
                .append(safeTag).append(": ")
                .append(safeMsg);
        if (t != null) {
            appendStackTrace(sb, t);
        }
        return sb.toString();
    }

    /**
     * Appends the sanitized printStackTrace output, causes included, one indented line at a time
     * within both caps. For example, 30 lines of 100 characters give 24 lines (2400 characters)
     * and "... (6 more lines)"; with 150-character lines the trace stops after 18 lines (2700),
     * because the 19th would reach 2850.
     */
    private static void appendStackTrace(@NonNull StringBuilder sb, @NonNull Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            String trace = sanitizeText(sw.toString()).replace("\r\n", "\n").replace('\r', '\n');
            String[] lines = trace.split("\n");
            int emit = Math.min(lines.length, MAX_STACK_LINES);
            int chars = 0;
            for (int i = 0; i < emit; i++) {
                String line = lines[i];
                if (chars + line.length() > MAX_STACK_CHARS) {
                    sb.append("\n    ... (stack trace truncated)");
                    return;
                }
                sb.append("\n    ").append(line);
                chars += line.length();
            }
            if (lines.length > emit) {
                sb.append("\n    ... (").append(lines.length - emit).append(" more lines)");
            }
        } catch (Throwable ex) {
            // If printing the trace fails, only the exception's class name is appended.
            sb.append("\n    ").append(t.getClass().getName());
        }
    }

    /**
     * Runs on the writer thread and holds FILE_LOCK across rotation and append, so
     * readPersistedLogs cannot read between the rename and the write.
     */
    private static void appendToFileLocked(@NonNull File dir, @NonNull String name,
                                           @NonNull String line) {
        synchronized (FILE_LOCK) {
            try {
                // Gives up only when the directory is missing, cannot be created and still is not
                // a directory, which covers another thread or process creating it first.
                if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
                    return;
                }
                File target = new File(dir, name);
                byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
                // Rotation happens before the write that would cross 256 KiB. A 262,100-byte file
                // plus a 100-byte line exceeds 262,144, so the file becomes the .1 backup and the
                // line starts a fresh file. If the rename fails, the current file is deleted
                // instead, so disk use stays near two files' worth.
                if (target.exists() && target.length() + bytes.length > MAX_LOG_FILE_BYTES) {
                    File prev = new File(dir, name + ".1");
                    if (prev.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        prev.delete();
                    }
                    if (!target.renameTo(prev)) {
                        //noinspection ResultOfMethodCallIgnored
                        target.delete();
                    }
                }
                // The stream is opened in append mode and closed after each line, so every entry
                // is handed to the file as soon as the writer processes it.
                try (FileOutputStream fos = new FileOutputStream(target, true)) {
                    fos.write(bytes);
                }
            } catch (Throwable ignored) {
                // Disk persistence is best-effort; never fail the logging call.
            }
        }
    }

    /**
     * Copies a whole file into out; a missing path or a read error leaves out holding whatever was
     * copied so far.
     */
    private static void appendFileBytes(@Nullable File f, @NonNull ByteArrayOutputStream out) {
        if (f == null || !f.isFile()) {
            return;
        }
        byte[] buf = new byte[8192];
        try (FileInputStream fis = new FileInputStream(f)) {
            int n;
            while ((n = fis.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException ignored) {
        }
    }

    // ---- Small helpers ------------------------------------------------------

    private static int safePid() {
        try {
            return android.os.Process.myPid();
        } catch (Throwable t) {
            return 0;
        }
    }

    private static long safeTid() {
        try {
            return android.os.Process.myTid();
        } catch (Throwable t) {
            // The fallback is the Java thread id, which is a different number from the kernel
            // thread id returned by myTid.
            return Thread.currentThread().getId();
        }
    }

    private static String safeMsg(@Nullable String msg) {
        if (msg == null) {
            return "";
        }
        return msg;
    }

    /**
     * Maps android.util.Log levels to one letter; any unknown level prints as I.
     */
    private static char levelChar(int level) {
        switch (level) {
            case Log.VERBOSE: return 'V';
            case Log.DEBUG:   return 'D';
            case Log.INFO:    return 'I';
            case Log.WARN:    return 'W';
            case Log.ERROR:   return 'E';
            case Log.ASSERT:  return 'A';
            default:          return 'I';
        }
    }

    /** Point-in-time capture of the in-memory ring (same text written to disk). */
    static final class Snapshot {
        /**
         * The process name set by initProcess when the snapshot was taken; the dump may report a
         * different label.
         */
        final String processName;
        final int pid;
        /**
         * Number of entries in text, never more than MAX_RING_ENTRIES.
         */
        final int entryCount;
        final int droppedCount;
        /**
         * Ring entries joined with newlines, oldest first, with no trailing newline.
         */
        final String text;

        Snapshot(String processName, int pid, int entryCount, int droppedCount, String text) {
            this.processName = processName;
            this.pid = pid;
            this.entryCount = entryCount;
            this.droppedCount = droppedCount;
            this.text = text;
        }
    }
}
