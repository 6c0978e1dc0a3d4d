/*
 * Injects a module entry preference into a Settings fragment (the class named by TARGET_FRAGMENT)
 * and keeps it in step with a flag from the module's content provider. After the fragment's
 * onCreate and onResume, the last cached flag is applied at once. The provider is then queried on
 * a single background thread, and the answer is posted to the main thread, where it is applied
 * only if the fragment is still alive. All preference changes go through reflection: the entry is
 * placed right after an anchor preference, either inside the anchor's category or inside a merged
 * top-level category built around the anchor. Siblings are renumbered in steps of ten so the entry
 * can take an order five above the anchor. Tapping the entry opens the module's main activity.
 */
package io.github.fensavo.hyperdigest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stateless holder of static hook logic; the only shared state is the cached flag pair and the
 * handler/executor below.
 */
final class SettingsEntryHook {

    private static final String TARGET_FRAGMENT = "com.android.settings.NotificationStatusBarSettings";
    /** 锚点：入口插在该项之后（同一分组内）。 */
    private static final String ANCHOR_KEY = "dynamic_island";
    /** 锚点不存在时的回退锚点：插在「通知设置」上方。 */
    private static final String FALLBACK_ANCHOR_KEY = "notification_settings";
    /** 通知设置分组里的子项：用其父分组的类来创建合并的顶层分组。 */
    private static final String REF_CATEGORY_CHILD_KEY = "notification_managing";
    /** Empty category layout looked up in the settings package for the merged top group. */
    private static final String EMPTY_CATEGORY_LAYOUT = "miuix_preference_category_layout_empty";
    /**
     * Order given to the anchor when it is put back on the screen and the merged group's own order
     * cannot be read.
     */
    private static final int MERGED_TOP_GROUP_FALLBACK_ORDER = 0;
    /**
     * Title shown on the injected entry.
     */
    private static final String ENTRY_TITLE = "端侧AI通知总结";
    /**
     * Key used to find an already-injected entry so repeated syncs reuse it instead of adding a
     * duplicate; it is also skipped when siblings are renumbered.
     */
    private static final String ENTRY_KEY = "localai_notif_settings_entry";
    /**
     * Key of the merged category that wraps the anchor when the anchor sits directly on the
     * screen; it is looked up again on later syncs so the group is reused.
     */
    private static final String TOP_GROUP_KEY = "localai_notif_top_group";
    private static final String TAG = "LocalAiNotif";

    /**
     * Provider queried with the "get_config" call; the returned bundle's show_in_system_settings
     * boolean drives the entry.
     */
    private static final Uri PROVIDER =
            Uri.parse("content://io.github.fensavo.hyperdigest.provider");
    /**
     * All preference-tree changes from background results are posted here, because preferences
     * must be touched on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs provider queries in submission order; it is a daemon so it never
     * keeps the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LocalAiNotif-settings-entry");
        t.setDaemon(true);
        return t;
    });

    /*
     * 缓存上次成功查询到的 show_in_system_settings，onCreate/onResume 时先立即应用。
     * 首次查询成功前（sHasCachedShow 为 false）不做任何 UI 改动，避免查询失败导致已存在的入口被误删。
     */
    private static volatile boolean sCachedShow = false;
    /**
     * Both fields are written on the worker thread and read on the main thread. sCachedShow is
     * written before sHasCachedShow, so a reader that sees the flag as true also sees the matching
     * value.
     */
    private static volatile boolean sHasCachedShow = false;

    private SettingsEntryHook() {}

    /**
     * Hooks onCreate(Bundle) and onResume() declared directly on the target class;
     * getDeclaredMethod does not look in superclasses. If the onResume lookup throws after
     * onCreate was hooked, the onCreate hook stays in place and the error is only logged.
     */
    static void install(ModuleMain module, ClassLoader loader) {
        try {
            Class<?> fragmentClass = loader.loadClass(TARGET_FRAGMENT);

            Method onCreate = fragmentClass.getDeclaredMethod("onCreate", Bundle.class);
            module.hook(onCreate).intercept(chain -> {
                // The original method runs first so the fragment's preference screen already
                // exists when syncEntry looks for it.
                Object result = chain.proceed();
                syncEntry(chain.getThisObject(), loader);
                return result;
            });

            Method onResume = fragmentClass.getDeclaredMethod("onResume");
            module.hook(onResume).intercept(chain -> {
                Object result = chain.proceed();
                syncEntry(chain.getThisObject(), loader);
                return result;
            });

            String msg = "Hooked NotificationStatusBarSettings for system settings entry";
            DiagnosticLog.xposed(module, Log.INFO, TAG, msg);
            Log.i(TAG, msg);
        } catch (Throwable t) {
            DiagnosticLog.xposed(module, Log.ERROR, TAG, "Failed to install SettingsEntryHook", t);
        }
    }

