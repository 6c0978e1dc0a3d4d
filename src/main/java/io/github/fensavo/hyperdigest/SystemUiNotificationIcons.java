/*
 * Hooks into SystemUI so the status bar's notification icons can be limited to notifications whose
 * version part is in an allowed set. The constructor resolves SystemUI and coroutine classes by
 * reflection and installs two hooks. The hook on setRenderedList captures the context, the current
 * active-notifications store and the rendered list. The hook on filteredNotifSet$default swaps the
 * first source flow of matching calls for a private MutableStateFlow, which publish feeds either
 * the store unchanged or a rebuilt store holding only allowed entries. The store, list, flow and
 * allowed set are shared between the hooks and setAllowedVersions, and are guarded by this
 * object's lock.
 */
package io.github.fensavo.hyperdigest;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Filters status-bar icons from SystemUI's own rendered notification list. */
final class SystemUiNotificationIcons {
    private static final String NOTIFICATION =
            "com.android.systemui.statusbar.notification.";
    /**
     * Only calls whose int argument (the fourth parameter) equals this value get their flow
     * replaced; all others are returned untouched.
     */
    private static final int STATUS_BAR_DEFAULT_ARGS = 48;

    private final Class<?> notificationEntry;
    private final Class<?> groupEntry;
    private final Class<?> bundleEntry;
    private final Field sbnField;
    private final Field groupChildren;
    private final Field groupSummary;
    private final Field bundleChildren;
    private final Class<?> keyType;
    private final XposedInterface.CtorInvoker<Object> newKey;
    private final Field individualKey;
    private final Field individuals;
    private final Constructor<?> newStore;
    private final Method getValue;
    private final Method setValue;
    private final Method newFlow;
    /**
     * Snapshot of the last rendered top-level entries; it stays empty until the first render, so
     * nothing is collected before then.
     */
    private List<?> rendered = Collections.emptyList();
    private Object nativeStore;
    /**
     * Created once, on the first matching flow-factory call, and reused for every later one.
     */
    private Object iconFlow;
    /**
     * Null means no filtering: publish forwards SystemUI's store as is.
     */
    private Set<String> allowedVersions;

    SystemUiNotificationIcons(ModuleMain module, ClassLoader loader,
                              Consumer<Context> contextCapture)
            throws ReflectiveOperationException {
        notificationEntry = loader.loadClass(NOTIFICATION
                + "collection.NotificationEntry");
        groupEntry = loader.loadClass(NOTIFICATION + "collection.GroupEntry");
        bundleEntry = loader.loadClass(NOTIFICATION + "collection.BundleEntry");
        sbnField = notificationEntry.getField("mSbn");
        groupChildren = groupEntry.getField("mUnmodifiableChildren");
        groupSummary = groupEntry.getField("mSummary");
        bundleChildren = bundleEntry.getField("children");

        Class<?> store = loader.loadClass(NOTIFICATION
                + "data.repository.ActiveNotificationsStore");
        keyType = loader.loadClass(store.getName() + "$Key$Individual");
        // Keys are allocated via Object's constructor, skipping the key class's own constructor.
        newKey = module.getInvoker(Object.class.getConstructor());
        individualKey = keyType.getField("key");
        individuals = store.getField("individuals");
        // Five-argument store constructor; publish fills only the third (the individuals map) and
        // the fourth (the key list), passing empty maps for the rest.
        newStore = store.getConstructor(Map.class, Map.class, Map.class, List.class,
                Map.class);
        Class<?> flow = loader.loadClass("kotlinx.coroutines.flow.StateFlowImpl");
        getValue = flow.getMethod("getValue");
        setValue = flow.getMethod("setValue", Object.class);
        newFlow = loader.loadClass("kotlinx.coroutines.flow.StateFlowKt")
                .getMethod("MutableStateFlow", Object.class);

        Class<?> renderer = loader.loadClass(NOTIFICATION + "domain.interactor"
                + ".RenderNotificationListInteractor");
        Field context = renderer.getField("context");
        Field repository = renderer.getField("repository");
        Field activeNotifications = repository.getType().getField("activeNotifications");
        Class<?> iconsInteractor = loader.loadClass(NOTIFICATION
                + "icon.domain.interactor.NotificationIconsInteractor");
        Method flowFactory = iconsInteractor.getDeclaredMethod(
                "filteredNotifSet$default", iconsInteractor, boolean.class,
                boolean.class, int.class);
        // Field on the object the factory returns that holds its array of source flows; index 0 is
        // the one replaced below.
        Field flowArray = flowFactory.getReturnType().getField("$flows$inlined");

        module.hook(renderer.getDeclaredMethod("setRenderedList", List.class))
                .intercept(chain -> {
                    // The original rendering runs first, so the store read below reflects the list
                    // just rendered.
                    Object result = chain.proceed();
                    try {
                        Object interactor = chain.getThisObject();
                        Context appContext = (Context) context.get(interactor);
                        contextCapture.accept(appContext);
                        // Reads the current value of the repository's activeNotifications state
                        // flow.
                        Object activeStore = getValue.invoke(activeNotifications.get(
                                repository.get(interactor)));
                        synchronized (this) {
                            nativeStore = activeStore;
                            // Copied, so the snapshot that publish walks is independent of the
                            // argument list.
                            rendered = new ArrayList<>((List<?>) chain.getArg(0));
                            publish();
                        }
                    } catch (ReflectiveOperationException e) {
                        DiagnosticLog.w("LocalAiNotif",
                                "Could not update status bar notification icons", e);
                    }
                    return result;
                });

        module.hook(flowFactory).intercept(chain -> {
            Object result = chain.proceed();
            // Argument 3 is the int parameter, coming after the receiver and two booleans.
            if ((int) chain.getArg(3) != STATUS_BAR_DEFAULT_ARGS) {
                return result;
            }
            try {
                synchronized (this) {
                    Object[] flows = (Object[]) flowArray.get(result);
                    if (iconFlow == null) {
                        // Seeded with the current value of the flow it replaces; publish runs at
                        // once and overwrites that value when a store has already been captured.
                        iconFlow = newFlow.invoke(null, getValue.invoke(flows[0]));
                        publish();
                    }
                    // Set on every matching call, so each returned object reads the one shared
                    // filtered flow.
                    flows[0] = iconFlow;
                }
            } catch (ReflectiveOperationException e) {
                DiagnosticLog.w("LocalAiNotif",
                        "Could not attach status bar icon filter", e);
            }
            return result;
        });
    }

