/*
 * Hooks SystemUI's notification pipeline through reflection so that notifications marked as
 * promotions are collapsed behind one synthetic entrance notification that SystemUI posts itself,
 * and are listed in the native fold view when that entrance is opened. The constructor resolves
 * the members it needs, captures the fold controller once it is constructed, and hooks the shade
 * list builder's filter step. The pre-group pass runs beginPass to scan entries and compute this
 * pass's state. An extra filter appended to the finalize filters decides each entry through
 * filterItem, and finishPass then closes the detail view, requests a rebuild, or posts the
 * entrance update to the background handler. The mutable fields are shared between the hooks,
 * main-handler posts and that background publish.
 */
package io.github.fensavo.hyperdigest;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

final class SystemUiPromotions {
    private static final String TAG = "LocalAiNotif.promotions";
    private static final String SYSTEM_UI = "com.android.systemui";
    private static final String NOTIFICATION =
            SYSTEM_UI + ".statusbar.notification.";

    /**
     * One key per user and package, so each app adds at most one icon to the entrance however many
     * promotions it has.
     */
    private record IconKey(UserHandle user, String pkg) {
    }

    /**
     * The last look of the entrance that was requested; finishPass compares the next one with it
     * to skip republishing when nothing changed.
     */
    private record Appearance(UserHandle user, List<IconKey> icons, int configuration, boolean glass) {
    }

    /**
     * Rebuilds, detail closing and clearing of requested are posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keeps insertion order and holds at most four keys, because filterItem checks the size before
     * adding; a later notification with the same key does not replace the first.
     */
    private final LinkedHashMap<IconKey, StatusBarNotification> icons = new LinkedHashMap<>();

    private final Field notificationManager;
    private final Field iconSize;
    private final Field iconMargin;
    private final Field material;
    private final Field dismissal;
    private final Method glassMaterial;
    private final Method userHandle;
    private final Method profiles;
    private final Method profileHandle;
    private final Method rebuild;
    private final Method cancelAsUser;
    private final Method notifyAsUser;
    private final Method backToShade;
    private final Method getLazy;
    private final Field showingFold;
    private final Object activeState;

    private Context context;
    private KeyguardManager keyguard;
    private Object controller;
    private Object manager;
    private Object tracker;
    private Handler background;
    private Object builder;

    /**
     * Null means no entrance appearance is known, so the next pass may publish; cleared on user
     * switch, when the entrance disappears, after a cancel, or on a failed publish.
     */
    private Appearance requested;
    private UserHandle user;
    /**
     * True only while the native fold view is open because the entrance row was clicked.
     */
    private boolean detail;
    private boolean entrancePosted;
    private boolean locked;
    private boolean openingEntrance;
    private boolean hasActivePromotions;
    /**
     * Gate for the filter hooks: when false they fall through to SystemUI's own behaviour.
     */
    private boolean relevant;
    private boolean nativeFold;
    /**
     * Set when the current user's entrance reaches the appended filter during the current pass.
     */
    private boolean entranceReached;
    /**
     * Last value of entranceReached that a rebuild was requested for; a change triggers another
     * rebuild.
     */
    private boolean entranceVisible;

