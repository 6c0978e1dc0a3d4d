/*
 * Runs a one-shot notification test from the settings screen. It asks for the notification
 * permission if needed, then on a single background worker posts a test notification tagged with a
 * token from the settings content provider. It then polls the provider until an outcome arrives or
 * the deadline passes. Static fields hold the attached page, the running probe and a
 * pending-permission flag; worker tasks reach them only by posting back through MAIN. Each finish
 * clears the probe, refreshes the button, shows a toast and removes any posted test notification.
 */
package io.github.fensavo.hyperdigest;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Self-contained visual test flow; callers attach, detach, run it and forward permission results. */
final class SummaryProbeUi {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread serializes posting, polling and cancelling, so a cancel queued after a poll never
     * runs before it. It is a daemon thread so it does not keep the process alive.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "LocalAiNotif-summary-probe");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Upper bound between polls; the last wait is shortened to the time left before the deadline.
     */
    private static final long POLL_MS = 700L;
    private static final int REQUEST_NOTIFICATIONS = 4317;

    private static ApiSettingsActivity page;
    private static Probe active;
    /**
     * True while a permission request is outstanding; it blocks new runs and keeps the button
     * busy.
     */
    private static boolean permissionPending;

    private SummaryProbeUi() {}

    static void attach(ApiSettingsActivity activity) {
        page = activity;
        updateButton();
    }

    /**
     * A detach from an activity other than the attached one is ignored, so a stale instance
     * finishing after its replacement attached does not clear page.
     */
    static void detach(ApiSettingsActivity activity) {
        if (page != activity) {
            return;
        }
        page = null;
        if (!activity.isChangingConfigurations()) {
            // Keep a pending permission request only across configuration changes.
            permissionPending = false;
        }
    }

    /**
     * Does nothing when the activity is gone, a probe is running or a permission request is
     * pending, so repeated taps start at most one test.
     */
    static void run(ApiSettingsActivity activity) {
        if (!live(activity) || active != null || permissionPending) {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            permissionPending = true;
            updateButton();
            activity.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATIONS);
            return;
        }
        start(activity);
    }

    /**
     * The pending flag is cleared before the liveness check, so a finished activity cannot leave
     * the button stuck busy.
     */
    static void onPermissionResult(ApiSettingsActivity activity, int requestCode,
            int[] results) {
        if (requestCode != REQUEST_NOTIFICATIONS) {
            return;
        }
        permissionPending = false;
        updateButton();
        if (!live(activity)) {
            return;
        }
        // An empty results array counts as denied.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            start(activity);
        } else {
            toast(activity, "通知权限未开启，测试未发送");
        }
    }

    private static void start(ApiSettingsActivity activity) {
        if (active != null) {
            return;
        }
        Context context = activity.getApplicationContext();
        // A placeholder probe with no token marks the test as running at once, before the worker
        // has posted anything; the worker's reply is applied only if this same placeholder is
        // still active.
        Probe starting = new Probe(context, null, 0L, null);
        active = starting;
        updateButton();
        WORKER.execute(() -> {
            Probe started = post(context);
            MAIN.post(() -> {
                if (active != starting) {
                    return;
                }
                if (started.startError() != null) {
                    finish(starting, started.startError(), false);
                    return;
                }
                active = started;
                poll(started);
            });
        });
    }

    /**
     * Runs on the worker and returns either a probe carrying the token and deadline, or one whose
     * startError holds the message to toast. Every check before the post returns early, so nothing
     * is shown unless the provider issued a 36-character token with time left.
     */
    private static Probe post(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return startError(context, "通知服务不可用");
        }
        String token = null;
        try {
            if (!manager.areNotificationsEnabled()) {
                return startError(context, "应用通知已关闭，测试未发送");
            }
            NotificationChannel channel =
                    manager.getNotificationChannel("localai_selftest");
            // A missing channel is created with low importance; an existing channel the user
            // turned off stops the test instead of posting where it cannot be seen.
            if (channel == null) {
                manager.createNotificationChannel(new NotificationChannel(
                        "localai_selftest", "本地测试通知",
                        NotificationManager.IMPORTANCE_LOW));
            } else if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return startError(context, "测试通知渠道已关闭，请在系统设置中开启");
            }

            Bundle start = call(context, "start_summary_test", null);
            // Status "0" means the provider accepted; reason "busy" selects the message about a
            // test already in progress.
            if (start == null || !"0".equals(start.getString("status"))) {
                return startError(
                        context,
                        start != null && "busy".equals(start.getString("reason"))
                                ? "已有一次摘要测试正在进行" : "测试启动失败");
            }
            token = start.getString("token");
            long deadline = start.getLong("deadline_elapsed");
            if (token == null || token.length() != 36) {
                return startError(context, "测试启动失败");
            }
            // Time left before the provider deadline. For example, a deadline 20 000 ms ahead
            // gives a notification timeout of 50 000 ms.
            long alarmWindow = deadline - SystemClock.elapsedRealtime();
            if (alarmWindow <= 0) {
                return startError(context, "测试已超时，通知未发送");
            }

            String body = SummaryProbeState.body(token);
            Bundle extras = new Bundle();
            extras.putString("localai.test_token", token);
            Notification notification = new Notification.Builder(
                    context, "localai_selftest")
                    .setExtras(extras)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("LocalAiNotif 测试通知")
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setLocalOnly(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(true)
                    // Auto-dismiss a while after the test deadline.
                    .setTimeoutAfter(alarmWindow + 30_000L)
                    .build();
            // The token is the notification tag, so cancel() removes exactly this test's
            // notification using the same tag and id.
            manager.notify(token, 1279347022, notification);
            return new Probe(context, token, deadline, null);
        } catch (RuntimeException error) {
            // Once a token was issued, a failure tells the provider to drop the test and removes
            // any notification that may have been posted.
            if (token != null) {
                call(context, "cancel_unposted_summary_test", token);
                cancel(context, token);
            }
            return startError(context, "测试通知发送失败");
        }
    }

    /**
     * Each poll is one provider query on the worker; the reply is handled on the main thread.
     */
    private static void poll(Probe probe) {
        WORKER.execute(() -> {
            Bundle result = call(
                    probe.context(), "get_summary_test", probe.token());
            MAIN.post(() -> handleReply(probe, result));
        });
    }

    private static void handleReply(Probe probe, Bundle result) {
        // Replies for a probe that is no longer active are discarded.
        if (active != probe) {
            return;
        }
        // A reply with a non-"0" status ends the test, while a null reply from a failed provider
        // call is treated as no outcome yet.
        if (result != null && !"0".equals(result.getString("status"))) {
            finish(probe, "测试状态已失效，请重新测试", false);
            return;
        }
        // A missing reply keeps polling until the deadline.
        String outcome = result == null ? null : result.getString("outcome");
        if (outcome != null) {
            // Unknown outcomes get the same message as an invalid status.
            String message = switch (outcome) {
                case "SUCCESS" -> "测试成功，摘要已写回通知";
                case "NOT_OBSERVED" -> "测试超时，模块未收到测试通知，请检查 LSPosed 激活与作用域";
                case "INFERENCE_FAILED" -> "测试失败，摘要引擎未返回有效摘要";
                case "WRITEBACK_FAILED" -> "测试失败，系统未能更新测试通知";
                case "RECORD_CHANGED" -> "测试失败，测试通知已关闭或更新";
                case "DEADLINE" -> "测试超时，摘要未在期限内写回";
                case "POST_FAILED" -> "测试通知发送失败";
                default -> "测试状态已失效，请重新测试";
            };
            finish(probe, message, "SUCCESS".equals(outcome));
            return;
        }
        // For example, with 400 ms left the next poll is scheduled in 400 ms instead of 700, so
        // the final check lands on the deadline.
        long remaining = probe.deadline() - SystemClock.elapsedRealtime();
        if (remaining <= 0) {
            finish(probe, "测试超时，未收到摘要回写结果", false);
            return;
        }
        MAIN.postDelayed(() -> poll(probe), Math.min(POLL_MS, remaining));
    }

    /**
     * Clears active before toasting so the button is re-enabled; the toast goes to whichever page
     * is attached now, which may not be the one that started the test.
     */
    private static void finish(Probe probe, String message, boolean success) {
        active = null;
        updateButton();
        if (live(page)) {
            toast(page, message);
        }
        // Probes that failed before posting have no token and no notification to remove.
        if (probe.token() == null) {
            return;
        }
        // The cancel hops to the worker so the NotificationManager call stays off the main thread
        // and runs after any queued worker tasks.
        Runnable cancel = () -> WORKER.execute(
                () -> cancel(probe.context(), probe.token()));
        if (success) {
            // Keep a successful result visible for a while before removing it.
            MAIN.postDelayed(cancel, 30_000L);
        } else {
            cancel.run();
        }
    }

    /**
     * Any runtime failure of the provider call becomes null. A non-null token is sent as a "token"
     * extra; otherwise the extras are null.
     */
    private static Bundle call(Context context, String method, String token) {
        try {
            Bundle arg = token == null ? null : new Bundle();
            if (arg != null) {
                arg.putString("token", token);
            }
            return context.getContentResolver()
                    .call(HyperSettingsUi.PROVIDER, method, null, arg);
        } catch (RuntimeException error) {
            return null;
        }
    }

    private static void cancel(Context context, String token) {
        try {
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.cancel(token, 1279347022);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A token-less probe with zero deadline; start() checks startError before such a probe could
     * ever be polled.
     */
    private static Probe startError(Context context, String error) {
        return new Probe(context, null, 0L, error);
    }

    /**
     * With no live page the busy state lives only in the fields, and attach() applies it later.
     */
    private static void updateButton() {
        if (live(page)) {
            page.setProbeBusy(active != null || permissionPending);
        }
    }

    private static boolean live(ApiSettingsActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void toast(ApiSettingsActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private record Probe(Context context, String token, long deadline, String startError) {}
}