    /**
     * Two-phase update: a synchronous apply from cache, then an asynchronous provider query whose
     * result is reapplied on the main thread.
     */
    private static void syncEntry(Object host, ClassLoader loader) {
        if (host == null) return;

        // Applying the cached value right away lets the screen show the last known state before
        // the slower provider call returns.
        if (sHasCachedShow) {
            applyEntryState(host, loader, sCachedShow);
        }

        final Context ctx = getFragmentContext(host);
        if (ctx == null) return;

        // The application context is used for the provider call because the background task may
        // outlive the fragment and its activity.
        Context appCtx = ctx.getApplicationContext();
        if (appCtx == null) appCtx = ctx;
        final Context providerCtx = appCtx;

        DiagnosticLog.installDumpReceiverOnce(providerCtx, "com.android.settings");

        // Only a weak reference crosses into the background task, so a pending query never keeps a
        // destroyed fragment reachable.
        final WeakReference<Object> weakHost = new WeakReference<>(host);
        EXECUTOR.execute(() -> {
            boolean show;
            boolean ok;
            try {
                android.os.Bundle b = providerCtx.getContentResolver().call(
                        PROVIDER, "get_config", null, null);
                // A null bundle counts as a failed query; a bundle without the key reads as false,
                // i.e. hide.
                ok = b != null;
                show = ok && b.getBoolean("show_in_system_settings", false);
            } catch (Throwable t) {
                DiagnosticLog.w(TAG, "Failed to query system settings entry config: " + t.getMessage());
                ok = false;
                show = false;
            }
            // On failure with nothing cached, no UI change is made. On failure with a cache, the
            // cached value is reapplied. Only a successful query updates the cache.
            if (!ok) {
                if (!sHasCachedShow) return;
                show = sCachedShow;
            } else {
                sCachedShow = show;
                sHasCachedShow = true;
            }
            final boolean finalShow = show;
            // Before applying, the posted task checks that the fragment was not collected and is
            // still added, not detached, and has a context.
            MAIN_HANDLER.post(() -> {
                Object fragment = weakHost.get();
                if (fragment == null) return;
                if (!isFragmentActive(fragment)) return;
                applyEntryState(fragment, loader, finalShow);
            });
        });
    }