    /**
     * Classes are loaded and members resolved first; hooks are registered only after that,
     * beginning with the fold controller's constructors.
     */
    private SystemUiPromotions(ModuleMain module, ClassLoader classLoader)
            throws ReflectiveOperationException {
        Class<?> listBuilder = classLoader.loadClass(
                NOTIFICATION + "collection.ShadeListBuilder");
        Class<?> entryType = classLoader.loadClass(
                NOTIFICATION + "collection.NotificationEntry");
        Class<?> foldController = classLoader.loadClass(
                NOTIFICATION + "history.FoldNotifControllerImpl");
        Class<?> notificationManager = classLoader.loadClass(
                NOTIFICATION + "history.FoldNotifManagerImpl");
        Class<?> coordinator = classLoader.loadClass(
                NOTIFICATION + "collection.coordinator.FoldCoordinator");
        Class<?> filter = classLoader.loadClass(
                coordinator.getName() + "$foldFilter$1");
        Class<?> row = classLoader.loadClass(
                NOTIFICATION + "row.ExpandableNotificationRow");
        Class<?> header = classLoader.loadClass(
                SYSTEM_UI + ".controlcenter.shade.FoldNotificationHeaderController");
        Field title = SystemUiPrioritySection.requireField(header, "title");
        Field rawNotification = SystemUiPrioritySection.requireField(entryType, "mSbn");
        Field state = SystemUiPrioritySection.requireField(entryType, "mDismissState");
        Class<?> states = state.getType();
        Object active = SystemUiPrioritySection.requireField(states, "NOT_DISMISSED").get(null);
        Field preGroup = SystemUiPrioritySection.requireField(listBuilder, "mNotifPreGroupFilters");
        Field finalize = SystemUiPrioritySection.requireField(listBuilder, "mNotifFinalizeFilters");
        Field applicationContext = SystemUiPrioritySection.requireField(foldController, "context");
        Field promotionManager = SystemUiPrioritySection.requireField(foldController, "foldNotifManagerImpl");
        Field controllerBackground = SystemUiPrioritySection.requireField(foldController, "bgHandler");
        Field controllerTracker = SystemUiPrioritySection.requireField(foldController, "userTracker");
        Field delegate = SystemUiPrioritySection.requireField(foldController, "mNm$delegate");
        Field size = SystemUiPrioritySection.requireField(foldController, "iconSize");
        Field margin = SystemUiPrioritySection.requireField(foldController, "iconMargin");
        Field materials = SystemUiPrioritySection.requireField(foldController, "materialStateInteractor");
        Method glass = SystemUiPrioritySection.requireMethod(
                materials.getType(), "isGlassMaterialType");
        Class<?> tracker = classLoader.loadClass(
                SYSTEM_UI + ".settings.UserTrackerImpl");
        Method currentUser = SystemUiPrioritySection.requireMethod(tracker, "getUserHandle");
        Method currentProfiles = SystemUiPrioritySection.requireMethod(tracker, "getUserProfiles");
        Method profileUser = SystemUiPrioritySection.requireMethod(
                classLoader.loadClass("android.content.pm.UserInfo"), "getUserHandle");
        Method refresh = SystemUiPrioritySection.requireMethod(listBuilder, "rebuildListIfBefore", int.class);
        Field nativeFold = SystemUiPrioritySection.requireField(notificationManager, "isShowingFold");
        Method detailBack = SystemUiPrioritySection.requireMethod(notificationManager, "back2Shade", boolean.class);
        Method lazyValue = SystemUiPrioritySection.requireMethod(classLoader.loadClass("kotlin.Lazy"), "getValue");
        Method publish = SystemUiPrioritySection.requireMethod(NotificationManager.class, "notifyAsUser", String.class,
                int.class, Notification.class, UserHandle.class);
        Method remove = SystemUiPrioritySection.requireMethod(NotificationManager.class, "cancelAsUser", String.class,
                int.class, UserHandle.class);
        Method getEntry = SystemUiPrioritySection.requireMethod(row, "getEntry");
        Method shouldFilterOut = SystemUiPrioritySection.requireMethod(filter, "shouldFilterOut",
                entryType, long.class);
        Method filterNotifs = SystemUiPrioritySection.requireMethod(listBuilder, "filterNotifs",
                Collection.class, List.class, List.class);
        Method settingsClick = SystemUiPrioritySection.requireMethod(
                classLoader.loadClass(NOTIFICATION + "NotificationClicker"),
                "onClick", View.class);
        Method setDetail = SystemUiPrioritySection.requireMethod(
                notificationManager, "setShowingFold", boolean.class);
        Method updateHeader = SystemUiPrioritySection.requireMethod(
                header, "updateAppearance", boolean.class, boolean.class);
        Class<?> keyguard = classLoader.loadClass(
                NOTIFICATION + "collection.coordinator.KeyguardCoordinator$notifFilter$1");
        Method hidePrivate = SystemUiPrioritySection.requireMethod(
                keyguard, "shouldFilterOut", entryType, long.class);
        // The filter is an inner class whose constructor takes the coordinator; a null outer
        // instance is used because calls on this instance are answered by filterItem and never
        // proceed into the original body.
        Constructor<?> filterConstructor = filter.getDeclaredConstructor(coordinator);
        filterConstructor.setAccessible(true);
        // A detached filter instance, recognised by identity in the hooks below
        Object promotionFilter = filterConstructor.newInstance((Object) null);

        this.notificationManager = delegate;
        this.iconSize = size;
        this.iconMargin = margin;
        this.material = materials;
        this.dismissal = state;
        this.activeState = active;
        this.glassMaterial = glass;
        this.userHandle = currentUser;
        this.profiles = currentProfiles;
        this.profileHandle = profileUser;
        this.rebuild = refresh;
        this.showingFold = nativeFold;
        this.backToShade = detailBack;
        this.getLazy = lazyValue;
        this.notifyAsUser = publish;
        this.cancelAsUser = remove;
        // Every constructor is hooked so whichever one runs, the controller and its context,
        // manager, user tracker and background handler are captured after it returns; the filterNotifs
        // hook does nothing until controller is set.
        for (Constructor<?> constructor : foldController.getDeclaredConstructors()) {
            module.hook(constructor).intercept(chain -> {
                Object result = chain.proceed();
                controller = chain.getThisObject();
                context = (Context) applicationContext.get(controller);
                manager = promotionManager.get(controller);
                this.tracker = controllerTracker.get(controller);
                background = (Handler) controllerBackground.get(controller);
                this.keyguard = context.getSystemService(KeyguardManager.class);
                return result;
            });
        }
        // While a row click is handled, openingEntrance tells setShowingFold whether the clicked
        // row is the entrance; the finally block clears it so later fold changes are not
        // attributed to the entrance.
        module.hook(settingsClick).intercept(chain -> {
            Object view = chain.getArg(0);
            Object notification = row.isInstance(view) ? getEntry.invoke(view) : null;
            openingEntrance = notification != null
                    && isEntrance((StatusBarNotification) rawNotification.get(notification));
            try {
                return chain.proceed();
            } finally {
                openingEntrance = false;
            }
        });
        // Reacts only to a real change of fold visibility on the captured manager. detail becomes
        // true only when the fold opens during an entrance click, and any change rebuilds the list
        // so promotions are filtered for the new view.
        module.hook(setDetail).intercept(chain -> {
            boolean shown = (Boolean) chain.getArg(0);
            if (manager == chain.getThisObject()
                    && shown != nativeFold.getBoolean(manager)) {
                detail = shown && openingEntrance;
                requestRebuild();
            }
            return chain.proceed();
        });
        // While in detail the header shows the promotion title; otherwise, if that title is still
        // shown, it is replaced by SystemUI's own string resource, recognised by comparing the
        // text.
        module.hook(updateHeader).intercept(chain -> {
            TextView view = (TextView) title.get(chain.getThisObject());
            if (detail) {
                view.setText("推广通知");
            } else if ("推广通知".contentEquals(view.getText())) {
                view.setText(id("string", "miui_unimportant_notifications"));
            }
            return chain.proceed();
        });
        // For the appended instance the decision comes from filterItem. For SystemUI's own fold
        // filter, marked promotions are removed while the native fold is shown outside detail, and
        // kept otherwise so the appended filter decides them.
        module.hook(shouldFilterOut).intercept(chain -> {
            StatusBarNotification status = (StatusBarNotification) rawNotification.get(
                    chain.getArg(0));
            if (chain.getThisObject() == promotionFilter) {
                return filterItem(status);
            }
            if (relevant && PromotionNotification.isMarked(status)) {
                return this.nativeFold && !detail;
            }
            return chain.proceed();
        });
        // While the keyguard is locked and a pass is relevant, both promotions and the entrance
        // are always filtered out; otherwise the keyguard filter decides as usual.
        module.hook(hidePrivate).setPriority(Integer.MIN_VALUE).intercept(chain -> {
            if (!relevant || !locked) {
                return chain.proceed();
            }
            StatusBarNotification status = (StatusBarNotification) rawNotification.get(
                    chain.getArg(0));
            if (PromotionNotification.isMarked(status) || isEntrance(status)) {
                return true;
            }
            return chain.proceed();
        });
        // filterNotifs runs once per filter stage; comparing the list argument by identity with
        // the builder's pre-group and finalize lists tells the stages apart. A failure while
        // scanning clears relevant, so the finalize stage then runs unmodified.
        module.hook(filterNotifs).setPriority(Integer.MIN_VALUE).intercept(chain -> {
            if (controller == null) {
                return chain.proceed();
            }
            List<?> filters = (List<?>) chain.getArg(2);
            if (filters == preGroup.get(chain.getThisObject())) {
                try {
                    builder = chain.getThisObject();
                    beginPass((Collection<?>) chain.getArg(0), rawNotification);
                } catch (
                        ReflectiveOperationException | RuntimeException failure) {
                    relevant = false;
                    DiagnosticLog.w(TAG,
                            "Could not inspect shade notifications", failure);
                }
            }
            if (relevant && filters == finalize.get(chain.getThisObject())) {
                // A copy is extended so the builder's own finalize list never contains
                // promotionFilter.
                List<Object> finalFilters = new ArrayList<>(filters);
                finalFilters.add(promotionFilter);
                // finishPass runs after the original call returns, so filterItem has seen every
                // entry of this pass.
                Object result = chain.proceed(new Object[] {chain.getArg(0), chain.getArg(1), finalFilters});
                try {
                    finishPass();
                } catch (
                        ReflectiveOperationException | RuntimeException failure) {
                    DiagnosticLog.w(TAG,
                            "Could not update promotion entrance", failure);
                }
                return result;
            }
            return chain.proceed();
        });
        installSettingsButton(module, classLoader, header);
    }

