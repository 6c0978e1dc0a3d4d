/*
 * Hooks into system_server's notification and zen-mode code so that, while reduceActive is set,
 * notifications are intercepted either everywhere or only while the device is locked or the screen
 * is off. Intercepted notifications are tracked by fingerprint and handed to a classifier through
 * onNeedClassify, and onClassifiedLocked re-posts approved ones as breakthroughs. Config updates,
 * broadcast requests and zen changes made outside this controller all funnel into applyMode or
 * handleExternalZenChanged, and each path ends in broadcastState, which also republishes the
 * status-icon filter. Hook callbacks, handler tasks and the classifier's caller share the
 * fingerprint maps. Provider writes run in submission order on a single background executor, and
 * internalZenMutation marks zen changes this controller makes itself so the dispatch hook ignores
 * them.
 */
package io.github.fensavo.hyperdigest;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.service.notification.Condition;
import android.service.notification.StatusBarNotification;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

/**
 * Reduce Interruptions: a stricter Do Not Disturb built on hooks into system_server's
 * ZenModeHelper. Intercepted notifications are classified, and approved ones are re-alerted.
 */
final class ReduceInterruptionsController {

    private static final String TAG = "LocalAiNotif";

    /**
     * These match the platform's zen mode values. Reduce Interruptions only runs while the system
     * mode is the important-interruptions value.
     */
    private static final int ZEN_MODE_OFF = 0;
    private static final int ZEN_MODE_IMPORTANT_INTERRUPTIONS = 1;

    /**
     * Audio stream index listed with the music, system and notification streams in the
     * isStreamAffectedByCurrentZen hook.
     */
    private static final int STREAM_ASSISTANT = 11;

    private final Context context;
    /**
     * The notification service object. Its mZenModeHelper field and the list in recordsField are
     * read reflectively from it.
     */
    private final Object service;
    /**
     * The service's own lock. Snapshots and the icon-filter pass hold it while walking the
     * service's record collections, so they never iterate a list the service is changing under
     * that lock.
     */
    private final Object lock;
    private final Field recordsField;
    /**
     * Live key-to-record map. publishIconFilter walks it, and onClassifiedLocked uses it to check
     * that the record it was given is still the one stored under its key.
     */
    private final Map<?, ?> recordsByKey;
    private final Object listeners;
    private final Method getSbn;
    /**
     * Invoked on listeners with the same record as old and new record to re-post an approved
     * notification.
     */
    private final Method notifyPosted;
    /**
     * Receivers, the deadline runnable and state transitions run on this handler. Hooks post to it
     * instead of changing state from the system's own threads.
     */
    private final Handler handler;
    /**
     * Posted once for each newly pending fingerprint, so the classifier can pick up pendingKeys.
     */
    private final Runnable onNeedClassify;
    /**
     * Called synchronously, before the provider write is queued, so local mirrors see the new
     * state first.
     */
    private final Consumer<Boolean> onLocalStateMirrored;
    /**
     * A single thread keeps provider writes in submission order and keeps blocking provider calls
     * off the handler.
     */
    private final Executor syncExecutor =
            Executors.newSingleThreadExecutor();

    private final Method recordIsIntercepted;
    private final Method recordSetIntercepted;
    private final Method zenGetZenMode;
    /**
     * ORIGIN-type invoker that reaches the unhooked shouldIntercept, so publishIconFilter sees the
     * native decision rather than this controller's own override. It is null when the method is
     * not found.
     */
    private final XposedInterface.Invoker<?, Method> nativeShouldIntercept;
    /**
     * Source of the user id passed to setManualZenMode and toTimeCondition. When it is missing,
     * user 0 is used.
     */
    private final Field zenUserField;

    /**
     * Master flag read by every hook. It is volatile because hooks run on whatever thread the
     * system calls them from.
     */
    private volatile boolean reduceActive;
    /**
     * Wall-clock deadline in milliseconds; 0 means untimed.
     */
    private volatile long reduceDeadline;
    private volatile boolean lockScreenOnly = false;
    private volatile boolean filterIcons;
    private volatile boolean normalSounds;
    /**
     * Null when ReduceNotificationSounds could not be constructed in installHooks.
     */
    private ReduceNotificationSounds notificationSounds;
    /**
     * incrementAndGet is used, so the first re-alert gets seq 2.
     */
    private final AtomicLong alertSeqGen = new AtomicLong(1);

    /**
     * Records whose sound was held while their fingerprint was pending, keyed by notification key.
     * onClassifiedLocked removes the entry and may play the held sound.
     */
    private final Map<String, Object> deferredSoundRecords = new ConcurrentHashMap<>();

    private final PowerManager powerManager;
    private final KeyguardManager keyguardManager;
    /**
     * Coalesces bursts of list changes into a single posted icon refresh.
     */
    private final AtomicBoolean iconRefreshPending = new AtomicBoolean();
    /**
     * Key to version string for notifications this controller re-alerted. It lets the icon filter
     * allow them even while the native check would still intercept them.
     */
    private final Map<String, String> grantedIconVersions = new HashMap<>();

    /**
     * Mirrors the persisted shortcut setting. It changes only after the provider confirms a write,
     * or from config while no write is in flight.
     */
    private boolean volumeShortcutVisible = true;
    /**
     * True while a shortcut write is in flight. Mode requests arriving meanwhile are queued rather
     * than applied.
     */
    private boolean volumeShortcutPending;
    /**
     * Each entry is {mode, minutes} and is replayed in order by drainPendingModeRequests.
     */
    private final Deque<int[]> pendingModeRequests = new ArrayDeque<>();

    // Fallback expiry for timed Reduce Interruptions.
    private final Runnable deadlineExpiryRunnable = () -> {
        // The deadline is read once, so the test and the comparison use the same value even if
        // another thread reschedules it.
        long d = reduceDeadline;
        if (reduceActive && d > 0 && System.currentTimeMillis() >= d) {
            DiagnosticLog.i(TAG, "Timed Reduce Interruptions expired; turning off");
            // Goes through the full off path, so the system zen mode is also turned off and the
            // provider is told. The -1 minutes is ignored for off.
            applyMode(ZEN_MODE_OFF, true, -1);
        }
    };

    /**
     * Fingerprints of notifications that existed when the mode was turned on. An unchanged
     * notification under one of these keys is never queued for classification.
     */
    private final Map<String, String> preExistingFingerprints = new ConcurrentHashMap<>();

    /**
     * Fingerprints awaiting a classifier decision. An entry leaves only through
     * onClassifiedLocked, retainActiveKeys or a state reset.
     */
    private final Map<String, String> pendingFingerprints = new ConcurrentHashMap<>();

    /**
     * Fingerprints already decided, so re-interception of the same content does not queue it
     * again.
     */
    private final Map<String, String> resolvedFingerprints = new ConcurrentHashMap<>();

    /**
     * Measured on elapsedRealtime, so wall-clock changes do not shorten or stretch the window.
     */
    private static final long REALERT_ALLOW_WINDOW_MS = 6_000L;
    /**
     * Key to the elapsedRealtime deadline until which one silent-update mute may be bypassed for a
     * re-posted breakthrough.
     */
    private final Map<String, Long> realertDeadlines = new ConcurrentHashMap<>();

