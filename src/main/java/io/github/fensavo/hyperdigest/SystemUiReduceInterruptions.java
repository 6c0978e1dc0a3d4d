/*
 * Installs method hooks inside SystemUI that act on one "reduce" flag, reduceActive: the
 * quiet-mode tile, the zen status icon, the status icon containers of the phone and keyguard bars,
 * and the notification peek, suppressor and alert pipeline. The state arrives through
 * ensureInitialized. On the first usable context it registers a keyguard listener and broadcast
 * receivers, reads a provider snapshot off the main thread and asks the system side for the
 * current mode. A controller broadcast always overrides the snapshot. Each state or keyguard
 * change funnels through refreshUiAfterStateChange or onKeyguardChanged, which on the main handler
 * re-apply indicator visibility, ignored "zen" slots, tile state and zen icon drawables.
 * Breakthrough notifications get past suppression by a thread-local bypass that makes isZenModeOn
 * report false, and a captured alert lambda is replayed once per new alert sequence. Static
 * accessors let other classes read the keyguard-hidden state through sInstance.
 */
package io.github.fensavo.hyperdigest;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reduce Interruptions hooks inside SystemUI: quiet-mode tile state, the status bar zen icon
 * and clock-side indicator, and breakthrough alerts through the visual-interruption
 * suppressors.
 */
final class SystemUiReduceInterruptions {

    private static final String TAG = "LocalAiNotif";
    /**
     * Set by the constructor before any hook is installed and never cleared, so the static
     * accessors below reach the live instance; while it is null they return defaults such as
     * false, 0 or null.
     */
    private static volatile SystemUiReduceInterruptions sInstance;

    /**
     * Package prefixes joined with simple class names in hookVisualInterruptionAndAlerts, e.g.
     * COORDINATOR + "AlertCoordinator$$ExternalSyntheticLambda0".
     */
    private static final String COLLECTION =
            "com.android.systemui.statusbar.notification.collection.";
    private static final String COORDINATOR = COLLECTION + "coordinator.";
    private static final String NOTIFICATION =
            "com.android.systemui.statusbar.notification.";
    private static final String INTERRUPTION =
            "com.android.systemui.statusbar.notification.interruption.";

    /**
     * Receivers, keyguard callbacks, UI refreshes and the delayed alert replay all run on this
     * main-looper handler, so the non-volatile fields below are written from one thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single background thread, so the provider read and the broadcasts queued by
     * ensureInitialized and requestSystemMode run one at a time in submission order, off the main
     * thread.
     */
    private final Executor ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Flipped once by compareAndSet in ensureInitialized, so listeners, receivers and the initial
     * sync are set up only by the first caller.
     */
    private final AtomicBoolean receiverRegistered = new AtomicBoolean(false);
    /**
     * Latest application context seen by ensureInitialized; isUnlockedAndInteractive answers false
     * until one has arrived.
     */
    private volatile Context appContext;

    /**
     * Read by every hook, which may run on any thread. It is written on the main handler by the
     * state receiver or the provider snapshot, hence volatile.
     */
    private volatile boolean reduceActive;
    private volatile boolean lockScreenOnly;
    /**
     * Set only by requestLockReveal while on the keyguard. Cleared on screen off, on a keyguard
     * change while reducing, and on any reduce state change.
     */
    private volatile boolean lockRevealed;
    /**
     * Only stored and returned here through setLockQuietCount and lockQuietCount; it does not
     * affect this class's decisions.
     */
    private volatile int lockQuietCount;
    private boolean filterIcons;
    /**
     * Once a controller broadcast has arrived, this stays true and the later provider snapshot is
     * discarded.
     */
    private boolean receivedControllerState;
    /**
     * Starts true, so showModeIconOnLeft stays false and the clock-side indicator hidden until the
     * keyguard listener reports an unlocked state.
     */
    private boolean keyguardShowing = true;
    /**
     * Only used to detect a changed broadcast and passed on to SystemUiVolumeReduce; nothing here
     * acts when it passes.
     */
    private volatile long reduceDeadline;
    /**
     * Per-thread flag read by the isZenModeOn hook. Being thread-local, a bypass entered for one
     * alert call cannot make zen look off to other threads running at the same time.
     */
    private final ThreadLocal<Boolean> bypassZenCheck = ThreadLocal.withInitial(() -> false);
    /**
     * Weak sets let SystemUI drop tiles and icon views without this class keeping them alive. Adds
     * and the copy taken in refreshUiAfterStateChange synchronize on the set itself.
     */
    private final Set<Object> quietTiles = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> zenIconViews = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<ModeIndicator> modeIndicators = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Maps each hooked status icon container to the ZenSlot that edits its ignored-slot list. It
     * is weakly keyed so inflated bars that go away disappear from it.
     */
    private final Map<View, ZenSlot> zenSlots = new WeakHashMap<>();
    /**
     * Highest breakthrough alert sequence handled per notification key by the onEntryUpdated hook.
     * An update whose sequence is not above it is passed through untouched.
     */
    private final Map<String, Long> alertedBreakthroughSeqs = new ConcurrentHashMap<>();
    /**
     * Last sequence per key for which the alert lambda was let through. It drops duplicate calls
     * and tells a pending replay that the alert already happened.
     */
    private final Map<String, Long> soundWakeSeqByKey = new ConcurrentHashMap<>();

    /**
     * Reflective handles resolved in hookQuietModeTile; they stay null if that setup fails before
     * reaching them.
     */
    private Field tileContextField;
    private Method tileRefreshState;
    private Field boolStateValue;
    private Field boolStateState;
    private Field boolStateIcon;
    private Method resourceIconGet;