    static void install(ModuleMain module, ClassLoader classLoader) {
        try {
            new SystemUiPromotions(module, classLoader);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Could not attach promotion notifications", failure);
        }
    }

    /**
     * While in detail, a click on the header's settings cog opens this app's promotion settings
     * instead of SystemUI's; returning null without proceeding skips the original action.
     */
    private void installSettingsButton(ModuleMain module, ClassLoader classLoader,
            Class<?> controller) throws ReflectiveOperationException {
        Class<?> settings = classLoader.loadClass(
                controller.getName() + "$start$1");
        Field outer = SystemUiPrioritySection.requireField(settings, "this$0");
        Field cog = SystemUiPrioritySection.requireField(controller, "settings");
        Field navigation = SystemUiPrioritySection.requireField(controller, "activityStarter");
        Method start = SystemUiPrioritySection.requireMethod(navigation.getType(),
                "startActivity", Intent.class, boolean.class);
        module.hook(SystemUiPrioritySection.requireMethod(settings, "onClick", View.class))
                .intercept(chain -> {
                    if (!detail) {
                        return chain.proceed();
                    }
                    Object source = outer.get(chain.getThisObject());
                    // The same listener handles views other than the cog, so only the cog itself
                    // is redirected.
                    if (cog.get(source) != chain.getArg(0)) {
                        return chain.proceed();
                    }
                    Intent destination = new Intent("io.github.fensavo.hyperdigest.PROMOTION_SETTINGS").setClassName(
                            "io.github.fensavo.hyperdigest",
                            "io.github.fensavo.hyperdigest.MainActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        start.invoke(navigation.get(source), destination, true);
                    } catch (ReflectiveOperationException | RuntimeException failure) {
                        DiagnosticLog.w(TAG,
                                "Could not open promotion settings", failure);
                    }
                    return null;
                });
    }

