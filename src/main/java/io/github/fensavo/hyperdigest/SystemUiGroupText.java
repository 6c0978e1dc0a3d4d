/*
 * Adds an AI summary overlay to merged notification groups by hooking the row, children-container
 * and single-line hybrid view classes through reflection. Hooks on binding, state, measure, layout
 * and removal all lead into update(), which reads the group root's extras and checks that the
 * stored summary or in-progress fingerprint matches the current children. update() then switches
 * the per-container OverlayState between NONE, THINKING and SUMMARY. In SUMMARY the overlay
 * TextView covers the first collapsed single-line slots, which are faded out, and the container's
 * height getters and measured height are replaced by an adaptive height fitted to the wrapped
 * text. Measurement also runs on every pre-draw of the overlay, which plays deferred wave washes
 * and drives the glow rim and revisit glints. OverlayState is owned by its NebulaSummaryView and
 * is reached through a weak map keyed by container.
 */
package io.github.fensavo.hyperdigest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Inserts an AI summary overlay into merged group summary rows.
 *
 * <p>One native TextView is added as a direct child of the notification children
 * container. The OEM Hybrid single-line views are hidden while the overlay is visible.
 */
final class SystemUiGroupText {
    private static final String TAG = "LocalAiNotif";
    /** Maximum number of lines shown by the adaptive summary. */
    static final int MAX_ADAPTIVE_LINES = 9;

    /**
     * Anchored at the start of the summary; formatForDisplay removes the first match, up to and
     * including the ASCII or full-width colon and the spaces after it, before the text is shown.
     */
    private static final Pattern GROUP_PREFIX_PATTERN = Pattern.compile(
            "^.+?\\s+\\d+\\s*条(?:新)?通知\\s*[:：]\\s*"
    );
    /**
     * Last detail hash logged per key; paired with STATE_LOG_COUNT so logStateOnce can skip
     * repeated identical details.
     */
    private static final ConcurrentHashMap<String, Integer> STATE_LOG_SEEN = new ConcurrentHashMap<>();
    /**
     * Call counter per log key, shared by every instance; once a key passes three calls it is
     * never logged again.
     */
    private static final ConcurrentHashMap<String, Integer> STATE_LOG_COUNT = new ConcurrentHashMap<>();

    /**
     * Upper bound on revealedSummaries; the access-ordered map drops its least recently used group
     * key when a 65th entry is added.
     */
    private static final int MAX_REVEALED_CACHE = 64;
    /**
     * A summary must have been off screen at least this long before its return counts as a revisit
     * in syncRevisitVisibility.
     */
    private static final long REVISIT_HIDDEN_DEBOUNCE_MS = 450L;
    /** Min gap between revisit badge glints on the same group summary. */
    private static final long REVISIT_GLINT_COOLDOWN_MS = 1200L;

