/*
 * Keeps generation requests in a private SQLite table and hands them to one external worker
 * process under time-limited leases. enqueueAndAwait inserts a pending row, then blocks, rereading
 * the row until it reaches a terminal state or its time runs out. The worker claims the oldest
 * pending row, renews its lease and then completes, fails or releases it; each of these calls must
 * present the lease token issued by its claim. Before these worker writes, expired deadlines and
 * lapsed leases are resolved in the database, and finished rows are signalled to waiters through a
 * per-id WaitSlot. Worker liveness and model status come from an in-memory revision handshake held
 * in WorkerSession, guarded by the broker's monitor.
 */
package io.github.fensavo.hyperdigest;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Durable, crash-recoverable request queue for the MiMo worker, kept in a
 * private SQLite database.
 *
 * <p>Terminal rows have their prompt and request JSON scrubbed and are pruned
 * after a short retention period.</p>
 *
 * <p>Only a system-installed Xiaomi AIService may call the worker methods
 * (claim, renew, complete, fail, release).</p>
 */
public final class MiMoBroker {
    private static final String TAG = "LocalAiNotif-MiMo";
    private static final String DB_NAME = "mimo_broker.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "requests";

    /**
     * Column names of the single requests table; every SQL string below is assembled from these,
     * so a rename here must match the schema built in Store.onCreate.
     */
    private static final String COL_ID = "id";
    private static final String COL_HASH = "request_hash";
    private static final String COL_PROMPT = "prompt";
    private static final String COL_JSON = "request_json";
    private static final String COL_STATE = "state";
    private static final String COL_RESULT = "result";
    private static final String COL_ERROR = "error";
    private static final String COL_WORKER = "worker";
    private static final String COL_TOKEN = "lease_token";
    private static final String COL_LEASE_UNTIL = "lease_until";
    private static final String COL_DEADLINE = "deadline_at";
    private static final String COL_ATTEMPTS = "attempts";
    private static final String COL_CREATED = "created_at";
    private static final String COL_UPDATED = "updated_at";

    /**
     * Each claim increments attempts, and attempts are never decremented, so a row is handed out
     * at most three times before lease expiry or release turns it into a failed row.
     */
    private static final int MAX_ATTEMPTS = 3;
    /** Terminal rows stay long enough for a retried synchronous call to see the result, then disappear. */
    private static final long TERMINAL_RETENTION_MS = 10L * 60L * 1000L;
    /**
     * A worker report older than this, measured on the elapsed-realtime clock, makes statusAt
     * answer "disconnected".
     */
    private static final long WORKER_READY_WINDOW_MS = 15_000L;
    /**
     * Upper bound on one sleep in await, so a missed signal delays a waiter by at most about a
     * second before it rereads the row.
     */
    private static final long WAIT_RECHECK_MS = 1_000L;
    /** Upper bound on callers blocked in enqueueAndAwait at the same time. */
    private static final int MAX_SYNCHRONOUS_WAITERS = 4;

    private final Context context;
    private final Store store;
    /**
     * One WaitSlot per request id with at least one synchronous waiter; entries are reference
     * counted so that callers sharing a stable id share one slot.
     */
    private final ConcurrentHashMap<String, WaitSlot> waiters = new ConcurrentHashMap<>();
    /**
     * Fair semaphore, but it is only used with tryAcquire, so a fifth concurrent caller is refused
     * at once instead of queueing.
     */
    private final Semaphore synchronousWaiters = new Semaphore(MAX_SYNCHRONOUS_WAITERS, true);
    /**
     * Mutated only under this broker's monitor: configure, modelStatus and the synchronized block
     * in handleWorkerCall.
     */
    private final WorkerSession session = new WorkerSession();

    public MiMoBroker(Context context) {
        if (context == null) throw new IllegalArgumentException("context == null");
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.store = new Store(this.context);
        // Opens, and on first run creates, the database at construction, so the onCreate schema or
        // the onUpgrade exception is hit here rather than inside the first request.
        this.store.getWritableDatabase();
    }

    /**
     * Delegates entirely to MiMoProtocol.isWorkerMethod.
     */
    public boolean handles(String method) {
        return MiMoProtocol.isWorkerMethod(method);
    }

    /**
     * Synchronized so that a revision change cannot interleave with a worker report or a claim
     * that is checking the revision.
     */
    synchronized void configure(boolean enabled, boolean forceRestart) {
        session.configure(enabled, forceRestart);
    }

    /**
     * Uses elapsedRealtime, so the freshness window is not affected by changes to the wall clock.
     */
    synchronized String modelStatus() {
        return session.statusAt(SystemClock.elapsedRealtime());
    }