    /**
     * Posted to the main looper. It does nothing until the filterNotifs hook has captured a list
     * builder, and a reflective failure is only logged.
     */
    private void requestRebuild() {
        main.post(() -> {
            try {
                if (builder != null) {
                    rebuild.invoke(builder, 3);
                }
            } catch (ReflectiveOperationException failure) {
                DiagnosticLog.w(TAG,
                        "Could not refresh promotion notifications",
                        failure);
            }
        });
    }

    /**
     * Resets per-pass state and scans all entries before filtering. On a user switch it leaves
     * detail and forgets the entrance state, so nothing from the previous user is reused.
     */
    private void beginPass(Collection<?> entries, Field raw)
            throws ReflectiveOperationException {
        UserHandle current = (UserHandle) userHandle.invoke(tracker);
        if (!current.equals(user)) {
            if (detail) {
                backToShade.invoke(manager, true);
            }
            entranceVisible = false;
            entrancePosted = false;
            requested = null;
            user = current;
        }
        // Without a KeyguardManager the shade is treated as locked, which hides promotions and the
        // entrance.
        locked = keyguard == null || keyguard.isKeyguardLocked();
        nativeFold = showingFold.getBoolean(manager);
        hasActivePromotions = false;
        icons.clear();
        entranceReached = false;
        boolean previousEntrance = entrancePosted;
        entrancePosted = false;
        // hasActivePromotions needs a marked entry whose dismiss state is NOT_DISMISSED. That
        // entry must belong to the current user, to user id -1, or to one of the tracker's
        // profiles. For example, a work-profile promotion counts through the profile loop. Once
        // one is found, later entries are not checked again.
        for (Object entry : entries) {
            StatusBarNotification notification = (StatusBarNotification) raw.get(entry);
            if (user.equals(notification.getUser()) && isEntrance(notification)) {
                entrancePosted = true;
            }
            if (!hasActivePromotions && PromotionNotification.isMarked(notification)
                    && dismissal.get(entry) == activeState) {
                // -1 is the id of notifications posted for all users
                hasActivePromotions = user.equals(notification.getUser())
                        || notification.getUserId() == -1;
                if (!hasActivePromotions) {
                    for (Object profile : (List<?>) profiles.invoke(tracker)) {
                        if (notification.getUser().equals(
                                profileHandle.invoke(profile))) {
                            hasActivePromotions = true;
                            break;
                        }
                    }
                }
            }
        }
        // If the entrance was present last pass and is now gone, the stored appearance is
        // forgotten so finishPass posts it again.
        if (previousEntrance && !entrancePosted) {
            requested = null;
        }
        // A pass matters when in detail, when the entrance exists, when promotions are active, or
        // when an appearance is still recorded that may need cancelling.
        relevant = detail || entrancePosted || hasActivePromotions || requested != null;
    }