    private final Method recordSetSuppressedVisualEffects;

    private final Object zenModeHelper;
    private final Method zenSetManualZenMode;
    private final Method zenApplyRestrictions;

    /**
     * Resolved in installSoundPolicy and stays null if that setup fails; safeApplyRestrictions
     * then skips the audio refresh.
     */
    private Method refreshAudioStreams;
    /**
     * Fetched lazily from ServiceManager on the first restriction pass and cached afterwards.
     */
    private Object audioService;

    /**
     * Origin value passed both to setManualZenMode and to the restriction exemption call.
     */
    private static final int ORIGIN_USER_IN_SYSTEMUI = 5;

    /**
     * All reflective handles are resolved before any hook is installed, because hook lambdas read
     * these fields as soon as they exist. Only a missing zen helper aborts construction; other
     * missing methods are left null.
     */
    ReduceInterruptionsController(ModuleMain module, Context context, Object service,
                                  ClassLoader classLoader,
                                  Object lock, Field recordsField, Map<?, ?> recordsByKey,
                                  Object listeners, Method getSbn, Method notifyPosted,
                                  Handler handler,
                                  Runnable onNeedClassify,
                                  Consumer<Boolean> onLocalStateMirrored) throws Exception {
        this.context = context;
        this.service = service;
        this.lock = lock;
        this.recordsField = recordsField;
        this.recordsByKey = recordsByKey;
        this.listeners = listeners;
        this.getSbn = getSbn;
        this.notifyPosted = notifyPosted;
        this.handler = handler;
        this.onNeedClassify = onNeedClassify;
        this.onLocalStateMirrored = onLocalStateMirrored;

        // Either manager may be null; isDeviceLockedOrScreenOff checks both.
        this.powerManager = context.getSystemService(PowerManager.class);
        this.keyguardManager = context.getSystemService(KeyguardManager.class);

        Class<?> serviceClass = service.getClass();
        Class<?> notificationRecordClass =
                classLoader.loadClass("com.android.server.notification.NotificationRecord");

        this.recordIsIntercepted =
                ModuleMain.findMethod(notificationRecordClass, "isIntercepted");
        this.recordSetIntercepted =
                ModuleMain.findMethod(notificationRecordClass, "setIntercepted", boolean.class);
        this.recordSetSuppressedVisualEffects = ModuleMain.findMethod(
                notificationRecordClass, "setSuppressedVisualEffects", int.class);

        Field zenField = ModuleMain.findField(serviceClass, "mZenModeHelper");
        this.zenModeHelper = zenField != null ? zenField.get(service) : null;
        if (this.zenModeHelper == null) {
            throw new IllegalStateException(
                    "mZenModeHelper unavailable on NotificationManagerService");
        }
        Class<?> zenHelperClass = zenModeHelper.getClass();
        this.zenGetZenMode = ModuleMain.findMethod(zenHelperClass, "getZenMode");
        // Looked up again in installHooks. This copy is only used to build the invoker that
        // bypasses the hook.
        Method shouldIntercept = ModuleMain.findMethod(
                zenHelperClass, "shouldIntercept", notificationRecordClass);
        this.nativeShouldIntercept = shouldIntercept != null
                ? module.getInvoker(shouldIntercept).setType(
                XposedInterface.Invoker.Type.ORIGIN)
                : null;
        this.zenSetManualZenMode = ModuleMain.findMethod(zenHelperClass, "setManualZenMode",
                UserHandle.class, int.class, Uri.class, int.class, String.class, String.class,
                boolean.class, int.class);
        this.zenApplyRestrictions = ModuleMain.findMethod(zenHelperClass, "applyRestrictions");
        this.zenUserField = ModuleMain.findField(zenHelperClass, "mUser");

        // Receivers are registered last, so no request can reach applyMode before the hooks and
        // fields are in place.
        installHooks(module, classLoader, notificationRecordClass, zenHelperClass);
        registerReceivers();
        DiagnosticLog.i(TAG, "ReduceInterruptionsController ready");
    }