    /**
     * Dispatches a worker call after the caller check; a SecurityException propagates to the
     * caller rather than being turned into an error bundle.
     */
    public Bundle handleWorkerCall(String method, String arg, Bundle request) {
        enforceAiServiceCaller();
        synchronized (this) {
            // Every worker call with the current revision refreshes lastContact and the reported
            // model status, whatever its method; a stale or missing revision is ignored and leaves
            // the session unchanged.
            boolean contactUpdated = session.report(
                    string(request, "mimoRevision"),
                    string(request, "mimoModelStatus"),
                    SystemClock.elapsedRealtime());
            // A claim is also the worker's startup/reconnect handshake. Never
            // treat it as permission to enter the worker loop unless it carries
            // the current revision of this enabled in-memory session.
            if ("mimoWorkerStatus".equals(method) || (!contactUpdated && "claim".equals(method))) {
                // Returning the live enabled flag and revision lets a worker with a stale revision
                // resynchronise and repeat the claim with the value it just received.
                Bundle response = ok();
                response.putBoolean("mimoEnabled", session.enabled);
                response.putString("mimoRevision", session.revision);
                return response;
            }
            // Claim runs while holding the monitor so it cannot overlap configure; the other
            // worker methods run outside it and rely on the token and state guards in their SQL.
            if ("claim".equals(method)) return claimTrusted(arg, request);
        }
        if ("renew".equals(method)) return renewTrusted(request);
        if ("complete".equals(method)) return finishTrusted(true, arg, request);
        if ("fail".equals(method)) return finishTrusted(false, arg, request);
        if ("release".equals(method)) return releaseTrusted(request);
        return error("unknown MiMo worker method");
    }

    public Bundle claim(String worker, Bundle request) {
        // Routed through handleWorkerCall so the revision handshake applies; the other public
        // worker entry points below perform only the caller check and never consult the session.
        return handleWorkerCall("claim", worker, request);
    }

    public Bundle renew(Bundle request) {
        enforceAiServiceCaller();
        return renewTrusted(request);
    }

    public Bundle complete(String payload, Bundle request) {
        enforceAiServiceCaller();
        return finishTrusted(true, payload, request);
    }

    public Bundle fail(String payload, Bundle request) {
        enforceAiServiceCaller();
        return finishTrusted(false, payload, request);
    }

    public Bundle release(Bundle request) {
        enforceAiServiceCaller();
        return releaseTrusted(request);
    }

    public Bundle enqueueAndAwait(String systemPrompt,
                                  String userPrompt,
                                  double temperature,
                                  int maxTokens,
                                  boolean enableThinking,
                                  long waitMs) {
        // A null stable id makes the full overload generate a random UUID, so each call becomes a
        // new row that no retry can join.
        return enqueueAndAwait(systemPrompt, userPrompt, temperature, maxTokens,
                enableThinking, waitMs, null);
    }

    public Bundle enqueueAndAwait(String systemPrompt,
                                  String userPrompt,
                                  double temperature,
                                  int maxTokens,
                                  boolean enableThinking,
                                  long waitMs,
                                  String stableRequestId) {
        // Cheap checks come before taking a semaphore permit; only a reported "unavailable" status
        // is refused here, while "disconnected" or "checking" still enqueue and wait for a worker.
        String validationError = validateGeneration(systemPrompt, userPrompt, temperature, maxTokens);
        if (validationError != null) return error(validationError);
        if ("unavailable".equals(modelStatus())) {
            return error(MiMoProtocol.modelDescription("unavailable"));
        }
        // The permit is released in the outer finally on every return path below, including the
        // early validation errors.
        if (!synchronousWaiters.tryAcquire()) {
            return error("too many concurrent MiMo requests");
        }
        try {
            if (stableRequestId != null && !stableRequestId.isEmpty()
                    && !MiMoProtocol.validId(stableRequestId)) {
                return error("invalid stable request id");
            }
            long timeout = MiMoProtocol.clampWaitMs(waitMs);
            long now = System.currentTimeMillis();
            // The deadline is wall-clock time because it is stored in the row and compared with
            // the worker's System.currentTimeMillis values; safeAdd keeps a huge clamped wait from
            // wrapping negative.
            long deadline = safeAdd(now, timeout);
            String id = stableRequestId == null || stableRequestId.isEmpty()
                    ? UUID.randomUUID().toString()
                    : stableRequestId;
            String requestJson;
            String requestHash;
            try {
                // The user prompt is kept out of this JSON and stored in its own column; the
                // worker receives both as "text" and "json" in the claim response.
                requestJson = new JSONObject()
                        .put("temperature", temperature)
                        .put("maxTokens", maxTokens)
                        .put("enableThinking", enableThinking)
                        .put("systemPrompt", systemPrompt)
                        .toString();
                if (requestJson.length() > 65536) {
                    return error("request json too large");
                }
                // The hash covers every generation input, including the user prompt, so a later
                // call with the same stable id can be checked against this row.
                requestHash = requestHash(systemPrompt, userPrompt, temperature,
                        maxTokens, enableThinking);
            } catch (JSONException | NoSuchAlgorithmException e) {
                Log.e(TAG, "Cannot encode MiMo generation request", e);
                return error("cannot encode request");
            }

            // The slot is taken before the row exists, so a worker finishing quickly after the
            // insert signals a slot that this caller is already registered on.
            WaitSlot slot = acquireWaitSlot(id);
            try {
                SQLiteDatabase db = store.getWritableDatabase();
                ContentValues insert = new ContentValues();
                insert.put(COL_ID, id);
                insert.put(COL_HASH, requestHash);
                insert.put(COL_PROMPT, userPrompt);
                insert.put(COL_JSON, requestJson);
                insert.put(COL_STATE, "pending");
                insert.put(COL_LEASE_UNTIL, 0L);
                insert.put(COL_DEADLINE, deadline);
                insert.put(COL_ATTEMPTS, 0);
                insert.put(COL_CREATED, now);
                insert.put(COL_UPDATED, now);
                // CONFLICT_IGNORE makes a duplicate id return -1 instead of throwing, which is how
                // a retried stable id is detected.
                long inserted = db.insertWithOnConflict(
                        TABLE, null, insert, SQLiteDatabase.CONFLICT_IGNORE);
                if (inserted < 0) {
                    // A retry with the same id and hash either gets the stored terminal result
                    // right away or falls through to await and shares the running row with the
                    // first caller.
                    Job existing = readJob(db, id);
                    if (existing == null) {
                        return error("request id collision");
                    }
                    if (!requestHash.equals(existing.requestHash)) {
                        return error("stable request id reused with different request");
                    }
                    if (MiMoProtocol.isTerminalState(existing.state)) {
                        return resultBundle(existing);
                    }
                } else {
                    // Old terminal rows are pruned only when a new row is inserted, not when an
                    // existing id is joined.
                    prune(db, now);
                }
                return await(id, slot, timeout);
            } catch (RuntimeException e) {
                Log.e(TAG, "MiMo enqueue/wait failed", e);
                return error("broker unavailable");
            } finally {
                releaseWaitSlot(id, slot);
            }
        } finally {
            synchronousWaiters.release();
        }
    }