    /**
     * Returning true removes the entry from the shade. Another user's entrance is always removed.
     * The current user's entrance stays only when unlocked, outside the native fold, with active
     * promotions.
     */
    private boolean filterItem(StatusBarNotification notification) {
        if (isEntrance(notification)) {
            if (!user.equals(notification.getUser())) {
                return true;
            }
            entranceReached = true;
            return locked || nativeFold || !hasActivePromotions;
        }
        // Ordinary notifications are hidden only in an unlocked detail view, so that view lists
        // just the promotions.
        if (!PromotionNotification.isMarked(notification)) {
            return detail && !locked;
        }
        IconKey icon = new IconKey(notification.getUser(),
                notification.getPackageName());
        // Promotions are hidden when locked, or outside detail while the native fold shows or the
        // entrance is both visible and posted. For example, unlocked with the entrance visible
        // gives true, so they collapse behind it. In detail the result is false and they are
        // listed.
        if (hasActivePromotions && icons.size() < 4) {
            icons.putIfAbsent(icon, notification);
        }
        return locked || (!detail && (nativeFold || entranceVisible && entrancePosted));
    }

    /**
     * Reacts to the pass that just finished: it leaves detail if it no longer applies, rebuilds if
     * the entrance's presence changed, and publishes or cancels the entrance when its appearance
     * changed.
     */
    private void finishPass() throws ReflectiveOperationException {
        // Closing is posted, and closeDetail checks the state again, because the fold must not be
        // changed from inside the list build.
        if (detail && (locked || !hasActivePromotions)) {
            main.post(this::closeDetail);
        }
        // A change of entrance presence needs a second pass, because filterItem reads
        // entranceVisible to decide whether promotions are collapsed.
        if (!locked && !nativeFold && entranceVisible != entranceReached) {
            entranceVisible = entranceReached;
            requestRebuild();
        }
        // While locked, or in the native fold outside detail, with promotions active, the
        // appearance is left as it is.
        if ((locked || nativeFold && !detail) && hasActivePromotions) {
            return;
        }
        // The glass check is skipped when there are no icons to draw.
        boolean lightGlass = !icons.isEmpty()
                && (Boolean) glassMaterial.invoke(material.get(controller));
        // The configuration hash is part of Appearance, so a theme or night-mode change usually
        // gives a different value and republishes the entrance with matching colours.
        int configuration = context.getResources().getConfiguration().hashCode();
        Appearance next = new Appearance(user, List.copyOf(icons.keySet()),
                configuration, lightGlass);
        // With no icons, no entrance posted and nothing requested there is nothing to cancel, so
        // nothing is posted.
        if (next.equals(requested) || icons.isEmpty() && !entrancePosted && requested == null) {
            return;
        }
        requested = next;
        // Snapshot copies are handed to the background thread, so the next pass can clear icons
        // safely.
        List<StatusBarNotification> snapshot = List.copyOf(icons.values());
        background.post(() -> publish(next, snapshot));
    }