    private void installHooks(ModuleMain module, ClassLoader classLoader,
                              Class<?> notificationRecordClass, Class<?> zenHelperClass) {
        // The audio policy is installed independently, so its failure does not prevent the
        // interception hooks below.
        installSoundPolicy(module, classLoader, zenHelperClass);

        try {
            // The first callback tells the sound handler when normal sounds apply. The second
            // tracks the notification as a candidate and, when its key is now pending, keeps the
            // record so an approval can later play its held sound.
            this.notificationSounds = new ReduceNotificationSounds(module, classLoader,
                    notificationRecordClass,
                    () -> normalSounds && isEffectiveNow(),
                    (record, sbn) -> {
                        trackInterceptedCandidate(sbn);
                        if (pendingFingerprints.containsKey(sbn.getKey())) {
                            deferredSoundRecords.put(sbn.getKey(), record);
                        }
                    });
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Could not install Reduce Interruptions notification sound handling", t);
        }

        // While active, intercept everywhere, or with lockScreenOnly only while the device is
        // locked or the screen is off.
        try {
            Class<?> zenStubImplClass = classLoader.loadClass(
                    "com.android.server.notification.ZenModeStubImpl");
            Method shouldInterceptWhenUnLocked = ModuleMain.findMethod(
                    zenStubImplClass, "shouldInterceptWhenUnLocked", Context.class, boolean.class);
            if (shouldInterceptWhenUnLocked != null) {
                // Inactive defers to the original. With lockScreenOnly off the answer is
                // always true. With it on, an allowed stream (arg 1) is not intercepted, and
                // otherwise interception follows the lock and screen state.
                module.hook(shouldInterceptWhenUnLocked).intercept(chain -> {
                    if (!reduceActive) return chain.proceed();
                    boolean streamAllowed = (boolean) chain.getArg(1);
                    if (!lockScreenOnly) return true;
                    if (streamAllowed) return false;
                    return isDeviceLockedOrScreenOff();
                });
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to hook ZenModeStubImpl.shouldInterceptWhenUnLocked", t);
        }

        // Let breakthrough notifications through and queue newly intercepted ones for
        // classification.
        try {
            Method shouldIntercept = ModuleMain.findMethod(zenHelperClass, "shouldIntercept",
                    notificationRecordClass);
            if (shouldIntercept != null) {
                // Breakthrough notifications return false before the original runs. Only
                // notifications the original decides to intercept become classification
                // candidates.
                module.hook(shouldIntercept).intercept(chain -> {
                    if (!reduceActive) return chain.proceed();
                    StatusBarNotification sbn = safeGetSbn(chain.getArg(0));
                    if (sbn != null && ReduceInterruptions.isBreakthrough(sbn)) {
                        return false;
                    }
                    boolean intercept = (boolean) chain.proceed();
                    if (intercept && sbn != null) {
                        trackInterceptedCandidate(sbn);
                    }
                    return intercept;
                });
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to hook ZenModeHelper.shouldIntercept", t);
        }

        // Mirror the record's intercepted state into its suppressed visual effects.
        try {
            Class<?> extractorClass = classLoader.loadClass(
                    "com.android.server.notification.ZenModeExtractor");
            Method process = ModuleMain.findMethod(extractorClass, "process", notificationRecordClass);
            if (process != null) {
                // The original runs first, then while active the record's suppressed visual
                // effects are overwritten from its final intercepted state: the fixed mask 156
                // when intercepted, 0 when not.
                module.hook(process).intercept(chain -> {
                    Object result = chain.proceed();
                    if (reduceActive) {
                        Object record = chain.getArg(0);
                        if (record != null) {
                            boolean intercepted = (boolean) recordIsIntercepted.invoke(record);
                            recordSetSuppressedVisualEffects.invoke(record, intercepted ? 156 : 0);
                        }
                    }
                    return result;
                });
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to hook ZenModeExtractor.process", t);
        }

        try {
            Class<?> injectorClass = classLoader.loadClass(
                    "com.android.server.notification.ZenModeHelperInjector");
            Method applyMiuiRestrictions = ModuleMain.findMethod(
                    injectorClass, "applyMiuiRestrictions",
                    zenHelperClass, AppOpsManager.class);
            Method applyRestriction = ModuleMain.findMethod(
                    injectorClass, "applyRestriction",
                    boolean.class, int.class, AppOpsManager.class, String[].class);
            if (applyMiuiRestrictions != null && applyRestriction != null) {
                // After the original restrictions are applied, applyRestriction is called again
                // with false for the listed system packages so they keep notification audio access
                // while the mode is active. Failures are only logged.
                module.hook(applyMiuiRestrictions).intercept(chain -> {
                    Object result = chain.proceed();
                    if (reduceActive) {
                        try {
                            AppOpsManager appOps =
                                    (AppOpsManager) chain.getArg(1);
                            if (appOps != null) {
                                applyRestriction.invoke(null, false,
                                        ORIGIN_USER_IN_SYSTEMUI, appOps,
                                        new String[]{
                                                "com.android.systemui",
                                                "android",
                                                "com.android.cellbroadcastreceiver",
                                                "com.android.server.telecom"});
                            }
                        } catch (Throwable t) {
                            DiagnosticLog.w(TAG,
                                    "Failed to ensure ReduceInterruptions notification AppOps exemption", t);
                        }
                    }
                    return result;
                });
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to hook ZenModeHelperInjector.applyMiuiRestrictions", t);
        }

        try {
            Class<?> managerImplClass = classLoader.loadClass(
                    "com.android.server.notification.NotificationManagerServiceImpl");
            Method isSilenceMode = ModuleMain.findMethod(
                    managerImplClass, "isSilenceMode", notificationRecordClass);
            if (isSilenceMode != null) {
                // Outside the mode, the original decision stands. A record whose sbn cannot be
                // read is treated as not breakthrough and still goes through the intercepted
                // check.
                module.hook(isSilenceMode).intercept(chain -> {
                    if (!reduceActive) return chain.proceed();
                    Object record = chain.getArg(0);
                    if (record != null
                            && (ReduceInterruptions.isBreakthrough(safeGetSbn(record))
                            || !(boolean) recordIsIntercepted.invoke(record))) {
                        // Breakthrough and non-intercepted records are never treated as silenced.
                        return false;
                    }
                    return chain.proceed();
                });
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to hook NotificationManagerServiceImpl.isSilenceMode", t);
        }

        try {
            Method shouldMute = ModuleMain.findMethod(
                    classLoader.loadClass("com.android.server.notification.NotificationAttentionHelper"),
                    "shouldMuteNotificationLocked",
                    notificationRecordClass,
                    classLoader.loadClass("com.android.server.notification.NotificationAttentionHelper$Signals"),
                    boolean.class);
            if (shouldMute != null) {
                module.hook(shouldMute).intercept(chain -> {
                    // Only a silent-update mute while active is reconsidered. The allowance
                    // is consumed before the breakthrough check, so it is spent even if the record
                    // turns out not to be a breakthrough.
                    int result = (int) chain.proceed();
                    if (result == MUTE_REASON_SILENT_UPDATE && reduceActive) {
                        StatusBarNotification sbn = safeGetSbn(chain.getArg(0));
                        if (sbn != null && consumeRealertAllowance(sbn.getKey())
                                && ReduceInterruptions.isBreakthrough(sbn)) {
                            Notification notification = sbn.getNotification();
                            int savedFlags = notification.flags;
                            // The original is re-run with FLAG_ONLY_ALERT_ONCE cleared, so the
                            // repost is judged as a fresh alert. The finally block restores the
                            // flags even if that second call throws.
                            notification.flags = savedFlags & ~Notification.FLAG_ONLY_ALERT_ONCE;
                            try {
                                return chain.proceed();
                            } finally {
                                notification.flags = savedFlags;
                            }
                        }
                    }
                    return result;
                });
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to hook NotificationAttentionHelper.shouldMuteNotificationLocked", t);
        }

        // Zen mode changes made outside this controller end Reduce Interruptions.
        try {
            Method dispatchOnZenModeChanged = ModuleMain.findMethod(
                    zenHelperClass, "dispatchOnZenModeChanged");
            if (dispatchOnZenModeChanged != null) {
                module.hook(dispatchOnZenModeChanged).intercept(chain -> {
                    Object result = chain.proceed();
                    // The zen mode is read on the calling thread right after dispatch and handled
                    // on the handler. Changes made through setZenViaSoundMode do not set the flag,
                    // so if they trigger a dispatch they also arrive here; by then reduceActive
                    // already matches the new mode, so they only republish state.
                    if (!internalZenMutation.get()) {
                        int zenMode = safeGetZenMode();
                        handler.post(() -> handleExternalZenChanged(zenMode));
                    }
                    return result;
                });
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to hook ZenModeHelper.dispatchOnZenModeChanged", t);
        }

    }

    private void installSoundPolicy(ModuleMain module, ClassLoader classLoader,
                                    Class<?> zenHelperClass) {
        try {
            Method zenApply = ModuleMain.findMethod(zenHelperClass, "applyRestrictions",
                    boolean.class, IntPredicate.class, int.class);
            if (zenApply != null) {
                module.hook(zenApply).intercept(chain -> {
                    // Only calls that apply a restriction (arg 0 true) for OP_PLAY_AUDIO while
                    // normalSounds is on are rewritten.
                    if ((boolean) chain.getArg(0)
                            && ((int) chain.getArg(2)) == OP_PLAY_AUDIO
                            && reduceActive && normalSounds) {
                        IntPredicate original = (IntPredicate) chain.getArg(1);
                        // Leave app and system playback usages unrestricted.
                        IntPredicate allowApps = usage ->
                                !isAppOrSystemPlayback(usage) && original.test(usage);
                        return chain.proceed(new Object[]{
                                true, allowApps, OP_PLAY_AUDIO});
                    }
                    return chain.proceed();
                });
            }
            Class<?> audioServiceClass = classLoader.loadClass(
                    "com.android.server.audio.AudioService");
            Method streamAffected = ModuleMain.findMethod(audioServiceClass,
                    "isStreamAffectedByCurrentZen", int.class);
            if (streamAffected == null) return;
            module.hook(streamAffected).intercept(chain -> {
                int stream = (int) chain.getArg(0);
                // While active with normal sounds, these four streams are reported as unaffected
                // by zen, and every other stream keeps the original answer.
                if (reduceActive && normalSounds && (
                        stream == AudioManager.STREAM_MUSIC
                                || stream == AudioManager.STREAM_SYSTEM
                                || stream == STREAM_ASSISTANT
                                || stream == AudioManager.STREAM_NOTIFICATION)) {
                    return false;
                }
                return chain.proceed();
            });
            Method ringerUpdate = ModuleMain.findMethod(audioServiceClass,
                    "updateStreamMuteFromRingerMode");
            // Deoptimizing this method keeps its call into the hooked isStreamAffectedByCurrentZen
            // from being inlined past the hook.
            if (ringerUpdate != null) module.deoptimize(ringerUpdate);
            // safeApplyRestrictions invokes this after each restriction pass, so stream mutes
            // follow the current hook answers.
            refreshAudioStreams = ModuleMain.findMethod(audioServiceClass,
                    "updateRingerModeMutedStreams");
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Could not install Reduce Interruptions audio policy", t);
        }
    }

    private void registerReceivers() {
        // Volume shortcut visibility changes, accepted only from the module's own app.
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context receiverContext, Intent intent) {
                try {
                    // The sender's uid must equal the module app's uid. A failed package lookup
                    // drops the broadcast without replying.
                    int ownUid = ReduceInterruptionsController.this.context
                            .getPackageManager()
                            .getApplicationInfo("io.github.fensavo.hyperdigest", 0).uid;
                    if (getSentFromUid() != ownUid) return;
                } catch (Exception e) {
                    return;
                }
                // While an earlier write is in flight, the reply is 3, the same code used for a
                // failed write, and nothing changes.
                if (volumeShortcutPending) {
                    setResultCode(3);
                    return;
                }
                boolean visible = intent.getBooleanExtra("reduce_volume_shortcut", true);
                boolean confirmed = intent.getBooleanExtra("volume_confirmed", false);
                // Hiding the shortcut while a timed countdown runs needs the confirmed extra.
                // Without it the reply is 2 and nothing is written.
                if (!visible && reduceActive && reduceDeadline > 0 && !confirmed) {
                    setResultCode(2);
                    return;
                }
                // goAsync keeps the result open until the handler task below calls finish.
                final PendingResult pendingResult = goAsync();
                // This is set before the write is queued, so mode requests and further shortcut
                // requests wait for the outcome.
                volumeShortcutPending = true;
                syncExecutor.execute(() -> {
                    Bundle args = new Bundle();
                    args.putBoolean("reduce_volume_shortcut", visible);
                    // Blocking provider call made on the executor thread; the result is handled
                    // back on the handler.
                    Bundle response = ModuleMain.callProvider(context,
                            "set_reduce_volume_shortcut", args);
                    // If the handler no longer accepts posts, the broadcast is answered with
                    // failure at once.
                    if (!handler.post(() -> {
                        try {
                            boolean persisted = response != null
                                    && "0".equals(response.getString("status"));
                            if (persisted) {
                                // A running countdown is converted to an untimed mode before the
                                // shortcut is hidden. If that fails, the provider value is written
                                // back to the previous visibility and the reply is failure.
                                if (!visible && reduceActive && reduceDeadline > 0) {
                                    if (!clearReduceCountdown()) {
                                        DiagnosticLog.w(TAG,
                                                "Failed to cancel Reduce Interruptions countdown before hiding volume shortcut");
                                        revertVolumeShortcutAsync(volumeShortcutVisible);
                                        pendingResult.setResultCode(3);
                                        return;
                                    }
                                    // A deadline of 0 cancels the fallback runnable and leaves the
                                    // mode untimed.
                                    scheduleReduceDeadline(0);
                                }
                                volumeShortcutVisible = visible;
                                broadcastState(safeGetZenMode());
                                pendingResult.setResultCode(1);
                            } else {
                                pendingResult.setResultCode(3);
                            }
                        } finally {
                            // The pending flag is cleared before draining, because
                            // drainPendingModeRequests stops while it is set.
                            volumeShortcutPending = false;
                            pendingResult.finish();
                            drainPendingModeRequests();
                        }
                    })) {
                        pendingResult.setResultCode(3);
                        pendingResult.finish();
                    }
                });
            }
        }, new IntentFilter("io.github.fensavo.hyperdigest.REDUCE_VOLUME_SHORTCUT"),
                null, handler, Context.RECEIVER_EXPORTED);

        // Mode and timer requests from SystemUI.
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context receiverContext, Intent intent) {
                // A missing mode extra is treated as a request to turn the mode off.
                int requestedMode = intent.getIntExtra("mode",
                        ZEN_MODE_OFF);
                // Mode 3 only asks for the current state to be republished.
                if (requestedMode == 3) {
                    broadcastState(safeGetZenMode(), false, false, true);
                    return;
                }

                // A missing duration is -1, which applyMode resolves from the native remaining
                // time.
                int minutes = intent.getIntExtra("localai.reduce_duration_minutes", -1);
                applyRequestedMode(requestedMode, minutes);
            }
        }, new IntentFilter("io.github.fensavo.hyperdigest.REDUCE_REQUEST_MODE"),
                "android.permission.STATUS_BAR_SERVICE", handler, Context.RECEIVER_EXPORTED);

        // Screen and unlock transitions refresh the status icon filter.
        IntentFilter presenceFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        presenceFilter.addAction(Intent.ACTION_SCREEN_OFF);
        presenceFilter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context receiverContext, Intent intent) {
                // Only the lock-screen-only variant depends on lock and screen state, so other
                // configurations skip the refresh.
                if (filterIcons && reduceActive && lockScreenOnly) {
                    publishIconFilter(false);
                }
            }
        }, presenceFilter, null, handler, Context.RECEIVER_NOT_EXPORTED);

        if (keyguardManager != null) {
            try {
                // Callbacks arrive through handler::post, so they run on the handler.
                // onNotificationListChanged repeats its own filter and active checks.
                keyguardManager.addKeyguardLockedStateListener(handler::post, locked -> {
                    if (lockScreenOnly) onNotificationListChanged();
                });
            } catch (RuntimeException e) {
                DiagnosticLog.w(TAG, "Keyguard listener unavailable, using screen broadcasts", e);
            }
        }
    }

    /**
     * Requests that arrive while a shortcut write is in flight are queued and replayed in order by
     * drainPendingModeRequests.
     */
    private void applyRequestedMode(int mode, int minutes) {
        if (volumeShortcutPending) {
            pendingModeRequests.addLast(new int[]{mode, minutes});
            return;
        }
        applyMode(mode, true, minutes);
    }

    /**
     * Trace with the shortcut hidden: {1, 30} is dropped, because timed on-requests need the
     * shortcut, while {1, 0} and {0, x} are applied.
     */
    private void drainPendingModeRequests() {
        while (!volumeShortcutPending && !pendingModeRequests.isEmpty()) {
            int[] request = pendingModeRequests.removeFirst();
            int mode = request[0];
            int minutes = request[1];
            if (!volumeShortcutVisible && mode == ZEN_MODE_IMPORTANT_INTERRUPTIONS
                    && minutes > 0) {
                continue;
            }
            applyMode(mode, true, minutes);
        }
    }

    /**
     * Both the SoundMode path and the direct zen call are attempted. The result is true if either
     * succeeded.
     */
    private boolean clearReduceCountdown() {
        // Replace the timed mode with an untimed one.
        boolean modeSwitched = setZenViaSoundMode(true);
        if (setSystemZenMode(ZEN_MODE_IMPORTANT_INTERRUPTIONS,
                null, "localai_reduce_untimed")) {
            modeSwitched = true;
        }
        return modeSwitched;
    }

    /**
     * Writes the given visibility back through the provider after a failed countdown clear, so the
     * stored setting matches volumeShortcutVisible again.
     */
    private void revertVolumeShortcutAsync(boolean visible) {
        syncExecutor.execute(() -> {
            Bundle args = new Bundle();
            args.putBoolean("reduce_volume_shortcut", visible);
            Bundle response = ModuleMain.callProvider(context,
                    "set_reduce_volume_shortcut", args);
            if (response == null || !"0".equals(response.getString("status"))) {
                DiagnosticLog.w(TAG,
                        "Failed to revert volume shortcut setting to " + visible);
            }
        });
    }

    void onConfigUpdated(Bundle config) {
        if (config == null) return;
        boolean volumeShortcutChanged = false;
        // An in-flight shortcut write is not overwritten by a config snapshot taken before it
        // finished.
        if (!volumeShortcutPending) {
            boolean previousVisibility = volumeShortcutVisible;
            volumeShortcutVisible = config.getBoolean("reduce_volume_shortcut", true);
            volumeShortcutChanged = previousVisibility != volumeShortcutVisible;
        }
        boolean incoming = config.getBoolean("reduce_interruptions_enabled", false);
        boolean incomingLockScreenOnly = config.getBoolean("reduce_lock_screen_only", false);
        boolean lockScreenChanged = incomingLockScreenOnly != lockScreenOnly;
        lockScreenOnly = incomingLockScreenOnly;
        boolean incomingFilterIcons = config.getBoolean("reduce_filter_icons", false);
        boolean filterChanged = filterIcons != incomingFilterIcons;
        filterIcons = incomingFilterIcons;
        boolean incomingNormalSounds = config.getBoolean("reduce_normal_sounds", false);
        boolean soundsChanged = normalSounds != incomingNormalSounds;
        normalSounds = incomingNormalSounds;
        boolean previouslyActive = reduceActive;

        // The first config only adopts the current state and never runs a transition. The mode is
        // taken as active only if it is enabled and the system zen mode is already important
        // interruptions.
        if (!configInitialized) {
            configInitialized = true;
            int currentZen = safeGetZenMode();
            if (incoming && currentZen == ZEN_MODE_IMPORTANT_INTERRUPTIONS) {
                // Re-adopt the active native mode together with its remaining countdown.
                snapshotExistingNotifications();
                reduceActive = true;
                scheduleReduceDeadline(adoptNativeRemainDeadline());
                safeApplyRestrictions();
                broadcastState(currentZen);
            } else if (incoming) {
                reduceActive = false;
                syncProviderStateAsync(false);
                broadcastState(currentZen);
            } else {
                reduceActive = false;
                broadcastState(currentZen);
            }
            return;
        }

        // Config comes from the provider, so the transition runs without syncing back. A change in
        // enabled state also skips the option checks below, because applyMode broadcasts anyway.
        if (incoming != previouslyActive) {
            applyMode(incoming ? ZEN_MODE_IMPORTANT_INTERRUPTIONS : ZEN_MODE_OFF, false, -1);
            return;
        }

        // Lock-screen and sound changes alter the hook answers, so restrictions are reapplied.
        // Icon and shortcut changes only need a new broadcast.
        if ((lockScreenChanged || soundsChanged) && reduceActive) {
            safeApplyRestrictions();
            broadcastState(safeGetZenMode());
        } else if (filterChanged || volumeShortcutChanged) {
            broadcastState(safeGetZenMode());
        }
    }

    /**
     * Clears Reduce Interruptions state after a system ZenMode change. Triggered from the hook on
     * {@code ZenModeHelper.dispatchOnZenModeChanged()} when this controller did not make the change.
     */
    private void handleExternalZenChanged(int newZenMode) {
        // Any system mode other than important interruptions ends the mode. A change that lands on
        // that mode only republishes.
        if (reduceActive && newZenMode != ZEN_MODE_IMPORTANT_INTERRUPTIONS) {
            DiagnosticLog.i(TAG, "System ZenMode changed externally to " + newZenMode + "; exiting Reduce Interruptions");
            // The native mode has already changed; only clear the local state.
            deactivateStateOnly();
            // Once reduceActive is false the sound-policy hooks stop widening playback, so
            // restrictions are recomputed only when normalSounds had been widening them.
            if (normalSounds) safeApplyRestrictions();
            syncProviderStateAsync(false);
            // The DND-exit notice is suppressed only when the new mode is off.
            broadcastState(newZenMode, true, newZenMode == ZEN_MODE_OFF);
        } else {
            // Otherwise just republish the current state.
            broadcastState(newZenMode);
        }
    }

    /**
     * False until the first onConfigUpdated, which adopts existing state instead of applying a
     * transition.
     */
    private volatile boolean configInitialized;
    /**
     * Set only around setManualZenMode in setSystemZenMode. While set, the dispatch hook ignores
     * the change it causes.
     */
    private final AtomicBoolean internalZenMutation = new AtomicBoolean(false);

    /**
     * Central mode transition. Turning off also turns off the system ZenMode.
     */
    private void applyMode(int zenMode, boolean syncProvider, int minutes) {
        if (zenMode == ZEN_MODE_IMPORTANT_INTERRUPTIONS) {
            // An untimed on-request while inactive is ignored. With minutes 0 only an already
            // active mode is made untimed.
            if (minutes == 0 && !reduceActive) return;
            boolean wasActive = reduceActive;
            // Only turning the mode on from inactive is announced. Re-timing an active mode
            // updates state silently.
            boolean announce = !wasActive;
            if (!wasActive) {
                // Notifications present at activation are snapshotted before reduceActive is set,
                // so none of them becomes a candidate.
                snapshotExistingNotifications();
                pendingFingerprints.clear();
                resolvedFingerprints.clear();
                realertDeadlines.clear();
                reduceActive = true;
            }
            // Resolve minutes to an absolute deadline (negative adopts the native remaining time,
            // 0 means indefinite), then announce the state.
            long computedDeadline;
            if (minutes < 0) {
                computedDeadline = adoptNativeRemainDeadline();
            } else if (minutes == 0) {
                computedDeadline = 0;
            } else {
                // The long literal keeps the multiplication in long arithmetic. For example, 30
                // minutes gives now plus 1,800,000 ms.
                computedDeadline =
                        System.currentTimeMillis() + minutes * 60_000L;
            }
            scheduleReduceDeadline(computedDeadline);
            // State is broadcast before the native change, then again below with the mode the
            // system actually reports.
            broadcastState(ZEN_MODE_IMPORTANT_INTERRUPTIONS, announce, false);

            // Timed and untimed requests set the native mode directly; a positive duration also
            // passes a native countdown condition. A negative duration only turns zen on if it is
            // off, and otherwise reapplies restrictions.
            if (minutes >= 0) {
                // Timed requests hand the countdown to the native Zen timer.
                setSystemZenMode(ZEN_MODE_IMPORTANT_INTERRUPTIONS,
                        minutes > 0 ? nativeCountdownCondition(minutes) : null,
                        "localai_reduce_timer");
            } else if (safeGetZenMode() != ZEN_MODE_IMPORTANT_INTERRUPTIONS) {
                if (!setZenViaSoundMode(true)) {
                    setSystemZenMode(ZEN_MODE_IMPORTANT_INTERRUPTIONS,
                            null, "localai_reduce_on");
                }
            } else {
                safeApplyRestrictions();
            }
            if (syncProvider) syncProviderStateAsync(true);
            broadcastState(safeGetZenMode());
            DiagnosticLog.i(TAG, "Reduce Interruptions enabled (lockScreenOnly=" + lockScreenOnly
                    + ", deadline=" + reduceDeadline + ")");
        } else {
            boolean wasActive = reduceActive;
            // Local state is cleared before the system mode changes, so the resulting dispatch
            // finds reduceActive false.
            deactivateStateOnly();
            if (zenMode == ZEN_MODE_OFF) {
                boolean shouldDisable = safeGetZenMode() != ZEN_MODE_OFF;
                // The system mode is only turned off if it is on, and the SoundMode path is tried
                // first.
                if (shouldDisable && !setZenViaSoundMode(false)) {
                    setSystemZenMode(ZEN_MODE_OFF, null, "localai_reduce_off");
                }
                if (syncProvider) syncProviderStateAsync(false);
                // The exit is announced only if the mode was active. The DND-exit notice is
                // suppressed only when this call actually turned zen off.
                broadcastState(safeGetZenMode(), wasActive, wasActive && shouldDisable);
                // Held notifications are dropped with the cleared state and never re-alerted.
                DiagnosticLog.i(TAG, "Reduce Interruptions disabled (no retroactive re-alerts)");
            } else {
                // Any other mode leaves the system in important interruptions without the Reduce
                // Interruptions filtering.
                if (!setZenViaSoundMode(true)) {
                    setSystemZenMode(ZEN_MODE_IMPORTANT_INTERRUPTIONS,
                            null, "localai_switch_strict_dnd");
                }
                if (syncProvider) syncProviderStateAsync(false);
                broadcastState(safeGetZenMode(), wasActive, false);
                DiagnosticLog.i(TAG, "Switched from Reduce Interruptions to traditional strict DND");
            }
        }
    }

    /**
     * Any earlier runnable is removed first, so at most one expiry is queued. The delay is at
     * least 1000 ms: a deadline 500 ms ahead, or one already past, fires after one second.
     */
    private void scheduleReduceDeadline(long deadline) {
        cancelFallbackDeadline();
        reduceDeadline = deadline;
        if (deadline > 0) {
            handler.postDelayed(deadlineExpiryRunnable,
                    Math.max(1_000, deadline - System.currentTimeMillis()));
        }
    }

    private void cancelFallbackDeadline() {
        handler.removeCallbacks(deadlineExpiryRunnable);
    }

    /**
     * Clears local state and per-key maps without touching the system zen mode or broadcasting;
     * callers do both as needed.
     */
    private void deactivateStateOnly() {
        reduceActive = false;
        reduceDeadline = 0;
        cancelFallbackDeadline();
        preExistingFingerprints.clear();
        pendingFingerprints.clear();
        resolvedFingerprints.clear();
        realertDeadlines.clear();
        deferredSoundRecords.clear();
        grantedIconVersions.clear();
    }

    private void snapshotExistingNotifications() {
        // The maps are cleared even when the record list is null or the read fails, leaving an
        // empty snapshot.
        grantedIconVersions.clear();
        preExistingFingerprints.clear();
        synchronized (lock) {
            try {
                // The raw list is read under the service lock, so the walk does not race its own
                // updates.
                @SuppressWarnings("unchecked")
                List<Object> records = (List<Object>) recordsField.get(service);
                if (records == null) return;
                for (Object record : records) {
                    StatusBarNotification sbn = safeGetSbn(record);
                    if (sbn != null) {
                        preExistingFingerprints.put(sbn.getKey(),
                                GroupSummaryData.itemFingerprint(sbn));
                    }
                }
            } catch (Throwable t) {
                DiagnosticLog.w(TAG, "Failed to snapshot existing notifications", t);
            }
        }
    }

    private void trackInterceptedCandidate(StatusBarNotification sbn) {
        // Candidates are only taken while the mode is in effect and for notifications the
        // classifier accepts.
        if (!reduceActive || !isEffectiveNow()
                || !ReduceInterruptions.isEligibleForClassification(sbn.getNotification())) {
            return;
        }
        String key = sbn.getKey();
        String fingerprint = GroupSummaryData.itemFingerprint(sbn);
        // The same content under the same key is ignored whether it was there at activation,
        // already decided or already queued.
        if (fingerprint.equals(preExistingFingerprints.get(key))
                || fingerprint.equals(resolvedFingerprints.get(key))
                || fingerprint.equals(pendingFingerprints.get(key))) {
            return;
        }
        // A key may be reused with different content; the fingerprint decides what is new.
        preExistingFingerprints.remove(key);
        pendingFingerprints.put(key, fingerprint);
        // Posted once per new pending fingerprint.
        handler.post(onNeedClassify);
    }

    boolean isActive() {
        return reduceActive;
    }

    /** Refreshes only the status-bar icon filter. Notification rows remain visible. */
    void onNotificationListChanged() {
        // compareAndSet lets only the first change in a burst post a refresh. The flag is reset
        // inside the task before publishing, so a change during publishing posts another refresh.
        if (filterIcons && reduceActive && iconRefreshPending.compareAndSet(false, true)) {
            handler.post(() -> {
                iconRefreshPending.set(false);
                publishIconFilter(false);
            });
        }
    }

    private void publishIconFilter(boolean force) {
        // Publish only when the allowed set changes, unless forced.
        Set<String> versions = null;
        // Null means no filter applies: icons are off or the mode is not in effect. An empty set
        // means a filter applies but nothing is allowed, as happens when the system mode is not
        // important interruptions.
        if (filterIcons && isEffectiveNow()) {
            versions = new HashSet<>();
            if (safeGetZenMode() == ZEN_MODE_IMPORTANT_INTERRUPTIONS) {
                synchronized (lock) {
                    try {
                        for (Object cachedRecord : recordsByKey.values()) {
                            StatusBarNotification sbn = safeGetSbn(cachedRecord);
                            if (sbn == null) continue;
                            String version = GroupSummaryData.versionPart(sbn);
                            // A version is allowed if this controller granted that exact version,
                            // or if the unhooked native check says not to intercept. When the
                            // native invoker is missing, only granted versions pass.
                            if (!version.equals(grantedIconVersions.get(sbn.getKey()))
                                    && (nativeShouldIntercept == null
                                    || !Boolean.FALSE.equals(
                                    nativeShouldIntercept.invoke(zenModeHelper, cachedRecord)))) {
                                continue;
                            }
                            versions.add(version);
                        }
                    } catch (ReflectiveOperationException e) {
                        DiagnosticLog.w(TAG, "Could not read native status icon exemptions", e);
                    }
                }
            }
        }
        // Null and an empty set differ, so switching between no filter and allow-nothing is still
        // published.
        if (!force && Objects.equals(versions, lastIconVersions)) {
            return;
        }
        sendIconFilter(versions);
    }

    private Set<String> lastIconVersions;

    private void sendIconFilter(Set<String> versions) {
        Intent intent = new Intent("io.github.fensavo.hyperdigest.REDUCE_ICON_FILTER")
                .setPackage("com.android.systemui")
                .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY
                        | Intent.FLAG_RECEIVER_FOREGROUND);
        // With null versions the extra is omitted, which is how SystemUI learns that no filter
        // applies.
        if (versions != null) {
            intent.putStringArrayListExtra("allowed_versions", new ArrayList<>(versions));
        }
        try {
            context.sendBroadcast(intent, "android.permission.STATUS_BAR_SERVICE");
            // The last published value is updated only after a successful send, so a failed send
            // is retried on the next change.
            lastIconVersions = versions;
        } catch (RuntimeException e) {
            DiagnosticLog.w(TAG, "Could not publish status icon filter", e);
        }
    }

    boolean isEffectiveNow() {
        // Active but, in lock-screen-only mode, not in effect while the device is unlocked with
        // the screen on.
        return reduceActive && (!lockScreenOnly || isDeviceLockedOrScreenOff());
    }

    boolean isPending(String key, String fingerprint) {
        // Both key and fingerprint must match, so a decision for older content is not reported as
        // pending.
        return reduceActive
                && fingerprint != null && fingerprint.equals(pendingFingerprints.get(key));
    }

    boolean hasPendingNotifications() {
        return reduceActive && !pendingFingerprints.isEmpty();
    }

    Set<String> pendingKeys() {
        // Returns an immutable copy, so callers can iterate while hooks keep changing the map.
        return Set.copyOf(pendingFingerprints.keySet());
    }

    void retainActiveKeys(Set<String> activeKeys) {
        // A null set keeps everything. Otherwise every per-key map drops keys that are no longer
        // active.
        if (activeKeys == null) return;
        preExistingFingerprints.keySet().retainAll(activeKeys);
        pendingFingerprints.keySet().retainAll(activeKeys);
        resolvedFingerprints.keySet().retainAll(activeKeys);
        realertDeadlines.keySet().retainAll(activeKeys);
        deferredSoundRecords.keySet().retainAll(activeKeys);
        grantedIconVersions.keySet().retainAll(activeKeys);
    }

    void onClassifiedLocked(String key, String fingerprint, boolean suppress,
                            boolean allowSound, Object record, StatusBarNotification sbn) {
        // A stale result, whose fingerprint differs from the pending one, is dropped without
        // touching any map.
        String expected = pendingFingerprints.get(key);
        if (expected == null || !expected.equals(fingerprint)) return;
        // The key is recorded as resolved even when the checks below skip the re-alert.
        pendingFingerprints.remove(key, fingerprint);
        resolvedFingerprints.put(key, fingerprint);
        // The held record is removed in every case, so it is never played after the decision.
        Object silentRecord = deferredSoundRecords.remove(key);
        // Identity and content must both remain unchanged between the snapshot and the
        // classification result, so a late decision never touches a replaced record.
        if (!isEffectiveNow() || !suppress || !allowSound
                || record == null || sbn == null
                || recordsByKey.get(key) != record
                || !fingerprint.equals(GroupSummaryData.itemFingerprint(sbn))
                || ReduceInterruptions.isBreakthrough(sbn)) {
            return;
        }
        try {
            // A record that is no longer intercepted only needs its held sound played.
            if (silentRecord != null && !(boolean) recordIsIntercepted.invoke(record)) {
                // The held sound is played only with normal sounds on and only for the same record
                // object that was held.
                if (!normalSounds || silentRecord != record) return;
                notificationSounds.playApprovedSound(record, key);
                return;
            }
            // The sequence number goes to markBreakthrough, so the hooks above treat the re-posted
            // record as a breakthrough.
            long seq = alertSeqGen.incrementAndGet();
            ReduceInterruptions.markBreakthrough(sbn, seq);
            // Clearing intercepted and the visual suppression mask before notifyPosted makes
            // listeners receive the record as a visible notification.
            recordSetIntercepted.invoke(record, false);
            recordSetSuppressedVisualEffects.invoke(record, 0);
            // Let the repost through the silent-update mute once within the allowance window.
            realertDeadlines.put(key, SystemClock.elapsedRealtime() + REALERT_ALLOW_WINDOW_MS);
            notifyPosted.invoke(listeners, record, record);
            // The granted version keeps this notification's status icon visible until its content
            // changes.
            grantedIconVersions.put(key, GroupSummaryData.versionPart(sbn));
            onNotificationListChanged();
            DiagnosticLog.i(TAG, "Reduce Interruptions VIP breakthrough re-alert: " + key + " (seq=" + seq + ")");
        } catch (Throwable t) {
            DiagnosticLog.e(TAG, "Failed to re-alert VIP breakthrough notification: " + key, t);
        }
    }

    private boolean consumeRealertAllowance(String key) {
        // The allowance is removed whether or not it is still valid, so each grant bypasses at
        // most one mute.
        Long deadline = realertDeadlines.remove(key);
        return deadline != null && SystemClock.elapsedRealtime() <= deadline;
    }

    private boolean isDeviceLockedOrScreenOff() {
        // A non-interactive screen counts as locked even without a keyguard.
        if (powerManager != null && !powerManager.isInteractive()) return true;
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    private int safeGetZenMode() {
        try {
            // A failed read is treated as off, so callers relying on it may try to turn zen on or
            // skip turning it off.
            return (int) zenGetZenMode.invoke(zenModeHelper);
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to read ZenModeHelper.getZenMode()", t);
            return ZEN_MODE_OFF;
        }
    }

    private boolean setSystemZenMode(int zenMode, Uri conditionId, String reason) {
        // The call is made with system_server's identity, and the flag marks it as this
        // controller's own change. Both are restored in finally, even on failure.
        final long identity = Binder.clearCallingIdentity();
        internalZenMutation.set(true);
        try {
            int userId = zenUserField != null ? zenUserField.getInt(zenModeHelper) : 0;
            // The source is reported as system UID with the module's package name.
            zenSetManualZenMode.invoke(zenModeHelper,
                    userHandleOf(userId), zenMode, conditionId, ORIGIN_USER_IN_SYSTEMUI,
                    reason, "io.github.fensavo.hyperdigest", true, Process.SYSTEM_UID);
            // Re-apply the restrictions for the new mode.
            safeApplyRestrictions();
            return true;
        } catch (Throwable t) {
            DiagnosticLog.e(TAG, "Failed to set system ZenMode to " + zenMode, t);
            return false;
        } finally {
            internalZenMutation.set(false);
            Binder.restoreCallingIdentity(identity);
        }
    }

    private boolean setZenViaSoundMode(boolean enabled) {
        final long identity = Binder.clearCallingIdentity();
        try {
            // Vendor SoundMode path. Any failure returns false and callers fall back to
            // setSystemZenMode.
            Class<?> soundModeClass = Class.forName("android.provider.MiuiSettings$SoundMode");
            soundModeClass.getMethod("setZenModeOn", Context.class, boolean.class,
                            String.class)
                    .invoke(null, context, enabled, "miui_manual");
            safeApplyRestrictions();
            return true;
        } catch (Throwable t) {
            // Callers fall back to setting the system ZenMode directly.
            DiagnosticLog.w(TAG, "SoundMode.setZenModeOn(" + enabled
                    + ") unavailable, falling back", t);
            return false;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Builds a native countdown condition and returns its id. applyMode passes it to
     * setManualZenMode, so the system timer ends the mode and the fallback runnable covers a
     * missed expiry.
     */
    private Uri nativeCountdownCondition(int minutes) {
        try {
            Method toTimeCondition = Class.forName("android.service.notification.ZenModeConfig")
                    .getMethod("toTimeCondition", Context.class, int.class, int.class, boolean.class);
            int user = zenUserField != null ? zenUserField.getInt(zenModeHelper) : 0;
            return ((Condition) toTimeCondition.invoke(
                    null, context, minutes, user, true)).id;
        } catch (ReflectiveOperationException e) {
            DiagnosticLog.w(TAG, "Native Zen countdown unavailable", e);
            return null;
        }
    }

    /**
     * A remaining time of 600,000 ms gives now plus 600,000. Zero, a negative value or a
     * failed lookup gives 0, meaning untimed.
     */
    private long adoptNativeRemainDeadline() {
        try {
            long remainMs = ((Number) Class.forName("android.app.ExtraNotificationManager")
                    .getMethod("getRemainTime", Context.class)
                    .invoke(null, context)).longValue();
            if (remainMs > 0) return System.currentTimeMillis() + remainMs;
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "ExtraNotificationManager.getRemainTime unavailable", t);
        }
        return 0L;
    }

    private static UserHandle userHandleOf(int userId) {
        try {
            Object handle = UserHandle.class.getMethod("of", int.class).invoke(null, userId);
            if (handle instanceof UserHandle user) return user;
        } catch (Throwable ignored) {
            // Fall back to the uid-based lookup below.
        }
        // Fallback uses the per-user uid range: userId 10 gives uid 1,000,000, which maps to user
        // 10, and negative ids are clamped to 0.
        return UserHandle.getUserHandleForUid(Math.max(0, userId) * 100_000);
    }

    private static UserHandle userHandleAll() {
        try {
            Object handle = UserHandle.class.getField("ALL").get(null);
            if (handle instanceof UserHandle user) return user;
        } catch (Throwable ignored) {
            // Callers fall back to a plain broadcast.
        }
        // A null result makes broadcastState use a plain sendBroadcast.
        return null;
    }

    private void safeApplyRestrictions() {
        // Without the reflective handle nothing is reapplied, including the audio refresh.
        if (zenApplyRestrictions == null) return;
        // System identity is needed for the helper and the audio service call. It is restored in
        // finally.
        final long identity = Binder.clearCallingIdentity();
        try {
            zenApplyRestrictions.invoke(zenModeHelper);
            if (refreshAudioStreams != null) {
                if (audioService == null) {
                    audioService = Class.forName("android.os.ServiceManager")
                            .getMethod("getService", String.class)
                            .invoke(null, "audio");
                }
                // The refresh is invoked only when the audio binder is the AudioService class it
                // was resolved from, as in the same process.
                if (refreshAudioStreams.getDeclaringClass().isInstance(audioService)) {
                    refreshAudioStreams.invoke(audioService);
                }
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to re-apply ZenMode restrictions", t);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Any reflective failure yields null, and callers treat that as no notification.
     */
    private StatusBarNotification safeGetSbn(Object record) {
        if (record == null) return null;
        try {
            return (StatusBarNotification) getSbn.invoke(record);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void broadcastState(int zenMode) {
        broadcastState(zenMode, false, false);
    }

    private void broadcastState(int zenMode, boolean announce, boolean suppressDndExit) {
        broadcastState(zenMode, announce, suppressDndExit, false);
    }

    private void broadcastState(int zenMode, boolean announce, boolean suppressDndExit,
                                boolean forceIconFilter) {
        // The icon filter is republished first on every state broadcast, but only sent when
        // changed unless forced.
        publishIconFilter(forceIconFilter);
        // Flags are read once, so each target receives the same active and lock values.
        boolean active = reduceActive;
        boolean lockOnly = lockScreenOnly;
        // The state goes to SystemUI and to the module's own app, for all users when possible.
        UserHandle allUsers = userHandleAll();
        String[] targets = {
                "com.android.systemui",
                "io.github.fensavo.hyperdigest"
        };
        // Each target is sent separately, so a failure for one does not stop the other.
        for (String packageName : targets) {
            try {
                Intent broadcast = new Intent(
                        "io.github.fensavo.hyperdigest.REDUCE_STATE_CHANGED")
                        .setPackage(packageName)
                        .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY
                                | Intent.FLAG_RECEIVER_FOREGROUND)
                        .putExtra("active", active)
                        .putExtra("reduce_filter_icons", filterIcons)
                        .putExtra("reduce_volume_shortcut", volumeShortcutVisible)
                        .putExtra("lock_screen_only", lockOnly)
                        .putExtra("zen_mode", zenMode)
                        .putExtra("localai.reduce_deadline", reduceDeadline)
                        .putExtra("localai.reduce_announce", announce)
                        .putExtra("localai.reduce_suppress_dnd_exit", suppressDndExit);
                if (allUsers != null) {
                    Context.class.getMethod("sendBroadcastAsUser",
                            Intent.class, UserHandle.class).invoke(context, broadcast, allUsers);
                } else {
                    context.sendBroadcast(broadcast);
                }
            } catch (Throwable t) {
                DiagnosticLog.w(TAG, "Failed to broadcast ReduceInterruptions state to "
                        + packageName, t);
            }
        }
    }

    /**
     * Local mirrors are updated immediately, while the provider write runs on the executor after
     * earlier queued writes.
     */
    private void syncProviderStateAsync(boolean enabled) {
        Consumer<Boolean> localMirror = onLocalStateMirrored;
        if (localMirror != null) localMirror.accept(enabled);
        syncExecutor.execute(() -> {
            Bundle args = new Bundle();
            args.putBoolean("reduce_interruptions_enabled", enabled);
            Bundle response = ModuleMain.callProvider(context, "sync_reduce_state", args);
            if (response == null) {
                DiagnosticLog.w(TAG, "Failed to sync ReduceInterruptions state back to provider");
            }
        });
    }

    /**
     * Compared with the return value of shouldMuteNotificationLocked in the mute hook.
     */
    private static final int MUTE_REASON_SILENT_UPDATE = 0x40;
    /**
     * Matched against the third argument of applyRestrictions and passed back unchanged when the
     * predicate is rewritten.
     */
    private static final int OP_PLAY_AUDIO = 28;

    /**
     * Only the applyRestrictions wrapper uses this. A true result exempts that usage from the
     * restriction.
     */
    static boolean isAppOrSystemPlayback(int usage) {
        // Audio usages: unknown, media, the assistance/game usages 11-14 and assistant.
        return switch (usage) {
            case 0, 1, 11, 12, 13, 14, 16 -> true;
            default -> false;
        };
    }
}
