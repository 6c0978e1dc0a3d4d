/*
 * Caches a config Bundle produced by a supplier that runs on an executor, and publishes the result
 * on the handler's thread. A refresh requested while a query is running only marks the cache
 * dirty; the finished result is discarded and one new query starts. A failed query calls onFailure
 * and schedules a retry with growing delays, while success resets the delays, stores a copy and
 * runs the update callback. loading, dirty and retryIndex are changed in refresh and in handler
 * posts, so refresh needs to be called on the handler's thread.
 */
package io.github.fensavo.hyperdigest;

import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Keeps settings page state warmed off the main thread.
 */
final class AsyncConfig implements Supplier<Bundle> {

    private static final String TAG = "LocalAiNotif";
    /**
     * The first three retries wait 2, 5 and 15 seconds. After that the last delay is doubled per
     * attempt and capped by MAX_RETRY_DELAY_MS: index 3→30s, index 4 and later→60s. retryIndex
     * stops at 12, which keeps the shift small.
     */
    private static final long[] RETRY_DELAYS_MS = {
            2_000L, 5_000L, 15_000L
    };
    private static final long MAX_RETRY_DELAY_MS = 60_000L;

    private final Handler handler;
    private final Executor executor;
    private final Supplier<Bundle> query;
    private final Runnable updated;
    /**
     * Kept in a field so removeCallbacks can cancel exactly this posted retry.
     */
    private final Runnable retry = this::refresh;
    private Bundle cached = new Bundle();
    private Runnable onFailure = () -> {};
    private int retryIndex;
    private boolean loading;
    private boolean dirty;

    AsyncConfig(Handler handler, Executor executor, Supplier<Bundle> query,
                Runnable updated) {
        this.handler = handler;
        this.executor = executor;
        this.query = query;
        this.updated = updated;
    }

    /**
     * get() returns the live cached bundle, not a copy, so writes by putBooleanLocal show up to
     * callers immediately.
     */
    @Override public Bundle get() { return cached; }

    void setOnFailure(Runnable failure) {
        onFailure = failure == null ? () -> {} : failure;
    }

    /**
     * The local write lasts only until the next successful refresh replaces cached.
     */
    void putBooleanLocal(String key, boolean value) { cached.putBoolean(key, value); }

    void refresh() {
        // Any pending retry is cancelled first, so an explicit refresh doesn't add a second query.
        handler.removeCallbacks(retry);
        if (loading) {
            dirty = true;
            return;
        }
        loading = true;
        executor.execute(() -> {
            Bundle config = null;
            try {
                config = query.get();
            } catch (Exception e) {
                DiagnosticLog.w(TAG, "Failed to refresh configuration", e);
            }
            final Bundle value = config;
            handler.post(() -> {
                loading = false;
                if (dirty) {
                    dirty = false;
                    refresh();
                    return;
                }
                if (value == null) {
                    // Exceptions from the failure callback are swallowed so the retry is still
                    // scheduled.
                    try { onFailure.run(); } catch (Throwable ignored) {}
                    long delay = retryIndex < RETRY_DELAYS_MS.length
                            ? RETRY_DELAYS_MS[retryIndex]
                            : Math.min(MAX_RETRY_DELAY_MS,
                            RETRY_DELAYS_MS[RETRY_DELAYS_MS.length - 1] <<
                                    (retryIndex - RETRY_DELAYS_MS.length + 1));
                    retryIndex = Math.min(retryIndex + 1, 12);
                    handler.postDelayed(retry, delay);
                    return;
                }
                retryIndex = 0;
                // The result is copied so that later local writes don't change the supplier's
                // bundle.
                cached = new Bundle(value);
                updated.run();
            });
        });
    }
}
