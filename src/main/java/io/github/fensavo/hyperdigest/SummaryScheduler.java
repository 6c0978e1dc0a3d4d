/*
 * Decides when ready notifications are dispatched. On each refresh, broadcast or alarm it reads
 * the config and asks prepareDispatch for a ready batch at the configured threshold. It then runs
 * the batch, clears readiness, or sets an exact wakeup alarm for when the wait ends. readySince
 * keeps the time a batch first became ready, so repeated refreshes do not restart the wait.
 */
package io.github.fensavo.hyperdigest;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * Defers dispatch until the configured wait has elapsed, using an exact alarm.
 */
final class SummaryScheduler extends BroadcastReceiver
        implements AlarmManager.OnAlarmListener {
    private final Handler handler;
    private final AlarmManager alarms;
    private final PowerManager power;
    private final Supplier<Bundle> config;
    private final IntFunction<Runnable> prepareDispatch;
    /**
     * Elapsed-realtime moment a batch first became ready, or -1 when none is waiting.
     */
    private long readySince = -1L;

    SummaryScheduler(Context context, Handler handler,
            Supplier<Bundle> config,
            IntFunction<Runnable> prepareDispatch) {
        this.handler = handler;
        alarms = context.getSystemService(AlarmManager.class);
        power = context.getSystemService(PowerManager.class);
        this.config = config;
        this.prepareDispatch = prepareDispatch;
    }

    /**
     * Posting to handler runs schedule on the same thread the alarm is delivered on.
     */
    void refresh() {
        handler.post(this::schedule);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        refresh();
    }

    @Override
    public void onAlarm() {
        schedule();
    }

    private void schedule() {
        Bundle data = config.get();
        if (data == null) {
            data = new Bundle();
        }
        boolean summarizeScreenOn = data.getBoolean(
                "summarize_screen_on", true);
        int threshold = Math.max(1, data.getInt(
                "notification_threshold", Config.DEFAULT_NOTIFICATION_THRESHOLD));
        // Negative waits clamp to zero; for example, wait_seconds 30 gives 30 000 ms.
        long wait = Math.max(0L, data.getInt("wait_seconds", Config.DEFAULT_WAIT_SECONDS)) * 1000L;

        // Nothing ready, or the screen is on while summaries are limited to screen-off.
        alarms.cancel(this);
        Runnable prepared = prepareDispatch.apply(threshold);
        if (prepared == null
                || (!summarizeScreenOn && power.isInteractive())) {
            readySince = -1L;
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (readySince < 0L) {
            readySince = now;
        }
        // For example, ready at 10 000 ms with a 30 000 ms wait is due at 40 000. The alarm then
        // re-enters schedule, which runs the batch only if it is still ready.
        long due = readySince + wait;
        if (due <= now) {
            readySince = -1L;
            prepared.run();
            return;
        }
        alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, "LocalAiNotif", this,
                handler);
    }
}
