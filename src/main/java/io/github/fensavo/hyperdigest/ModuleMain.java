/*
 * The module entry that the Xposed framework loads from META-INF/xposed/java_init.list. Each
 * scoped process gets its installs: SystemUI, Settings and the vendor AI service get their hooks.
 * In system_server the notification service is hooked; once it reaches boot completed, posted
 * notifications are batched per group for summaries (SummaryScheduler over AsyncConfig), held ones
 * are classified for Reduce Interruptions, and the summary test probe is answered (its summary
 * written into the test notification), all through InferenceProvider; removed notifications leave
 * the batches. The static find helpers return null for a missing field or method, and
 * callProvider returns null when the provider call fails.
 */
package io.github.fensavo.hyperdigest;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.UserHandle;
import android.service.notification.NotificationStats;
import android.service.notification.StatusBarNotification;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ModuleMain extends XposedModule {
    /**
     * Tag for every DiagnosticLog warning written from this class and its nested NotificationSide.
     */
    private static final String TAG = "LocalAiNotif";
    /**
     * Every callProvider request goes to this one content URI, built from Config.AUTHORITY.
     */
    private static final Uri PROVIDER = Uri.parse("content://" + Config.AUTHORITY);
    /** SystemService.PHASE_BOOT_COMPLETED: the provider's app can be started from here on. */
    private static final int PHASE_BOOT_COMPLETED = 1000;
    /**
     * Notification extras key where a finished recap is stored, written only by writeRecap on the
     * live record.
     */
    private static final String RECAP = "localai.notification_recap";
    /**
     * Extras key that holds the body fingerprint while a recap for that body is being asked for;
     * writeRecap removes it once an answer or a failure comes back.
     */
    private static final String RECAP_IN_FLIGHT = "localai.notification_recap_in_flight";

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        // Only the first package loaded into a process installs hooks, so a process that loads
        // more packages later does not install them twice.
        if (!param.isFirstPackage()) return;
        ClassLoader loader = param.getClassLoader();
        // The package name picks which installers run; each one gets this module and the app's
        // class loader, except MiMoWorker, which takes only the loader.
        switch (param.getPackageName()) {
            case "com.android.systemui" -> {
                DiagnosticLog.initProcess("systemui");
                SystemUiGroupText.install(this, loader);
                SystemUiNotificationRecap.install(this, loader);
                SystemUiPrioritySection.install(this, loader);
                SystemUiPromotions.install(this, loader);
                SystemUiReduceInterruptions.install(this, loader);
                SystemUiReduceIsland.install(this, loader);
                CardGlowRim.install(this, loader);
            }
            case "com.android.settings" -> {
                DiagnosticLog.initProcess("settings");
                SettingsEntryHook.install(this, loader);
            }
            case "com.xiaomi.aiservice" -> {
                F1CreationHook.install(this, loader);
                MiMoWorker.install(loader);
            }
            // Any other package in the module's scope gets no hooks.
            default -> { }
        }
    }

    @Override
    public void onSystemServerLoaded(SystemServerLoadedParam param) {
        // Tags the log for this process before any hook can log.
        DiagnosticLog.initProcess("system_server");
        ClassLoader loader = param.getClassLoader();
        try {
            Class<?> serviceClass = loader.loadClass(
                    "com.android.server.notification.NotificationManagerService");
            Method onBootPhase = findMethod(serviceClass, "onBootPhase", int.class);
            // findMethod returns null instead of throwing, so a missing method becomes an
            // exception here and lands in the catch below rather than reaching hook.
            if (onBootPhase == null) throw new NoSuchMethodException("onBootPhase");
            hook(onBootPhase).intercept(chain -> {
                // The service's own boot-phase work runs first, so its fields are in place before
                // NotificationSide reads them by reflection.
                Object result = chain.proceed();
                // onBootPhase is called once per phase; only a call with phase 1000 builds a
                // NotificationSide, and each such call builds a new one.
                if ((int) chain.getArg(0) == PHASE_BOOT_COMPLETED) {
                    try {
                        new NotificationSide(this, chain.getThisObject(), loader);
                    } catch (Throwable t) {
                        DiagnosticLog.w(TAG, "Notification service hooks not started", t);
                    }
                }
                return result;
            });
        } catch (Throwable t) {
            // Covers a missing service class or onBootPhase; system_server then runs without these
            // hooks.
            DiagnosticLog.w(TAG, "system_server hooks not installed", t);
        }
    }

    /** Looks the field up in the class and its superclasses, made accessible; null if missing. */
    static Field findField(Class<?> type, String name) {
        // Walks from the given class up to Object and returns the first declaration found, so a
        // subclass field hides a superclass field of the same name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // Needed because the service fields read through this are private.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /** Same as findField for a method with exactly these parameter types. */
    static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        // getDeclaredMethod matches parameter types exactly, so a method declared with a supertype
        // parameter is not found; the nearest declaring class wins, as in findField.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /** Calls InferenceProvider as this process, not as a binder caller it is serving. */
    static Bundle callProvider(Context context, String method, Bundle extras) {
        // The identity is restored in finally, so the calling thread gets its own identity back
        // whether the call returns, throws or yields null.
        long identity = Binder.clearCallingIdentity();
        try {
            // The arg string is always null here; extras may be null, as for get_config.
            return context.getContentResolver().call(PROVIDER, method, null, extras);
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Provider call " + method + " failed", t);
            return null;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /** The system_server half: hooks on the notification service and its dispatch. */
    private static final class NotificationSide {
        /**
         * The notification service's own context, taken from its getContext.
         */
        private final Context context;
        /**
         * The service's mNotificationLock object; every read of recordsByKey outside the service's
         * locked calls, and every repost, happens inside synchronized on it.
         */
        private final Object lock;
        /**
         * The service's live key-to-record map. Code checks with != whether a record it holds is
         * still the current one for its key before writing to it.
         */
        private final Map<?, ?> recordsByKey;
        private final Method getSbn;
        /**
         * The service's listener manager; notifyPosted is both hooked on it and invoked on it by
         * repost.
         */
        private final Object listeners;
        private final Method notifyPosted;
        /**
         * Runs config refreshes, the screen-off receiver, startRecap and classifyPending, one at a
         * time on the thread started in the constructor.
         */
        private final Handler handler;
        private final PowerManager power;
        /**
         * One thread for all provider calls and inference work, so they run in the order they were
         * queued and never under the notification lock.
         */
        private final Executor io = Executors.newSingleThreadExecutor();
        private final AsyncConfig config;
        private final SummaryScheduler scheduler;
        /**
         * Not final: it stays null when ReduceInterruptionsController cannot be built, and every
         * use checks for null.
         */
        private ReduceInterruptionsController reduce;
        /** Posted notifications waiting for a summary, by key, oldest first. */
        private final Map<String, StatusBarNotification> ready = new LinkedHashMap<>();
        /** The last recap per key, by body fingerprint, so an update with the same body keeps it. */
        private final Map<String, String[]> recaps = new LinkedHashMap<>();
        /** Keys of posted notifications waiting for a priority or promotion mark. */
        private final Set<String> toMark = new LinkedHashSet<>();
        /**
         * Set only around repost, so the notifyPosted hook skips onPosted for this class's own
         * write-backs; otherwise each write-back would queue the notification for recap, marking
         * and batching again. The hook runs on the thread inside invoke, so that thread sees the
         * flag.
         */
        private boolean reposting;

        /**
         * All reflective lookups come before the first hook; a missing member makes the
         * constructor throw (a null from the find helpers fails on use), and the boot hook logs
         * it.
         */
        NotificationSide(ModuleMain module, Object service, ClassLoader loader) throws Exception {
            Class<?> serviceClass = service.getClass();
            context = (Context) findMethod(serviceClass, "getContext").invoke(service);
            lock = findField(serviceClass, "mNotificationLock").get(service);
            // The Field itself, not its value, is handed to ReduceInterruptionsController.
            Field recordsField = findField(serviceClass, "mNotificationList");
            recordsByKey = (Map<?, ?>) findField(serviceClass, "mNotificationsByKey").get(service);
            listeners = findField(serviceClass, "mListeners").get(service);
            Class<?> recordClass = loader.loadClass(
                    "com.android.server.notification.NotificationRecord");
            getSbn = findMethod(recordClass, "getSbn");
            // The two NotificationRecord parameters are the new and old records; repost passes the
            // same record for both.
            notifyPosted = findMethod(listeners.getClass(), "notifyPostedLocked",
                    recordClass, recordClass);
            HandlerThread thread = new HandlerThread("LocalAiNotif-system");
            thread.start();
            handler = new Handler(thread.getLooper());
            power = context.getSystemService(PowerManager.class);
            // Config is fetched with get_config on io; onConfig runs after a fetch.
            config = new AsyncConfig(handler, io,
                    () -> callProvider(context, "get_config", null), this::onConfig);
            // The scheduler calls prepareDispatch with a group-size threshold and runs the task it
            // returns.
            scheduler = new SummaryScheduler(context, handler, config, this::prepareDispatch);
            // A failure here leaves reduce null; recaps, marks and group summaries keep working
            // without it.
            try {
                reduce = new ReduceInterruptionsController(module, context, service, loader,
                        lock, recordsField, recordsByKey, listeners, getSbn, notifyPosted,
                        handler, this::classifyPending,
                        enabled -> config.putBooleanLocal("reduce_interruptions_enabled", enabled));
            } catch (Exception e) {
                DiagnosticLog.w(TAG, "Reduce Interruptions unavailable", e);
            }
            module.hook(notifyPosted).intercept(chain -> {
                // Listeners get the record first, so marks and recaps are added to a notification
                // they already show.
                Object result = chain.proceed();
                if (!reposting) onPosted(chain.getArg(0));
                return result;
            });
            // Hooked with the record, an int reason and NotificationStats, matching the service's
            // removal dispatch.
            module.hook(findMethod(listeners.getClass(), "notifyRemovedLocked", recordClass,
                    int.class, NotificationStats.class)).intercept(chain -> {
                Object result = chain.proceed();
                // Batches, recaps and pending marks are dropped only after listeners were told of
                // the removal.
                onRemoved(chain.getArg(0));
                return result;
            });
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // A config-changed broadcast triggers a refetch; onConfig then passes the new
                    // values on.
                    config.refresh();
                }
            }, new IntentFilter(Config.ACTION_CONFIG_CHANGED), null, handler,
                    Context.RECEIVER_EXPORTED);
            // The scheduler is itself the receiver for screen-off.
            context.registerReceiver(scheduler, new IntentFilter(Intent.ACTION_SCREEN_OFF),
                    null, handler, Context.RECEIVER_EXPORTED);
            DiagnosticLog.installDumpReceiverOnce(context, "system_server");
            // Holding this binding keeps the app's process (and a preloaded model) alive and tells
            // the provider that system_server is up.
            context.bindServiceAsUser(new Intent().setClassName(SummaryProbeState.PACKAGE,
                    ModelKeepAliveService.class.getName()), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE, UserHandle.SYSTEM);
            // Loads the config once at start instead of waiting for the first change broadcast.
            handler.post(config::refresh);
            // The package lookup and provider call run on io, off the boot-phase thread.
            io.execute(() -> {
                Bundle active = new Bundle();
                active.putString("system_hook_framework", "libxposed");
                // Read at boot, so it is the version whose code this process runs.
                try {
                    // getLongVersionCode is narrowed to int to fit this Bundle key.
                    active.putInt(Config.KEY_SYSTEM_HOOK_VERSION_CODE, (int) context
                            .getPackageManager().getPackageInfo(SummaryProbeState.PACKAGE, 0)
                            .getLongVersionCode());
                } catch (PackageManager.NameNotFoundException e) {
                    DiagnosticLog.w(TAG, "Module version unknown", e);
                }
                callProvider(context, Config.METHOD_REPORT_HOOK_ACTIVE, active);
            });
        }

        private void onConfig() {
            // The controller gets the fresh config before the scheduler re-evaluates its batches.
            if (reduce != null) reduce.onConfigUpdated(config.get());
            scheduler.refresh();
        }

        /** Runs under the notification lock, right after listeners heard of the record. */
        private void onPosted(Object record) throws ReflectiveOperationException {
            StatusBarNotification sbn = (StatusBarNotification) getSbn.invoke(record);
            if (sbn == null) return;
            // Told before any filter below, so every post reaches the controller, test
            // notifications included.
            if (reduce != null) reduce.onNotificationListChanged();
            Notification n = sbn.getNotification();
            // May be null when the post carries no token; matchesNotification gets it as is.
            String token = n.extras.getString(SummaryProbeState.EXTRA_TOKEN);
            // A matching test notification goes only to runProbe on io and skips recap, marking
            // and batching.
            if (SummaryProbeState.matchesNotification(sbn.getOpPkg(), sbn.getPackageName(),
                    n.getChannelId(), sbn.getId(), token, sbn.getTag())) {
                io.execute(() -> runProbe(record, sbn, token));
                return;
            }
            // One config snapshot serves every check in this call.
            Bundle cfg = config.get();
            // A recap needs the setting on and an eligible notification, and either screen-on
            // recaps allowed or the screen off (isInteractive false).
            if (cfg.getBoolean(Config.KEY_NOTIFICATION_RECAP, Config.DEFAULT_NOTIFICATION_RECAP)
                    && PriorityNotification.isEligible(n)
                    && (cfg.getBoolean(Config.KEY_RECAP_SCREEN_ON, Config.DEFAULT_RECAP_SCREEN_ON)
                    || !power.isInteractive())) {
                String body = NotificationRecap.body(n);
                // Bodies over 2,400 characters are skipped even when NotificationRecap.isLong
                // accepts them.
                if (body.length() <= 2_400 && NotificationRecap.isLong(body, cfg.getInt(
                        Config.KEY_RECAP_MIN_LENGTH, Config.DEFAULT_RECAP_MIN_LENGTH))) {
                    // Deferred to the handler, so recap work starts after this locked dispatch
                    // returns.
                    handler.post(() -> startRecap(record, sbn, body));
                }
            }
            // Marking runs when classification is on and at least one of priority or promotion
            // marking is on.
            if (cfg.getBoolean(Config.KEY_CLASSIFY_ENABLED, true)
                    && (cfg.getBoolean("priority_enabled", true)
                    || cfg.getBoolean(Config.KEY_PROMOTION_FILTER, false))
                    && PriorityNotification.isEligible(n)) {
                synchronized (toMark) {
                    toMark.add(sbn.getKey());
                }
                // Several posts before the handler runs share one classify call: the first
                // classifyPending drains all queued keys, and later runs find toMark empty.
                handler.post(this::classifyPending);
            }
            // Group summaries, ongoing notifications, notifications already carrying AI_FLAG,
            // MiLink relays and texts shorter than the minimum length never enter a batch.
            if (n.isGroupSummary() || (n.flags & Notification.FLAG_ONGOING_EVENT) != 0
                    || (n.flags & GroupSummaryData.AI_FLAG) != 0
                    || GroupSummaryData.isMiLinkRelay(sbn)
                    || GroupSummaryData.text(n).length()
                    < cfg.getInt(Config.KEY_MIN_LENGTH, Config.DEFAULT_MIN_LENGTH)) {
                return;
            }
            synchronized (ready) {
                // Removing before put moves an updated key to the end; put alone keeps a
                // LinkedHashMap entry in its old place, so an update would not count as newest.
                ready.remove(sbn.getKey());
                ready.put(sbn.getKey(), sbn);
            }
            // Lets the scheduler check whether a group now reaches its threshold.
            scheduler.refresh();
        }

        /** Runs under the notification lock when listeners hear of a removal. */
        private void onRemoved(Object record) throws ReflectiveOperationException {
            StatusBarNotification sbn = (StatusBarNotification) getSbn.invoke(record);
            if (sbn == null) return;
            String key = sbn.getKey();
            // Each collection has its own monitor; none of them is held together with another.
            synchronized (ready) {
                ready.remove(key);
            }
            synchronized (recaps) {
                recaps.remove(key);
            }
            synchronized (toMark) {
                toMark.remove(key);
            }
            if (reduce != null) {
                // Built from the live map without taking lock, which onRemoved already holds.
                Set<String> active = new HashSet<>();
                for (Object k : recordsByKey.keySet()) active.add((String) k);
                // The removed key is dropped from the copy whether or not the map still holds it
                // at this point.
                active.remove(key);
                reduce.retainActiveKeys(active);
            }
        }

        /** The posting app's name, or null so that the provider falls back to its own. */
        private String appLabel(StatusBarNotification sbn) {
            // Used by recaps, group summaries and the probe; a missing package gives null.
            PackageManager pm = context.getPackageManager();
            try {
                return pm.getApplicationLabel(pm.getApplicationInfo(sbn.getPackageName(), 0))
                        .toString();
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        /**
         * Marks the record's recap as in flight for its body (or reapplies the recap already made
         * for that body), asks the provider for summarize_recap, and writes the answer back.
         */
        private void startRecap(Object record, StatusBarNotification sbn, String body) {
            // recaps holds, per key, a {fingerprint, recap} pair for the last body recapped.
            String fingerprint = NotificationRecap.bodyFingerprint(body);
            String[] known;
            synchronized (recaps) {
                known = recaps.get(sbn.getKey());
            }
            // Same body as the stored pair: the known recap is written again and no provider call
            // is made. Otherwise the record is marked in flight for the new fingerprint. If the
            // record was replaced or removed, writeRecap returns false and nothing is asked.
            boolean done = known != null && known[0].equals(fingerprint);
            if (!writeRecap(record, sbn, done ? known[1] : null, fingerprint, true) || done) return;
            io.execute(() -> {
                Bundle in = new Bundle();
                in.putString("title", GroupSummaryData.title(sbn.getNotification()));
                in.putString("body", body);
                in.putString("appLabel", appLabel(sbn));
                // Runs on io, outside every lock; a status other than "0", or no reply, counts as
                // no recap.
                Bundle reply = callProvider(context, "summarize_recap", in);
                String recap = reply == null || !"0".equals(reply.getString("status"))
                        ? null : reply.getString(RECAP);
                // Only successful recaps are cached, so a failed body is asked for again on its
                // next post.
                if (recap != null) {
                    synchronized (recaps) {
                        recaps.put(sbn.getKey(), new String[]{fingerprint, recap});
                    }
                }
                // A null recap clears the in-flight mark; a false return, for a record replaced
                // meanwhile, is ignored.
                writeRecap(record, sbn, recap, fingerprint, false);
            });
        }

        /**
         * On the record, while it is still the current one for its key: marks the recap in flight
         * (starting, no recap yet), clears that mark (no recap came), or stores the recap; then
         * tells listeners. False when the record was replaced or is gone.
         */
        private boolean writeRecap(Object record, StatusBarNotification sbn, String recap,
                                   String fingerprint, boolean starting) {
            synchronized (lock) {
                // Identity check: an update to the same key brings a new record, and writes aimed
                // at the old one are dropped.
                if (recordsByKey.get(sbn.getKey()) != record) return false;
                Bundle extras = sbn.getNotification().extras;
                // Three cases: starting with nothing known sets the in-flight fingerprint, a null
                // answer clears it, and a recap replaces the mark with the text.
                if (recap == null && starting) {
                    extras.putString(RECAP_IN_FLIGHT, fingerprint);
                } else if (recap == null) {
                    extras.remove(RECAP_IN_FLIGHT);
                } else {
                    extras.remove(RECAP_IN_FLIGHT);
                    extras.putString(RECAP, recap);
                }
                try {
                    // A failed repost is only logged; the extras stay written and true is still
                    // returned.
                    repost(record);
                } catch (ReflectiveOperationException e) {
                    DiagnosticLog.w(TAG, "Could not write the recap", e);
                }
                return true;
            }
        }

        /** The largest ready group at the threshold, as a task that summarises it. */
        private Runnable prepareDispatch(int threshold) {
            // Returns null, so nothing runs, when group summaries are off or no group is big
            // enough.
            if (!config.get().getBoolean("group_summary", true)) return null;
            Map<String, List<StatusBarNotification>> groups = new LinkedHashMap<>();
            synchronized (ready) {
                for (StatusBarNotification sbn : ready.values()) {
                    // Groups keep the order in which their first ready item was added.
                    groups.computeIfAbsent(sbn.getGroupKey(), k -> new ArrayList<>()).add(sbn);
                }
            }
            List<StatusBarNotification> batch = null;
            for (List<StatusBarNotification> group : groups.values()) {
                // Only a strictly larger group replaces the choice, so a tie keeps the earlier
                // group. With threshold 3 and ready keys in groups A, A, B, B, B, A, both have 3
                // and A is chosen.
                if (group.size() >= threshold && (batch == null || group.size() > batch.size())) {
                    batch = group;
                }
            }
            if (batch == null) return null;
            List<StatusBarNotification> items = batch;
            // The items leave ready only when the scheduler runs the task, not when it is
            // prepared.
            return () -> {
                synchronized (ready) {
                    for (StatusBarNotification sbn : items) ready.remove(sbn.getKey());
                }
                // Summarising happens on io, so the handler thread is not held during inference.
                io.execute(() -> summarizeGroup(items));
            };
        }

        private void summarizeGroup(List<StatusBarNotification> items) {
            StatusBarNotification first = items.get(0);
            // The fingerprint covers every item in the batch, not just those sent.
            String fingerprint = GroupSummaryData.versionFingerprint(items);
            // Marks the group's summary record as summarising; a group without a summary record
            // stops here with no provider call.
            if (!writeGroupExtras(first, null, fingerprint)) return;
            ArrayList<String> texts = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            // Only the newest MAX_ITEMS items are sent while totalCount keeps the full size. With
            // 7 items and a limit of 5, from is 2, items 2 to 6 are sent and totalCount is 7.
            int from = Math.max(0, items.size() - GroupSummaryData.MAX_ITEMS);
            for (StatusBarNotification sbn : items.subList(from, items.size())) {
                texts.add(GroupSummaryData.text(sbn.getNotification()));
                titles.add(GroupSummaryData.title(sbn.getNotification()));
            }
            Bundle in = new Bundle();
            in.putStringArrayList("messageList", texts);
            in.putStringArrayList("titles", titles);
            in.putString("package", first.getPackageName());
            in.putString("appLabel", appLabel(first));
            in.putInt("totalCount", items.size());
            in.putBoolean("include_item_summaries", false);
            Bundle reply = callProvider(context, "summarize_group", in);
            String summary = reply == null || !"0".equals(reply.getString("status"))
                    ? null : reply.getString("group_summary");
            // A failed or blank answer stores "", which still takes the non-null branch of
            // writeGroupExtras and clears the summarising mark.
            writeGroupExtras(first, summary == null || summary.isBlank() ? "" : summary,
                    fingerprint);
        }

        /**
         * Marks the group's summary record as summarising (summary null) or stores the summary
         * for the fingerprint, and tells listeners; false when the group has no summary record.
         */
        private boolean writeGroupExtras(StatusBarNotification child, String summary,
                                         String fingerprint) {
            synchronized (lock) {
                try {
                    // Scans every live record; the first group summary with the child's group key
                    // is the one written and reposted.
                    for (Object record : recordsByKey.values()) {
                        StatusBarNotification sbn = (StatusBarNotification) getSbn.invoke(record);
                        if (sbn == null || !sbn.getNotification().isGroupSummary()
                                || !sbn.getGroupKey().equals(child.getGroupKey())) {
                            continue;
                        }
                        Bundle extras = sbn.getNotification().extras;
                        if (summary == null) {
                            extras.putString(GroupSummaryData.SUMMARIZING_FP, fingerprint);
                        } else {
                            extras.remove(GroupSummaryData.SUMMARIZING_FP);
                            extras.putString(GroupSummaryData.SUMMARY, summary);
                            extras.putString(GroupSummaryData.FINGERPRINT, fingerprint);
                        }
                        // Written to that record only, then returns true at once.
                        repost(record);
                        return true;
                    }
                } catch (ReflectiveOperationException e) {
                    // A reflection failure leaves the group unwritten and returns false.
                    DiagnosticLog.w(TAG, "Could not write group summary", e);
                }
                return false;
            }
        }

        private void repost(Object record) throws ReflectiveOperationException {
            reposting = true;
            try {
                // Old and new are the same record, so listeners see an update carrying the changed
                // extras.
                notifyPosted.invoke(listeners, record, record);
            } finally {
                // Cleared in finally, so a failing invoke cannot leave later real posts ignored.
                reposting = false;
            }
        }

        /** Answers the app's summary test: claim it, summarise it, write it back, report. */
        private void runProbe(Object record, StatusBarNotification sbn, String token) {
            Bundle claim = new Bundle();
            // The claim carries the token and the posting UID; nothing else happens unless the
            // provider answers status "0".
            claim.putString(SummaryProbeState.TOKEN, token);
            claim.putInt(SummaryProbeState.POSTING_UID, sbn.getUid());
            Bundle claimed = callProvider(context, SummaryProbeState.METHOD_CLAIM, claim);
            if (claimed == null || !"0".equals(claimed.getString("status"))) return;
            Notification n = sbn.getNotification();
            Bundle in = new Bundle();
            in.putString(SummaryProbeState.EXTRA_TOKEN, token);
            in.putString("package", sbn.getPackageName());
            in.putString("appLabel", appLabel(sbn));
            // The test notification goes as a one-item list of its text and title.
            in.putStringArrayList("messageList", new ArrayList<>(List.of(GroupSummaryData.text(n))));
            in.putStringArrayList("titles", new ArrayList<>(List.of(GroupSummaryData.title(n))));
            Bundle reply = callProvider(context, "summarize", in);
            List<String> texts = reply == null ? null : reply.getStringArrayList("outputtext_list");
            // No reply, an empty list or a blank first text is reported as INFERENCE_FAILED;
            // otherwise the write-back result is the outcome.
            String outcome = texts == null || texts.isEmpty() || texts.get(0).isBlank()
                    ? "INFERENCE_FAILED" : writeProbeSummary(record, sbn, texts.get(0));
            Bundle report = new Bundle();
            report.putString(SummaryProbeState.TOKEN, token);
            report.putString(SummaryProbeState.OUTCOME, outcome);
            // Once the claim succeeded, an outcome is always reported.
            callProvider(context, Config.METHOD_REPORT_SUMMARY_TEST, report);
        }

        /** Writes the summary into the test notification, keeping its original, and reposts it. */
        private String writeProbeSummary(Object record, StatusBarNotification sbn, String summary) {
            synchronized (lock) {
                // A replaced or removed record is reported as RECORD_CHANGED and left untouched.
                if (recordsByKey.get(sbn.getKey()) != record) return "RECORD_CHANGED";
                Notification n = sbn.getNotification();
                // Called before the text is overwritten, so the notification's own text is saved
                // first.
                GroupSummaryData.rememberOriginal(n);
                n.extras.putCharSequence(Notification.EXTRA_TEXT, summary);
                n.extras.putCharSequence(Notification.EXTRA_BIG_TEXT, summary);
                // AI_FLAG is one of the checks in onPosted that keep a notification out of group
                // batches.
                n.flags |= GroupSummaryData.AI_FLAG;
                try {
                    repost(record);
                    return "SUCCESS";
                } catch (ReflectiveOperationException e) {
                    DiagnosticLog.w(TAG, "Could not write the test summary", e);
                    return "WRITEBACK_FAILED";
                }
            }
        }

        /**
         * onNeedClassify, and the marking of new posts: classifies the records, marks important
         * ones as priority and noise as promotion (each while its setting is on), and hands Reduce
         * Interruptions its results.
         */
        private void classifyPending() {
            // Drains toMark and adds the controller's pending keys; the set removes duplicates and
            // keeps order.
            Set<String> keys = new LinkedHashSet<>();
            synchronized (toMark) {
                keys.addAll(toMark);
                toMark.clear();
            }
            if (reduce != null) keys.addAll(reduce.pendingKeys());
            List<Object> records = new ArrayList<>();
            List<StatusBarNotification> sbns = new ArrayList<>();
            // Records are read under the lock; keys whose record or notification is gone are
            // skipped.
            synchronized (lock) {
                try {
                    for (String key : keys) {
                        Object record = recordsByKey.get(key);
                        StatusBarNotification sbn = record == null
                                ? null : (StatusBarNotification) getSbn.invoke(record);
                        if (sbn == null) continue;
                        records.add(record);
                        sbns.add(sbn);
                    }
                } catch (ReflectiveOperationException e) {
                    DiagnosticLog.w(TAG, "Could not read pending notifications", e);
                    return;
                }
            }
            // No provider call when nothing is left to classify.
            if (sbns.isEmpty()) return;
            io.execute(() -> {
                ArrayList<String> texts = new ArrayList<>();
                ArrayList<String> titles = new ArrayList<>();
                ArrayList<String> packages = new ArrayList<>();
                ArrayList<String> channels = new ArrayList<>();
                for (StatusBarNotification sbn : sbns) {
                    Notification n = sbn.getNotification();
                    texts.add(GroupSummaryData.text(n));
                    titles.add(GroupSummaryData.title(n));
                    packages.add(sbn.getPackageName());
                    channels.add(String.valueOf(n.getChannelId()));
                }
                Bundle in = new Bundle();
                in.putStringArrayList("messageList", texts);
                in.putStringArrayList("titles", titles);
                in.putStringArrayList("packages", packages);
                in.putStringArrayList("channels", channels);
                Bundle reply = callProvider(context, "classify", in);
                List<String> classes = reply == null
                        ? null : reply.getStringArrayList("localai_class_list");
                // A missing reply or a list of the wrong length drops the whole batch; its keys
                // were already drained, so they wait for another post or controller request.
                if (classes == null || classes.size() != sbns.size()) return;
                Bundle cfg = config.get();
                boolean markPriority = cfg.getBoolean("priority_enabled", true);
                boolean markPromotion = cfg.getBoolean(Config.KEY_PROMOTION_FILTER, false);
                synchronized (lock) {
                    for (int i = 0; i < sbns.size(); i++) {
                        StatusBarNotification sbn = sbns.get(i);
                        Object record = records.get(i);
                        // With priority on and promotion off, classes ["important", "noise"] give
                        // the first item priority true and the second noise false.
                        boolean important = "important".equals(classes.get(i));
                        boolean priority = markPriority && important;
                        boolean noise = markPromotion && "noise".equals(classes.get(i));
                        Bundle extras = sbn.getNotification().extras;
                        // Marks are written and reposted only for a record still current whose
                        // marks actually change, so unchanged results cause no repost.
                        if (recordsByKey.get(sbn.getKey()) == record
                                && (extras.getBoolean(PriorityNotification.EXTRA_MARK) != priority
                                || extras.getBoolean(PromotionNotification.EXTRA_MARK) != noise)) {
                            extras.putBoolean(PriorityNotification.EXTRA_MARK, priority);
                            extras.putBoolean(PromotionNotification.EXTRA_MARK, noise);
                            try {
                                repost(record);
                            } catch (ReflectiveOperationException e) {
                                DiagnosticLog.w(TAG, "Could not repost a marked notification", e);
                            }
                        }
                        if (reduce != null) {
                            // The controller hears of every classified item, whether or not its
                            // marks changed or its record is still current.
                            reduce.onClassifiedLocked(sbn.getKey(),
                                    GroupSummaryData.itemFingerprint(sbn), true, important,
                                    record, sbn);
                        }
                    }
                }
            });
        }
    }
}