    /**
     * Used for hooking methods and for diagnostic logging.
     */
    private final ModuleMain module;
    private final Class<?> rowClass;
    /**
     * Handles looked up through SystemUiPrioritySection.require* are used without null checks.
     * Handles from ModuleMain.find* may be null, and every use of them checks for null first.
     */
    private final Method getEntry;
    private final Method getChildren;
    private final Method getParent;
    private final Method getChildrenContainer;
    private final Method getSingleLine;
    private final Method shouldShowPublic;
    private final Field showingPublic;
    private final Method isGroupExpanded;
    private final Method isGroupExpansionChanging;
    private final Method notifyHeightChanged;
    private final Method setMeasuredDimensionMethod;
    private final Field sbnField;
    private final Field containingRow;
    private final Field attachedChildrenField;
    private final Field childrenExpandedField;
    private final Field userSwipingField;
    private final Field childPaddingField;
    private final Field headerTranslationField;
    private final Field minSingleLineHeightField;
    private final Field collapsedBottomPaddingField;
    private final Field realHeightField;
    private final Field overflowNumberField;
    private final Field injectorField;
    private final Field overflowMarginEndField;
    private final Field miuiAppIconSizeField;
    private final Method showingAsLowPriority;
    private final Method isBundle;
    private final Method getCollapsedHeaderMargin;
    private final Method getMaxAllowedVisibleChildren;
    private final Method getHybridTextView;
    private final Method showMiuiStyle;
    /**
     * Keyed weakly by children container. The value is a weak reference because the OverlayState
     * is owned by its NebulaSummaryView, so an entry never keeps the view or the state alive.
     */
    private final WeakHashMap<ViewGroup, WeakReference<OverlayState>> overlays = new WeakHashMap<>();
    /**
     * Single-line views this class has faded out. restoreSingleLine only touches views found here,
     * so OEM-controlled alpha on other views is left alone. Weak keys let recycled views drop out.
     */
    private final Set<View> hiddenHybrids =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Held in a field so the same Runnable instance is registered with GlowStyle; it also keeps
     * this instance reachable from GlowStyle.
     */
    private final Runnable glowStyleListener = this::onGlowStyleChanged;
    /** LRU of the last revealed summary per group key, so recycled rows do not replay the wash. */
    private final Map<String, String> revealedSummaries =
            new LinkedHashMap<String, String>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    // Called by LinkedHashMap after each put; returning true evicts the eldest
                    // entry, keeping at most 64 groups.
                    return size() > MAX_REVEALED_CACHE;
                }
            };

    /**
     * Resolves every reflective handle first and installs hooks only at the end, so a required
     * lookup that throws aborts construction before any hook or listener is registered.
     */
    private SystemUiGroupText(ModuleMain module, ClassLoader classLoader) throws Exception {
        this.module = module;
        rowClass = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow"
        );
        Class<?> containerClass = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.stack.NotificationChildrenContainer"
        );
        Class<?> hybridClass = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.row.HybridNotificationView"
        );
        Class<?> entryClass = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.collection.NotificationEntry"
        );
        getEntry = SystemUiPrioritySection.requireMethod(rowClass, "getEntry");
        getChildren = SystemUiPrioritySection.requireMethod(rowClass, "getAttachedChildren");
        getParent = SystemUiPrioritySection.requireMethod(rowClass, "getNotificationParent");
        getChildrenContainer = SystemUiPrioritySection.requireMethod(rowClass, "getChildrenContainer");
        getSingleLine = SystemUiPrioritySection.requireMethod(rowClass, "getSingleLineView");
        shouldShowPublic = SystemUiPrioritySection.requireMethod(rowClass, "shouldShowPublic");
        // mShowingPublic is optional; needsPublicView then relies only on shouldShowPublic().
        showingPublic = ModuleMain.findField(rowClass, "mShowingPublic");
        isGroupExpanded = ModuleMain.findMethod(rowClass, "isGroupExpanded");
        isGroupExpansionChanging = ModuleMain.findMethod(rowClass, "isGroupExpansionChanging");
        notifyHeightChanged = ModuleMain.findMethod(
                rowClass,
                "notifyHeightChanged",
                String.class,
                boolean.class
        );
        // View.setMeasuredDimension is protected, so ensureContainerMeasuredHeight calls it
        // reflectively on the container after its original onMeasure has run.
        setMeasuredDimensionMethod = ModuleMain.findMethod(
                View.class, "setMeasuredDimension", int.class, int.class
        );
        sbnField = SystemUiPrioritySection.requireField(entryClass, "mSbn");
        containingRow = SystemUiPrioritySection.requireField(containerClass, "mContainingNotification");
        attachedChildrenField = ModuleMain.findField(containerClass, "mAttachedChildren");
        childrenExpandedField = ModuleMain.findField(containerClass, "mChildrenExpanded");
        userSwipingField = ModuleMain.findField(containerClass, "mIsUserSwipingToExpandRow");
        childPaddingField = SystemUiPrioritySection.requireField(containerClass, "mChildPadding");
        headerTranslationField = SystemUiPrioritySection.requireField(
                containerClass, "mCurrentHeaderTranslation"
        );
        minSingleLineHeightField = SystemUiPrioritySection.requireField(
                containerClass, "mMinSingleLineHeight"
        );
        collapsedBottomPaddingField = ModuleMain.findField(containerClass, "mCollapsedBottomPadding");
        realHeightField = ModuleMain.findField(containerClass, "mRealHeight");
        overflowNumberField = SystemUiPrioritySection.requireField(containerClass, "mOverflowNumber");
        injectorField = ModuleMain.findField(containerClass, "mInjector");
        // The injector's margin and icon-size fields depend on the injector field existing; locals
        // let the final fields be assigned exactly once on both paths.
        Field localOverflowMarginEndField = null;
        Field localMiuiAppIconSizeField = null;
        if (injectorField != null) {
            Class<?> injectorClass = injectorField.getType();
            localOverflowMarginEndField = ModuleMain.findField(injectorClass, "mOverflowNumberMarginEnd");
            localMiuiAppIconSizeField = ModuleMain.findField(injectorClass, "mMiuiAppIconSize");
        }
        overflowMarginEndField = localOverflowMarginEndField;
        miuiAppIconSizeField = localMiuiAppIconSizeField;
        showingAsLowPriority = SystemUiPrioritySection.requireMethod(containerClass, "showingAsLowPriority");
        isBundle = ModuleMain.findMethod(containerClass, "isBundle");
        getCollapsedHeaderMargin = SystemUiPrioritySection.requireMethod(
                containerClass, "getCollapsedHeaderMargin"
        );
        getMaxAllowedVisibleChildren = SystemUiPrioritySection.requireMethod(
                containerClass, "getMaxAllowedVisibleChildren", boolean.class
        );
        getHybridTextView = SystemUiPrioritySection.requireMethod(hybridClass, "getTextView");
        // The style helper is looked up in a try block; when it is absent or fails, showMiuiStyle
        // stays null and isMiuiStyle() then reports true.
        Method localShowMiuiStyle = null;
        try {
            Class<?> settingsHelper = classLoader.loadClass(
                    "com.miui.systemui.notification.NotificationSettingsHelper"
            );
            localShowMiuiStyle = ModuleMain.findMethod(settingsHelper, "showMiuiStyle");
        } catch (Throwable ignored) {
            // The helper is optional.
        }
        showMiuiStyle = localShowMiuiStyle;
        // Hooks go in after all fields are set because their lambdas read those fields as soon as
        // SystemUI calls the hooked methods.
        hookHybridView(hybridClass);
        hookContainer(containerClass);
        hookContainerHeight(containerClass);
        hookRow(rowClass);
        // From here on the instance stays reachable through the registered listener and the hook
        // lambdas, even though install() keeps no reference to it.
        GlowStyle.addListener(glowStyleListener);
    }

    /**
     * Entry point: builds the hooks and logs success, or logs the failure and leaves SystemUI
     * unhooked when any required class or member is missing.
     */
    static void install(ModuleMain module, ClassLoader classLoader) {
        try {
            new SystemUiGroupText(module, classLoader);
            DiagnosticLog.xposed(module, Log.INFO, TAG, "Hooked merged group summary view (Nebula Aurora)");
        } catch (Exception error) {
            DiagnosticLog.xposed(module, Log.ERROR, TAG, "Failed to hook merged group summary view", error);
        }
    }

    /**
     * Runs when the glow style setting changes: restyles every live overlay, re-runs update() for
     * groups that are showing something, and plays a glint on a steady visible summary so the
     * change is seen.
     */
    private void onGlowStyleChanged() {
        boolean xiaoAi = GlowStyle.isXiaoAi();
        // Iterates over a copy of the keys so that any change to the weak map during update() does
        // not disturb the loop.
        for (ViewGroup group : new ArrayList<>(overlays.keySet())) {
            OverlayState state = overlayFor(group);
            if (state == null) {
                continue;
            }
            state.view.setGlowStyle(xiaoAi);
            // Overlays in NONE mode only get the new style flag; they have no text or animation to
            // rebuild.
            if (state.mode == Mode.NONE) {
                continue;
            }
            try {
                Object representative = containingRow.get(group);
                if (representative != null) {
                    update(representative, false);
                    // The glint is skipped while a wash is running, because startBadgeGlint would
                    // refuse it anyway and the wash already draws its own badge sweep.
                    if (state.mode == Mode.SUMMARY && group.isShown()
                            && state.view.getVisibility() == View.VISIBLE
                            && !state.view.isWashAnimating()) {
                        state.view.startBadgeGlint(550L, 0.78f);
                    }
                }
            } catch (Throwable error) {
                DiagnosticLog.xposed(
                        module, Log.WARN, TAG, "Failed to live-refresh group summary glow style", error
                );
            }
        }
    }

    /**
     * Hooks every declared overload named bind on the hybrid single-line view. After the original
     * bind returns, it walks up to the owning row and refreshes that row's notification parent, so
     * only rows inside a group trigger an update.
     */
    private void hookHybridView(Class<?> hybridClass) {
        for (Method method : hybridClass.getDeclaredMethods()) {
            if (!method.getName().equals("bind")) {
                continue;
            }
            method.setAccessible(true);
            // The original bind runs first, so update() sees the freshly bound text and
            // visibility; errors are logged and the original result is still returned.
            module.hook(method).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object row = findRow((View) chain.getThisObject());
                    if (row != null) {
                        Object parent = getParent.invoke(row);
                        if (parent != null) {
                            update(parent, false);
                        }
                    }
                } catch (Exception error) {
                    DiagnosticLog.xposed(module, Log.ERROR, TAG, "Failed to refresh bound group summary", error);
                }
                return result;
            });
        }
    }

    /**
     * Hooks seven container methods by name, all overloads. onMeasure gets a pre-step before the
     * original runs, and every method gets a post-step that re-measures, re-lays out or re-runs
     * update() for the containing row.
     */
    private void hookContainer(Class<?> containerClass) {
        for (Method method : containerClass.getDeclaredMethods()) {
            String name = method.getName();
            if (!name.equals("onMeasure")
                    && !name.equals("onLayout")
                    && !name.equals("updateState")
                    && !name.equals("onNotificationUpdated")
                    && !name.equals("updateChildrenAppearance")
                    && !name.equals("removeNotification")
                    && !name.equals("onConfigurationChanged")) {
                continue;
            }
            method.setAccessible(true);
            module.hook(method).intercept(chain -> {
                // Pre-measuring fills state.adaptiveHeight before the original onMeasure runs;
                // during that run the original may call the height getters hooked in
                // hookContainerHeight, and those return adaptiveHeight.
                if (name.equals("onMeasure")) {
                    try {
                        ViewGroup group = (ViewGroup) chain.getThisObject();
                        OverlayState state = overlayFor(group);
                        if (state != null && state.mode == Mode.SUMMARY && state.showingCollapsedContent) {
                            int widthSpec = (int) chain.getArg(0);
                            int availableWidth = View.MeasureSpec.getSize(widthSpec);
                            // Pre-measure before onMeasure so adaptive height applies on first layout.
                            if (availableWidth > 0 && (state.adaptiveHeight <= 0
                                    || state.measuredWidth != availableWidth
                                    || state.measuredTextVersion != state.textVersion)) {
                                measureOverlay(group, state, availableWidth, false, true);
                            }
                        }
                    } catch (Exception error) {
                        DiagnosticLog.xposed(
                                module, Log.ERROR, TAG, "Failed pre-measuring adaptive summary height", error
                        );
                    }
                }
                // The original method runs even if the pre-step failed, since that error is caught
                // and logged.
                Object result = chain.proceed();
                try {
                    ViewGroup group = (ViewGroup) chain.getThisObject();
                    switch (name) {
                        // After the original measure, the overlay is measured for any mode with
                        // collapsed content; the container height is raised only when the original
                        // produced less than the adaptive height.
                        case "onMeasure" -> {
                            OverlayState state = overlayFor(group);
                            if (state != null && state.showingCollapsedContent) {
                                int widthSpec = (int) chain.getArg(0);
                                int heightSpec = (int) chain.getArg(1);
                                int availableWidth = View.MeasureSpec.getSize(widthSpec);
                                measureOverlay(group, state, availableWidth, false, true);
                                ensureContainerMeasuredHeight(group, state, heightSpec);
                            }
                        }
                        // View.onLayout receives (changed, left, top, right, bottom), so arguments
                        // 1 and 3 give the container width used to place the overlay.
                        case "onLayout" -> {
                            OverlayState state = overlayFor(group);
                            if (state != null && state.showingCollapsedContent) {
                                int left = (int) chain.getArg(1);
                                int right = (int) chain.getArg(3);
                                measureOverlay(group, state, right - left, true, true);
                            }
                        }
                        // The removed row is no longer in the children list, so its single line is
                        // restored here before update() walks the remaining children.
                        case "removeNotification" -> {
                            Object removedRow = chain.getArg(0);
                            if (removedRow != null) {
                                restoreSingleLine((View) getSingleLine.invoke(removedRow));
                            }
                            update(containingRow.get(group), false);
                        }
                        // updateState, onNotificationUpdated, updateChildrenAppearance and
                        // onConfigurationChanged re-run update() for the containing row.
                        default -> update(containingRow.get(group), false);
                    }
                } catch (Exception error) {
                    DiagnosticLog.xposed(
                            module, Log.ERROR, TAG, "Failed in container hook: " + name, error
                    );
                }
                return result;
            });
        }
    }

    /**
     * Replaces the results of four zero-argument height getters with the adaptive card height
     * while a summary is shown collapsed; in every other case the original value is returned.
     */
    private void hookContainerHeight(Class<?> containerClass) {
        for (Method method : containerClass.getDeclaredMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            String name = method.getName();
            boolean intrinsic = name.equals("getIntrinsicHeight");
            boolean withoutHeader = name.equals("getCollapsedHeightWithoutHeader");
            if (!intrinsic && !withoutHeader
                    && !name.equals("getCollapsedHeight")
                    && !name.equals("getMinHeight")) {
                continue;
            }
            method.setAccessible(true);
            module.hook(method).intercept(chain -> {
                ViewGroup group = (ViewGroup) chain.getThisObject();
                OverlayState state = overlayFor(group);
                // Falls through when there is no overlay, when it is not in SUMMARY, or when no
                // adaptive height has been measured yet (0).
                if (state == null || state.mode != Mode.SUMMARY || state.adaptiveHeight <= 0) {
                    return chain.proceed();
                }
                try {
                    // When the children are expanded, getIntrinsicHeight keeps the system's value;
                    // the collapsed getters are still overridden.
                    if (intrinsic && childrenExpandedField != null
                            && childrenExpandedField.getBoolean(group)) {
                        return chain.proceed();
                    }
                    // While the user drags to expand, getIntrinsicHeight keeps the system value.
                    if (intrinsic && userSwipingField != null
                            && userSwipingField.getBoolean(group)) {
                        return chain.proceed();
                    }
                    // Rechecks the group conditions on each call, because the container state may
                    // have changed since the last update().
                    if (!canUseAdaptiveCollapsedHeight(group)) {
                        return chain.proceed();
                    }
                    // The header translation is subtracted with a floor of 1. Example: adaptive
                    // height 210 and translation 30 give 180; translation 250 gives 1.
                    if (withoutHeader) {
                        int translation = headerTranslationField.getInt(group);
                        return Math.max(1, state.adaptiveHeight - translation);
                    }
                    return state.adaptiveHeight;
                } catch (Exception error) {
                    DiagnosticLog.xposed(
                            module, Log.ERROR, TAG, "Failed in adaptive height hook: " + name, error
                    );
                    return chain.proceed();
                }
            });
        }
    }

    /**
     * Applies the same gating as resolveState (not low priority, not a bundle, at least two
     * children, row present, no public view), but reads the children list from the container field
     * and skips that test when the field is missing.
     */
    private boolean canUseAdaptiveCollapsedHeight(ViewGroup group) throws Exception {
        if ((Boolean) showingAsLowPriority.invoke(group)) {
            return false;
        }
        if (isBundle != null && (Boolean) isBundle.invoke(group)) {
            return false;
        }
        if (attachedChildrenField != null) {
            Object children = attachedChildrenField.get(group);
            if (children instanceof List<?> childList && childList.size() < 2) {
                return false;
            }
        }
        Object row = containingRow.get(group);
        return row != null && !needsPublicView(row);
    }

    /**
     * Hooks seven row methods by name. After each returns, update() runs on the row's notification
     * parent when it has one, or on the row itself when it is a group summary row.
     */
    private void hookRow(Class<?> rowClass) {
        for (Method method : rowClass.getDeclaredMethods()) {
            String name = method.getName();
            if (!name.equals("addChildNotification")
                    && !name.equals("onNotificationUpdated")
                    && !name.equals("setHideSensitive")
                    && !name.equals("setHideSensitiveForIntrinsicHeight")
                    && !name.equals("setSensitive")
                    && !name.equals("setIsSummaryWithChildren")
                    && !name.equals("onExpansionChanged")) {
                continue;
            }
            method.setAccessible(true);
            module.hook(method).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object thisObject = chain.getThisObject();
                    Object parent = getParent.invoke(thisObject);
                    update(parent != null ? parent : thisObject, false);
                } catch (Exception error) {
                    DiagnosticLog.xposed(module, Log.ERROR, TAG, "Failed to refresh group summary row state", error);
                }
                return result;
            });
        }
    }

    /**
     * Walks up the view ancestors until one is an instance of the row class; returns null when the
     * view is not inside a row.
     */
    private Object findRow(View view) {
        for (ViewParent parent = view.getParent(); parent != null;
                parent = parent.getParent()) {
            if (rowClass.isInstance(parent)) {
                return parent;
            }
        }
        return null;
    }

    /**
     * Returns null when the row has no entry; otherwise returns the entry's mSbn field as is.
     */
    private StatusBarNotification sbn(Object row) throws Exception {
        Object entry = getEntry.invoke(row);
        return entry == null ? null : (StatusBarNotification) sbnField.get(entry);
    }

    /**
     * Example: an OEM limit of 3 gives 3, and a limit of 1 or 0 gives 2, so the overlay always
     * spans at least two slots.
     */
    private int maxCollapsedSlots(ViewGroup group) throws Exception {
        int oemLimit = (Integer) getMaxAllowedVisibleChildren.invoke(group, true);
        // At least two slots, even when the OEM limit is lower.
        return Math.max(2, oemLimit);
    }

    /**
     * True when SystemUI asks for the public (redacted) version, or when the optional
     * mShowingPublic field says it is already shown.
     */
    private boolean needsPublicView(Object row) throws ReflectiveOperationException {
        if ((Boolean) shouldShowPublic.invoke(row)) {
            return true;
        }
        return showingPublic != null && showingPublic.getBoolean(row);
    }

    /**
     * Checks the row first and then each child, stopping at the first that needs a public view.
     */
    private boolean needsPublicView(Object row, List<?> children) throws ReflectiveOperationException {
        if (needsPublicView(row)) {
            return true;
        }
        for (Object child : children) {
            if (needsPublicView(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns NONE unless the group has at least two children, is neither low priority nor a
     * bundle, has a root notification, no row needs a public view, and the stored summary or
     * in-progress fingerprint equals the fingerprint of the current children.
     */
    private GroupState resolveState(ViewGroup group, Object row, List<?> children)
            throws Exception {
        if (group == null || row == null || children == null || children.size() < 2) {
            return GroupState.NONE;
        }
        if ((Boolean) showingAsLowPriority.invoke(group)) {
            return GroupState.NONE;
        }
        if (isBundle != null && (Boolean) isBundle.invoke(group)) {
            return GroupState.NONE;
        }
        StatusBarNotification root = sbn(row);
        // Groups whose root GroupSummaryData.isMiLinkRelay accepts never get an overlay; the same
        // check is applied to each child below.
        if (root == null || GroupSummaryData.isMiLinkRelay(root)) {
            return GroupState.NONE;
        }
        Bundle extras = root.getNotification().extras;
        String summary = extras.getString("localai.group_summary");
        String summaryFp = extras.getString("localai.group_fingerprint");
        String summarizingFp = extras.getString("localai.group_summarizing_fp");
        // A summary counts only with non-blank text and a fingerprint; the in-progress state needs
        // only a non-blank fingerprint.
        boolean hasSummary = summary != null && !summary.isBlank() && summaryFp != null;
        boolean summarizing = summarizingFp != null && !summarizingFp.isBlank();
        if (!hasSummary && !summarizing) {
            return GroupState.NONE;
        }
        // Only the root row is checked here; each child is checked inside the loop below.
        if (needsPublicView(row)) {
            return GroupState.NONE;
        }
        // When the root is an OEM group summary, each child must also be marked per
        // PriorityNotification.isMarked, or the group gets no overlay.
        boolean hasOemSummary = PriorityNotification.isGroupSummary(root);
        // Reuse the per-group cached child list; an identity (==) mismatch marks a changed
        // member and resets the cached fingerprint.
        OverlayState overlay = overlayFor(group);
        // With no overlay yet, the list is a fresh empty one, so only the add branch below runs
        // and the cached fingerprint is never touched; this is why overlay needs no null check at
        // the set branch.
        ArrayList<StatusBarNotification> children_ = overlay == null
                ? new ArrayList<>(children.size()) : overlay.versionChildren;
        // A size change clears the list and the cached fingerprint; the loop below then refills it
        // in order.
        if (children_.size() != children.size()) {
            children_.clear();
            if (overlay != null) {
                overlay.versionFingerprint = null;
            }
        }
        for (int i = 0; i < children.size(); i++) {
            Object child = children.get(i);
            if (needsPublicView(child)) {
                return GroupState.NONE;
            }
            StatusBarNotification childSbn = sbn(child);
            if (childSbn == null
                    || !root.getGroupKey().equals(childSbn.getGroupKey())
                    || GroupSummaryData.isMiLinkRelay(childSbn)) {
                return GroupState.NONE;
            }
            if (hasOemSummary && !PriorityNotification.isMarked(childSbn)) {
                return GroupState.NONE;
            }
            // Grows the list while it is shorter than the children; a different instance at an
            // existing index counts as a changed member.
            if (i == children_.size()) {
                children_.add(childSbn);
            } else if (children_.get(i) != childSbn) {
                children_.set(i, childSbn);
                overlay.versionFingerprint = null;
            }
        }
        // The fingerprint is recomputed only when the list was reset or a member changed;
        // otherwise the value cached on the overlay is reused.
        String currentFp = overlay == null
                ? null : overlay.versionFingerprint;
        if (currentFp == null) {
            currentFp = GroupSummaryData.versionFingerprint(children_);
            if (overlay != null) {
                overlay.versionFingerprint = currentFp;
            }
        }
        // A summary made for an older set of children is ignored because its fingerprint no longer
        // matches. When both fingerprints match, SUMMARY wins over THINKING.
        if (hasSummary && currentFp.equals(summaryFp)) {
            return new GroupState(Mode.SUMMARY, root.getGroupKey(), currentFp, summary);
        }
        if (summarizing && currentFp.equals(summarizingFp)) {
            return new GroupState(Mode.THINKING, root.getGroupKey(), currentFp, null);
        }
        return GroupState.NONE;
    }

    /**
     * False while the children are expanded, the row reports expanded or expansion changing, or
     * the user is swiping; each optional handle that is missing is skipped.
     */
    private boolean isGroupStablyCollapsed(ViewGroup group, Object row)
            throws ReflectiveOperationException {
        if (childrenExpandedField != null && childrenExpandedField.getBoolean(group)) {
            return false;
        }
        if (isGroupExpanded != null && Boolean.TRUE.equals(isGroupExpanded.invoke(row))) {
            return false;
        }
        if (isGroupExpansionChanging != null
                && Boolean.TRUE.equals(isGroupExpansionChanging.invoke(row))) {
            return false;
        }
        return userSwipingField == null || !userSwipingField.getBoolean(group);
    }

    /**
     * Collapsed content is shown only when the first child's single line is visible and the group
     * is stably collapsed.
     */
    private boolean canShowCollapsedContent(ViewGroup group, Object row, View singleLine)
            throws ReflectiveOperationException {
        return singleLine != null
                && singleLine.getVisibility() == View.VISIBLE
                && isGroupStablyCollapsed(group, row);
    }

    /**
     * Central refresh. resizeImmediately is passed on to syncAdaptiveHeight as requestLayoutNow;
     * the hooks pass false, and the pre-draw path passes true.
     */
    private void update(Object row, boolean resizeImmediately) throws Exception {
        if (row == null) {
            logStateOnce("update-skip", "parent=null");
            return;
        }
        ViewGroup group = (ViewGroup) getChildrenContainer.invoke(row);
        List<?> children = (List<?>) getChildren.invoke(row);
        logStateOnce("update", "children=" + (children == null ? -1 : children.size())
                + " container=" + (group == null ? "null" : group.getWidth() + "x" + group.getHeight()));
        // Without a container there is nothing to overlay, so any single lines this class hid for
        // the children are given back.
        if (group == null) {
            if (children != null) {
                for (Object child : children) {
                    restoreSingleLine((View) getSingleLine.invoke(child));
                }
            }
            return;
        }
        GroupState state = resolveState(group, row, children);
        logStateOnce("resolve", "mode=" + state.mode() + " text=" + (state.summaryText() != null));
        OverlayState overlay = overlayFor(group);
        // clearOverlay both resets the overlay and restores hidden slots, so a group that stops
        // qualifying returns to the OEM look.
        if (state.mode() == Mode.NONE) {
            clearOverlay(group, row, overlay, children, resizeImmediately);
            return;
        }
        // children has at least two entries here, because resolveState returns NONE otherwise.
        View firstSlot = (View) getSingleLine.invoke(children.get(0));
        // No overlay is created while the first child has no single-line view; an existing overlay
        // is still updated.
        if (overlay == null && firstSlot == null) {
            return;
        } else if (overlay == null) {
            overlay = ensureOverlay(group);
        }
        overlay.mode = state.mode();
        if (state.mode() != Mode.SUMMARY) {
            // The glow rim belongs to the summary card only, so any other mode clears it.
            overlay.rim.clear();
        }
        overlay.showingCollapsedContent = canShowCollapsedContent(group, row, firstSlot);
        // Expanded or changing groups keep the overlay INVISIBLE rather than GONE so its state
        // survives, and all hidden single lines are shown again.
        if (!overlay.showingCollapsedContent) {
            overlay.view.setVisibility(View.INVISIBLE);
            overlay.view.cancelTransientVisuals();
            for (Object child : children) {
                restoreSingleLine((View) getSingleLine.invoke(child));
            }
            return;
        }
        // Example: five children with an OEM limit of 3 give 3 covered slots; two children give 2.
        int slots = Math.min(children.size(), maxCollapsedSlots(group));
        overlay.activeSlots = slots;
        // While thinking, the single lines stay visible, the text is cleared and the adaptive
        // height is reset to 0, so the container keeps its system height and the thinking
        // animation draws over the slots.
        if (state.mode() == Mode.THINKING) {
            for (int i = 0; i < children.size(); i++) {
                restoreSingleLine((View) getSingleLine.invoke(children.get(i)));
            }
            overlay.rawText = null;
            if (overlay.view.length() != 0) {
                overlay.view.setText(null);
            }
            if (overlay.view.getContentDescription() != null) {
                overlay.view.setContentDescription(null);
            }
            syncAdaptiveHeight(group, row, overlay, 0, resizeImmediately);
            View hybrid = (View) getHybridTextView.invoke(firstSlot);
            // The dark-surface flag comes from the first slot's hybrid text, so the animation
            // matches the slot it covers.
            boolean onDarkSurface = NebulaSummaryVisuals.isDarkSurface(
                    group, (TextView) hybrid
            );
            overlay.view.setGlowStyle(GlowStyle.isXiaoAi());
            overlay.view.enterThinkingMode(onDarkSurface, group.isShown());
            overlay.view.setVisibility(View.VISIBLE);
            layoutOrRequest(group, overlay, resizeImmediately);
            return;
        }
        // Identifies one summary text for one set of children; a different text or fingerprint
        // counts as a new reveal.
        String revealKey = state.versionFp() + '#' + state.summaryText().hashCode();
        // The LRU remembers the last key per group, so a recycled or rebound row with the same
        // summary does not play the wash again.
        boolean firstRevealForVersion = !revealKey.equals(
                revealedSummaries.get(state.groupKey())
        );
        revealedSummaries.put(state.groupKey(), revealKey);
        // canAnimate is true only when the group is shown and animators are enabled.
        boolean canAnimate = group.isShown() && ValueAnimator.areAnimatorsEnabled();
        boolean washNow = firstRevealForVersion && canAnimate;
        // Three cases: a first reveal that can animate now plays immediately; a first reveal while
        // hidden with animators on is deferred through pendingWashToken; a repeat reveal drops any
        // pending wash for a different key. A first reveal with animators off leaves the token as
        // it was.
        if (washNow) {
            overlay.pendingWashToken = null;
        } else if (firstRevealForVersion && ValueAnimator.areAnimatorsEnabled()) {
            overlay.pendingWashToken = revealKey;
        } else if (!firstRevealForVersion && !revealKey.equals(overlay.pendingWashToken)) {
            overlay.pendingWashToken = null;
        }
        // Copies text style from the first slot and rebuilds the text only when it or the style
        // changed.
        syncStyleAndText(group, overlay, firstSlot, state.summaryText(), MAX_ADAPTIVE_LINES);
        // The listener fades the covered single lines as the wash advances; it is applied once
        // straight away so they start at progress 0 rather than waiting for the first frame.
        if (washNow) {
            overlay.view.setWashProgressListener(progress ->
                    applyHybridWashAlpha(group, progress)
            );
            overlay.view.startWaveWashReveal();
            applyHybridWashAlpha(group, overlay.view.getWashProgress());
        } else if (overlay.view.isWashAnimating()) {
            applyHybridWashAlpha(group, overlay.view.getWashProgress());
        } else {
            // A repeat reveal while hidden backdates lastHiddenUptimeMs by the debounce, so the
            // next arrival on screen counts as a revisit at once. Example: uptime 10000 stores
            // 9550, and arriving at 10000 gives a gap of 450, which passes the check.
            if (!firstRevealForVersion && !group.isShown()) {
                overlay.wasVisibleOnScreen = false;
                overlay.lastHiddenUptimeMs = SystemClock.uptimeMillis()
                        - REVISIT_HIDDEN_DEBOUNCE_MS;
            }
            overlay.view.enterSteadySummaryMode();
            for (int i = 0; i < children.size(); i++) {
                View child = (View) getSingleLine.invoke(children.get(i));
                if (i < slots) {
                    hideSingleLine(child);
                } else {
                    restoreSingleLine(child);
                }
            }
        }
        overlay.view.setVisibility(View.VISIBLE);
        layoutOrRequest(group, overlay, resizeImmediately);
    }

    /**
     * Measures the overlay at the container width, or requests a layout when the
     * container has no width yet.
     */
    private void layoutOrRequest(ViewGroup group, OverlayState overlay, boolean resizeImmediately)
            throws Exception {
        // With a laid-out container the overlay is measured and placed right away; otherwise the
        // adaptive height is estimated from a fallback width and a layout is requested.
        int width = group.getWidth();
        if (width > 0) {
            measureOverlay(group, overlay, width, true, resizeImmediately);
            return;
        }
        if (overlay.mode == Mode.SUMMARY) {
            // First attach: measure against a fallback width so the adaptive height is known early.
            Object row = containingRow.get(group);
            int fallbackWidth = resolveFallbackWidth(group, row);
            if (fallbackWidth > 0) {
                measureOverlay(group, overlay, fallbackWidth, false, resizeImmediately);
            }
        }
        group.requestLayout();
    }

    /**
     * Best available width before the container is laid out: its measured width,
     * the row's width, or the inner width of the row's parent.
     */
    private static int resolveFallbackWidth(ViewGroup group, Object representativeRow) {
        // Example: an unmeasured container inside a row 1080 wide returns 1080; an unmeasured row
        // in a parent 1080 wide with padding 24 on each side returns 1032; 0 when none of these is
        // known.
        int measured = group.getMeasuredWidth();
        if (measured > 0) {
            return measured;
        }
        if (representativeRow instanceof View row) {
            int rowWidth = row.getWidth();
            if (rowWidth > 0) {
                return rowWidth;
            }
            int rowMeasured = row.getMeasuredWidth();
            if (rowMeasured > 0) {
                return rowMeasured;
            }
            ViewParent parent = row.getParent();
            if (parent instanceof View pager) {
                int pagerInner = pager.getWidth()
                        - pager.getPaddingLeft() - pager.getPaddingRight();
                if (pagerInner > 0) {
                    return pagerInner;
                }
            }
        }
        return 0;
    }

    /**
     * Sums the vertical offset of {@code descendant} inside {@code ancestor} (getTop + translationY).
     * Returns -1 when the ancestor is not reached through a chain of views.
     */
    private static int localTopInAncestor(View descendant, ViewGroup ancestor) {
        if (descendant == null || ancestor == null) {
            return -1;
        }
        // Example: a slot with top 20 inside a child with top 15 and translationY 4 gives 39 in
        // the container. A detached chain that never reaches the ancestor returns -1.
        float y = 0;
        View current = descendant;
        while (current != null && current != ancestor) {
            y += current.getTop() + current.getTranslationY();
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                return -1;
            }
            current = (View) parent;
        }
        return current == ancestor ? Math.round(y) : -1;
    }

    /**
     * Fades the covered Hybrid slots out in step with the wave-wash progress.
     */
    private void applyHybridWashAlpha(ViewGroup group, float progress) {
        try {
            OverlayState overlay = overlayFor(group);
            if (overlay == null || overlay.mode != Mode.SUMMARY
                    || !overlay.showingCollapsedContent) {
                return;
            }
            Object row = containingRow.get(group);
            if (row == null) {
                return;
            }
            List<?> children = (List<?>) getChildren.invoke(row);
            if (children == null || children.isEmpty()) {
                return;
            }
            // activeSlots is set by update(); the min guards against children removed since then.
            int slots = Math.min(children.size(), overlay.activeSlots);

            float hybridAlpha;
            // The single lines fade linearly over the first 44% of the wash. Example: progress
            // 0.22 gives alpha 0.5, and 0.44 or more gives 0.
            if (progress >= 0.44f) {
                hybridAlpha = 0f;
            } else {
                hybridAlpha = 1f - (progress / 0.44f);
                hybridAlpha = Math.max(0f, Math.min(1f, hybridAlpha));
            }

            for (int i = 0; i < children.size(); i++) {
                View child = (View) getSingleLine.invoke(children.get(i));
                if (child == null) {
                    continue;
                }
                if (i < slots) {
                    // Registering each faded view lets restoreSingleLine undo a partial fade
                    // later, even if the wash was interrupted.
                    hiddenHybrids.add(child);
                    float target = hybridAlpha;
                    // Skips tiny changes, below 0.005, so most frames do not call setAlpha again.
                    if (Math.abs(child.getAlpha() - target) > 0.005f) {
                        child.setAlpha(target);
                    }
                    if (child.getImportantForAccessibility()
                            != View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) {
                        child.setImportantForAccessibility(
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                        );
                    }
                } else {
                    restoreSingleLine(child);
                }
            }
        } catch (Exception error) {
            DiagnosticLog.xposed(
                    module, Log.ERROR, TAG, "Failed to update hybrid alpha during wave wash", error
            );
        }
    }

    /** Resets the overlay and restores the hidden Hybrid slots. */
    private void clearOverlay(ViewGroup group, Object row, OverlayState overlay,
            List<?> children, boolean resizeImmediately)
            throws ReflectiveOperationException {
        // The rim is cleared on each call, even when the overlay holds no other state to reset.
        if (overlay != null) {
            overlay.rim.clear();
        }
        // The full reset runs only when the overlay still holds a mode, text or height, so repeat
        // clears on each pre-draw are cheap.
        if (overlay != null
                && (overlay.mode != Mode.NONE
                || overlay.rawText != null
                || overlay.adaptiveHeight != 0)) {
            overlay.mode = Mode.NONE;
            overlay.showingCollapsedContent = false;
            overlay.rawText = null;
            overlay.activeSlots = 0;
            overlay.measuredWidth = 0;
            overlay.measuredTextHeight = 0;
            overlay.wasVisibleOnScreen = false;
            overlay.view.resetAllVisuals();
            overlay.view.setVisibility(View.GONE);
            overlay.view.setText(null);
            overlay.view.setContentDescription(null);
            overlay.versionChildren.clear();
            overlay.versionFingerprint = null;
            // Return to OEM-measured height when the group is no longer summarised.
            syncAdaptiveHeight(group, row, overlay, 0, resizeImmediately);
        }
        // Hidden lines are restored only when this class has any hidden, which avoids reflective
        // calls for every child on every clear.
        if (children != null && !hiddenHybrids.isEmpty()) {
            for (Object child : children) {
                restoreSingleLine((View) getSingleLine.invoke(child));
            }
        }
    }

    /**
     * An overlay whose view is no longer a direct child of the container is treated as absent, so
     * a container that lost its overlay view gets a new one from ensureOverlay.
     */
    private OverlayState overlayFor(ViewGroup group) {
        WeakReference<OverlayState> reference = overlays.get(group);
        OverlayState state = reference == null ? null : reference.get();
        return state != null && state.view.getParent() == group ? state : null;
    }

    /**
     * Creates the overlay TextView with wrapping, end ellipsis and vertical centering, adds it as
     * the container's last child and records its state weakly; an overlay still attached to the
     * container is reused.
     */
    private OverlayState ensureOverlay(ViewGroup group) {
        // Initialize GlowStyle before a summary view is created.
        GlowStyle.initInSystemUi(group.getContext());
        OverlayState existing = overlayFor(group);
        if (existing != null) {
            return existing;
        }
        // The view is not clickable or focusable, so touches and focus go to the notification
        // underneath.
        NebulaSummaryView view = new NebulaSummaryView(group.getContext());
        view.setClickable(false);
        view.setLongClickable(false);
        view.setFocusable(false);
        view.setSingleLine(false);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Paragraph direction follows the locale.
        view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        view.setLineSpacing(
                Math.round(2.4f * group.getResources().getDisplayMetrics().density),
                1.0f
        );
        view.setVisibility(View.GONE);
        group.addView(view);
        // Only a weak reference is stored; the strong reference to the state is the view's own
        // field.
        overlays.put(group, new WeakReference<>(view.state));
        return view.state;
    }

    /**
     * Per-frame check before the overlay draws: clears it when the group no longer
     * qualifies, otherwise re-syncs layout, the pending wash, the rim and revisit visibility.
     */
    private void beforeOverlayDraw(ViewGroup group, OverlayState overlay) {
        // Runs on every pre-draw while attached. An overlay in NONE mode needs no per-frame work.
        if (overlay.mode == Mode.NONE) {
            return;
        }
        // publicVisible is true only when the row exists, has at least two children and neither it
        // nor any child needs a public view; any lookup error leaves it false.
        boolean publicVisible = false;
        Object row = null;
        List<?> children = null;
        try {
            row = containingRow.get(group);
            if (row != null) {
                children = (List<?>) getChildren.invoke(row);
                publicVisible = children != null
                        && children.size() >= 2
                        && !needsPublicView(row, children);
            }
        } catch (Exception error) {
            DiagnosticLog.xposed(
                    module, Log.ERROR, TAG, "Failed to check group summary privacy on pre-draw", error
            );
        }
        // Privacy or group changes that happen between hook calls are caught here and clear the
        // overlay with an immediate resize.
        if (!publicVisible) {
            try {
                clearOverlay(group, row, overlay, children, true);
            } catch (Exception error) {
                overlay.rim.clear();
                DiagnosticLog.xposed(
                        module, Log.ERROR, TAG, "Failed to update group summary on pre-draw", error
                );
            }
            return;
        }
        try {
            View firstSlot = (View) getSingleLine.invoke(children.get(0));
            boolean canShow = canShowCollapsedContent(group, row, firstSlot);
            // A change in whether collapsed content can show needs the full update(); otherwise
            // the overlay is re-measured at the current width and the per-frame effects are
            // refreshed.
            if (canShow != overlay.showingCollapsedContent) {
                update(row, true);
            } else if (canShow && group.getWidth() > 0) {
                measureOverlay(group, overlay, group.getWidth(), true, true);
                maybePlayPendingWash(group, overlay);
                logSummaryLayoutOnce(group, overlay);
                // The rim is lit only for a visible summary whose alpha is above 0.02, and it
                // follows the row view when the row is a View.
                overlay.rim.update(
                        row instanceof View view ? view : null,
                        overlay.mode == Mode.SUMMARY && overlay.view.isShown()
                                && overlay.view.getAlpha() > 0.02f,
                        overlay.darkSurface
                );
            } else {
                overlay.rim.clear();
            }
            syncRevisitVisibility(group, overlay);
        } catch (Exception error) {
            overlay.rim.clear();
            DiagnosticLog.xposed(
                    module, Log.ERROR, TAG, "Failed to update group summary on pre-draw", error
            );
        }
    }

    /**
     * Tracks on-screen visibility: thinking animations follow it, and a summary that
     * returns after a hidden gap gets a badge glint.
     */
    private void syncRevisitVisibility(ViewGroup group, OverlayState overlay) {
        // Counts as on screen only while collapsed content is shown and the container is shown.
        boolean onScreen = overlay.showingCollapsedContent
                && group.isShown();
        // Thinking animations simply follow on-screen state; the revisit glint applies only to
        // summaries.
        if (overlay.mode == Mode.THINKING) {
            overlay.view.setThinkingVisible(onScreen);
            overlay.wasVisibleOnScreen = onScreen;
            return;
        }
        if (overlay.mode != Mode.SUMMARY) {
            return;
        }
        // Leaving the screen records the time once, on the visible-to-hidden edge, and cancels
        // running visuals when the group is no longer shown.
        if (!onScreen) {
            if (overlay.wasVisibleOnScreen) {
                overlay.wasVisibleOnScreen = false;
                overlay.lastHiddenUptimeMs = SystemClock.uptimeMillis();
            }
            if (!group.isShown()) {
                overlay.view.cancelTransientVisuals();
            }
            return;
        }
        if (overlay.wasVisibleOnScreen) {
            return;
        }
        overlay.wasVisibleOnScreen = true;
        long now = SystemClock.uptimeMillis();
        // Example: hidden at 1000 and back at 1500 gives a gap of 500, which passes the 450
        // debounce; a glint at 2000 after one at 1500 is refused by the 1200 cooldown.
        boolean afterHiddenGap = overlay.lastHiddenUptimeMs > 0L
                && now - overlay.lastHiddenUptimeMs >= REVISIT_HIDDEN_DEBOUNCE_MS;
        boolean cooledDown = now - overlay.lastRevisitGlintMs >= REVISIT_GLINT_COOLDOWN_MS;
        if (afterHiddenGap && cooledDown && !overlay.view.isWashAnimating()) {
            overlay.lastRevisitGlintMs = now;
            overlay.view.startBadgeGlint(550L, 0.72f);
        }
    }

    /**
     * Plays a deferred wave wash once the group and the overlay are shown and attached.
     */
    private void maybePlayPendingWash(ViewGroup group, OverlayState overlay) {
        // A deferred wash waits until the overlay is in SUMMARY, not already washing, shown with
        // alpha at least 0.25, and attached, so the reveal is actually seen.
        if (overlay.pendingWashToken == null
                || overlay.mode != Mode.SUMMARY
                || overlay.view.isWashAnimating()
                || !group.isShown()
                || !overlay.view.isShown()
                || overlay.view.getAlpha() < 0.25f
                || !overlay.view.isAttachedToWindow()) {
            return;
        }
        // The token is cleared first so the wash plays only once, however many pre-draws follow.
        overlay.pendingWashToken = null;
        overlay.view.setWashProgressListener(progress ->
                applyHybridWashAlpha(group, progress)
        );
        overlay.view.startWaveWashReveal();
        applyHybridWashAlpha(group, overlay.view.getWashProgress());
    }

    /**
     * Logs at most three times per key over the whole process, and only when the detail's hash
     * differs from the one logged last for that key. Example: three identical update details log
     * once, and the fourth call logs nothing.
     */
    private static void logStateOnce(String key, String detail) {
        int count = STATE_LOG_COUNT.merge(key, 1, Integer::sum);
        if (count > 3) {
            return;
        }
        Integer seen = STATE_LOG_SEEN.put(key, detail.hashCode());
        if (seen == null || seen != detail.hashCode()) {
            DiagnosticLog.i(TAG, "Group summary state[" + key + '#' + count + "]: " + detail);
        }
    }

    /**
     * Logs the summary layout once per text version rather than on every pre-draw.
     */
    private void logSummaryLayoutOnce(ViewGroup group, OverlayState overlay) {
        // Logs once per textVersion; lastLoggedTextVersion starts at -1 so the first summary
        // layout is always logged.
        if (overlay.mode != Mode.SUMMARY
                || overlay.lastLoggedTextVersion == overlay.textVersion) {
            return;
        }
        overlay.lastLoggedTextVersion = overlay.textVersion;
        DiagnosticLog.i(TAG, "Group summary layout: adaptiveH=" + overlay.adaptiveHeight
                + " textH=" + overlay.measuredTextHeight
                + " containerH=" + group.getHeight()
                + " containerW=" + group.getWidth()
                + " viewH=" + overlay.view.getHeight()
                + " lines=" + overlay.view.getLineCount()
                + " maxLines=" + overlay.view.getMaxLines()
                + " animators=" + ValueAnimator.areAnimatorsEnabled()
                + " pendingWash=" + (overlay.pendingWashToken != null));
    }

    /**
     * Copies text size, font padding and typeface from the slot's hybrid text so the summary
     * matches the rows it covers. The spannable is rebuilt only when the text or a style input
     * changed, and textVersion is bumped whenever the measured layout may differ.
     */
    private void syncStyleAndText(ViewGroup group, OverlayState overlay, View slotView,
            String rawText, int maxLines) throws Exception {
        boolean layoutChanged = false;
        TextView hybridText = (TextView) getHybridTextView.invoke(slotView);
        boolean darkSurface = NebulaSummaryVisuals.isDarkSurface(group, hybridText);
        boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        // Without a hybrid TextView a fixed colour is chosen by surface darkness; both paths are
        // then tinted by NebulaSummaryVisuals.
        int baseBodyColor = hybridText != null
                ? hybridText.getCurrentTextColor()
                : (darkSurface ? 0xD9FFFFFF : 0xCC000000);
        baseBodyColor = NebulaSummaryVisuals.tintSummaryBodyColor(
                baseBodyColor, darkSurface, xiaoAiStyle
        );
        // Each layout-affecting property that changes sets layoutChanged, which later bumps
        // textVersion and forces a fresh natural-height measure.
        if (hybridText != null) {
            if (overlay.view.getTextSize() != hybridText.getTextSize()) {
                overlay.view.setTextSize(TypedValue.COMPLEX_UNIT_PX, hybridText.getTextSize());
                layoutChanged = true;
            }
            if (overlay.view.getIncludeFontPadding() != hybridText.getIncludeFontPadding()) {
                overlay.view.setIncludeFontPadding(hybridText.getIncludeFontPadding());
                layoutChanged = true;
            }
            Typeface typeface = hybridText.getTypeface();
            if (typeface != null && typeface.isItalic()) {
                // Keep the summary upright even when the Hybrid text is italic.
                typeface = Typeface.create(typeface, Typeface.NORMAL);
            }
            if (!Objects.equals(overlay.view.getTypeface(), typeface)) {
                overlay.view.setTypeface(typeface);
                layoutChanged = true;
            }
        }
        if (overlay.view.getCurrentTextColor() != baseBodyColor) {
            overlay.view.setTextColor(baseBodyColor);
        }
        float density = group.getResources().getDisplayMetrics().density;
        // Applied on every call, replacing the spacing set in ensureOverlay.
        overlay.view.setLineSpacing(Math.round(3.0f * density), 1.0f);
        if (overlay.view.getMaxLines() != maxLines) {
            overlay.view.setMaxLines(maxLines);
            layoutChanged = true;
        }
        Configuration cfg = group.getResources().getConfiguration();
        float fontScale = cfg.fontScale;
        int nightMask = cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        float liveTextSizePx = overlay.view.getTextSize();
        // Any change in surface, glow style, font scale, night mode or text size (beyond 0.5 px)
        // rebuilds the spannable, because the badge span and colours depend on them.
        boolean styleChanged = overlay.darkSurface != darkSurface
                || overlay.xiaoAiStyle != xiaoAiStyle
                || overlay.fontScale != fontScale
                || overlay.nightMask != nightMask
                || Math.abs(overlay.textSizePx - liveTextSizePx) > 0.5f;
        // The same text and style skip the rebuild; only a layout change still bumps textVersion
        // so measureAdaptiveSummary measures again.
        if (rawText.equals(overlay.rawText) && !styleChanged) {
            if (layoutChanged) {
                overlay.textVersion++;
            }
            return;
        }
        boolean sizeOrConfigChanged = overlay.fontScale != fontScale
                || Math.abs(overlay.textSizePx - liveTextSizePx) > 0.5f;
        overlay.rawText = rawText;
        overlay.darkSurface = darkSurface;
        overlay.xiaoAiStyle = xiaoAiStyle;
        overlay.fontScale = fontScale;
        overlay.nightMask = nightMask;
        overlay.textSizePx = liveTextSizePx;
        // A font-scale or size change makes the captured slot top stale, so it is reset and
        // re-captured on the next stable on-screen measure.
        if (sizeOrConfigChanged) {
            overlay.collapsedTop = 0;
        }
        overlay.view.setDarkSurface(darkSurface);
        overlay.view.setGlowStyle(xiaoAiStyle);
        // Strip the group prefix and join lines so no line is spent on a paragraph break.
        String cleaned = formatForDisplay(rawText, isMiuiStyle());
        overlay.view.setText(overlay.view.buildSummarySpannable(cleaned));
        // Accessibility reads a fixed prefix followed by the cleaned text, without the badge
        // placeholder character.
        overlay.view.setContentDescription("AI 摘要：" + cleaned);
        layoutChanged = true;
        if (layoutChanged) {
            overlay.textVersion++;
        }
    }

    /** Removes a leading group-count prefix and joins multi-line text into one line. */
    static String formatForDisplay(String summary, boolean miuiStyle) {
        // Null or blank input gives an empty string.
        if (summary == null) {
            return "";
        }
        String text = summary.trim();
        if (text.isEmpty()) {
            return "";
        }
        // Drop a leading "<title> N 条通知：" prefix.
        String stripped = GROUP_PREFIX_PATTERN.matcher(text).replaceFirst("").trim();
        // When the prefix was the whole text, the text is kept unstripped rather than shown empty.
        if (!stripped.isEmpty()) {
            text = stripped;
        }
        // Single-line text is returned as is, after trimming and prefix removal.
        if (text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
            return text;
        }
        // Splits on LF or CRLF, trims each line and drops blank ones, so blank lines between
        // paragraphs do not produce empty segments.
        String[] lines = text.split("\\r?\\n");
        ArrayList<String> parts = new ArrayList<>(lines.length);
        for (String line : lines) {
            String clean = line.trim();
            if (!clean.isEmpty()) {
                parts.add(clean);
            }
        }
        if (parts.isEmpty()) {
            return text;
        }
        // CJK-primary text is joined with a full-width semicolon and other text with a space.
        // Example: two non-CJK lines "a" and "b" become "a b".
        String separator = GroupSummaryData.isCjkPrimary(text) ? "；" : " ";
        return String.join(separator, parts);
    }

    /**
     * Container height for an adaptive card: measured text plus the top inset and
     * bottom padding, at least {@code minCardHeight}; 0 when there is no text.
     */
    static int computeAdaptiveCardHeight(int textHeight, int collapsedTop,
            int collapsedBottomPad, int minCardHeight) {
        // Example: text 120, top 39, bottom 39 and minimum 210 give max(210, 198) = 210; text 0
        // gives 0, which the height hooks treat as no adaptive height.
        if (textHeight <= 0) {
            return 0;
        }
        return Math.max(minCardHeight, collapsedTop + textHeight + collapsedBottomPad);
    }

    /**
     * SUMMARY uses the natural text height; other modes use the rectangle covering the collapsed
     * slots from bounds().
     */
    private void measureOverlay(ViewGroup group, OverlayState overlay, int width,
            boolean applyLayout, boolean resizeImmediately) throws Exception {
        if (overlay.mode == Mode.SUMMARY) {
            measureAdaptiveSummary(group, overlay, width, applyLayout, resizeImmediately);
            return;
        }
        Rect bounds = bounds(group, overlay, width);
        if (bounds == null) {
            return;
        }
        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();
        // When layout is applied and the size is unchanged the measure is skipped, so repeated
        // pre-draws do not re-measure the TextView.
        if (!applyLayout
                || overlay.view.getMeasuredWidth() != boundsWidth
                || overlay.view.getMeasuredHeight() != boundsHeight) {
            overlay.view.measure(
                    View.MeasureSpec.makeMeasureSpec(boundsWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(boundsHeight, View.MeasureSpec.EXACTLY)
            );
        }
        if (applyLayout) {
            if (overlay.view.getLeft() != bounds.left
                    || overlay.view.getTop() != bounds.top
                    || overlay.view.getRight() != bounds.right
                    || overlay.view.getBottom() != bounds.bottom) {
                overlay.view.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
        }
    }

    /**
     * Measures the summary to its natural wrapped height and resizes the merged
     * group container to match.
     */
    private void measureAdaptiveSummary(ViewGroup group, OverlayState overlay,
            int width, boolean applyLayout, boolean resizeImmediately) throws Exception {
        // Needs the row, a positive width, at least two children and the first slot's view;
        // otherwise it returns without touching the cached height.
        Object row = containingRow.get(group);
        if (row == null || width <= 0) {
            return;
        }
        List<?> children = (List<?>) getChildren.invoke(row);
        if (children == null || children.size() < 2) {
            return;
        }
        View firstSlot = (View) getSingleLine.invoke(children.get(0));
        if (firstSlot == null) {
            return;
        }
        // The overlay spans the slot's content area, minus the overflow number when more children
        // exist than slots.
        if (!resolveHorizontalBounds(group, firstSlot, children, width,
                maxCollapsedSlots(group), overlay.horizBounds)) {
            return;
        }
        int left = overlay.horizBounds[0];
        int right = overlay.horizBounds[1];
        int boundsWidth = right - left;

        float density = group.getResources().getDisplayMetrics().density;
        // The slot's real top is captured only while it is on screen and stably collapsed, and
        // only values in (0, 96dp) are kept. Example: at density 3 the top must be under 288 px.
        if (group.isShown() && firstSlot.getHeight() > 0 && isGroupStablyCollapsed(group, row)) {
            int top = localTopInAncestor(firstSlot, group);
            if (top > 0 && top < Math.round(96f * density)) {
                overlay.collapsedTop = top;
            }
        }
        // Without a captured on-screen top, MIUI style uses a fixed 13dp inset.
        boolean miuiStyle = isMiuiStyle();
        // Order: a captured on-screen top, then the fixed 13dp inset for MIUI style, then the
        // header margin plus the current header translation.
        int contentTop;
        if (overlay.collapsedTop > 0) {
            contentTop = overlay.collapsedTop;
        } else if (miuiStyle) {
            contentTop = Math.round(13f * density);
        } else {
            contentTop = (Integer) getCollapsedHeaderMargin.invoke(group)
                    + headerTranslationField.getInt(group);
        }
        // MIUI mirrors the top inset at the bottom; otherwise use mCollapsedBottomPadding
        // with a 14dp floor.
        int fallbackBottom = 0;
        if (collapsedBottomPaddingField != null) {
            fallbackBottom = Math.round(collapsedBottomPaddingField.getFloat(group));
        }
        int slotPaddingBottom;
        if (miuiStyle) {
            slotPaddingBottom = contentTop;
        } else if (fallbackBottom > 0) {
            slotPaddingBottom = fallbackBottom;
        } else {
            slotPaddingBottom = Math.round(14f * density);
        }

        // The natural height is remeasured only when the span width changes, textVersion moved on,
        // or no height is known yet.
        boolean textDirtyMeasure = overlay.measuredWidth != boundsWidth
                || overlay.measuredTextVersion != overlay.textVersion
                || overlay.measuredTextHeight <= 0;
        if (textDirtyMeasure) {
            // Measure the text's natural wrapped height.
            overlay.view.measure(
                    View.MeasureSpec.makeMeasureSpec(boundsWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            overlay.measuredWidth = boundsWidth;
            overlay.measuredTextVersion = overlay.textVersion;
            overlay.measuredTextHeight = overlay.view.getMeasuredHeight();
        }
        // A zero natural height means nothing to show, so the adaptive height is left as it was.
        int textHeight = overlay.measuredTextHeight;
        if (textHeight <= 0) {
            return;
        }
        // Example at density 3 in MIUI style with no cached icon size: max(192, 120 + 90) = 210.
        int minCardHeight = minAdaptiveCardHeight(group, density, contentTop, slotPaddingBottom);
        int cardHeight = computeAdaptiveCardHeight(
                textHeight, contentTop, slotPaddingBottom, minCardHeight
        );
        // The text view fills the card between the top inset and the bottom padding.
        int textMeasureHeight = Math.max(
                textHeight,
                cardHeight - contentTop - slotPaddingBottom
        );
        // Reports the card height before the exact measure, so the container's hooked height
        // getters already return it.
        syncAdaptiveHeight(group, row, overlay, cardHeight, resizeImmediately);
        // The view is measured exactly to the space between the insets; with CENTER_VERTICAL
        // gravity a short text sits in the middle. Example: card 210 with insets 39 gives 132 for
        // a 120 px text.
        if (!applyLayout
                || overlay.view.getMeasuredWidth() != boundsWidth
                || overlay.view.getMeasuredHeight() != textMeasureHeight) {
            overlay.view.measure(
                    View.MeasureSpec.makeMeasureSpec(boundsWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(textMeasureHeight, View.MeasureSpec.EXACTLY)
            );
        }
        // Example: contentTop 39 and height 132 place the view from 39 to 171; overlay.bounds
        // records the same rectangle.
        int bottom = textMeasureHeight + contentTop;
        overlay.bounds.set(left, contentTop, right, bottom);
        if (applyLayout) {
            if (overlay.view.getLeft() != left
                    || overlay.view.getTop() != contentTop
                    || overlay.view.getRight() != right
                    || overlay.view.getBottom() != bottom) {
                overlay.view.layout(left, contentTop, right, bottom);
            }
        }
    }

    /**
     * Non-MIUI: top inset + max(mMinSingleLineHeight, 20dp) + bottom padding. MIUI: max(64dp, icon
     * size + 30dp), with the icon size read from the injector when positive and 40dp otherwise.
     */
    private int minAdaptiveCardHeight(ViewGroup group, float density,
            int contentTop, int slotPaddingBottom) {
        // A failed read of mMinSingleLineHeight leaves minSlot at 0, so the 20dp floor applies.
        if (!isMiuiStyle()) {
            int minSlot = 0;
            try {
                minSlot = minSingleLineHeightField.getInt(group);
            } catch (Throwable ignored) {
                // Fall back to the 20dp floor.
            }
            return contentTop + Math.max(minSlot, Math.round(20f * density)) + slotPaddingBottom;
        }
        int iconSize = Math.round(40f * density);
        try {
            if (injectorField != null) {
                Object injector = injectorField.get(group);
                if (injector != null && miuiAppIconSizeField != null) {
                    int cached = miuiAppIconSizeField.getInt(injector);
                    if (cached > 0) {
                        iconSize = cached;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Keep the 40dp default icon size.
        }
        // At least 64dp, or the app icon plus 30dp.
        return Math.max(Math.round(64f * density), iconSize + Math.round(density * 30f));
    }

    /**
     * Stores the target in every case but notifies only when it differs from the last reported
     * value, so repeated equal measures do not trigger row height changes.
     */
    private void syncAdaptiveHeight(ViewGroup group, Object row, OverlayState overlay,
            int targetHeight, boolean requestLayoutNow) {
        overlay.adaptiveHeight = targetHeight;
        if (overlay.reportedAdaptiveHeight != targetHeight) {
            overlay.reportedAdaptiveHeight = targetHeight;
            if (group != null) {
                // During layout or pre-draw, a detached container only gets a layout request; an
                // attached one gets a posted notification, and heightNotifyScheduled keeps that to
                // one pending post at a time.
                if (requestLayoutNow || group.isInLayout()) {
                    // Inside a layout or draw pass: request a layout when detached,
                    // otherwise post the row height notification.
                    if (!group.isAttachedToWindow()) {
                        group.requestLayout();
                        return;
                    }
                    if (!overlay.heightNotifyScheduled) {
                        overlay.heightNotifyScheduled = true;
                        // The row is read again when the post runs, since the row passed in may
                        // have changed by then.
                        group.post(() -> {
                            overlay.heightNotifyScheduled = false;
                            try {
                                notifyRowHeightChanged(group, containingRow.get(group));
                            } catch (Throwable error) {
                                DiagnosticLog.xposed(
                                        module, Log.WARN, TAG,
                                        "Failed to post adaptive summary height update", error
                                );
                            }
                        });
                    }
                    return;
                }
                // Outside a layout pass the notification is sent synchronously with the row
                // already known.
                notifyRowHeightChanged(group, row);
            }
        }
    }

    /**
     * Requests a container layout first, then tells the row its height changed, animating only
     * when shown, while the panel is not opening, and with animators enabled.
     */
    private void notifyRowHeightChanged(ViewGroup group, Object row) {
            group.requestLayout();
            if (notifyHeightChanged != null && row != null) {
                try {
                    // Animate only when shown, not while the panel opens, and with animators enabled.
                    boolean animate = group.isShown()
                            && !PriorityShadeRevealAnimator.isPanelOpening()
                            && ValueAnimator.areAnimatorsEnabled();
                    notifyHeightChanged.invoke(row, "LocalAiNotif.summary", animate);
                } catch (Throwable error) {
                    DiagnosticLog.xposed(
                            module, Log.WARN, TAG, "Failed to notify row height change", error
                    );
            }
        }
    }

    /**
     * Raises the container's measured height to the adaptive target when SystemUI
     * measured it smaller, within the limits of the height spec.
     */
    private void ensureContainerMeasuredHeight(ViewGroup group, OverlayState overlay, int heightSpec) {
        // Only grows the height, only in SUMMARY with a known adaptive height, and only when the
        // original measure came out smaller.
        if (overlay.mode != Mode.SUMMARY || overlay.adaptiveHeight <= 0) {
            return;
        }
        int currentHeight = group.getMeasuredHeight();
        if (currentHeight >= overlay.adaptiveHeight) {
            return;
        }
        // EXACTLY uses the spec size, AT_MOST caps at the spec, and UNSPECIFIED takes the adaptive
        // height. Example: AT_MOST 300 with adaptive 210 and a measured 180 gives 210.
        int mode = View.MeasureSpec.getMode(heightSpec);
        int size = View.MeasureSpec.getSize(heightSpec);
        int targetHeight;
        if (mode == View.MeasureSpec.EXACTLY) {
            targetHeight = size;
        } else if (mode == View.MeasureSpec.AT_MOST) {
            targetHeight = Math.min(size, overlay.adaptiveHeight);
        } else {
            targetHeight = overlay.adaptiveHeight;
        }
        // An EXACTLY or AT_MOST spec that is no larger than the current height leaves the measure
        // untouched.
        if (targetHeight <= currentHeight) {
            return;
        }
        try {
            // Keep mRealHeight in step so a stale smaller value is not used.
            if (realHeightField != null && realHeightField.getInt(group) < overlay.adaptiveHeight) {
                realHeightField.setInt(group, overlay.adaptiveHeight);
            }
            // Sets the measured height on the container while keeping its measured width.
            if (setMeasuredDimensionMethod != null) {
                setMeasuredDimensionMethod.invoke(group, group.getMeasuredWidth(), targetHeight);
            }
        } catch (Throwable error) {
            DiagnosticLog.xposed(
                    module, Log.WARN, TAG, "Failed to expand container measured height", error
            );
        }
    }

    /**
     * Resolves the horizontal span of the overlay from the first slot's padding,
     * excluding mOverflowNumber and its end margin when the group has more
     * children than slots. Writes {left, right} into out[0]/out[1].
     * @return true when the span is non-empty (right &gt; left).
     */
    private boolean resolveHorizontalBounds(ViewGroup group, View firstSlot, List<?> children,
            int width, int maxSlots, int[] out) throws Exception {
        // Padding is mapped to physical sides: in RTL the end padding is on the left. Example LTR:
        // width 1000, start 40 and end 30 give 40..970; an overflow 60 wide with margin 12 shrinks
        // it to 40..898.
        boolean isRtl = group.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int startPadding = firstSlot.getPaddingStart();
        int endPadding = firstSlot.getPaddingEnd();
        int left = isRtl ? endPadding : startPadding;
        int right = width - (isRtl ? startPadding : endPadding);
        View overflow = (View) overflowNumberField.get(group);
        // The overflow number is excluded only when it is visible, measured, and there are more
        // children than slots.
        if (overflow != null && overflow.getVisibility() != View.GONE
                && overflow.getMeasuredWidth() > 0 && children.size() > maxSlots) {
            int overflowMargin = 0;
            if (injectorField != null && overflowMarginEndField != null) {
                Object injector = injectorField.get(group);
                if (injector != null) {
                    overflowMargin = overflowMarginEndField.getInt(injector);
                }
            }
            int overflowAndGap = overflow.getMeasuredWidth() + overflowMargin;
            if (isRtl) {
                left += overflowAndGap;
            } else {
                right -= overflowAndGap;
            }
        }
        out[0] = left;
        out[1] = right;
        return right > left;
    }

    /**
     * Rectangle covering the collapsed slots for THINKING mode. It prefers the geometry captured
     * on screen for the same slot count, and otherwise sums slot heights under a computed top.
     */
    private Rect bounds(ViewGroup group, OverlayState overlay, int width)
            throws Exception {
        Object row = containingRow.get(group);
        if (row == null || width <= 0) {
            return null;
        }
        List<?> children = (List<?>) getChildren.invoke(row);
        if (children == null || children.size() < 2) {
            return null;
        }
        View representative = (View) getSingleLine.invoke(children.get(0));
        if (representative == null) {
            return null;
        }
        int maxSlots = maxCollapsedSlots(group);
        int slotCount = Math.min(children.size(), maxSlots);
        if (!resolveHorizontalBounds(group, representative, children, width, maxSlots,
                overlay.horizBounds)) {
            return null;
        }
        int left = overlay.horizBounds[0];
        int right = overlay.horizBounds[1];
        // slotCount is at least 2 here because children has at least two entries and
        // maxCollapsedSlots returns at least 2.
        View lastSlot = (View) getSingleLine.invoke(children.get(slotCount - 1));
        if (group.isShown() && representative.getHeight() > 0
                && lastSlot != null && lastSlot.getHeight() > 0
                && isGroupStablyCollapsed(group, row)) {
            int firstTop = localTopInAncestor(representative, group);
            int lastTop = localTopInAncestor(lastSlot, group);
            int lastBottom = lastTop >= 0 ? lastTop + lastSlot.getHeight() : -1;
            // The capture is kept only when both tops were found and the last slot ends below the
            // first.
            if (firstTop > 0 && lastBottom > firstTop) {
                overlay.collapsedTop = firstTop;
                overlay.collapsedBottom = lastBottom;
                overlay.cachedSlots = slotCount;
            }
        }
        // The cached span is reused only when it was captured for the same number of slots.
        if (overlay.cachedSlots == slotCount && overlay.collapsedBottom > overlay.collapsedTop) {
            overlay.bounds.set(left, overlay.collapsedTop, right, overlay.collapsedBottom);
            return overlay.bounds;
        }
        int childPadding = childPaddingField.getInt(group);
        int minHeight = minSingleLineHeightField.getInt(group);
        int bottom = 0;
        // Example: two slots measured 60 with child padding 12 give 132; with a top of 39 the
        // rectangle runs from 39 to 171.
        for (int i = 0; i < slotCount; i++) {
            if (i > 0) {
                bottom += childPadding;
            }
            // Prefer the measured slot height, then the laid-out height, then the minimum.
            View slot = (View) getSingleLine.invoke(children.get(i));
            bottom += slot != null && slot.getMeasuredHeight() > 0
                    ? slot.getMeasuredHeight()
                    : slot != null && slot.getHeight() > 0 ? slot.getHeight() : minHeight;
        }
        // A zero total means no slot could be sized, so there is nothing to cover.
        if (bottom <= 0) {
            return null;
        }
        int top = isMiuiStyle()
                ? Math.round(13f * group.getResources().getDisplayMetrics().density)
                : ((Integer) getCollapsedHeaderMargin.invoke(group))
                + headerTranslationField.getInt(group);
        overlay.bounds.set(left, top, right, top + bottom);
        return overlay.bounds;
    }

    /**
     * Answers true when the helper is missing or its call fails, so MIUI geometry is the default.
     */
    private boolean isMiuiStyle() {
        if (showMiuiStyle == null) {
            return true;
        }
        try {
            return (Boolean) showMiuiStyle.invoke(null);
        } catch (Throwable ignored) {
            // Assume MIUI style when the helper fails.
            return true;
        }
    }

    /**
     * Fades to zero alpha instead of changing visibility, so the slot keeps its space in the
     * container's layout; it is also hidden from accessibility.
     */
    private void hideSingleLine(View view) {
        if (view == null) {
            return;
        }
        hiddenHybrids.add(view);
        if (view.getAlpha() != 0f) {
            view.setAlpha(0f);
        }
        if (view.getImportantForAccessibility()
                != View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    private void restoreSingleLine(View view) {
        // Only views that this class hid are restored, and each one only once, since remove()
        // takes it out of the set.
        if (view == null || !hiddenHybrids.remove(view)) {
            return;
        }
        view.setAlpha(1f);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * NONE shows nothing; THINKING draws an animation over the visible slots; SUMMARY shows text
     * and hides the covered slots.
     */
    private enum Mode { NONE, THINKING, SUMMARY }

    /**
     * Called with the wash progress from 0 to 1 on each frame, and with 1 when the wash ends, is
     * cancelled mid-run, or cannot animate.
     */
    @FunctionalInterface
    interface WashProgressListener {
        void onWashProgress(float progress);
    }

    /**
     * Mutable per-container state, created with its NebulaSummaryView and read by the hooks,
     * measure paths and pre-draw on the UI thread.
     */
    private static final class OverlayState {
        final NebulaSummaryView view;
        final Rect bounds = new Rect();
        /** Reused by resolveHorizontalBounds to avoid a per-frame int[2] allocation. */
        final int[] horizBounds = new int[2];
        /**
         * Children notifications in order, compared by identity in resolveState to decide when the
         * version fingerprint must be recomputed.
         */
        final ArrayList<StatusBarNotification> versionChildren = new ArrayList<>();
        Mode mode = Mode.NONE;
        String rawText;
        /**
         * Number of slots covered in the last update(); applyHybridWashAlpha fades only these.
         */
        int activeSlots;
        /**
         * Slot count that collapsedTop and collapsedBottom were captured for; bounds() reuses them
         * only for the same count.
         */
        int cachedSlots;
        int collapsedTop;
        int collapsedBottom;
        boolean darkSurface;
        /** True while the collapsed group shows the summary in place of its children's lines. */
        boolean showingCollapsedContent;
        boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        float fontScale;
        /** UI_MODE_NIGHT_MASK bits; lets us re-build the span on night/day flip. */
        int nightMask = -1;
        float textSizePx;
        /**
         * Current card height used by the height hooks; 0 means the system height applies.
         */
        int adaptiveHeight;
        /**
         * Last height passed to the row, so syncAdaptiveHeight can skip notifications for
         * unchanged values.
         */
        int reportedAdaptiveHeight;
        boolean heightNotifyScheduled;
        /**
         * Width, text version and natural height of the last UNSPECIFIED measure, cached together
         * so the text is not re-measured each frame.
         */
        int measuredWidth;
        int measuredTextVersion;
        int measuredTextHeight;
        /**
         * Bumped whenever text or layout-affecting style changes; compared against
         * measuredTextVersion and lastLoggedTextVersion.
         */
        int textVersion;
        /** Non-null while a wave wash waits to be played once the overlay is shown. */
        String pendingWashToken;
        /**
         * Edge detector for syncRevisitVisibility: the gap is recorded on the true-to-false change
         * and the glint fires on the false-to-true change.
         */
        boolean wasVisibleOnScreen;
        long lastHiddenUptimeMs;
        long lastRevisitGlintMs;
        String versionFingerprint;
        /** Last textVersion logged by logSummaryLayoutOnce. */
        long lastLoggedTextVersion = -1L;
        /** Glow rim around the summary card. */
        final CardGlowRim.Binding rim =
                new CardGlowRim.Binding(true);

        OverlayState(NebulaSummaryView view) {
            this.view = view;
        }
    }

    /**
     * The overlay view. It paints the thinking scan, the wave-wash reveal and the badge glint
     * around its TextView text, and uses its pre-draw listener to drive beforeOverlayDraw for its
     * container.
     */
    private final class NebulaSummaryView extends TextView
            implements ViewTreeObserver.OnPreDrawListener {
        private final float density;
        private final NebulaSummaryVisuals.InlineBadgeSpan badgeSpan;
        private final NebulaSummaryVisuals.WaveWashRenderer washRenderer =
                new NebulaSummaryVisuals.WaveWashRenderer();
        /**
         * Calls TextView.onDraw directly. The wash renderer uses it to paint the plain text
         * without entering this class's onDraw override, which would recurse.
         */
        private final Consumer<Canvas> superDrawer = super::onDraw;
        /**
         * The view owns its OverlayState; the outer weak map only refers to it, so the state stays
         * reachable as long as the view does.
         */
        private final OverlayState state = new OverlayState(this);
        private boolean darkSurface = true;
        private boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        private boolean thinkingMode;
        /**
         * True while a delayed start of the thinking visuals is posted; it keeps at most one such
         * post pending.
         */
        private boolean thinkingScheduled;
        private boolean thinkingDesiredVisible;
        private float thinkingFadeAlpha;
        private float thinkingPhase;
        private ValueAnimator thinkingFadeAnimator;
        private ValueAnimator thinkingScanAnimator;
        private WashProgressListener washProgressListener;
        private final Runnable startThinkingRunnable = this::beginThinkingVisuals;
        private boolean washAnimating;
        /**
         * 1 means fully revealed; the wash drives it from 0 to 1 and cancellation paths set it
         * back to 1.
         */
        private float washProgress = 1f;
        private float sparkleBloom;
        /**
         * -1 means no glint is being drawn; otherwise the glint position in 0..1.
         */
        private float badgeGlintProgress = -1f;
        private float badgeGlintIntensity;
        private ValueAnimator washAnimator;
        private ValueAnimator glintAnimator;

        /**
         * Thinking visuals start only after this delay, so a group that leaves thinking right away
         * shows no animation.
         */
        private static final long THINKING_DEBOUNCE_MS = 140L;
        private static final long THINKING_FADE_IN_MS = 200L;
        private static final long THINKING_CYCLE_MS = 1450L;
        private static final long WAVE_WASH_DURATION_MS = 880L;
        private static final PathInterpolator THINKING_EASE =
                new PathInterpolator(0.38f, 0f, 0.22f, 1f);
        private static final PathInterpolator WASH_EASE =
                new PathInterpolator(0.32f, 0f, 0.22f, 1f);
        private static final PathInterpolator GLINT_EASE =
                new PathInterpolator(0.25f, 0.9f, 0.35f, 1f);

        NebulaSummaryView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            badgeSpan = NebulaSummaryVisuals.InlineBadgeSpan
                    .forGroupSummary(density);
        }

        /**
         * A no-op when unchanged; otherwise restyles the badge span and the renderer and redraws.
         */
        void setDarkSurface(boolean dark) {
            if (darkSurface == dark) {
                return;
            }
            darkSurface = dark;
            badgeSpan.setDarkSurface(dark);
            washRenderer.invalidateStyle();
            invalidate();
        }

        void setGlowStyle(boolean xiaoAi) {
            if (xiaoAiStyle == xiaoAi) {
                return;
            }
            xiaoAiStyle = xiaoAi;
            badgeSpan.setXiaoAiStyle(xiaoAi);
            washRenderer.invalidateStyle();
            invalidate();
        }

        void setWashProgressListener(WashProgressListener listener) {
            washProgressListener = listener;
        }

        boolean isWashAnimating() {
            return washAnimating;
        }

        float getWashProgress() {
            return washProgress;
        }

        /**
         * The placeholder character at index 0 is replaced by the badge span, so the badge flows
         * inline before the first word and wraps with the text.
         */
        CharSequence buildSummarySpannable(String cleanedText) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Object replacement character carrying the inline badge.
            builder.append('\ufffc');
            builder.append(cleanedText);
            builder.setSpan(badgeSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return builder;
        }

        /**
         * With nothing changed it only re-applies visibility. Otherwise it cancels any wash or
         * glint and enters thinking mode; the animators are scheduled after the debounce only when
         * shown and animators are enabled.
         */
        void enterThinkingMode(boolean onDarkSurface, boolean visible) {
            if (thinkingMode && darkSurface == onDarkSurface
                    && thinkingDesiredVisible == visible) {
                setThinkingVisible(visible);
                return;
            }
            setDarkSurface(onDarkSurface);
            cancelWashAnimator();
            cancelGlintAnimator();
            thinkingMode = true;
            thinkingDesiredVisible = visible;
            // When hidden or with animators off, the animators stop and the fade alpha and phase
            // are reset to 0.
            if (!ValueAnimator.areAnimatorsEnabled() || !visible) {
                stopThinkingAnimators();
                invalidate();
                return;
            }
            if (!thinkingScheduled && thinkingScanAnimator == null) {
                thinkingScheduled = true;
                removeCallbacks(startThinkingRunnable);
                postDelayed(startThinkingRunnable, THINKING_DEBOUNCE_MS);
            }
            invalidate();
        }

        /**
         * Ignored outside thinking mode. Hiding stops the animators immediately, and showing
         * schedules them after the debounce unless already scheduled or running.
         */
        void setThinkingVisible(boolean visible) {
            if (!thinkingMode) {
                return;
            }
            thinkingDesiredVisible = visible;
            if (!visible) {
                stopThinkingAnimators();
                return;
            }
            if (!ValueAnimator.areAnimatorsEnabled()) {
                return;
            }
            if (!thinkingScheduled && thinkingScanAnimator == null) {
                thinkingScheduled = true;
                removeCallbacks(startThinkingRunnable);
                postDelayed(startThinkingRunnable, THINKING_DEBOUNCE_MS);
            }
        }

        /**
         * Runs after the debounce and rechecks every condition, since the state may have changed
         * while the post was waiting.
         */
        private void beginThinkingVisuals() {
            thinkingScheduled = false;
            if (!thinkingMode || !thinkingDesiredVisible
                    || !isAttachedToWindow()
                    || !ValueAnimator.areAnimatorsEnabled()) {
                return;
            }
            if (thinkingFadeAnimator != null) {
                thinkingFadeAnimator.cancel();
            }
            // The fade starts from the current alpha, so a restart continues smoothly instead of
            // jumping back to 0.
            thinkingFadeAnimator = ValueAnimator.ofFloat(thinkingFadeAlpha, 1f);
            thinkingFadeAnimator.setDuration(THINKING_FADE_IN_MS);
            thinkingFadeAnimator.setInterpolator(WASH_EASE);
            thinkingFadeAnimator.addUpdateListener(animation -> {
                thinkingFadeAlpha = (float) animation.getAnimatedValue();
                invalidate();
            });
            thinkingFadeAnimator.start();

            // The endless scan loop is created only when none is running, so repeated starts do
            // not reset its phase.
            if (thinkingScanAnimator == null || !thinkingScanAnimator.isRunning()) {
                thinkingScanAnimator = ValueAnimator.ofFloat(0f, 1f);
                thinkingScanAnimator.setDuration(THINKING_CYCLE_MS);
                thinkingScanAnimator.setRepeatCount(ValueAnimator.INFINITE);
                thinkingScanAnimator.setInterpolator(THINKING_EASE);
                thinkingScanAnimator.addUpdateListener(animation -> {
                    thinkingPhase = (float) animation.getAnimatedValue();
                    invalidate();
                });
                thinkingScanAnimator.start();
            }
        }

        /**
         * Returns early when already steady; otherwise it leaves thinking, drops any wash and
         * shows the text fully revealed.
         */
        void enterSteadySummaryMode() {
            if (!thinkingMode && !washAnimating && washProgress == 1f) {
                return;
            }
            thinkingMode = false;
            stopThinkingAnimators();
            cancelWashAnimator();
            washProgress = 1f;
            invalidate();
        }

        /**
         * Always leaves thinking and cancels any glint or earlier wash. When it cannot animate, it
         * finishes at once and reports progress 1, so covered slots jump straight to hidden.
         */
        void startWaveWashReveal() {
            thinkingMode = false;
            stopThinkingAnimators();
            cancelGlintAnimator();
            cancelWashAnimator();
            if (!ValueAnimator.areAnimatorsEnabled() || !isAttachedToWindow()) {
                washAnimating = false;
                washProgress = 1f;
                sparkleBloom = 0f;
                badgeGlintProgress = -1f;
                badgeGlintIntensity = 0f;
                if (washProgressListener != null) {
                    washProgressListener.onWashProgress(1f);
                }
                invalidate();
                return;
            }
            washAnimating = true;
            washProgress = 0f;
            washAnimator = ValueAnimator.ofFloat(0f, 1f);
            washAnimator.setDuration(WAVE_WASH_DURATION_MS);
            washAnimator.setInterpolator(WASH_EASE);
            washAnimator.addUpdateListener(animation -> {
                washProgress = (Float) animation.getAnimatedValue();
                // The badge sweep runs over the first 56% of the wash. Example: progress 0.28
                // gives radarT 0.5 and glint position 0.5, and from 0.56 on the glint is -1.
                float radarT = Math.min(1f, washProgress / 0.56f);
                sparkleBloom = NebulaSummaryVisuals.smoothEnvelope(radarT, 0.34f);
                badgeGlintProgress = radarT < 1f ? radarT : -1f;
                badgeGlintIntensity = sparkleBloom;
                if (washProgressListener != null) {
                    washProgressListener.onWashProgress(washProgress);
                }
                invalidate();
            });
            // On end, including cancel, every wash value returns to its resting state and
            // listeners get progress 1, so covered slots finish fully hidden.
            washAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    washAnimating = false;
                    washProgress = 1f;
                    sparkleBloom = 0f;
                    badgeGlintProgress = -1f;
                    badgeGlintIntensity = 0f;
                    washAnimator = null;
                    if (washProgressListener != null) {
                        washProgressListener.onWashProgress(1f);
                    }
                    invalidate();
                }
            });
            washAnimator.start();
        }

        /**
         * Plays a short glint on the badge only.
         */
        void startBadgeGlint(long durationMs, float maxIntensity) {
            // Refused during thinking or a wash, with animators off, or while detached; an earlier
            // glint is cancelled before a new one starts.
            if (thinkingMode || washAnimating
                    || !ValueAnimator.areAnimatorsEnabled() || !isAttachedToWindow()) {
                return;
            }
            cancelGlintAnimator();
            glintAnimator = ValueAnimator.ofFloat(0f, 1f);
            glintAnimator.setDuration(durationMs);
            glintAnimator.setInterpolator(GLINT_EASE);
            glintAnimator.addUpdateListener(animation -> {
                badgeGlintProgress = (Float) animation.getAnimatedValue();
                // Intensity is the envelope scaled by maxIntensity, and bloom is 85% of that.
                // Example: an envelope of 1 with maxIntensity 0.78 gives intensity 0.78 and bloom
                // 0.663.
                float envelope = NebulaSummaryVisuals.smoothEnvelope(
                        badgeGlintProgress, 0.3f);
                badgeGlintIntensity = envelope * maxIntensity;
                sparkleBloom = badgeGlintIntensity * 0.85f;
                invalidate();
            });
            glintAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    badgeGlintProgress = -1f;
                    badgeGlintIntensity = 0f;
                    sparkleBloom = 0f;
                    glintAnimator = null;
                    invalidate();
                }
            });
            glintAnimator.start();
        }

        /**
         * Stops thinking and glint animators and jumps a running wash to its end, notifying the
         * listener with 1; thinkingMode is kept so thinking can restart when shown again.
         */
        void cancelTransientVisuals() {
            stopThinkingAnimators();
            cancelGlintAnimator();
            if (washAnimating) {
                cancelWashAnimator();
                washProgress = 1f;
                if (washProgressListener != null) {
                    washProgressListener.onWashProgress(1f);
                }
            }
        }

        /**
         * Full reset used when the overlay is cleared: leaves thinking, drops all animators and
         * removes the wash listener, so a later wash needs a new one.
         */
        void resetAllVisuals() {
            thinkingMode = false;
            thinkingDesiredVisible = false;
            stopThinkingAnimators();
            cancelWashAnimator();
            cancelGlintAnimator();
            washProgress = 1f;
            washProgressListener = null;
        }

        private void stopThinkingAnimators() {
            thinkingScheduled = false;
            removeCallbacks(startThinkingRunnable);
            if (thinkingFadeAnimator != null) {
                thinkingFadeAnimator.cancel();
                thinkingFadeAnimator = null;
            }
            if (thinkingScanAnimator != null) {
                thinkingScanAnimator.cancel();
                thinkingScanAnimator = null;
            }
            thinkingFadeAlpha = 0f;
            thinkingPhase = 0f;
        }

        /**
         * Does not touch washProgress; each caller sets it.
         */
        private void cancelWashAnimator() {
            if (washAnimator != null) {
                washAnimator.cancel();
                washAnimator = null;
            }
            washAnimating = false;
            sparkleBloom = 0f;
            badgeGlintProgress = -1f;
            badgeGlintIntensity = 0f;
        }

        private void cancelGlintAnimator() {
            if (glintAnimator != null) {
                glintAnimator.cancel();
                glintAnimator = null;
            }
            badgeGlintProgress = -1f;
            badgeGlintIntensity = 0f;
            sparkleBloom = 0f;
        }

        /**
         * Hiding clears the rim and transient visuals; becoming visible again reschedules thinking
         * when it is still wanted.
         */
        @Override
        public void onVisibilityAggregated(boolean isVisible) {
            super.onVisibilityAggregated(isVisible);
            if (!isVisible) {
                state.rim.clear();
                cancelTransientVisuals();
                return;
            }
            if (!thinkingMode || !thinkingDesiredVisible
                    || !ValueAnimator.areAnimatorsEnabled()) {
                return;
            }
            if (!thinkingScheduled && thinkingScanAnimator == null) {
                thinkingScheduled = true;
                removeCallbacks(startThinkingRunnable);
                postDelayed(startThinkingRunnable, THINKING_DEBOUNCE_MS);
            }
        }

        /**
         * The pre-draw listener is added on each attach and removed on detach, so
         * beforeOverlayDraw runs only while attached.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnPreDrawListener(this);
        }

        @Override
        public boolean onPreDraw() {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup group) {
                beforeOverlayDraw(group, state);
            }
            // Returning true lets the frame draw.
            return true;
        }

        @Override
        protected void onDetachedFromWindow() {
            // Drop the pre-draw listener and any running visuals when leaving the window.
            state.heightNotifyScheduled = false;
            state.rim.clear();
            getViewTreeObserver().removeOnPreDrawListener(this);
            cancelTransientVisuals();
            super.onDetachedFromWindow();
        }

        /**
         * Thinking mode draws only the renderer's animation and skips the text. Otherwise the
         * badge span is synced first, and the text is drawn plainly or through the wash renderer.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            if (width <= 0f || height <= 0f) {
                return;
            }
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            if (thinkingMode) {
                washRenderer.drawThinking(
                        canvas, 0f, 0f, width, height, density, rtl,
                        thinkingFadeAlpha, thinkingPhase,
                        darkSurface, xiaoAiStyle
                );
                return;
            }
            // Syncing before drawing lets the badge span paint the current bloom and glint values
            // within the same frame.
            badgeSpan.syncAnimationState(
                    darkSurface, xiaoAiStyle, 1f, sparkleBloom,
                    badgeGlintProgress, badgeGlintIntensity
            );
            if (!washAnimating) {
                super.onDraw(canvas);
                return;
            }
            washRenderer.drawWashReveal(
                    canvas, width, height, getLayout(), density, rtl,
                    washProgress, darkSurface, xiaoAiStyle, 1f, superDrawer
            );
        }
    }

    /**
     * Result of resolveState; groupKey, versionFp and summaryText are null in NONE, and
     * summaryText is also null in THINKING.
     */
    private record GroupState(Mode mode, String groupKey, String versionFp, String summaryText) {
        /**
         * Shared instance returned for every group that gets no overlay.
         */
        static final GroupState NONE = new GroupState(Mode.NONE, null, null, null);
    }
}