    private Bundle await(String id, WaitSlot slot, long timeoutMs) {
        // Two budgets apply: this caller's own wait on the elapsed clock, and the row's stored
        // wall-clock deadline, which may be shorter when this caller joined a row made by an
        // earlier call.
        long elapsedDeadline = safeAdd(SystemClock.elapsedRealtime(), timeoutMs);
        // The generation is read before the first database read, so a signal that arrives between
        // that read and the sleep changes the generation and awaitChange returns at once instead
        // of missing it.
        long seen = slot.version();
        while (true) {
            SQLiteDatabase db = store.getReadableDatabase();
            Job job = readJob(db, id);
            if (job == null) return error("request disappeared");
            if (MiMoProtocol.isTerminalState(job.state)) return resultBundle(job);
            long now = System.currentTimeMillis();
            // For example, a caller joining with 5000 ms left on its own budget but only 2000 ms
            // until the row's deadline sleeps in slices of at most 1000 ms and stops after about
            // 2000 ms.
            long remaining = Math.min(elapsedDeadline - SystemClock.elapsedRealtime(),
                    job.deadlineAt - now);
            if (remaining <= 0) {
                // expireOne changes the row only if its stored deadline has passed, so when only
                // this caller's budget ran out the row stays live and its current state is
                // returned with the timeout.
                expireOne(id, now, "request timed out");
                // Rereads the row so that a result committed just before expiry, or the failure
                // expireOne has just written, is returned instead of a bare timeout.
                Job finalJob = readJob(store.getReadableDatabase(), id);
                if (finalJob != null && MiMoProtocol.isTerminalState(finalJob.state)) {
                    return resultBundle(finalJob);
                }
                Bundle timeout = error("request wait timed out");
                timeout.putString("requestId", id);
                timeout.putString("state", job.state);
                return timeout;
            }
            try {
                seen = slot.awaitChange(seen, Math.min(remaining, WAIT_RECHECK_MS));
            } catch (InterruptedException e) {
                // The interrupt flag is restored so code further up the caller's thread can still
                // see it; the row itself is left as it is.
                Thread.currentThread().interrupt();
                Bundle interrupted = error("request wait interrupted");
                interrupted.putString("requestId", id);
                interrupted.putString("state", job.state);
                return interrupted;
            }
        }
    }