    /**
     * Handles for the zen icon view and the notification entry, resolved in hookStatusBarZenIcon
     * and hookVisualInterruptionAndAlerts.
     */
    private Field iconViewSlot;
    private Method iconViewUpdateDrawable;
    private Field entrySbnField;
    private Field entryInterruptionField;
    private Field expandedBuzzBeepedField;
    /**
     * The captured alert method and the most recent lambda instance it ran on.
     * triggerBreakthroughSoundAndWake does nothing until the lambda has been called at least once.
     */
    private volatile Method alertOnViewBound;
    private volatile Object alertViewBoundListener;
    /**
     * Optional helpers; each stays null when its constructor threw, and every use checks for null.
     */
    private SystemUiNotificationIcons notificationIcons;
    private KeyguardZenRow keyguardZenRow;
    private HyperMusicCoverDate hyperMusicCoverDate;

    /**
     * Each hook installer catches its own failures, so a class missing on this SystemUI build
     * disables only that feature. Only SystemUiVolumeReduce.install is unguarded, and a throw from
     * it reaches install's catch.
     */
    private SystemUiReduceInterruptions(ModuleMain module, ClassLoader loader) {
        sInstance = this;
        try {
            // ensureInitialized is handed over as a callback so the icon filter's hooks can also
            // start the receivers.
            notificationIcons = new SystemUiNotificationIcons(module, loader, this::ensureInitialized);
        } catch (Throwable t) {
            DiagnosticLog.xposed(module, Log.WARN, TAG, "Could not install status bar notification icon filter", t);
        }
        hookQuietModeTile(module, loader);
        hookStatusBarZenIcon(module, loader);
        hookPhoneStatusBar(module, loader);
        hookKeyguardStatusBar(module, loader);
        try {
            keyguardZenRow = new KeyguardZenRow(module, loader);
        } catch (Throwable t) {
            DiagnosticLog.xposed(module, Log.WARN, TAG, "Could not hook keyguard notification-count DND row", t);
        }
        try {
            hyperMusicCoverDate = new HyperMusicCoverDate(module);
        } catch (ReflectiveOperationException | RuntimeException t) {
            DiagnosticLog.xposed(module, Log.WARN, TAG, "Could not observe the optional lockscreen date extension", t);
        }
        hookVisualInterruptionAndAlerts(module, loader);
        SystemUiVolumeReduce.install(module, loader, this::ensureInitialized);
    }

    /**
     * Any throw from construction is logged at error level. sInstance may still point at the
     * partly built instance, because it is assigned first.
     */
    static void install(ModuleMain module, ClassLoader loader) {
        try {
            new SystemUiReduceInterruptions(module, loader);
            DiagnosticLog.xposed(module, Log.INFO, TAG,
                    "Hooked SystemUI Reduce Interruptions (tile, status icon, breakthrough alerts)");
        } catch (Throwable t) {
            DiagnosticLog.xposed(module, Log.ERROR, TAG, "Failed to install SystemUI Reduce Interruptions hooks", t);
        }
    }

    /**
     * While reduceActive, the tile is drawn inactive and its click asks the system side for a mode
     * instead of toggling itself. Otherwise both hooks only record the tile and call through.
     */
    private void hookQuietModeTile(ModuleMain module, ClassLoader loader) {
        try {
            Class<?> cls = loader.loadClass("com.android.systemui.qs.tiles.QuietModeTile");
            Class<?> impl = loader.loadClass("com.android.systemui.qs.tileimpl.QSTileImpl");
            Class<?> state = loader.loadClass("com.android.systemui.plugins.qs.QSTile$State");
            Class<?> boolState = loader.loadClass("com.android.systemui.plugins.qs.QSTile$BooleanState");
            Class<?> resourceIcon = loader.loadClass("com.android.systemui.qs.tileimpl.QSTileImpl$ResourceIcon");
            Class<?> expandable = loader.loadClass("com.android.systemui.animation.Expandable");
            tileContextField = ModuleMain.findField(impl, "mContext");
            tileRefreshState = ModuleMain.findMethod(impl, "refreshState", Object.class);
            boolStateValue = ModuleMain.findField(boolState, "value");
            boolStateState = ModuleMain.findField(state, "state");
            boolStateIcon = ModuleMain.findField(state, "icon");
            resourceIconGet = ModuleMain.findMethod(resourceIcon, "get", int.class);
            Method handleUpdate = ModuleMain.findMethod(cls, "handleUpdateState", state, Object.class);
            Method handleClick = ModuleMain.findMethod(cls, "handleClick", expandable);

            if (handleUpdate != null) {
                module.hook(handleUpdate).intercept(chain -> {
                    Object tile = chain.getThisObject();
                    trackQuietTile(tile);
                    // The original update runs first so the overrides below replace whatever it
                    // computed.
                    Object result = chain.proceed();
                    if (!reduceActive) return result;
                    try {
                        Object stateObj = chain.getArg(0);
                        if (stateObj == null) return result;
                        if (boolStateValue != null) boolStateValue.setBoolean(stateObj, false);
                        // 1 is the value of the public Tile.STATE_INACTIVE constant.
                        if (boolStateState != null) boolStateState.setInt(stateObj, 1);
                        Context context = (Context) tileContextField.get(tile);
                        if (context != null && boolStateIcon != null && resourceIconGet != null) {
                            // getIdentifier returns 0 when the drawable is absent; the original
                            // icon is then kept.
                            int icon = context.getResources().getIdentifier(
                                    "ic_qs_dnd_off", "drawable", "com.android.systemui");
                            if (icon != 0) {
                                // The icon factory is a static method, hence the null receiver.
                                boolStateIcon.set(stateObj, resourceIconGet.invoke(null, icon));
                            }
                        }
                    } catch (Throwable t) {
                        DiagnosticLog.w(TAG, "Failed to update QuietModeTile mutual exclusion state", t);
                    }
                    return result;
                });
            }
            if (handleClick != null) {
                module.hook(handleClick).intercept(chain -> {
                    Object tile = chain.getThisObject();
                    trackQuietTile(tile);
                    // When reducing, the original click is skipped entirely (null is returned) and
                    // only the mode request is sent.
                    if (!reduceActive) return chain.proceed();
                    Context context = (Context) tileContextField.get(tile);
                    if (context != null) requestSystemMode(context, 2);
                    return null;
                });
            }
        } catch (Throwable t) {
            DiagnosticLog.xposed(module, Log.WARN, TAG, "Failed to hook QuietModeTile", t);
        }
    }