    /**
     * Adds, moves or removes the entry under the fragment's preference screen. Every step is
     * reflective, and any failure is logged and leaves the tree as far as it got.
     */
    private static void applyEntryState(Object fragment, ClassLoader loader, boolean show) {
        try {
            Object screen = invokeNoArg(fragment, "getPreferenceScreen");
            if (screen == null) return;

            // These classes come from the settings class loader; invokeOneArg matches parameter
            // types exactly, so addPreference/removePreference must be looked up with the base
            // Preference class.
            Class<?> preferenceClass = loader.loadClass("androidx.preference.Preference");
            Class<?> preferenceCategoryClass = loader.loadClass("androidx.preference.PreferenceCategory");
            Object entry = findPreference(screen, ENTRY_KEY);

            if (!show) {
                if (entry != null) {
                    Object parent = invokeNoArg(entry, "getParent");
                    Object removeFrom = parent != null ? parent : screen;
                    invokeOneArg(removeFrom, "removePreference", preferenceClass, entry);
                }
                // Undoing the merge: if the anchor lives inside the merged group, it is taken out,
                // the group is dropped, and the anchor gets the group's order, so it reappears in
                // the slot the group held.
                Object mergedTopGroup = findPreference(screen, TOP_GROUP_KEY);
                if (mergedTopGroup != null) {
                    int order = getPreferenceOrder(mergedTopGroup, MERGED_TOP_GROUP_FALLBACK_ORDER);
                    Object anchor = findPreference(screen, ANCHOR_KEY);
                    if (anchor != null && invokeNoArg(anchor, "getParent") == mergedTopGroup) {
                        invokeOneArg(mergedTopGroup, "removePreference", preferenceClass, anchor);
                        invokeOneArg(screen, "removePreference", preferenceClass, mergedTopGroup);
                        invokeOneArg(anchor, "setOrder", int.class, order);
                        invokeOneArg(screen, "addPreference", preferenceClass, anchor);
                    } else {
                        invokeOneArg(screen, "removePreference", preferenceClass, mergedTopGroup);
                    }
                }
                return;
            }

            // Show path: pick the container and target order first, then reuse or create the
            // entry.
            Object anchor = findPreference(screen, ANCHOR_KEY);
            Context ctx = resolvePreferenceContext(anchor, screen, fragment);
            if (ctx == null) return;

            Object category = null;
            // Default of -5 sorts before the first renumbered sibling at order 0.
            int insertOrder = -5;

            if (anchor != null) {
                Object parent = invokeNoArg(anchor, "getParent");
                // Anchor already inside a category: the entry goes into that same category,
                // ordered right after the anchor.
                if (parent != null && preferenceCategoryClass.isInstance(parent)) {
                    category = parent;
                    invokeOneArg(category, "setOrderingAsAdded", boolean.class, Boolean.FALSE);
                    insertOrder = normalizeOrdersAndComputeTarget(category, anchor);
                } else {
                    // Anchor hangs directly off the screen: reuse or create the merged category
                    // and move the anchor into it, so the anchor and the entry form one group.
                    category = findPreference(screen, TOP_GROUP_KEY);
                    if (category == null || !preferenceCategoryClass.isInstance(category)) {
                        category = createMergedTopCategory(screen, ctx, loader);
                    }
                    if (category != null) {
                        invokeOneArg(screen, "setOrderingAsAdded", boolean.class, Boolean.FALSE);
                        // The group takes the anchor's renumbered slot; e.g. an anchor that is
                        // third among top-level items gets order 20, and the group is added at 20.
                        insertOrder = normalizeTopLevelOrders(screen, anchor);
                        Object anchorParent = invokeNoArg(anchor, "getParent");
                        if (anchorParent != null) invokeOneArg(anchorParent, "removePreference", preferenceClass, anchor);
                        else invokeOneArg(screen, "removePreference", preferenceClass, anchor);
                        // The group is added to the screen only when it is not attached yet; on
                        // later resumes it is already there and keeps its place.
                        if (invokeNoArg(category, "getParent") == null) {
                            invokeOneArg(category, "setOrder", int.class, insertOrder);
                            invokeOneArg(screen, "addPreference", preferenceClass, category);
                        }
                        invokeOneArg(category, "setOrderingAsAdded", boolean.class, Boolean.FALSE);
                        // Inside the group the anchor gets order 0 and the entry gets 10, so the
                        // entry always follows the anchor.
                        invokeOneArg(anchor, "setOrder", int.class, 0);
                        invokeOneArg(category, "addPreference", preferenceClass, anchor);
                        insertOrder = 10;
                    } else {
                        // If no category could be built, the entry goes straight onto the screen
                        // next to the anchor.
                        category = screen;
                        invokeOneArg(screen, "setOrderingAsAdded", boolean.class, Boolean.FALSE);
                        insertOrder = normalizeOrdersAndComputeTarget(screen, anchor);
                    }
                }
            } else {
                // No anchor: the entry goes on the screen just before the fallback anchor, or at
                // the very front if that is also missing.
                category = screen;
                invokeOneArg(screen, "setOrderingAsAdded", boolean.class, Boolean.FALSE);
                insertOrder = normalizeOrdersAndComputeTarget(screen, null);
            }

            // An existing entry already under the chosen container only gets a new order and is
            // made visible; one elsewhere is detached and re-added here.
            if (entry != null) {
                Object parent = invokeNoArg(entry, "getParent");
                if (parent == category) {
                    invokeOneArg(entry, "setOrder", int.class, insertOrder);
                    invokeOneArg(entry, "setVisible", boolean.class, Boolean.TRUE);
                    return;
                }
                if (parent != null) {
                    invokeOneArg(parent, "removePreference", preferenceClass, entry);
                }
                invokeOneArg(entry, "setOrder", int.class, insertOrder);
                invokeOneArg(category, "addPreference", preferenceClass, entry);
                return;
            }

            // The anchor's own class is tried first so the entry matches the look of its
            // neighbours.
            Object preference = instantiateNativePreference(anchor, ctx, loader);
            if (preference == null) return;

            if (anchor != null) {
                Object layout = invokeNoArg(anchor, "getLayoutResource");
                // A resource id of 0 means no layout is set, so only real ids are copied from the
                // anchor.
                if (layout instanceof Integer && (Integer) layout != 0) {
                    invokeOneArg(preference, "setLayoutResource", int.class, layout);
                }
                Object widgetLayout = invokeNoArg(anchor, "getWidgetLayoutResource");
                if (widgetLayout instanceof Integer && (Integer) widgetLayout != 0) {
                    invokeOneArg(preference, "setWidgetLayoutResource", int.class, widgetLayout);
                }
            }

            invokeOneArg(preference, "setKey", String.class, ENTRY_KEY);
            invokeOneArg(preference, "setTitle", CharSequence.class, ENTRY_TITLE);
            invokeOneArg(preference, "setPersistent", boolean.class, Boolean.FALSE);
            invokeOneArg(preference, "setShouldDisableView", boolean.class, Boolean.TRUE);
            invokeOneArg(preference, "setIntent", android.content.Intent.class, buildLaunchIntent());
            try {
                // setShowRightArrow exists only on some preference classes; when it is missing the
                // lookup throws and the entry simply has no arrow.
                invokeOneArg(preference, "setShowRightArrow", boolean.class, Boolean.TRUE);
            } catch (Throwable ignored) {
            }
            invokeOneArg(preference, "setOrder", int.class, insertOrder);
            // The listener is attached before the entry is added, so the entry is never clickable
            // without it.
            attachClickListener(preference, fragment, ctx, loader);
            invokeOneArg(category, "addPreference", preferenceClass, preference);
        } catch (Throwable t) {
            DiagnosticLog.e(TAG, "Failed to update system settings entry", t);
        }
    }