    private Bundle claimTrusted(String defaultWorker, Bundle args) {
        // The worker name is taken from the bundle, then from the method argument, then defaults
        // to "ai-service", and is trimmed before the 128-character limit is checked.
        String worker = string(args, "worker");
        if (worker == null || worker.trim().isEmpty()) {
            worker = defaultWorker;
        }
        if (worker == null || worker.trim().isEmpty()) worker = "ai-service";
        worker = worker.trim();
        if (worker.length() > 128) return error("worker name too large");
        String requestId = string(args, "requestId");
        // An empty requestId means any pending row; a non-empty one must pass MiMoProtocol.validId
        // and limits the claim to that row.
        if (requestId != null && !requestId.isEmpty() && !MiMoProtocol.validId(requestId)) {
            return error("invalid request id");
        }
        long requestedLease = args != null
                ? args.getLong("leaseMs", 120000L)
                : 120000L;
        long lease = MiMoProtocol.clampLeaseMs(requestedLease);
        long now = System.currentTimeMillis();

        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            // Running maintenance inside the same transaction first means a row whose lease just
            // lapsed is already back in pending and can be claimed by this very call.
            maintainLocked(db, now);
            // Only rows that are pending, not yet past their deadline and below the attempt limit
            // are eligible; the oldest by created_at is taken first.
            String where = COL_STATE + "=? AND " + COL_DEADLINE + ">? AND " + COL_ATTEMPTS + "<?";
            String[] params = {
                    "pending",
                    Long.toString(now),
                    Integer.toString(MAX_ATTEMPTS)};
            if (requestId != null && !requestId.isEmpty()) {
                where += " AND " + COL_ID + "=?";
                params = new String[] {
                        "pending",
                        Long.toString(now),
                        Integer.toString(MAX_ATTEMPTS),
                        requestId};
            }
            cursor = db.query(TABLE,
                    new String[] {COL_ID, COL_PROMPT, COL_JSON, COL_ATTEMPTS,
                            COL_CREATED, COL_DEADLINE},
                    where, params, null, null, COL_CREATED + " ASC", "1");
            if (!cursor.moveToFirst()) {
                db.setTransactionSuccessful();
                Bundle empty = ok();
                empty.putBoolean("found", false);
                return empty;
            }
            String id = cursor.getString(0);
            String prompt = cursor.getString(1);
            String requestJson = cursor.isNull(2) ? null : cursor.getString(2);
            // Attempts count claims, so a row that has never been claimed becomes attempt 1 here.
            int attempts = cursor.getInt(3) + 1;
            long createdAt = cursor.getLong(4);
            long deadline = cursor.getLong(5);
            // A fresh token per claim means a worker still holding the token from an earlier lease
            // on this row can no longer renew, finish or release it.
            String token = UUID.randomUUID().toString();
            ContentValues update = new ContentValues();
            update.put(COL_STATE, "running");
            update.put(COL_WORKER, worker);
            update.put(COL_TOKEN, token);
            // For example, now 1000 with a 120000 ms lease and a deadline of 60000 gives
            // lease_until 60000, so a lease never outlives the request's deadline.
            update.put(COL_LEASE_UNTIL, Math.min(safeAdd(now, lease), deadline));
            update.put(COL_ATTEMPTS, attempts);
            update.put(COL_UPDATED, now);
            int updated = db.update(TABLE, update, COL_ID + "=? AND " + COL_STATE + "=?",
                    new String[] {id, "pending"});
            // Returning without setTransactionSuccessful makes endTransaction roll back this claim
            // together with the maintenance updates made earlier in the transaction.
            if (updated != 1) return error("claim race");
            db.setTransactionSuccessful();
            Bundle response = ok();
            response.putBoolean("found", true);
            response.putString("requestId", id);
            response.putString("leaseToken", token);
            response.putString("text", prompt);
            response.putString("json", requestJson);
            response.putString("state", "running");
            response.putString("worker", worker);
            response.putInt("attempts", attempts);
            response.putLong("createdAt", createdAt);
            response.putLong("updatedAt", now);
            response.putLong("deadlineAt", deadline);
            return response;
        } catch (RuntimeException e) {
            Log.e(TAG, "MiMo claim failed", e);
            return error("broker unavailable");
        } finally {
            if (cursor != null) cursor.close();
            db.endTransaction();
        }
    }

    private Bundle renewTrusted(Bundle args) {
        String id = string(args, "requestId");
        String token = string(args, "leaseToken");
        // Both id and token must pass MiMoProtocol.validId; a null from a missing key is handed to
        // validId unchanged.
        if (!MiMoProtocol.validId(id) || !MiMoProtocol.validId(token)) {
            return error("missing lease");
        }
        long requestedLease = args != null
                ? args.getLong("leaseMs", 120000L)
                : 120000L;
        long lease = MiMoProtocol.clampLeaseMs(requestedLease);
        long now = System.currentTimeMillis();
        SQLiteDatabase db = store.getWritableDatabase();
        // Maintenance runs in its own transaction, so a lease that has already lapsed is requeued
        // or failed before the renewal is tried and then cannot be revived.
        maintain(db, now);
        // A missing row or a wrong token gives -1, which always counts as expired here; expireOne
        // then changes nothing unless the row's own deadline has passed, and the worker is told
        // found=false.
        long deadline = readDeadline(db, id, token);
        if (deadline <= now) {
            expireOne(id, now, "request timed out");
            Bundle expired = ok();
            expired.putBoolean("found", false);
            return expired;
        }
        ContentValues values = new ContentValues();
        values.put(COL_LEASE_UNTIL, Math.min(safeAdd(now, lease), deadline));
        values.put(COL_UPDATED, now);
        // The guard repeats the state, token, lease and deadline checks, so a row changed by
        // another thread since readDeadline is left alone and found=false is reported.
        int updated = db.update(TABLE, values,
                COL_ID + "=? AND " + COL_STATE + "=? AND " + COL_TOKEN + "=? AND "
                        + COL_LEASE_UNTIL + ">? AND " + COL_DEADLINE + ">?",
                new String[] {id, "running", token,
                        Long.toString(now), Long.toString(now)});
        Bundle response = ok();
        response.putBoolean("found", updated == 1);
        return response;
    }

    private Bundle finishTrusted(boolean success, String fallbackPayload, Bundle args) {
        String id = string(args, "requestId");
        String token = string(args, "leaseToken");
        // The payload comes from the bundle's "result" or "error" key, then from the method
        // argument, and an absent payload is stored as an empty string.
        String payload = string(args, success ? "result" : "error");
        if (payload == null) payload = fallbackPayload;
        if (!MiMoProtocol.validId(id) || !MiMoProtocol.validId(token)) {
            return error("missing lease");
        }
        if (payload == null) payload = "";
        if (payload.length() > 1048576) {
            return error("result too large");
        }
        long now = System.currentTimeMillis();
        SQLiteDatabase db = store.getWritableDatabase();
        // Maintenance first: if this lease lapsed, the row is already back in pending or failed,
        // the guarded update below matches nothing, and the late result is not stored.
        maintain(db, now);
        ContentValues values = new ContentValues();
        values.put(COL_STATE, success ? "done" : "failed");
        // The prompt and request JSON are emptied in the same update that makes the row terminal.
        scrubTerminalInput(values);
        if (success) {
            values.put(COL_RESULT, payload);
            values.putNull(COL_ERROR);
        } else {
            values.put(COL_ERROR, payload);
            values.putNull(COL_RESULT);
        }
        values.putNull(COL_TOKEN);
        values.put(COL_LEASE_UNTIL, 0L);
        values.put(COL_UPDATED, now);
        int updated = db.update(TABLE, values,
                COL_ID + "=? AND " + COL_STATE + "=? AND " + COL_TOKEN + "=? AND "
                        + COL_DEADLINE + ">?",
                new String[] {id, "running", token, Long.toString(now)});
        Bundle response = ok();
        response.putBoolean("found", updated == 1);
        // The response still carries ok=true when the lease was lost; the worker has to check
        // found or the error string.
        if (updated != 1) response.putString("error", "lease no longer owns request");
        // Only a successful transition wakes waiters; on a miss there is nothing new for them to
        // read.
        if (updated == 1) signal(id);
        return response;
    }

    private Bundle releaseTrusted(Bundle args) {
        String id = string(args, "requestId");
        String token = string(args, "leaseToken");
        if (!MiMoProtocol.validId(id) || !MiMoProtocol.validId(token)) {
            return error("missing lease");
        }
        long now = System.currentTimeMillis();
        SQLiteDatabase db = store.getWritableDatabase();
        boolean signal = false;
        Cursor cursor = null;
        db.beginTransaction();
        try {
            maintainLocked(db, now);
            cursor = db.query(TABLE, new String[] {COL_ATTEMPTS, COL_DEADLINE},
                    COL_ID + "=? AND " + COL_STATE + "=? AND " + COL_TOKEN + "=?",
                    new String[] {id, "running", token},
                    null, null, null, "1");
            if (!cursor.moveToFirst()) {
                db.setTransactionSuccessful();
                Bundle missing = ok();
                missing.putBoolean("found", false);
                return missing;
            }
            int attempts = cursor.getInt(0);
            long deadline = cursor.getLong(1);
            ContentValues values = new ContentValues();
            // Release does not refund the claim's attempt: for example, releasing a third claim
            // (attempts 3) fails the row with "worker retry limit exceeded" instead of requeueing
            // it.
            if (deadline <= now || attempts >= MAX_ATTEMPTS) {
                values.put(COL_STATE, "failed");
                scrubTerminalInput(values);
                values.put(COL_ERROR, deadline <= now
                        ? "request timed out"
                        : "worker retry limit exceeded");
                values.putNull(COL_RESULT);
                signal = true;
            } else {
                values.put(COL_STATE, "pending");
                values.putNull(COL_WORKER);
            }
            values.putNull(COL_TOKEN);
            values.put(COL_LEASE_UNTIL, 0L);
            values.put(COL_UPDATED, now);
            int updated = db.update(TABLE, values,
                    COL_ID + "=? AND " + COL_STATE + "=? AND " + COL_TOKEN + "=?",
                    new String[] {id, "running", token});
            db.setTransactionSuccessful();
            Bundle response = ok();
            response.putBoolean("found", updated == 1);
            return response;
        } finally {
            if (cursor != null) cursor.close();
            db.endTransaction();
            // The signal is sent after endTransaction, so a woken waiter that rereads the row sees
            // the committed failure.
            if (signal) signal(id);
        }
    }

    private void enforceAiServiceCaller() {
        int uid = Binder.getCallingUid();
        // resolveAiServiceUid returns -1 on any failure, and the uid < 0 test keeps that value
        // from ever matching a caller.
        if (uid < 0 || uid != resolveAiServiceUid()) {
            throw new SecurityException("Caller is not Xiaomi AIService");
        }
    }

    private int resolveAiServiceUid() {
        try {
            // The package is looked up on every call rather than cached, so a reinstall that
            // changes the package's uid is picked up by the next check.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo("com.xiaomi.aiservice", 0);
            // A package that is installed but lacks FLAG_SYSTEM gets -1, so no caller matches it.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) return -1;
            return info.uid;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log.w(TAG, "Xiaomi AIService UID is unavailable");
            return -1;
        }
    }

    /**
     * For callers that are not already inside a transaction; claimTrusted and releaseTrusted call
     * maintainLocked inside their own.
     */
    private void maintain(SQLiteDatabase db, long now) {
        db.beginTransaction();
        try {
            maintainLocked(db, now);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Three passes run in a fixed order, then pruning. Rows past their deadline fail first,
     * whatever their lease, so a timed-out row is never requeued. Lapsed leases at the attempt
     * limit fail next, and only the remaining lapsed leases return to pending with their attempt
     * count kept. The lease_until > 0 test skips pending rows, whose lease is 0. For example, a
     * lapsed lease with attempts 2 becomes pending; its next claim makes 3, and if that lease
     * lapses too the row fails.
     */
    private void maintainLocked(SQLiteDatabase db, long now) {
        ContentValues expired = new ContentValues();
        expired.put(COL_STATE, "failed");
        scrubTerminalInput(expired);
        expired.put(COL_ERROR, "request timed out");
        expired.putNull(COL_RESULT);
        expired.putNull(COL_TOKEN);
        expired.put(COL_LEASE_UNTIL, 0L);
        expired.put(COL_UPDATED, now);
        db.update(TABLE, expired, COL_STATE + " IN (?,?) AND " + COL_DEADLINE + "<=?",
                new String[] {"pending", "running",
                        Long.toString(now)});

        ContentValues exhausted = new ContentValues();
        exhausted.put(COL_STATE, "failed");
        scrubTerminalInput(exhausted);
        exhausted.put(COL_ERROR, "worker retry limit exceeded");
        exhausted.putNull(COL_RESULT);
        exhausted.putNull(COL_TOKEN);
        exhausted.put(COL_LEASE_UNTIL, 0L);
        exhausted.put(COL_UPDATED, now);
        db.update(TABLE, exhausted,
                COL_STATE + "=? AND " + COL_LEASE_UNTIL + ">0 AND "
                        + COL_LEASE_UNTIL + "<=? AND " + COL_ATTEMPTS + ">=?",
                new String[] {"running", Long.toString(now),
                        Integer.toString(MAX_ATTEMPTS)});

        ContentValues recovered = new ContentValues();
        recovered.put(COL_STATE, "pending");
        recovered.putNull(COL_WORKER);
        recovered.putNull(COL_TOKEN);
        recovered.put(COL_LEASE_UNTIL, 0L);
        recovered.put(COL_UPDATED, now);
        db.update(TABLE, recovered,
                COL_STATE + "=? AND " + COL_LEASE_UNTIL + ">0 AND "
                        + COL_LEASE_UNTIL + "<=? AND " + COL_ATTEMPTS + "<?",
                new String[] {"running", Long.toString(now),
                        Integer.toString(MAX_ATTEMPTS)});
        // Pruning here deletes rows finished more than ten minutes ago, so the table stays bounded
        // even when no new requests are inserted.
        prune(db, now);
    }

    private void expireOne(String id, long now, String reason) {
        ContentValues values = new ContentValues();
        values.put(COL_STATE, "failed");
        scrubTerminalInput(values);
        values.put(COL_ERROR, reason);
        values.putNull(COL_RESULT);
        values.putNull(COL_TOKEN);
        values.put(COL_LEASE_UNTIL, 0L);
        values.put(COL_UPDATED, now);
        // The deadline guard means this only fails rows whose own deadline has passed; a live row
        // with time left is never touched, even when a caller's wait has run out.
        int updated = store.getWritableDatabase().update(TABLE, values,
                COL_ID + "=? AND " + COL_STATE + " IN (?,?) AND " + COL_DEADLINE + "<=?",
                new String[] {id, "pending", "running",
                        Long.toString(now)});
        if (updated == 1) signal(id);
    }

    /**
     * Clears the stored prompt and request JSON in the same update that
     * publishes a terminal state.
     */
    private static void scrubTerminalInput(ContentValues values) {
        // Empty strings are used rather than null because both columns are declared NOT NULL.
        values.put(COL_PROMPT, "");
        values.put(COL_JSON, "");
    }

    private static void prune(SQLiteDatabase db, long now) {
        // For example, at now 1,000,000 the cutoff is 400,000, so terminal rows last updated
        // before that are deleted; pending and running rows are never pruned.
        db.delete(TABLE, COL_STATE + " IN (?,?) AND " + COL_UPDATED + "<?",
                new String[] {"done", "failed",
                        Long.toString(now - TERMINAL_RETENTION_MS)});
    }

    private static long readDeadline(SQLiteDatabase db, String id, String token) {
        Cursor cursor = db.query(TABLE, new String[] {COL_DEADLINE},
                COL_ID + "=? AND " + COL_STATE + "=? AND " + COL_TOKEN + "=?",
                new String[] {id, "running", token}, null, null, null, "1");
        try {
            // -1 marks that no running row holds this token; renewTrusted relies on it comparing
            // as already expired.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        } finally {
            cursor.close();
        }
    }

    private static Job readJob(SQLiteDatabase db, String id) {
        Cursor cursor = db.query(TABLE,
                new String[] {COL_HASH, COL_STATE, COL_RESULT, COL_ERROR, COL_WORKER,
                        COL_ATTEMPTS, COL_CREATED, COL_UPDATED, COL_DEADLINE},
                COL_ID + "=?", new String[] {id}, null, null, null, "1");
        try {
            // null means the row is absent, which callers report as a collision or as a request
            // that disappeared.
            if (!cursor.moveToFirst()) return null;
            return new Job(
                    id,
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.isNull(2) ? null : cursor.getString(2),
                    cursor.isNull(3) ? null : cursor.getString(3),
                    cursor.isNull(4) ? null : cursor.getString(4),
                    cursor.getInt(5),
                    cursor.getLong(6),
                    cursor.getLong(7),
                    cursor.getLong(8));
        } finally {
            cursor.close();
        }
    }

    private static Bundle resultBundle(Job job) {
        Bundle response = new Bundle();
        // ok is true only for "done", while found is always true because a row exists; nullable
        // fields are left out rather than stored as null.
        response.putBoolean("ok", "done".equals(job.state));
        response.putBoolean("found", true);
        response.putString("requestId", job.id);
        response.putString("state", job.state);
        if (job.result != null) response.putString("result", job.result);
        if (job.error != null) response.putString("error", job.error);
        if (job.worker != null) response.putString("worker", job.worker);
        response.putInt("attempts", job.attempts);
        response.putLong("createdAt", job.createdAt);
        response.putLong("updatedAt", job.updatedAt);
        response.putLong("deadlineAt", job.deadlineAt);
        return response;
    }

    private WaitSlot acquireWaitSlot(String id) {
        // compute runs atomically per key, so concurrent callers with the same stable id get one
        // shared slot and the reference count cannot lose an increment.
        return waiters.compute(id, (ignored, existing) -> {
            WaitSlot slot = existing != null ? existing : new WaitSlot();
            slot.references++;
            return slot;
        });
    }

    private void releaseWaitSlot(String id, WaitSlot slot) {
        waiters.computeIfPresent(id, (ignored, existing) -> {
            // If the map now holds a different slot for this id, it belongs to other callers and
            // is left untouched; the entry is removed when the count reaches zero.
            if (existing != slot) return existing;
            existing.references--;
            return existing.references > 0 ? existing : null;
        });
    }

    private void signal(String id) {
        // With no synchronous caller registered for the id this does nothing; a waiter registered
        // later reads the database before it sleeps.
        WaitSlot slot = waiters.get(id);
        if (slot != null) slot.signal();
    }

    private static String validateGeneration(String systemPrompt,
                                             String userPrompt,
                                             double temperature,
                                             int maxTokens) {
        // Accepts an empty system prompt but a blank user prompt is refused; temperature must be
        // finite and within [0, 1], and maxTokens within 16 to 512. Returns null when every check
        // passes.
        if (systemPrompt == null || systemPrompt.length() > 16384) {
            return "invalid system prompt";
        }
        if (userPrompt == null || userPrompt.trim().isEmpty()
                || userPrompt.length() > 65536) {
            return "invalid user prompt";
        }
        if (Double.isNaN(temperature) || Double.isInfinite(temperature)
                || temperature < 0.0d || temperature > 1.0d) {
            return "invalid temperature";
        }
        if (maxTokens < 16
                || maxTokens > 512) {
            return "invalid maxTokens";
        }
        return null;
    }

    /**
     * Bind a stable request id to the exact inputs that the worker must
     * execute. Without this binding, a caller could resubmit the same id with
     * different prompts and temperature and receive the old terminal result.
     */
    private static String requestHash(String systemPrompt,
                                      String userPrompt,
                                      double temperature,
                                      int maxTokens,
                                      boolean enableThinking)
            throws NoSuchAlgorithmException {
        // Each field is fed with a length prefix, and numbers go through toString, so for example
        // 0.5 and 0.50 passed as doubles hash the same.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        updateHash(digest, systemPrompt);
        updateHash(digest, userPrompt);
        updateHash(digest, Double.toString(temperature));
        updateHash(digest, Integer.toString(maxTokens));
        updateHash(digest, Boolean.toString(enableThinking));
        byte[] bytes = digest.digest();
        // Each byte becomes two lowercase hex characters, high nibble first, so the 32-byte
        // SHA-256 digest yields a 64-character string.
        char[] hex = new char[bytes.length * 2];
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            hex[i * 2] = alphabet[value >>> 4];
            hex[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(hex);
    }

    private static void updateHash(MessageDigest digest, String value) {
        // A four-byte big-endian length prefix comes first: a two-byte value is preceded by bytes
        // 0, 0, 0, 2. Without it, the fields "ab" then "c" and "a" then "bc" would feed the digest
        // identical bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }

    private static String string(Bundle bundle, String key) {
        // A null bundle or a missing key both give null, which the callers treat as an absent
        // field.
        return bundle == null ? null : bundle.getString(key);
    }

    private static Bundle ok() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("ok", true);
        return bundle;
    }

    /**
     * Every response uses the "ok" flag; failures also carry a human-readable "error" string.
     */
    private static Bundle error(String message) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("ok", false);
        bundle.putString("error", message);
        return bundle;
    }

    private static long safeAdd(long base, long delta) {
        // Saturates instead of wrapping: base Long.MAX_VALUE - 5 with delta 10 returns
        // Long.MAX_VALUE.
        if (delta > 0 && base > Long.MAX_VALUE - delta) return Long.MAX_VALUE;
        if (delta < 0 && base < Long.MIN_VALUE - delta) return Long.MIN_VALUE;
        return base + delta;
    }

    /**
     * Read-only snapshot of one row as readJob loads it; it holds neither the prompt nor the
     * request JSON.
     */
    private static final class Job {
        final String id;
        final String requestHash;
        final String state;
        final String result;
        final String error;
        final String worker;
        final int attempts;
        final long createdAt;
        final long updatedAt;
        final long deadlineAt;

        Job(String id, String requestHash, String state, String result, String error,
            String worker, int attempts, long createdAt, long updatedAt, long deadlineAt) {
            this.id = id;
            this.requestHash = requestHash;
            this.state = state;
            this.result = result;
            this.error = error;
            this.worker = worker;
            this.attempts = attempts;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.deadlineAt = deadlineAt;
        }
    }

    /** Tracks the current worker revision and the model status it last reported. */
    static final class WorkerSession {
        /**
         * enabled and revision are read directly by handleWorkerCall; the session has no locking
         * of its own and relies on the broker's monitor.
         */
        boolean enabled;
        String revision = UUID.randomUUID().toString();
        private String modelStatus = "checking";
        /**
         * -1 means no accepted report since the session was created or last reconfigured.
         */
        private long lastContact = -1L;

        void configure(boolean newEnabled, boolean forceRestart) {
            // A call that changes nothing and does not force a restart keeps the revision, so a
            // connected worker is not made to resynchronise.
            if (enabled != newEnabled || forceRestart) {
                enabled = newEnabled;
                revision = UUID.randomUUID().toString();
                lastContact = -1L;
            }
        }

        boolean report(String reportedRevision, String reportedModelStatus, long now) {
            if (!enabled || !revision.equals(reportedRevision)) return false;
            // An unrecognised status is stored as "checking" rather than passed on to callers.
            modelStatus = MiMoProtocol.isWorkerStatus(reportedModelStatus)
                    ? reportedModelStatus
                    : "checking";
            lastContact = now;
            return true;
        }

        String statusAt(long now) {
            // For example, a last contact at 100,000 ms and a check at 116,000 ms is 16,000 ms
            // apart, over the 15,000 ms window, so the answer is "disconnected"; a clock reading
            // earlier than the last contact is treated the same way.
            return lastContact < 0 || now < lastContact
                    || now - lastContact > WORKER_READY_WINDOW_MS
                    ? "disconnected" : modelStatus;
        }
    }

    /** Synchronous callers wait on this generation counter between database rechecks. */
    private static final class WaitSlot {
        /**
         * Only ever incremented, so a changed value tells a waiter that at least one signal
         * arrived.
         */
        private long generation;
        /**
         * Changed only inside the ConcurrentHashMap compute callbacks, not under this object's
         * monitor.
         */
        int references;

        synchronized long version() { return generation; }

        synchronized long awaitChange(long previous, long timeoutMs)
                throws InterruptedException {
            // Skips the wait when a signal already arrived; a spurious wakeup or a timeout simply
            // returns, and await rereads the database either way.
            if (generation == previous && timeoutMs > 0) wait(timeoutMs);
            return generation;
        }

        synchronized void signal() {
            generation++;
            // notifyAll, because several callers sharing a stable id can be sleeping on the same
            // slot.
            notifyAll();
        }
    }

    private static final class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            // Write-ahead logging lets waiters read the table through getReadableDatabase while
            // the worker calls are writing.
            setWriteAheadLoggingEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COL_ID + " TEXT PRIMARY KEY,"
                    + COL_HASH + " TEXT NOT NULL,"
                    + COL_PROMPT + " TEXT NOT NULL,"
                    + COL_JSON + " TEXT NOT NULL,"
                    + COL_STATE + " TEXT NOT NULL,"
                    + COL_RESULT + " TEXT,"
                    + COL_ERROR + " TEXT,"
                    + COL_WORKER + " TEXT,"
                    + COL_TOKEN + " TEXT,"
                    + COL_LEASE_UNTIL + " INTEGER NOT NULL DEFAULT 0,"
                    + COL_DEADLINE + " INTEGER NOT NULL,"
                    + COL_ATTEMPTS + " INTEGER NOT NULL DEFAULT 0,"
                    + COL_CREATED + " INTEGER NOT NULL,"
                    + COL_UPDATED + " INTEGER NOT NULL)");
            // The state/created index serves the claim query, which filters by state and orders by
            // created_at; the deadline index serves the expiry passes.
            db.execSQL("CREATE INDEX requests_state_created ON " + TABLE
                    + "(" + COL_STATE + "," + COL_CREATED + ")");
            db.execSQL("CREATE INDEX requests_deadline ON " + TABLE
                    + "(" + COL_DEADLINE + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only schema version 1 exists, so any upgrade attempt fails, and it fails at
            // construction because the constructor opens the database.
            throw new IllegalStateException("Unsupported MiMo broker database upgrade "
                    + oldVersion + " -> " + newVersion);
        }
    }
}
