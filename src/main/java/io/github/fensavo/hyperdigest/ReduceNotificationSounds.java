/*
 * Intercepts three methods of the system notification attention helper, found by reflection, so
 * that while the feature is enabled the sound of an eligible notification without a breakthrough
 * marker is swallowed. playApprovedSound can replay that notification's alert later. The
 * buzzBeepBlinkLocked interceptor sets the thread-local mutedRecord around the real call. Within
 * that call on the same thread, playSound for the muted record and any playInCallNotification skip
 * their real work and hand the record to the announcer if its status stub allows sound.
 * replayRecord marks a record being replayed, so the buzz interceptor lets it through unmuted.
 */
package io.github.fensavo.hyperdigest;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Mutes the alert sound of notifications held back while the feature is enabled, and replays the
 * alert for notifications that are approved later.
 */
final class ReduceNotificationSounds {
    private static final int ALERT_SOUND = 2;

    /**
     * Per thread, so buzz calls on different threads never see each other's record; records are
     * compared by identity.
     */
    private final ThreadLocal<Object> mutedRecord = new ThreadLocal<>();
    private final ThreadLocal<Object> replayRecord = new ThreadLocal<>();
    private final Method getService;

    ReduceNotificationSounds(
            ModuleMain main,
            ClassLoader classLoader,
            Class<?> notificationRecordClass,
            BooleanSupplier enabled,
            BiConsumer<Object, StatusBarNotification> announcer) throws Exception {
        // All lookups finish before any interception is installed, so a missing class, method or
        // field throws here and nothing is intercepted.
        Class<?> serviceManager = classLoader.loadClass("android.os.ServiceManager");
        getService = serviceManager.getMethod("getService", String.class);

        Class<?> helperClass = classLoader.loadClass(
                "com.android.server.notification.NotificationAttentionHelper");
        Class<?> signalsClass = classLoader.loadClass(helperClass.getName() + "$Signals");
        Method buzzSignals = helperClass.getDeclaredMethod("buzzBeepBlinkLocked",
                notificationRecordClass, signalsClass);
        Method playSound = helperClass.getDeclaredMethod("playSound", notificationRecordClass, Uri.class);
        Method playInCall = helperClass.getDeclaredMethod("playInCallNotification");

        Method getSbn = notificationRecordClass.getDeclaredMethod("getSbn");
        Method isIntercepted = notificationRecordClass.getDeclaredMethod("isIntercepted");
        Field statusStubField = notificationRecordClass.getDeclaredField("mNRStatusStub");
        Class<?> statusStubClass = statusStubField.getType();
        Method isStatusBarAllowSound = statusStubClass.getMethod("isStatusBarAllowSound");
        getSbn.setAccessible(true);
        isIntercepted.setAccessible(true);
        statusStubField.setAccessible(true);
        isStatusBarAllowSound.setAccessible(true);

        // Reflection failures are logged and the announcement is skipped; the caller still
        // suppresses the sound.
        Consumer<Object> announceIfAllowed = record -> {
            try {
                Object stub = statusStubField.get(record);
                if (stub != null && (Boolean) isStatusBarAllowSound.invoke(stub)) {
                    announcer.accept(record, (StatusBarNotification) getSbn.invoke(record));
                }
            } catch (ReflectiveOperationException exception) {
                DiagnosticLog.w("LocalAiNotif", "Could not read notification sound allowance", exception);
            }
        };

        main.hook(playSound).intercept(chain -> {
            Object record = chain.getArg(0);
            // Only the exact muted record is swallowed, and FALSE is returned in place of the real
            // result.
            if (record != mutedRecord.get()) return chain.proceed();
            announceIfAllowed.accept(record);
            return Boolean.FALSE;
        });
        // playInCallNotification takes no record; while a record is muted, it counts as that record's sound.
        main.hook(playInCall).intercept(chain -> {
            Object record = mutedRecord.get();
            if (record == null) return chain.proceed();
            announceIfAllowed.accept(record);
            return null;
        });
        main.hook(buzzSignals).intercept(chain -> {
            Object record = chain.getArg(0);
            // Passes through when the feature is disabled, when this record is being replayed, or
            // when the system has already intercepted it; breakthrough-marked notifications and
            // those that are neither eligible nor group summaries pass through below.
            if (!enabled.getAsBoolean() || record == replayRecord.get()
                    || (Boolean) isIntercepted.invoke(record)) return chain.proceed();
            StatusBarNotification sbn = (StatusBarNotification) getSbn.invoke(record);
            if (sbn == null || ReduceInterruptions.isBreakthrough(sbn)) return chain.proceed();
            Notification notification = sbn.getNotification();
            boolean groupSummary = (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
            if (!ReduceInterruptions.isEligibleForClassification(notification)
                    && !groupSummary) return chain.proceed();
            // Restores the previous value, so after a nested buzz call the outer record is muted
            // again. The finally block clears the entry even if proceed throws.
            Object previous = mutedRecord.get();
            mutedRecord.set(record);
            try {
                return chain.proceed();
            } finally {
                if (previous == null) mutedRecord.remove(); else mutedRecord.set(previous);
            }
        });
        main.deoptimize(buzzSignals);
    }

    /**
     * Looks up the notification service through ServiceManager and calls
     * buzzBeepBlinkForNotification by name on its runtime class. replayRecord is set only for that
     * call on this thread, so the exemption holds only if the service reaches buzzBeepBlinkLocked
     * synchronously on the same thread.
     */
    void playApprovedSound(Object record, String packageName) throws ReflectiveOperationException {
        Object service = getService.invoke(null, Context.NOTIFICATION_SERVICE);
        Method buzzForRecord = service.getClass().getMethod("buzzBeepBlinkForNotification",
                String.class, int.class);
        buzzForRecord.setAccessible(true);
        replayRecord.set(record);
        try {
            buzzForRecord.invoke(service, packageName, ALERT_SOUND);
        } finally {
            replayRecord.remove();
        }
    }
}