    /**
     * Prefers the anchor's context, then the screen's, then the fragment's. A reflection failure
     * in either of the first two skips directly to the fragment.
     */
    private static Context resolvePreferenceContext(Object primaryAnchor, Object screen, Object fragment) {
        try {
            if (primaryAnchor != null) {
                Object ctx = invokeNoArg(primaryAnchor, "getContext");
                if (ctx instanceof Context) return (Context) ctx;
            }
            Object ctx = invokeNoArg(screen, "getContext");
            if (ctx instanceof Context) return (Context) ctx;
        } catch (Throwable ignored) {
        }
        return getFragmentContext(fragment);
    }

    /**
     * Builds an untitled category for the merged group. It first uses the class of the category
     * holding REF_CATEGORY_CHILD_KEY, then the listed classes in order, and returns null if none
     * can be built with a (Context) constructor.
     */
    private static Object createMergedTopCategory(Object screen, Context ctx, ClassLoader loader) {
        Object category = null;

        try {
            Object refChild = findPreference(screen, REF_CATEGORY_CHILD_KEY);
            if (refChild != null) {
                Object refCategory = invokeNoArg(refChild, "getParent");
                if (refCategory != null) {
                    category = tryNewPreference(refCategory.getClass(), ctx);
                }
            }
        } catch (Throwable ignored) {
        }

        if (category == null) {
            String[] candidates = new String[] {
                    "com.android.settingslib.miuisettings.preference.PreferenceCategory",
                    "androidx.preference.PreferenceCategory"
            };
            for (String name : candidates) {
                try {
                    Class<?> categoryClass = loader.loadClass(name);
                    category = tryNewPreference(categoryClass, ctx);
                    if (category != null) break;
                } catch (Throwable ignored) {
                }
            }
        }
        if (category == null) return null;

        try {
            invokeOneArg(category, "setKey", String.class, TOP_GROUP_KEY);
            invokeOneArg(category, "setPersistent", boolean.class, Boolean.FALSE);
            invokeOneArg(category, "setTitle", CharSequence.class, null);
            // The empty layout is looked up by name in the context's own package; if it is not
            // found (id 0), the class default layout is kept.
            int emptyCategoryLayout = ctx.getResources().getIdentifier(
                    EMPTY_CATEGORY_LAYOUT, "layout", ctx.getPackageName());
            if (emptyCategoryLayout != 0) {
                invokeOneArg(category, "setLayoutResource", int.class, emptyCategoryLayout);
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to configure merged top PreferenceCategory: " + t.getMessage());
        }

        return category;
    }

    /**
     * Renumbers top-level items 0, 10, 20, … in their current index order, skipping the entry and
     * the merged group. It returns the anchor's new order, or 0 if the anchor is not among them.
     */
    private static int normalizeTopLevelOrders(Object screen, Object anchor) throws Exception {
        Object countValue = invokeNoArg(screen, "getPreferenceCount");
        int count = countValue instanceof Integer ? (Integer) countValue : 0;
        List<Object> prefs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Object pref = invokeOneArg(screen, "getPreference", int.class, i);
            if (pref == null) continue;
            Object key = invokeNoArg(pref, "getKey");
            if (ENTRY_KEY.equals(key) || TOP_GROUP_KEY.equals(key)) continue;
            prefs.add(pref);
        }

        int anchorOrder = 0;
        for (int i = 0; i < prefs.size(); i++) {
            Object pref = prefs.get(i);
            int order = i * 10;
            invokeOneArg(pref, "setOrder", int.class, order);
            if (pref == anchor) {
                anchorOrder = order;
            }
        }
        return anchorOrder;
    }