    /**
     * Hooks the phone status bar. After inflation it places a ModeIndicator right after the clock
     * and a ZenSlot on the status icon container. It returns early unless all five reflected
     * members exist.
     */
    private void hookPhoneStatusBar(ModuleMain module, ClassLoader loader) {
        try {
            Class<?> barView = loader.loadClass(
                    "com.android.systemui.statusbar.phone.MiuiPhoneStatusBarView");
            Class<?> iconContainer = loader.loadClass(
                    "com.android.systemui.statusbar.views.MiuiStatusIconContainer");
            Field leftContainer = ModuleMain.findField(barView, "mStatusBarLeftContainer");
            Field statusIcons = ModuleMain.findField(barView, "mStatusBarStatusIcons");
            Field ignored = ModuleMain.findField(iconContainer, "ignoredSlots");
            Method onInflate = ModuleMain.findMethod(barView, "onFinishInflate");
            Method addIgnored = ModuleMain.findMethod(iconContainer, "addIgnoredSlots", List.class);
            if (leftContainer == null || statusIcons == null || ignored == null
                    || onInflate == null || addIgnored == null) return;

            // SystemUI may add ignored slots on its own. If its list contains "zen", ZenSlot drops
            // ownership so a later disable will not remove a "zen" entry it did not add. Then the
            // current state is applied again.
            module.hook(addIgnored).intercept(chain -> {
                Object result = chain.proceed();
                View icons = (View) chain.getThisObject();
                ZenSlot slot = zenSlots.get(icons);
                if (slot != null) {
                    List<?> slots = (List<?>) chain.getArg(0);
                    if (slots.contains("zen")) slot.ownsZen = false;
                    // Keyguard containers hide "zen" whenever reducing; phone containers only
                    // while the clock-side indicator is shown.
                    slot.update(icons, slot.keyguard ? reduceActive : showModeIconOnLeft());
                }
                return result;
            });

            module.hook(onInflate).intercept(chain -> {
                Object result = chain.proceed();
                View bar = (View) chain.getThisObject();
                Object leftObj = leftContainer.get(bar);
                if (!(leftObj instanceof LinearLayout)) return result;
                LinearLayout left = (LinearLayout) leftObj;
                Object iconsObj = statusIcons.get(bar);
                if (!(iconsObj instanceof View)) return result;
                View icons = (View) iconsObj;
                // The clock must be a TextView and a direct child of the left container, because
                // the indicator is inserted by child index next to it.
                int clockId = bar.getResources().getIdentifier(
                        "clock", "id", "com.android.systemui");
                View clockView = left.findViewById(clockId);
                if (!(clockView instanceof TextView)) return result;
                TextView clock = (TextView) clockView;
                if (clock.getParent() != left) return result;
                @SuppressWarnings("unchecked")
                List<String> slots = (List<String>) ignored.get(icons);
                ZenSlot slot = new ZenSlot(slots, false);
                zenSlots.put(icons, slot);
                slot.update(icons, showModeIconOnLeft());

                ModeIndicator indicator = new ModeIndicator(clock);
                int size = indicator.getDrawable().getIntrinsicWidth();
                // Square slot sized by the drawable's intrinsic width, with a 2dp end margin; at
                // density 2.75 that is Math.round(5.5) = 6 px.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.gravity = Gravity.CENTER_VERTICAL;
                float density = bar.getResources().getDisplayMetrics().density;
                params.setMarginEnd(Math.round(2f * density));
                left.addView(indicator, left.indexOfChild(clock) + 1, params);
                modeIndicators.add(indicator);
                // Initial visibility comes from the current state. Later changes come through
                // updateStatusIndicators.
                indicator.setVisibility(showModeIconOnLeft() ? View.VISIBLE : View.GONE);
                // The first inflated bar can be what starts the receivers and the state sync.
                ensureInitialized(bar.getContext());
                return result;
            });
        } catch (Throwable t) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Could not attach Reduce Interruptions status bar indicator", t);
        }
    }

    /**
     * The keyguard icon container gets a ZenSlot flagged as keyguard, so "zen" is ignored there
     * while reduceActive, whatever filterIcons says.
     */
    private void hookKeyguardStatusBar(ModuleMain module, ClassLoader loader) {
        try {
            Class<?> lockBar = loader.loadClass(
                    "com.android.systemui.statusbar.phone.MiuiKeyguardStatusBarView");
            Field container = ModuleMain.findField(lockBar, "mStatusIconContainer");
            if (container == null) return;
            // ignoredSlots is looked up on the field's declared type, not on a class name.
            Class<?> containerClass = container.getType();
            Field ignored = ModuleMain.findField(containerClass, "ignoredSlots");
            Method onInflate = ModuleMain.findMethod(lockBar, "onFinishInflate");
            if (ignored == null || onInflate == null) return;
            module.hook(onInflate).intercept(chain -> {
                Object result = chain.proceed();
                Object obj = container.get(chain.getThisObject());
                if (!(obj instanceof View)) return result;
                View icons = (View) obj;
                @SuppressWarnings("unchecked")
                List<String> slots = (List<String>) ignored.get(icons);
                ZenSlot slot = new ZenSlot(slots, true);
                zenSlots.put(icons, slot);
                slot.update(icons, reduceActive);
                ensureInitialized(icons.getContext());
                return result;
            });
        } catch (Throwable t) {
            DiagnosticLog.xposed(module, Log.WARN, TAG, "Could not attach keyguard zen status icon", t);
        }
    }

    /**
     * Null when no instance exists or the KeyguardZenRow hook could not be built.
     */
    static View keyguardZenRowInstance() {
        SystemUiReduceInterruptions owner = sInstance;
        KeyguardZenRow zenRow = owner == null ? null : owner.keyguardZenRow;
        return zenRow == null ? null : zenRow.getRow();
    }

    /**
     * Re-applies indicator visibility and every ZenSlot. Callers run it on the main handler, where
     * the zenSlots map is used.
     */
    private void updateStatusIndicators() {
        boolean left = showModeIconOnLeft();
        for (ModeIndicator indicator : modeIndicators) {
            indicator.setVisibility(left ? View.VISIBLE : View.GONE);
        }
        for (Map.Entry<View, ZenSlot> entry : zenSlots.entrySet()) {
            ZenSlot slot = entry.getValue();
            slot.update(entry.getKey(), slot.keyguard ? reduceActive : left);
        }
    }

    /**
     * For icon views whose slot is "zen", getIcon records the view and, while reducing, returns
     * the module's drawable instead of calling the original. Other slots pass straight through.
     */
    private void hookStatusBarZenIcon(ModuleMain module, ClassLoader loader) {
        try {
            Class<?> cls = loader.loadClass("com.android.systemui.statusbar.StatusBarIconView");
            Class<?> iconClass = loader.loadClass("com.android.internal.statusbar.StatusBarIcon");
            iconViewSlot = ModuleMain.findField(cls, "mSlot");
            iconViewUpdateDrawable = ModuleMain.findMethod(cls, "updateDrawable", boolean.class);
            Method getIcon = ModuleMain.findMethod(cls, "getIcon", iconClass);
            if (getIcon == null || iconViewSlot == null) return;

            module.hook(getIcon).intercept(chain -> {
                View iconView = (View) chain.getThisObject();
                if ("zen".equals(iconViewSlot.get(iconView))) {
                    ensureInitialized(iconView.getContext());
                    // Recorded so refreshUiAfterStateChange can call updateDrawable on them after
                    // a state change.
                    synchronized (zenIconViews) {
                        zenIconViews.add(iconView);
                    }
                    if (reduceActive) {
                        return ReduceInterruptions.createStatusBarDrawable(iconView.getContext());
                    }
                }
                return chain.proceed();
            });
        } catch (Throwable t) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Failed to hook StatusBarIconView for custom zen icon", t);
        }
    }

    /**
     * Breakthrough handling has three parts. Peek and suppressor hooks stop visual suppression for
     * chosen entries, the alert lambda runs for them with zen reported off, and updates with a new
     * alert sequence replay the alert once. Each of the two suppressors has its own try, so one
     * missing class leaves the other hooked.
     */
    private void hookVisualInterruptionAndAlerts(ModuleMain module, ClassLoader loader) {
        try {
            Class<?> entryClass = loader.loadClass(COLLECTION + "NotificationEntry");
            Class<?> expandedClass = loader.loadClass(NOTIFICATION + "ExpandedNotification");
            entrySbnField = ModuleMain.findField(entryClass, "mSbn");
            entryInterruptionField = ModuleMain.findField(entryClass, "interruption");
            expandedBuzzBeepedField = ModuleMain.findField(expandedClass, "buzzBeeped");

            Method isZenOn = ModuleMain.findMethod(
                    loader.loadClass("com.android.systemui.statusbar.policy.ZenModeControllerExtKt"),
                    "isZenModeOn",
                    loader.loadClass("com.android.systemui.statusbar.policy.ZenModeController"));
            if (isZenOn != null) {
                // Returns false only on a thread currently inside runWithZenBypass; every other
                // caller gets the real answer.
                module.hook(isZenOn).intercept(chain ->
                        Boolean.TRUE.equals(bypassZenCheck.get()) ? false : chain.proceed());
            }

            Method shouldPeek = ModuleMain.findMethod(
                    loader.loadClass(INTERRUPTION + "VisualInterruptionDecisionProviderImplInjector"),
                    "shouldPeek",
                    entryClass);
            if (shouldPeek != null) {
                module.hook(shouldPeek).intercept(chain -> {
                    Object entry = chain.getArg(0);
                    // The original decision still runs, only with zen reported as off.
                    return reduceActive && shouldBypassVisualSuppression(entry)
                            ? runWithZenBypass(chain::proceed)
                            : chain.proceed();
                });
            }

            for (String name : new String[] {
                    INTERRUPTION + "PeekDndSuppressor",
                    INTERRUPTION + "PulseEffectSuppressor"
            }) {
                try {
                    Method method = ModuleMain.findMethod(loader.loadClass(name), "shouldSuppress", entryClass);
                    if (method != null) {
                        module.hook(method).intercept(chain -> {
                            Object entry = chain.getArg(0);
                            // false means not suppressed; the original suppressor is skipped for
                            // these entries.
                            return reduceActive && shouldBypassVisualSuppression(entry) ? false : chain.proceed();
                        });
                    }
                } catch (Throwable t) {
                    DiagnosticLog.w(TAG, "Failed to hook " + name, t);
                }
            }

            // The AlertCoordinator lambda whose single parameter is the NotificationEntry; it is
            // kept so the alert can be replayed for a breakthrough update.
            try {
                Class<?> lambda = loader.loadClass(COORDINATOR + "AlertCoordinator$$ExternalSyntheticLambda0");
                Method alertMethod = null;
                for (Method method : lambda.getDeclaredMethods()) {
                    // Takes the first declared method whose only parameter is the entry class.
                    // setAccessible is needed because the synthetic lambda's method is not public.
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == entryClass) {
                        method.setAccessible(true);
                        alertMethod = method;
                        break;
                    }
                }
                if (alertMethod != null) {
                    alertOnViewBound = alertMethod;
                    module.hook(alertMethod).intercept(chain -> {
                        // Overwritten on every call, so a replay uses the most recent listener
                        // instance.
                        alertViewBoundListener = chain.getThisObject();
                        Object entry = chain.getArg(0);
                        StatusBarNotification sbn = entrySbn(entry);
                        if (reduceActive && sbn != null) {
                            long seq = ReduceInterruptions.alertSeq(sbn);
                            if (seq > 0 && ReduceInterruptions.isBreakthrough(sbn)) {
                                // Deliver one alert per breakthrough sequence; a repeated call
                                // for the same sequence is dropped.
                                Long previous = soundWakeSeqByKey.put(sbn.getKey(), seq);
                                // Example: the first call with seq 5 stores 5 with no previous
                                // value and proceeds. A second call with seq 5 finds 5 and returns
                                // null without alerting. A call with seq 6 proceeds again.
                                if (Long.valueOf(seq).equals(previous)) return null;
                                return runWithZenBypass(chain::proceed);
                            }
                            // Entries that are not breakthroughs can still alert in
                            // lock-screen-only mode while the device is unlocked and interactive.
                            if (shouldBypassVisualSuppression(entry)) {
                                return runWithZenBypass(chain::proceed);
                            }
                        }
                        return chain.proceed();
                    });
                }
            } catch (Throwable t) {
                DiagnosticLog.w(TAG, "Failed to hook AlertCoordinator listener", t);
            }

            // On an update carrying a new breakthrough sequence, clear the entry's interruption
            // bit, run the update with the zen check bypassed, then replay the alert.
            Class<?> listener = loader.loadClass(COORDINATOR + "HeadsUpCoordinator$mNotifCollectionListener$1");
            Method updated = ModuleMain.findMethod(
                    listener,
                    "onEntryUpdated",
                    entryClass,
                    loader.loadClass(COLLECTION + "notifcollection.UpdateSource"));
            Method removed = ModuleMain.findMethod(listener, "onEntryRemoved", entryClass, int.class);
            if (updated != null) {
                module.hook(updated).intercept(chain -> {
                    Object entry = chain.getArg(0);
                    StatusBarNotification sbn = entrySbn(entry);
                    // Only active reduce, a readable entry, a positive sequence and a breakthrough
                    // take the special path; anything else calls through unchanged.
                    if (!reduceActive || sbn == null) return chain.proceed();
                    long seq = ReduceInterruptions.alertSeq(sbn);
                    if (seq <= 0 || !ReduceInterruptions.isBreakthrough(sbn)) return chain.proceed();
                    String key = sbn.getKey();
                    Long previous = alertedBreakthroughSeqs.get(key);
                    // Example: with 4 stored, an update carrying seq 4 or 3 is passed through,
                    // while seq 5 is stored and handled below.
                    if (previous != null && seq <= previous) return chain.proceed();
                    alertedBreakthroughSeqs.put(key, seq);
                    if (entryInterruptionField != null) entryInterruptionField.setBoolean(entry, false);
                    Object result = runWithZenBypass(chain::proceed);
                    // Scheduled after the update has run, so the replay sees the entry as updated.
                    triggerBreakthroughSoundAndWake(entry, key, seq);
                    return result;
                });
            }
            if (removed != null) {
                // Forgets both sequence records for the key, so a later notification with the same
                // key starts from no history.
                module.hook(removed).intercept(chain -> {
                    StatusBarNotification sbn = entrySbn(chain.getArg(0));
                    if (sbn != null) {
                        alertedBreakthroughSeqs.remove(sbn.getKey());
                        soundWakeSeqByKey.remove(sbn.getKey());
                    }
                    return chain.proceed();
                });
            }
        } catch (Throwable t) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Failed to hook SystemUI interruption/alert pipeline", t);
        }
    }

    /**
     * Replays the captured alert lambda 120 ms later on the main thread. It skips the replay if
     * reducing ended, if the lambda already ran for this sequence meanwhile, or if the entry now
     * carries a different sequence or is no longer a breakthrough.
     */
    private void triggerBreakthroughSoundAndWake(Object entry, String key, long seq) {
        Object listener = alertViewBoundListener;
        Method method = alertOnViewBound;
        if (listener == null || method == null || entry == null) return;
        mainHandler.postDelayed(() -> {
            // If soundWakeSeqByKey already holds seq, the normal alert path handled this sequence
            // and a replay would alert twice.
            if (!reduceActive || Long.valueOf(seq).equals(soundWakeSeqByKey.get(key))) return;
            StatusBarNotification sbn = entrySbn(entry);
            if (sbn == null || ReduceInterruptions.alertSeq(sbn) != seq
                    || !ReduceInterruptions.isBreakthrough(sbn)) return;
            try {
                // Clear buzzBeeped so the replayed alert may sound again.
                if (expandedBuzzBeepedField != null) expandedBuzzBeepedField.setBoolean(sbn, false);
                method.invoke(listener, entry);
            } catch (Throwable t) {
                DiagnosticLog.w(TAG, "Failed to trigger breakthrough sound/wake for " + key, t);
            }
        }, 120);
    }

    /**
     * A breakthrough always bypasses. Any other entry bypasses only in lock-screen-only mode while
     * the device is unlocked and interactive. An unreadable entry never does.
     */
    private boolean shouldBypassVisualSuppression(Object entry) {
        StatusBarNotification sbn = entrySbn(entry);
        if (sbn == null) return false;
        if (ReduceInterruptions.isBreakthrough(sbn)) return true;
        return lockScreenOnly && isUnlockedAndInteractive();
    }

    /**
     * A missing PowerManager counts as interactive and a missing KeyguardManager as unlocked. With
     * no context yet the answer is false.
     */
    private boolean isUnlockedAndInteractive() {
        Context context = appContext;
        if (context == null) return false;
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        boolean interactive = powerManager == null || powerManager.isInteractive();
        boolean keyguardLocked = keyguardManager != null && keyguardManager.isKeyguardLocked();
        return interactive && !keyguardLocked;
    }

    /**
     * Any reflection failure yields null, which every caller treats as "leave the original
     * behavior alone".
     */
    private StatusBarNotification entrySbn(Object entry) {
        if (entry == null || entrySbnField == null) return null;
        try {
            return (StatusBarNotification) entrySbnField.get(entry);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Records the tile for later refreshes and uses its context to start initialization. A failure
     * to read that context is ignored.
     */
    private void trackQuietTile(Object tile) {
        if (tile == null) return;
        synchronized (quietTiles) {
            quietTiles.add(tile);
        }
        try {
            if (tileContextField != null) {
                ensureInitialized((Context) tileContextField.get(tile));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * appContext and the dump receiver are refreshed on every call. Everything after the
     * compareAndSet runs only for the first caller: keyguard tracking, the screen-off reset, the
     * state receiver, the provider snapshot and the mode request.
     */
    private void ensureInitialized(Context context) {
        if (context == null) return;
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        appContext = app;
        DiagnosticLog.installDumpReceiverOnce(app, "com.android.systemui");
        if (!receiverRegistered.compareAndSet(false, true)) return;

        mainHandler.post(() -> {
            KeyguardManager keyguardManager = app.getSystemService(KeyguardManager.class);
            if (keyguardManager == null) return;
            try {
                // The lock-state listener delivers through mainHandler::post, so onKeyguardChanged
                // always runs on the main thread.
                keyguardManager.addKeyguardLockedStateListener(
                        mainHandler::post,
                        SystemUiReduceInterruptions.this::onKeyguardChanged);
            } catch (RuntimeException exception) {
                DiagnosticLog.w(TAG, "Using screen broadcasts for status bar icon placement", exception);
                IntentFilter keyguardEvents = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                keyguardEvents.addAction(Intent.ACTION_SCREEN_ON);
                keyguardEvents.addAction(Intent.ACTION_USER_PRESENT);
                app.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Screen off counts as locked; screen on and user present ask
                        // KeyguardManager for the current state.
                        onKeyguardChanged(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                                || keyguardManager.isKeyguardLocked());
                    }
                }, keyguardEvents, null, mainHandler, Context.RECEIVER_NOT_EXPORTED);
            }
            // Seeds the state once. keyguardShowing starts true, so this only changes something
            // when the device is unlocked right now.
            onKeyguardChanged(keyguardManager.isKeyguardLocked());
        });

        // Screen off ends any lockscreen reveal.
        try {
            app.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    if (reduceActive && lockRevealed) {
                        lockRevealed = false;
                        SystemUiPrioritySection.requestListInvalidation();
                    }
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF), null, mainHandler, Context.RECEIVER_NOT_EXPORTED);
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to register screen-off reveal reset", t);
        }

        try {
            IntentFilter filter = new IntentFilter("io.github.fensavo.hyperdigest.REDUCE_STATE_CHANGED");
            filter.addAction("io.github.fensavo.hyperdigest.REDUCE_ICON_FILTER");
            // Delivered only from senders holding STATUS_BAR_SERVICE. One action carries the icon
            // filter's allowed versions; the other carries the full reduce state.
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if ("io.github.fensavo.hyperdigest.REDUCE_ICON_FILTER".equals(intent.getAction())) {
                        if (notificationIcons != null) {
                            notificationIcons.setAllowedVersions(
                                    intent.getStringArrayListExtra("allowed_versions"));
                        }
                        return;
                    }
                    // Marks that the controller has spoken, so the provider snapshot below will
                    // not overwrite this state.
                    receivedControllerState = true;
                    boolean active = intent.getBooleanExtra("active", false);
                    // A broadcast without reduce_filter_icons keeps the current filterIcons rather
                    // than resetting it.
                    boolean filter = intent.getBooleanExtra("reduce_filter_icons",
                            SystemUiReduceInterruptions.this.filterIcons);
                    boolean lockOnly = intent.getBooleanExtra("lock_screen_only", false);
                    long deadline = intent.getLongExtra("localai.reduce_deadline", 0L);
                    SystemUiVolumeReduce.setShortcutVisible(intent.getBooleanExtra(
                            "reduce_volume_shortcut", true));
                    // Computed before the fields are overwritten. The volume state and the
                    // optional announce below run on every broadcast, changed or not.
                    boolean changed = active != reduceActive || lockOnly != lockScreenOnly
                            || deadline != reduceDeadline || filter != filterIcons;
                    reduceActive = active;
                    filterIcons = filter;
                    lockScreenOnly = lockOnly;
                    reduceDeadline = deadline;
                    // Ending reduce forgets every handled sequence, so breakthroughs alert again
                    // in the next session.
                    if (!active) {
                        alertedBreakthroughSeqs.clear();
                        soundWakeSeqByKey.clear();
                    }
                    SystemUiVolumeReduce.applyReduceState(active, deadline,
                            intent.getBooleanExtra("localai.reduce_suppress_dnd_exit", false));
                    if (intent.getBooleanExtra("localai.reduce_announce", false)) {
                        SystemUiReduceIsland.onReduceChanged(active);
                    }
                    if (changed) {
                        if (keyguardZenRow != null) keyguardZenRow.setReduceActive(reduceActive);
                        lockRevealed = false;
                        // The list is invalidated only while on the keyguard;
                        // refreshUiAfterStateChange still runs either way.
                        if (keyguardShowing) {
                            SystemUiPrioritySection.requestListInvalidation();
                        }
                        refreshUiAfterStateChange();
                    }
                }
            }, filter, "android.permission.STATUS_BAR_SERVICE", mainHandler,
                    Context.RECEIVER_EXPORTED);
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to register SystemUI ReduceInterruptions receiver", t);
        }

        // Reads the stored config and the global zen_mode off the main thread, then applies them
        // on the main thread only if no controller broadcast arrived in the meantime.
        ioExecutor.execute(() -> {
            try {
                Bundle reply = ModuleMain.callProvider(app, "get_config", null);
                if (reply == null) return;
                boolean enabled = reply.getBoolean("reduce_interruptions_enabled", false);
                boolean lockOnly = reply.getBoolean("reduce_lock_screen_only", false);
                int mode = Settings.Global.getInt(
                        app.getContentResolver(), "zen_mode", 0);
                mainHandler.post(() -> {
                    if (receivedControllerState) return;
                    // Example: enabled true with zen_mode 0 gives false; only enabled true with
                    // zen_mode 1 gives true.
                    reduceActive = enabled && mode == 1;
                    filterIcons = reply.getBoolean("reduce_filter_icons", false);
                    lockScreenOnly = lockOnly;
                    SystemUiVolumeReduce.setShortcutVisible(
                            reply.getBoolean("reduce_volume_shortcut", true));
                    // The snapshot has no deadline, so 0 is passed, and no DND-exit suppression.
                    SystemUiVolumeReduce.applyReduceState(reduceActive, 0L, false);
                    if (reduceActive && keyguardShowing) {
                        SystemUiPrioritySection.requestListInvalidation();
                    }
                    if (keyguardZenRow != null) keyguardZenRow.setReduceActive(reduceActive);
                    refreshUiAfterStateChange();
                });
            } catch (Throwable t) {
                // Initial sync is best-effort; a received controller broadcast takes precedence.
            }
        });
        // Ask the system side once for the current mode.
        ioExecutor.execute(() -> {
            try {
                // Sent only to registered receivers in the "android" package.
                app.sendBroadcast(new Intent("io.github.fensavo.hyperdigest.REDUCE_REQUEST_MODE")
                        .setPackage("android").addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                        .putExtra("mode", 3));
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Example: reducing with filterIcons on while unlocked gives true; locked, filter off or not
     * reducing each gives false.
     */
    private boolean showModeIconOnLeft() {
        return reduceActive && filterIcons && !keyguardShowing;
    }

    /**
     * Repeated reports of the same state do nothing. A real change re-applies the indicators and,
     * while reducing, ends any reveal and rebuilds the list.
     */
    private void onKeyguardChanged(boolean locked) {
        if (keyguardShowing == locked) return;
        keyguardShowing = locked;
        updateStatusIndicators();
        if (hyperMusicCoverDate != null) hyperMusicCoverDate.refresh();
        if (reduceActive) {
            lockRevealed = false;
            SystemUiPrioritySection.requestListInvalidation();
        }
    }

    /**
     * Posts one pass that re-applies indicators and the date extension, then re-runs every
     * recorded tile's refreshState with a null argument and redraws every recorded zen icon.
     * Failures are skipped per item.
     */
    private void refreshUiAfterStateChange() {
        mainHandler.post(() -> {
            updateStatusIndicators();
            if (hyperMusicCoverDate != null) hyperMusicCoverDate.refresh();
            ArrayList<Object> tiles;
            synchronized (quietTiles) {
                // Copied under the same lock the hooks use when adding, so a tile or view
                // registered during the loop cannot disturb the iteration.
                tiles = new ArrayList<>(quietTiles);
            }
            for (Object tile : tiles) {
                if (tile == null || tileRefreshState == null) continue;
                try {
                    tileRefreshState.invoke(tile, (Object) null);
                } catch (Throwable ignored) {
                }
            }
            ArrayList<View> iconViews;
            synchronized (zenIconViews) {
                iconViews = new ArrayList<>(zenIconViews);
            }
            for (View iconView : iconViews) {
                if (iconView == null || iconViewUpdateDrawable == null) continue;
                try {
                    iconViewUpdateDrawable.invoke(iconView, true);
                    iconView.invalidate();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /** True while reducing on the keyguard and the hidden notifications are not revealed. */
    static boolean lockQuietHiddenActive() {
        SystemUiReduceInterruptions instance = sInstance;
        return instance != null && instance.reduceActive
                && instance.keyguardShowing && !instance.lockRevealed;
    }

    /** True while reducing on the keyguard. */
    static boolean lockPillShowing() {
        SystemUiReduceInterruptions instance = sInstance;
        return instance != null && instance.reduceActive && instance.keyguardShowing;
    }

    /**
     * 0 when no instance exists.
     */
    static int lockQuietCount() {
        SystemUiReduceInterruptions instance = sInstance;
        return instance == null ? 0 : instance.lockQuietCount;
    }

    /**
     * Silently ignored when no instance exists.
     */
    static void setLockQuietCount(int count) {
        SystemUiReduceInterruptions instance = sInstance;
        if (instance != null) instance.lockQuietCount = count;
    }

    /**
     * Reveals the reduce-hidden notifications on the lockscreen until the next keyguard or
     * screen-off change. Idempotent; only a real reveal invalidates the list.
     */
    static void requestLockReveal() {
        SystemUiReduceInterruptions instance = sInstance;
        if (instance != null && instance.reduceActive && instance.keyguardShowing
                && !instance.lockRevealed) {
            instance.lockRevealed = true;
            DiagnosticLog.i(TAG, "Lockscreen reveal: showing reduce-muted notifications");
            SystemUiPrioritySection.requestListInvalidation();
        }
    }

    /**
     * Lockscreen importance rule: priority-marked notifications, breakthroughs, call, alarm,
     * reminder, event, navigation and transport categories, and anything carrying a media
     * session or a media style are important.
     */
    static boolean isLockScreenImportant(android.service.notification.StatusBarNotification sbn) {
        // Missing data counts as important, so such a notification is not hidden on the
        // lockscreen.
        if (sbn == null) return true;
        Notification n = sbn.getNotification();
        if (n == null) return true;
        if (PriorityNotification.isMarked(sbn)
                || ReduceInterruptions.isBreakthrough(sbn)) return true;
        String category = n.category;
        if ("call".equals(category) || "alarm".equals(category)
                || "reminder".equals(category) || "event".equals(category)
                || "navigation".equals(category) || "transport".equals(category)) return true;
        if (n.extras != null) {
            if (n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION,
                    android.media.session.MediaSession.Token.class) != null) return true;
            String template = n.extras.getString(Notification.EXTRA_TEMPLATE);
            // Substring match, so any template class name containing "MediaStyle" counts.
            if (template != null && template.contains("MediaStyle")) return true;
        }
        return false;
    }

    /**
     * The broadcast is sent on ioExecutor, so the click hook returns at once. A failed send is
     * only logged.
     */
    private void requestSystemMode(Context context, int mode) {
        ioExecutor.execute(() -> {
            try {
                context.sendBroadcast(new Intent("io.github.fensavo.hyperdigest.REDUCE_REQUEST_MODE")
                        .setPackage("android")
                        .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                        .putExtra("mode", mode));
            } catch (Throwable t) {
                DiagnosticLog.w(TAG, "Failed to request system ReduceInterruptions mode=" + mode, t);
            }
        });
    }

    /**
     * Saves and restores the caller's value instead of resetting to false, so a nested bypass
     * returns with the outer one still on. Example: the outer sets TRUE, the inner sees previous
     * TRUE and restores TRUE.
     */
    private <T> T runWithZenBypass(ThrowingSupplier<T> action) throws Throwable {
        Boolean previous = bypassZenCheck.get();
        bypassZenCheck.set(Boolean.TRUE);
        try {
            return action.get();
        } finally {
            bypassZenCheck.set(previous);
        }
    }

    /**
     * Lets chain::proceed, which may throw any Throwable, be passed to runWithZenBypass.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws Throwable;
    }

    /**
     * Edits one container's ignored-slot list and remembers in ownsZen whether it added "zen". A
     * disable removes only an entry this class put there.
     */
    private static final class ZenSlot {
        final List<String> ignoredSlots;
        final boolean keyguard;
        boolean ownsZen;

        ZenSlot(List<String> ignoredSlots, boolean keyguard) {
            this.ignoredSlots = ignoredSlots;
            this.keyguard = keyguard;
        }

        /**
         * Requests layout only when the list really changes. Example: enabling with "zen" already
         * present changes nothing, and disabling without ownership leaves the entry in place.
         */
        void update(View icons, boolean enabled) {
            if (enabled && !ignoredSlots.contains("zen")) {
                ignoredSlots.add("zen");
                ownsZen = true;
                icons.requestLayout();
            } else if (!enabled && ownsZen) {
                ignoredSlots.remove("zen");
                ownsZen = false;
                icons.requestLayout();
            }
        }
    }

    /** Indicator placed after the clock, tinted to follow the clock's text color. */
    private static final class ModeIndicator extends ImageView
            implements ViewTreeObserver.OnPreDrawListener {
        final TextView clock;
        /**
         * Last color applied, so onPreDraw re-tints only when the clock color differs.
         */
        int tint;

        ModeIndicator(TextView clock) {
            super(clock.getContext());
            this.clock = clock;
            setContentDescription("减少干扰");
            setImageDrawable(ReduceInterruptions.createStatusBarDrawable(getContext()));
            // Starts with the clock's current color; onPreDraw then tracks later changes.
            tint = clock.getCurrentTextColor();
            getDrawable().setTint(tint);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registered on attach and removed on detach, so the tree observer does not keep
            // calling a detached indicator.
            getViewTreeObserver().addOnPreDrawListener(this);
        }

        @Override protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            super.onDetachedFromWindow();
        }

        @Override public boolean onPreDraw() {
            // Checked before every frame while visible, so the indicator follows clock recoloring
            // without a separate callback.
            if (getVisibility() == View.VISIBLE && clock.getCurrentTextColor() != tint) {
                tint = clock.getCurrentTextColor();
                getDrawable().setTint(tint);
            }
            // true lets the current frame draw.
            return true;
        }
    }
}