    /**
     * Runs later on the main thread, so the condition is checked again in case a newer pass
     * changed it.
     */
    private void closeDetail() {
        try {
            if (detail && (locked || !hasActivePromotions)) {
                backToShade.invoke(manager, true);
            }
        } catch (ReflectiveOperationException failure) {
            DiagnosticLog.w(TAG,
                    "Could not return from promotions", failure);
        }
    }

    /**
     * Runs on SystemUI's background handler. An empty snapshot cancels the entrance; otherwise it
     * is posted or updated under the same tag and id, which isEntrance also matches.
     */
    private void publish(Appearance target, List<StatusBarNotification> snapshot) {
        try {
            // The notification manager is held in a Kotlin lazy delegate, so its value is read
            // through getValue.
            Object service = getLazy.invoke(notificationManager.get(controller));
            if (snapshot.isEmpty()) {
                cancelAsUser.invoke(service, TAG,
                        -1430611807, target.user());
                // requested is cleared only if it is still this target and no entrance is present,
                // so a later pass can post again.
                main.post(() -> {
                    if (requested == target && !entrancePosted) {
                        requested = null;
                    }
                });
                return;
            }
            Notification notification = createEntrance(snapshot, target.glass());
            notifyAsUser.invoke(service, TAG,
                    -1430611807, notification, target.user());
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Clearing by identity lets the next pass retry this look without discarding a newer
            // request made meanwhile.
            main.post(() -> {
                if (requested == target) {
                    requested = null;
                }
            });
            DiagnosticLog.w(TAG,
                    "Could not publish promotion entrance", failure);
        }
    }