    private static int getPreferenceOrder(Object pref, int fallback) {
        try {
            Object order = invokeNoArg(pref, "getOrder");
            if (order instanceof Integer) return (Integer) order;
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * Renumbers a container's children in steps of ten (entry excluded) and returns the entry's
     * target. For example, children [a, anchor, b] become 0, 10, 20 and the result is 15. With no
     * anchor and the fallback key at 20, the result is 15. With neither, the result is -5.
     */
    private static int normalizeOrdersAndComputeTarget(Object category, Object anchor) throws Exception {
        Object countValue = invokeNoArg(category, "getPreferenceCount");
        int count = countValue instanceof Integer ? (Integer) countValue : 0;
        List<Object> prefs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Object pref = invokeOneArg(category, "getPreference", int.class, i);
            if (pref == null) continue;
            Object key = invokeNoArg(pref, "getKey");
            if (ENTRY_KEY.equals(key)) continue;
            prefs.add(pref);
        }

        int anchorOrder = -1;
        int fallbackOrder = -1;
        for (int i = 0; i < prefs.size(); i++) {
            Object pref = prefs.get(i);
            int order = i * 10;
            invokeOneArg(pref, "setOrder", int.class, order);
            if (anchor != null && pref == anchor) {
                anchorOrder = order;
            } else if (fallbackOrder < 0) {
                Object key = invokeNoArg(pref, "getKey");
                if (FALLBACK_ANCHOR_KEY.equals(key)) fallbackOrder = order;
            }
        }
        // 紧跟锚点之后；否则插在回退锚点之前；都没有则放在最前
        if (anchorOrder >= 0) return anchorOrder + 5;
        if (fallbackOrder >= 0) return fallbackOrder - 5;
        return -5;
    }

    /**
     * Returns a new preference of the anchor's class if possible, otherwise of the first listed
     * class that builds; returns null if none does.
     */
    private static Object instantiateNativePreference(Object anchor, Context ctx, ClassLoader loader) {
        if (anchor != null) {
            Object pref = tryNewPreference(anchor.getClass(), ctx);
            if (pref != null) return pref;
        }
        String[] candidates = new String[] {
                "com.android.settingslib.miuisettings.preference.Preference",
                "androidx.preference.Preference"
        };
        for (String name : candidates) {
            try {
                Class<?> myPrefClass = loader.loadClass(name);
                Object pref = tryNewPreference(myPrefClass, ctx);
                if (pref != null) return pref;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Only a public constructor taking exactly a Context is tried; a missing constructor or any
     * constructor error yields null.
     */
    private static Object tryNewPreference(Class<?> clazz, Context ctx) {
        try {
            Constructor<?> ctor = clazz.getConstructor(Context.class);
            ctor.setAccessible(true);
            return ctor.newInstance(ctx);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The listener interface exists only in the settings class loader, so it is implemented
     * through a dynamic proxy built with that loader.
     */
    private static void attachClickListener(Object preference, Object fragment,
                                            Context context, ClassLoader loader) throws Exception {
        Class<?> listenerClass = loader.loadClass(
                "androidx.preference.Preference$OnPreferenceClickListener");
        WeakReference<Object> weakFragment = new WeakReference<>(fragment);
        Context appContext = context.getApplicationContext();
        Context launchContext = appContext != null ? appContext : context;

        Object listener = Proxy.newProxyInstance(
                loader,
                new Class<?>[]{listenerClass},
                (proxy, method, args) -> {
                    if ("onPreferenceClick".equals(method.getName())) {
                        Object fragmentRef = weakFragment.get();
                        launchModuleSettings(fragmentRef, launchContext);
                        // Returning true marks the click handled, so androidx Preference does not
                        // also start the intent set by setIntent.
                        return Boolean.TRUE;
                    }
                    if ("toString".equals(method.getName())) {
                        return "LocalAiNotifSettingsEntryClickListener";
                    }
                    if ("hashCode".equals(method.getName())) {
                        // Object methods get real answers because returning null where a primitive
                        // is expected, as for hashCode or equals, would throw.
                        return System.identityHashCode(proxy);
                    }
                    if ("equals".equals(method.getName())) {
                        return args != null && args.length == 1 && proxy == args[0];
                    }
                    return null;
                });

        invokeOneArg(preference, "setOnPreferenceClickListener", listenerClass, listener);
    }

    /**
     * Explicit component intent with an extra that lets the module's activity tell it was opened
     * from Settings.
     */
    private static Intent buildLaunchIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("io.github.fensavo.hyperdigest",
                "io.github.fensavo.hyperdigest.MainActivity"));
        intent.putExtra("localai_from_system_settings", true);
        return intent;
    }

    /**
     * Starts from the host activity when it is alive, so the launch joins the current task;
     * otherwise, or if that launch throws, it uses the fallback context.
     */
    private static void launchModuleSettings(Object fragment, Context fallbackContext) {
        Intent intent = buildLaunchIntent();
        Activity activity = null;
        if (fragment != null) {
            try {
                Object host = invokeNoArg(fragment, "getActivity");
                if (host instanceof Activity) activity = (Activity) host;
            } catch (Throwable ignored) {
            }
        }
        try {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.startActivity(intent);
                return;
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Activity launch failed, falling back to NEW_TASK: " + t.getMessage());
        }
        try {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fallbackContext.startActivity(intent);
        } catch (Throwable t) {
            DiagnosticLog.e(TAG, "Failed to launch LocalAiNotif MainActivity", t);
        }
    }

    /**
     * Null or non-boolean results from isAdded or isDetached do not block; if either call throws,
     * the fragment is treated as active.
     */
    private static boolean isFragmentActive(Object fragment) {
        try {
            Object added = invokeNoArg(fragment, "isAdded");
            Object detached = invokeNoArg(fragment, "isDetached");
            return !Boolean.FALSE.equals(added) && !Boolean.TRUE.equals(detached) && getFragmentContext(fragment) != null;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Uses getContext first, then getActivity; returns null when neither yields a Context or
     * reflection fails.
     */
    private static Context getFragmentContext(Object fragment) {
        try {
            Object ctx = invokeNoArg(fragment, "getContext");
            if (ctx instanceof Context) return (Context) ctx;
            Object act = invokeNoArg(fragment, "getActivity");
            if (act instanceof Context) return (Context) act;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Any lookup failure returns null, so a missing preference and an unreachable method look the
     * same to callers.
     */
    private static Object findPreference(Object screen, String key) {
        try {
            return invokeOneArg(screen, "findPreference", CharSequence.class, key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Invokes a method of that name with no parameters, found on the target's class or any
     * superclass, private ones included.
     */
    private static Object invokeNoArg(Object target, String name) throws Exception {
        Method method = findMethodHierarchy(target.getClass(), name);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + name + "()");
        }
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static Object invokeOneArg(Object target, String name, Class<?> argType, Object arg) throws Exception {
        Method method = findMethodHierarchy(target.getClass(), name, argType);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + name + "(" + argType.getName() + ")");
        }
        method.setAccessible(true);
        return method.invoke(target, arg);
    }

    /**
     * Walks from the class up through its superclasses, returning the first declared method whose
     * parameter types match exactly; interfaces are not searched, and null means no match
     * anywhere.
     */
    private static Method findMethodHierarchy(Class<?> clazz, String name, Class<?>... params) {
        Class<?> current = clazz;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

}