    /**
     * Copied into a set for lookups, so duplicates collapse; null turns filtering off. The change
     * is pushed immediately, and failures are only logged.
     */
    synchronized void setAllowedVersions(List<String> versions) {
        allowedVersions = versions == null ? null : new HashSet<>(versions);
        try {
            publish();
        } catch (ReflectiveOperationException e) {
            DiagnosticLog.w("LocalAiNotif",
                    "Could not apply status bar icon filter", e);
        }
    }

    /**
     * Callers hold the lock. Does nothing until both hooks have supplied a flow and a store. With
     * filtering on, rendered entries A, B, C where only A and C are allowed give a new store
     * holding A and C in that order.
     */
    private void publish() throws ReflectiveOperationException {
        if (iconFlow == null || nativeStore == null) {
            return;
        }
        Object value = nativeStore;
        if (allowedVersions != null) {
            Map<?, ?> oldIndividuals = (Map<?, ?>) individuals.get(nativeStore);
            // Insertion order follows the rendered list, and a key seen twice is stored once.
            Map<String, Object> newIndividuals = new LinkedHashMap<>();
            for (Object entry : rendered) {
                collectAllowed(entry, oldIndividuals, newIndividuals);
            }
            // The key list is built in the same order as the map.
            List<Object> keys = new ArrayList<>(newIndividuals.size());
            for (String key : newIndividuals.keySet()) {
                Object keyObject = newKey.newInstanceSpecial(keyType);
                // The key's field is set directly, since no constructor of the key class ran.
                individualKey.set(keyObject, key);
                keys.add(keyObject);
            }
            value = newStore.newInstance(Collections.emptyMap(), Collections.emptyMap(),
                    newIndividuals, keys, Collections.emptyMap());
        }
        setValue.invoke(iconFlow, value);
    }

    /**
     * Recurses through the rendered tree. A group contributes its summary only when it has no
     * children, and otherwise only its children; a bundle contributes its children. Anything else,
     * including a null summary, matches no branch and adds nothing.
     */
    private void collectAllowed(Object entry, Map<?, ?> oldIndividuals,
                                Map<String, Object> newIndividuals)
            throws IllegalAccessException {
        if (notificationEntry.isInstance(entry)) {
            StatusBarNotification sbn =
                    (StatusBarNotification) sbnField.get(entry);
            // A plain entry is kept only if it has a notification, its version part is allowed and
            // the old store already holds an entry for its key. allowedVersions is non-null here
            // because publish calls this only inside its filtering branch.
            if (sbn != null
                    && allowedVersions.contains(GroupSummaryData.versionPart(sbn))) {
                Object value = oldIndividuals.get(sbn.getKey());
                if (value != null) {
                    newIndividuals.put(sbn.getKey(), value);
                }
            }
        } else if (groupEntry.isInstance(entry)) {
            List<?> children = (List<?>) groupChildren.get(entry);
            if (children.isEmpty()) {
                collectAllowed(groupSummary.get(entry), oldIndividuals, newIndividuals);
            }
            for (Object child : children) {
                collectAllowed(child, oldIndividuals, newIndividuals);
            }
        } else if (bundleEntry.isInstance(entry)) {
            for (Object child : (List<?>) bundleChildren.get(entry)) {
                collectAllowed(child, oldIndividuals, newIndividuals);
            }
        }
    }
}