    /**
     * Builds the entrance from SystemUI's own layout and resources, looked up by name. Colours and
     * the arrow icon follow the glass material and night mode, and the icon strip is hidden when
     * no icon could be drawn.
     */
    private Notification createEntrance(List<StatusBarNotification> source, boolean lightGlass)
            throws ReflectiveOperationException {
        RemoteViews custom = new RemoteViews(SYSTEM_UI,
                id("layout", "unimportant_notification"));
        int titleId = id("id", "aggregate_title");
        custom.setTextViewText(titleId, "推广通知");
        custom.setTextColor(titleId, context.getColor(id("color",
                lightGlass ? "fold_notif_entrance_text_color_glass"
                        : "fold_notif_entrance_text_color")));
        boolean dark = (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        String suffix = lightGlass ? "white_glass" : dark ? "white" : "black";
        int moreId = id("id", "aggregate_title_icon_more");
        custom.setImageViewResource(moreId,
                id("drawable", "custom_notification_more_icon_" + suffix));
        custom.setViewVisibility(moreId, View.VISIBLE);
        Bitmap logo = appIcons(source);
        int logoId = id("id", "aggregate_title_icons");
        custom.setImageViewBitmap(logoId, logo);
        custom.setViewVisibility(logoId, logo == null ? View.INVISIBLE : View.VISIBLE);
        Bundle extras = new Bundle();
        extras.putBoolean("miui.showAtTail", true);
        extras.putBoolean("miui.isPersistent", true);
        extras.putBoolean("miui.customHeight", true);
        extras.putBoolean("miui.showDivider", true);
        extras.putBoolean("miui.enableKeyguard", false);
        extras.putBoolean("miui_unimportant", true);
        // The content intent is an immutable broadcast addressed to SystemUI, with TAG as its
        // action.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                new Intent(TAG)
                        .setPackage(SYSTEM_UI), PendingIntent.FLAG_IMMUTABLE);
        // Secret visibility keeps it off the lock screen, and alert-once avoids alerting again on
        // each update.
        return new Notification.Builder(context, "id_aggregate")
                .setSmallIcon(id("drawable", "icon"))
                .setContentTitle("推广通知")
                .setCustomContentView(custom)
                .setContentIntent(pending)
                .addExtras(extras)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setOnlyAlertOnce(true)
                .setLocalOnly(true)
                .setOngoing(true)
                .build();
    }

    /**
     * Lays the icons out left to right. For example, three icons with size 48 and spacing 8 give a
     * bitmap 3 * 56 - 8 = 160 pixels wide and 48 high. Packages that cannot be found are skipped,
     * and null is returned when none remain or the size is not positive.
     */
    private Bitmap appIcons(List<StatusBarNotification> source)
            throws IllegalAccessException {
        int size = iconSize.getInt(controller);
        int spacing = iconMargin.getInt(controller);
        List<Drawable> drawables = new ArrayList<>();
        for (StatusBarNotification item : source) {
            try {
                Drawable icon = context.getPackageManager()
                        .getApplicationIcon(item.getPackageName());
                drawables.add(context.getPackageManager()
                        .getUserBadgedIcon(icon, item.getUser()));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (drawables.isEmpty() || size <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(
                drawables.size() * (size + spacing) - spacing, size,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (Drawable drawable : drawables) {
            // The canvas moves right by one icon plus spacing after each draw, so every icon uses
            // the same bounds.
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            canvas.translate(size + spacing, 0);
        }
        return result;
    }

    /**
     * Resolves a SystemUI resource by name; getIdentifier returns 0 when no such resource exists.
     */
    private int id(String type, String name) {
        return context.getResources().getIdentifier(name, type, SYSTEM_UI);
    }

    /**
     * Matches only notifications with SystemUI's package, this class's tag and the fixed id that
     * publish uses.
     */
    private static boolean isEntrance(StatusBarNotification notification) {
        return SYSTEM_UI.equals(notification.getPackageName())
                && TAG.equals(notification.getTag())
                && notification.getId() == -1430611807;
    }
}
