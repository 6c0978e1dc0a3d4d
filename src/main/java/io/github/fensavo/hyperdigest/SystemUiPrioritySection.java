/*
 * Hooks the SystemUI notification pipeline and stack layout so marked priority notifications are
 * sectioned, promoted and drawn as one block closed by a footer, plus a lockscreen Reduce
 * Interruptions label. The constructor resolves required classes, fields and methods first,
 * throwing if one is missing; optional hook groups log their own failures. On each render the
 * buildNodeSpec hook may drop quiet entries, lets the original build the node tree, then adds the
 * footer node after the last priority row and the pill node first. Weak-keyed maps tie root
 * controllers and stack layouts to their header, frame and pill. Touches defer priority reordering
 * until the last gesture ends.
 */
package io.github.fensavo.hyperdigest;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tools.r8.RecordTag;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Adds a priority notification section to the lockscreen and the
 * notification shade in SystemUI.
 */
final class SystemUiPrioritySection {

    private static final String TAG = "LocalAiNotif";
    /**
     * Name given to the inserted sectioner and promoter, returned as the footer node's label, and
     * passed as the reason when the stability listener invalidates the list after a touch.
     */
    private static final String LABEL = "LocalAiNotif priority";
    /**
     * Node label of the lockscreen pill, and the reason passed by requestListInvalidation.
     */
    private static final String REDUCE_LABEL = "LocalAiNotif reduce";
    /**
     * Package prefixes joined with simple class names for most loadClass calls below; a class
     * missing under these names makes the constructor throw.
     */
    private static final String NOTIFICATION =
            "com.android.systemui.statusbar.notification.";
    private static final String COLLECTION =
            "com.android.systemui.statusbar.notification.collection.";
    private static final String COORDINATOR = COLLECTION + "coordinator.";
    private static final String RENDER = COLLECTION + "render.";

    /**
     * Sectioners made by addSection. They share their class with the stock sectioner, so the
     * isInSection, getHeaderNodeController and onEntriesUpdated hooks check membership here to act
     * only on these. Weak keys let discarded sectioners drop out.
     */
    private final Set<Object> sectioners =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Promoters registered in the attach hook; shouldPromoteToTopLevel is overridden only for
     * instances in this set, because they share a class with the stock promoter.
     */
    private final Set<Object> promoters =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * One presentation per root node controller, built lazily by headerFor, so repeated renders
     * reuse the same header view, footer and frame.
     */
    private final Map<Object, PriorityPresentation> headers = new WeakHashMap<>();
    /**
     * Stack layout to the frame whose header is attached to it, kept up to date by the header's
     * attach listener. Draw, gap, clipping and stacking hooks fall back to stock behaviour for any
     * layout not in this map.
     */
    private final Map<ViewGroup, PrioritySectionFrame> activeFrames =
            new WeakHashMap<>();
    /**
     * Stack layouts with a gesture in progress, from ACTION_DOWN until endTouch. While this set is
     * not empty, priority-related stability checks refuse changes and isEveryChangeAllowed returns
     * false.
     */
    private final Set<View> touchedStacks =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Receives every notification that reached the rendered tree after each buildNodeSpec call.
     */
    private final NotificationPresentation presentation = new NotificationPresentation();
    /**
     * The anonymous sectioner class inside RankingCoordinator; its constructor mints the priority
     * sectioner, and its type selects which list element addSection copies from.
     */
    private final Class<?> sectionerType;
    private final Class<?> entryType;
    private final Class<?> groupType;
    private final Class<?> nodeControllerType;
    /**
     * Takes the enclosing coordinator and an int; addSection passes 0 and then sets name and
     * bucket by field.
     */
    private final Constructor<?> newSectioner;
    /**
     * Builds a node spec from a parent spec and a controller; used to splice the footer and pill
     * nodes into the root's children.
     */
    private final Constructor<?> newNode;
    private final Field sectionerName;
    private final Field sectionerOwner;
    private final Field sectionerBucket;
    private final Field sbn;
    private final Field groupChildren;
    private final Field groupSummary;
    private final Field bundleChildren;
    private final Field attachState;
    private final Field attachedSection;
    /**
     * The sectioner that claimed a section; an entry belongs to the priority section when this
     * value is one of sectioners.
     */
    private final Field activeSectioner;
    private final Field nodeChildren;
    private final Field nodeController;
    /**
     * Inner container of an inflated section header; its stock children are replaced with this
     * module's own view.
     */
    private final Field headerContents;
    private final Method getView;
    private final Method setHeaderVisible;
    private final Method setContentVisible;
    private final Method notifyHeaderHeightChanged;
    private final Method getClipHeight;
    private final Method getClipTopAmount;
    private final Method getTopOverlap;
    private final Method getSuperAlpha;
    private final Method getSuperTransitionAlpha;
    private final Method getIsExpanded;
    private final Method buildNotifNode;
    /**
     * Last stability listener seen in isEveryChangeAllowed; null until that check first runs, and
     * while null requestListInvalidation does nothing.
     */
    private Object stabilityManager;
    /**
     * Set by hookGestureStability to the listener's invalidateList method.
     */
    private Method stabilityInvalidate;
    /**
     * Listener that refused a priority move during a touch; endTouch invalidates the list through
     * it once no stack is touched, then clears it.
     */
    private Object deferredStabilityManager;
    /**
     * Written in the constructor and read by static code and by pill views that hold no reference
     * to this object; volatile so those reads see the write.
     */
    private static volatile SystemUiPrioritySection sInstance;
    /**
     * One pill per root node controller, created on first use by addReducePill.
     */
    private final Map<Object, ReducePill> reducePills = new WeakHashMap<>();
    /**
     * Null when the reveal animator's hooks failed; every caller checks before use.
     */
    private PriorityShadeRevealAnimator shadeRevealAnimator;
    /**
     * Notifications hidden by the extended keyguard filter in the current finalize pass, excluding
     * group summaries. Reset at every finalize pass and used by filterReduceQuiet as its starting
     * count.
     */
    private int islandQuietCount;

    private SystemUiPrioritySection(ModuleMain module, ClassLoader classLoader) throws Exception {
        // Published before the lookups below, so the static helpers can reach this instance.
        sInstance = this;
        Class<?> listBuilder = classLoader.loadClass(
                COLLECTION + "ShadeListBuilder");
        Class<?> pipelineEntry = classLoader.loadClass(COLLECTION + "PipelineEntry");
        Class<?> notifSection = classLoader.loadClass(
                COLLECTION + "listbuilder.NotifSection");
        Class<?> rankingCoordinator = classLoader.loadClass(
                COORDINATOR + "RankingCoordinator");
        Class<?> notifSectioner = classLoader.loadClass(
                COLLECTION + "listbuilder.pluggable.NotifSectioner");
        Class<?> nodeSpecBuilder = classLoader.loadClass(
                RENDER + "NodeSpecBuilder");
        Class<?> nodeSpecImpl = classLoader.loadClass(RENDER + "NodeSpecImpl");
        Class<?> sectionHeader = classLoader.loadClass(
                NOTIFICATION + "stack.SectionHeaderView");
        Class<?> stackLayout = classLoader.loadClass(
                NOTIFICATION + "stack.NotificationStackScrollLayout");
        // Loads RankingCoordinator's first anonymous class by binary name; the section hooks below
        // target its methods.
        sectionerType = classLoader.loadClass(rankingCoordinator.getName() + "$1");
        entryType = classLoader.loadClass(COLLECTION + "NotificationEntry");
        groupType = classLoader.loadClass(COLLECTION + "GroupEntry");
        nodeControllerType = classLoader.loadClass(RENDER + "NodeController");
        newSectioner = sectionerType.getDeclaredConstructor(
                rankingCoordinator, int.class);
        newSectioner.setAccessible(true);
        newNode = nodeSpecImpl.getDeclaredConstructor(
                nodeSpecImpl, nodeControllerType);
        newNode.setAccessible(true);
        sectionerName = requireField(notifSectioner, "mName");
        // Holds the coordinator that owns a stock sectioner, passed to the new sectioner so both
        // share the same owner.
        sectionerOwner = requireField(sectionerType, "this$0");
        // Bucket of a sectioner, copied in addSection from the first list element.
        sectionerBucket = requireField(notifSectioner, "mBucket");
        sbn = requireField(entryType, "mSbn");
        groupChildren = requireField(groupType, "mUnmodifiableChildren");
        groupSummary = requireField(groupType, "mSummary");
        bundleChildren = requireField(
                classLoader.loadClass(COLLECTION + "BundleEntry"), "children");
        attachState = requireField(pipelineEntry, "attachState");
        // The section field is looked up on the declared type of the attachState field, so its
        // class needs no separate name lookup.
        attachedSection = requireField(attachState.getType(), "section");
        activeSectioner = requireField(notifSection, "sectioner");
        nodeChildren = requireField(nodeSpecImpl, "children");
        nodeController = requireField(nodeSpecImpl, "controller");
        headerContents = requireField(sectionHeader, "mContents");
        getView = requireMethod(nodeControllerType, "getView");
        setHeaderVisible = requireMethod(
                sectionHeader, "setVisible", boolean.class, boolean.class);
        setContentVisible = requireMethod(
                sectionHeader, "setContentVisible",
                boolean.class, boolean.class, Consumer.class);
        notifyHeaderHeightChanged = requireMethod(
                sectionHeader, "notifyHeightChanged", String.class, boolean.class);
        getClipHeight = requireMethod(sectionHeader, "getClipHeight");
        getClipTopAmount = requireMethod(sectionHeader, "getClipTopAmount");
        getTopOverlap = requireMethod(sectionHeader, "getTopOverlap");
        getSuperAlpha = requireMethod(sectionHeader, "getSuperAlpha");
        getSuperTransitionAlpha = requireMethod(sectionHeader, "getSuperTransitionAlpha");
        getIsExpanded = requireMethod(stackLayout, "getIsExpanded");
        buildNotifNode = requireMethod(
                nodeSpecBuilder, "buildNotifNode",
                nodeSpecImpl, pipelineEntry);

        // The stack controller class is named by appending Controller to the layout's name; with
        // the next three fields it leads from the root node controller to the stack layout view in
        // the buildNodeSpec hook.
        Class<?> stackController = classLoader.loadClass(
                stackLayout.getName() + "Controller");
        Field listContainer = requireField(
                classLoader.loadClass(RENDER + "RootNodeController"), "listContainer");
        Field listContainerThis = requireField(
                classLoader.loadClass(
                        stackController.getName() + "$NotificationListContainerImpl"),
                "this$0");
        Field stackView = requireField(stackController, "mView");

        Method buildNodeSpec = requireMethod(
                nodeSpecBuilder, "buildNodeSpec", nodeControllerType, List.class);
        Method setSectioners = requireMethod(listBuilder, "setSectioners", List.class);
        Method isInSection = requireMethod(
                sectionerType, "isInSection", pipelineEntry);
        Method getHeaderNodeController = requireMethod(
                sectionerType, "getHeaderNodeController");
        Method onEntriesUpdated = requireMethod(
                sectionerType, "onEntriesUpdated", List.class);
        // dispatchDraw and drawChild are hooked so a frame can paint its background under the
        // rows, its outline over them, and move the footer.
        Method stackDispatchDraw = requireMethod(stackLayout, "dispatchDraw", Canvas.class);
        Method stackDrawChild = requireMethod(
                stackLayout, "drawChild", Canvas.class, View.class, long.class);

        // Hook groups installed before the core hooks; hookPromotion lets its exceptions end the
        // constructor, while the other two catch and log their own.
        hookPromotion(module, classLoader);
        hookMergedCardLayout(module, classLoader);
        hookNativeChildrenUpdate(module, classLoader);

        // For stacks without an active frame, and for every child other than the footer, drawing
        // is unchanged.
        module.hook(stackDrawChild).intercept(chain -> {
            final PrioritySectionFrame frame = activeFrames.get(chain.getThisObject());
            if (frame == null) {
                return chain.proceed();
            }
            if (!frame.isFooter(chain.getArg(1))) {
                return chain.proceed();
            }
            // A hidden footer is skipped entirely; false tells the layout that no further redraw
            // is needed for it.
            if (!frame.isFooterVisible()) {
                return false;
            }

            final Canvas canvas = (Canvas) chain.getArg(0);
            // The saved canvas state is restored in finally so the footer's offset never leaks
            // into later children, even if drawing throws.
            final int save = canvas.save();
            try {
                frame.positionFooter(canvas);
                return chain.proceed();
            } finally {
                canvas.restoreToCount(save);
            }
        });
        // The background goes down before the original draws children and the outline after, so
        // the outline sits above the rows.
        module.hook(stackDispatchDraw).intercept(chain -> {
            final PrioritySectionFrame frame = activeFrames.get(chain.getThisObject());
            if (frame == null) {
                return chain.proceed();
            }

            final Canvas canvas = (Canvas) chain.getArg(0);
            frame.drawBackground(canvas);
            final Object result = chain.proceed();
            frame.drawOutline(canvas);
            return result;
        });

        module.hook(buildNodeSpec).intercept(chain -> {
            final Object builder = chain.getThisObject();
            // entries may be replaced by a filtered copy; the original list object is only
            // compared against, never changed.
            List<?> entries = (List<?>) chain.getArg(1);
            try {
                // With quiet hiding active, non-important entries are dropped before the node spec
                // is built; otherwise the lockscreen quiet count is reset to zero so the pill
                // offers no reveal.
                if (SystemUiReduceInterruptions.lockQuietHiddenActive()) {
                    entries = filterReduceQuiet(entries);
                } else {
                    SystemUiReduceInterruptions.setLockQuietCount(0);
                }
            } catch (Exception e) {
                DiagnosticLog.xposed(module, Log.WARN, TAG,
                        "Failed to apply lockscreen quiet filter", e);
                // On a failed filter the count is zeroed and the unfiltered list is used.
                SystemUiReduceInterruptions.setLockQuietCount(0);
            }
            // Identity comparison: filterReduceQuiet returns the same list when it drops nothing,
            // so the original arguments pass through untouched; otherwise the filtered list
            // replaces argument 1.
            final Object result = entries == chain.getArg(1)
                    ? chain.proceed()
                    : chain.proceed(new Object[]{chain.getArg(0), entries});
            try {
                // Walks every rendered entry, including group summaries, group children and bundle
                // children, into the map given to the presentation.
                final HashMap<String, Long> presented = new HashMap<>();
                for (Object entry : entries) {
                    collectPresented(entry, presented);
                }
                // result is the root node spec; its controller leads through the list container to
                // the stack layout view.
                final Object rootController = nodeController.get(result);
                final Object listContainerController = listContainer.get(rootController);
                final Object container = listContainerThis.get(listContainerController);
                final View stackLayoutValue = (View) stackView.get(container);
                presentation.afterRender(stackLayoutValue, presented);
                // A null panel is passed when the stack view is not a ViewGroup; addHeader
                // forwards it to the reveal animator.
                addHeader(result, builder, entries, stackLayoutValue instanceof ViewGroup
                        ? (ViewGroup) stackLayoutValue : null);
                // Runs after addHeader and inserts at index zero, so the pill precedes the
                // priority rows and their footer.
                addReducePill(result);
            } catch (Exception e) {
                DiagnosticLog.xposed(module, Log.WARN, TAG,
                        "Failed to render priority section heading", e);
            }
            return result;
        });

        // Only the priority sectioner is overridden; membership comes from isPriorityRow, and a
        // read error answers false so the entry falls through to the later stock sectioners.
        module.hook(isInSection).intercept(chain -> {
            if (!sectioners.contains(chain.getThisObject())) {
                return chain.proceed();
            }
            try {
                return isPriorityRow(chain.getArg(0));
            } catch (Exception e) {
                DiagnosticLog.xposed(module, Log.WARN, TAG,
                        "Failed to read priority section membership", e);
                return false;
            }
        });
        // The priority sectioner has no stock header and ignores entry updates; its footer is
        // spliced in by addHeader instead.
        module.hook(getHeaderNodeController).intercept(chain ->
                sectioners.contains(chain.getThisObject()) ? null : chain.proceed());
        module.hook(onEntriesUpdated).intercept(chain ->
                sectioners.contains(chain.getThisObject()) ? null : chain.proceed());
        // Prepends the priority sectioner whenever the list builder receives sectioners; on
        // failure the original list passes through.
        module.hook(setSectioners).intercept(chain -> {
            List<?> sections;
            try {
                sections = addSection((List<?>) chain.getArg(0));
            } catch (Exception e) {
                DiagnosticLog.xposed(module, Log.WARN, TAG,
                        "Failed to register priority section", e);
                sections = (List<?>) chain.getArg(0);
            }
            // Same identity check as in buildNodeSpec: arguments are replaced only when addSection
            // built a new list.
            return sections == chain.getArg(0)
                    ? chain.proceed()
                    : chain.proceed(new Object[]{sections});
        });
        // The remaining hook groups are optional; each failure is logged and the section works
        // without that behaviour.
        try {
            hookGestureStability(module, classLoader, stackLayout, pipelineEntry);
        } catch (ReflectiveOperationException e) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Failed to hook priority gesture handling", e);
        }
        try {
            new LockscreenRevealGesture(module, classLoader);
        } catch (ReflectiveOperationException e) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Failed to hook lockscreen reveal gesture", e);
        }
        try {
            hookIslandQuietFilter(module, classLoader, listBuilder);
        } catch (ReflectiveOperationException | RuntimeException e) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Could not connect to the keyguard island filter", e);
        }
        try {
            shadeRevealAnimator = new PriorityShadeRevealAnimator(
                    module, classLoader, stackLayout);
        } catch (ReflectiveOperationException | RuntimeException e) {
            DiagnosticLog.xposed(module, Log.ERROR, TAG,
                    "Failed to hook priority shade reveal animator", e);
        }
    }

    /**
     * While lockscreen quiet hiding is active, lets the keyguard filter also
     * hide notifications that are not lockscreen-important and counts them, so
     * {@link #filterReduceQuiet} can start from that count.
     */
    private void hookIslandQuietFilter(
            ModuleMain module,
            ClassLoader classLoader,
            Class<?> shadeListBuilder) throws ReflectiveOperationException {
        // The keyguard's anonymous filter class; only the instance at the index found in the
        // finalize list receives the extended check.
        final Class<?> keyguardFilter = classLoader.loadClass(
                COORDINATOR
                        + "KeyguardCoordinator$notifFilter$1");
        final Class<?> notifFilter = classLoader.loadClass(
                COLLECTION
                        + "listbuilder.pluggable.NotifFilter");
        // Finalize filter list of the list builder; filterNotifs also runs for other filter
        // stages, which the hook tells apart by list identity.
        final Field finalizeFilters = requireField(
                shadeListBuilder, "mNotifFinalizeFilters");
        // Parent field on the attach state, read to skip counting group summaries.
        final Field entryParent = requireField(
                attachState.getType(), "parent");
        final Method filterNotifs = requireMethod(
                shadeListBuilder, "filterNotifs",
                Collection.class, List.class, List.class);
        final Method keyguardFilterOut = requireMethod(
                keyguardFilter, "shouldFilterOut",
                entryType, long.class);
        final Method filterOut = requireMethod(
                notifFilter, "shouldFilterOut",
                entryType, long.class);
        // State shared by the two hooks for one finalize pass. filters is non-null only while the
        // original filterNotifs runs, and keyguardIndex is the keyguard filter's position in it.
        final class FinalizePass {
            List<?> filters;
            int keyguardIndex;
        }
        final FinalizePass pass = new FinalizePass();
        module.hook(filterNotifs).intercept(chain -> {
            final List<?> filters = (List<?>) chain.getArg(2);
            if (filters != finalizeFilters.get(chain.getThisObject())) {
                return chain.proceed();
            }

            // The extension applies only when HyperMusicCoverDate reports its module loaded and
            // quiet hiding is active.
            final boolean keyguardPass = HyperMusicCoverDate.isModuleLoaded()
                    && SystemUiReduceInterruptions.lockQuietHiddenActive();
            // Reset on every finalize pass, including passes that do not extend the filter, so
            // filterReduceQuiet never adds a stale count.
            islandQuietCount = 0;
            if (!keyguardPass) {
                return chain.proceed();
            }
            // With no keyguard filter in the list, pass.filters stays null and the shouldFilterOut
            // hook returns the stock result.
            for (int index = 0; index < filters.size(); index++) {
                if (keyguardFilter.isInstance(filters.get(index))) {
                    pass.filters = filters;
                    pass.keyguardIndex = index;
                    break;
                }
            }
            // Cleared in finally so shouldFilterOut calls outside this pass, or after a pass that
            // threw, keep stock behaviour.
            try {
                return chain.proceed();
            } finally {
                pass.filters = null;
            }
        });
        // Always asks the stock filter first; the extension only ever hides more entries, never
        // fewer.
        module.hook(keyguardFilterOut)
                .setPriority(Integer.MIN_VALUE)
                .intercept(chain -> {
                    // Already hidden entries, calls outside the pass and calls on a different
                    // filter instance return the stock answer unchanged.
                    final boolean standardHidden = Boolean.TRUE.equals(chain.proceed());
                    final List<?> filters = pass.filters;
                    if (standardHidden
                            || filters == null
                            || chain.getThisObject()
                                    != filters.get(pass.keyguardIndex)) {
                        return standardHidden;
                    }
                    final Object entry = chain.getArg(0);
                    final StatusBarNotification statusBarNotification =
                            (StatusBarNotification) sbn.get(entry);
                    // Lockscreen-important notifications stay visible.
                    if (SystemUiReduceInterruptions.isLockScreenImportant(
                            statusBarNotification)) {
                        return false;
                    }
                    // The finalize filters after the keyguard one are asked first; if one of them
                    // would hide the entry anyway, it is hidden without being counted. With
                    // filters [A, keyguard, B, C], keyguardIndex is 1 and B then C are asked.
                    try {
                        for (int index = pass.keyguardIndex + 1;
                                index < filters.size(); index++) {
                            if (Boolean.TRUE.equals(filterOut.invoke(
                                    filters.get(index), entry,
                                    chain.getArg(1)))) {
                                return true;
                            }
                        }
                        // Every hidden entry counts except a group's own summary, so a summary and
                        // two children each hidden here add 2.
                        final Object parent = entryParent.get(attachState.get(entry));
                        if (!groupType.isInstance(parent)
                                || groupSummary.get(parent) != entry) {
                            islandQuietCount++;
                        }
                        // Every non-important entry is hidden in this pass, counted or not.
                        return true;
                    } catch (ReflectiveOperationException
                            | RuntimeException e) {
                        DiagnosticLog.xposed(module, Log.WARN, TAG,
                                "Could not determine island reveal"
                                        + " eligibility", e);
                        // When the check fails the entry is still hidden but not counted.
                        return true;
                    }
                });
    }

    /**
     * Depth-first walk: plain entries are added directly, groups add their summary then each
     * child, bundles add each child; any other entry type adds nothing.
     */
    private void collectPresented(Object entry, Map<String, Long> presented)
            throws IllegalAccessException {
        if (entryType.isInstance(entry)) {
            NotificationPresentation.add(
                    presented, (StatusBarNotification) sbn.get(entry));
        } else if (groupType.isInstance(entry)) {
            final Object summary = groupSummary.get(entry);
            if (summary != null) {
                collectPresented(summary, presented);
            }
            for (Object child : (List<?>) groupChildren.get(entry)) {
                collectPresented(child, presented);
            }
        } else if (bundleChildren.getDeclaringClass().isInstance(entry)) {
            for (Object child : (List<?>) bundleChildren.get(entry)) {
                collectPresented(child, presented);
            }
        }
    }

    /**
     * Pairs a pill's proxy node controller with its seated label view; one per root controller in
     * reducePills.
     */
    private static final class ReducePill {
        Object controller;
        ReduceLockPillView view;
    }

    /**
     * Self-drawn Reduce Interruptions label for the lockscreen.
     */
    static final class ReduceLockPillView extends View
            implements ViewTreeObserver.OnPreDrawListener {
        /**
         * Maps view rectangles between coordinate spaces and tracks the display island. Its bounds
         * rectangle is aliased by placement, so the results of map and mapNativeRow appear there
         * and are overwritten by the next call; each value is read right after the call that
         * produced it.
         */
        private final LockIslandPlacement islands = new LockIslandPlacement();
        private final View header;
        private final String label;
        private final float logoSize;
        private final float iconTextGap;
        private final float padTop;
        private final float padBottom;
        private final RectF placement = islands.bounds;
        /**
         * Measured vertical gap between the media card and the lockscreen DND row; negative means
         * not measured yet, and the fallback then uses 8dp.
         */
        private float cachedOfficialGap = -1f;
        private View mediaHeader;
        /**
         * Cached DND row found by searching the window's view tree; dndMissAt holds the time of
         * the last failed search, or 0 after a hit.
         */
        private View dndSlotRow;
        private long dndMissAt;
        /**
         * Row whose translationX this view changed, so clearRowShift can reset it.
         */
        private View shiftedRow;
        /**
         * After a failed DND search, no new search runs for this many milliseconds.
         */
        private static final long SLOT_RESCAN_MS = 500L;
        /**
         * Copy of this label added to the panel and drawn at the computed position while this
         * view's seat is collapsed. It is made with a null header, so it never registers its own
         * pre-draw listener.
         */
        private ReduceLockPillView floatingLabel;
        /**
         * Position last applied to the floating label; hasShownPos false makes the next placement
         * jump instead of ease.
         */
        private boolean hasShownPos;
        private float shownX;
        private float shownY;
        private long lastDiagAt;
        private final Path logoPath = new Path();
        private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ReduceLockPillView(Context context, View header) {
            super(context);
            this.header = header;
            final float density = context.getResources().getDisplayMetrics().density;
            // The label is the Chinese text when the first configured locale's language is zh,
            // otherwise the English text.
            label = "zh".equals(context.getResources().getConfiguration()
                    .getLocales().get(0).getLanguage())
                    ? "减少干扰" : "Reduce Interruptions";
            // Sizes in pixels: with density 3 the logo is 61.5px, the gap 16.5px, and the top and
            // bottom pads 15px and 24px.
            logoSize = 20.5f * density;
            iconTextGap = 5.5f * density;
            padTop = 5.0f * density;
            padBottom = 8.0f * density;
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 500, false));
            textPaint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 15f,
                    context.getResources().getDisplayMetrics()));
            textPaint.setLetterSpacing(0.01f);
            textPaint.setColor(0xF2FFFFFF);
            textPaint.setShadowLayer(1.6f * density, 0f, 0.6f * density, 0x50000000);
            logoPaint.setColor(textPaint.getColor());
            // Not clickable by default; addReducePill enables clicks only when there are hidden
            // quiet notifications to reveal.
            setClickable(false);
            setFocusable(false);
            setContentDescription(label);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Only the seated view has a header and listens; the floating copy is positioned by
            // its owner.
            if (header != null) {
                getViewTreeObserver().addOnPreDrawListener(this);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            if (header != null) {
                getViewTreeObserver().removeOnPreDrawListener(this);
            }
            // Removing the floating label also uncollapses the seat; the caches are cleared so a
            // reattached view rescans its rows and remeasures the gap.
            removeFloatingLabel();
            // Restore the seat row we may have nudged.
            clearRowShift();
            mediaHeader = null;
            dndSlotRow = null;
            dndMissAt = 0L;
            cachedOfficialGap = -1f;
            super.onDetachedFromWindow();
        }

        @Override
        public boolean onPreDraw() {
            // Returning true always lets the frame draw; this listener only moves views.
            if (!SystemUiReduceInterruptions.lockPillShowing()) {
                removeFloatingLabel();
                return true;
            }
            // The DND row seat wins when usable; otherwise any row shift left from an earlier
            // frame is undone before the fallback.
            if (placeOwnPillOnDndSlot()) {
                return true;
            }
            clearRowShift();
            // Not measured yet, so no position can be computed.
            if (getWidth() == 0) {
                removeFloatingLabel();
                return true;
            }

            // Fallback: float the label from its own seat, clear of the media
            // card, the priority rows and the display island.
            final ViewParent sectionParent = header.getParent();
            // The fallback needs header, section and panel in a chain of parents; any missing link
            // drops the floating label.
            if (!(sectionParent instanceof ViewGroup)) {
                removeFloatingLabel();
                return true;
            }
            final ViewGroup section = (ViewGroup) sectionParent;
            final ViewParent container = section.getParent();
            if (!(container instanceof ViewGroup)) {
                removeFloatingLabel();
                return true;
            }
            final ViewGroup panel = (ViewGroup) container;
            final float logicalWidth = getWidth();
            final float logicalHeight = getHeight();

            // Own bounds in panel coordinates; placement.top is where the seat sits now.
            islands.map(this, panel, 0f, 0f, logicalWidth, logicalHeight);
            float left = placement.left;
            final float top = placement.top;
            float labelTop = top;
            // Opacity follows the header and section, or the media card once one is active.
            float pillAlpha = header.getAlpha() * section.getAlpha();

            // The media card lookup is cached and redone only when it is lost or no longer a child
            // of this section.
            if (mediaHeader == null || mediaHeader.getParent() != section) {
                mediaHeader = null;
                for (int i = 0; i < section.getChildCount(); i++) {
                    final View child = section.getChildAt(i);
                    if (child.getClass().getName().endsWith(".MiuiMediaHeaderView")) {
                        mediaHeader = child;
                        break;
                    }
                }
            }
            // The media card counts only when shown, with some opacity and height, inside a
            // visible section.
            final boolean mediaActive = mediaHeader != null && mediaHeader.isShown()
                    && mediaHeader.getAlpha() > 0f && mediaHeader.getHeight() > 0
                    && section.getAlpha() > 0f;
            float clearTop = 0f;
            float mediaBottom = 0f;
            if (mediaActive) {
                // Centres the label under the media card, with the gap below taken from the
                // measured system gap or 8dp. With the card bottom at 600px and a cached gap of
                // 24px, labelTop is 624.
                islands.map(mediaHeader, panel, 0f, 0f,
                        mediaHeader.getWidth(), mediaHeader.getHeight());
                clearTop = placement.top;
                mediaBottom = placement.bottom;
                left = placement.centerX() - getWidth() / 2f;
                final float gap = cachedOfficialGap >= 0f
                        ? cachedOfficialGap : dp(getContext(), 8);
                labelTop = mediaBottom + gap;
                pillAlpha = mediaHeader.getAlpha() * section.getAlpha();
            }

            // Keep the label above the first visible priority row.
            final SystemUiPrioritySection manager =
                    SystemUiPrioritySection.sInstance;
            final PrioritySectionFrame frame = manager == null
                    ? null : manager.activeFrames.get(section);
            // Infinity when no frame is active, which skips the priority clamp below.
            final float priorityTop = frame == null
                    ? Float.POSITIVE_INFINITY
                    : frame.firstVisiblePriorityTop();
            if (Float.isFinite(priorityTop) && header.isShown()) {
                // Maps the top line of the first visible priority row into the panel and keeps the
                // label's text, which ends padBottom above its bottom edge, 4dp above that row.
                // With density 3, row top 900, height 90 and padBottom 24, labelTop is at most 822
                // and the text ends at 888.
                islands.map(section, panel, 0f, priorityTop, section.getWidth(), priorityTop);
                final float belowPriority = placement.top
                        - dp(getContext(), 4) - getHeight() + padBottom;
                labelTop = Math.min(labelTop, belowPriority);
            }
            // If that clamp pushed the label into the media card, it sits above the card with the
            // same 4dp clearance; a shown position reaching below the card's top is dropped so the
            // label jumps rather than sliding through the card.
            if (mediaActive && labelTop < mediaBottom) {
                // No room below the media card: sit above it instead.
                final float clearBelow = clearTop
                        - dp(getContext(), 4) - getHeight() + padBottom;
                labelTop = clearBelow;
                if (hasShownPos && shownY + getHeight() - padBottom > clearTop) {
                    hasShownPos = false;
                }
            }
            // Keep clear of the display island.
            final float safeTop = islands.safeTop(
                    panel, left, left + getWidth(), labelTop, getHeight());
            // A safe top above the requested one means the label had to move clear of the island;
            // easing restarts from the new spot.
            if (safeTop < labelTop) {
                hasShownPos = false;
            }

            // With no media card and no upward move of more than half a pixel, the seated view is
            // already in place and the floating copy is dropped; otherwise the floating copy is
            // shown at unit scale.
            if (!mediaActive && !(safeTop < top - 0.5f)) {
                // Nothing pushes the label away from its own seat.
                removeFloatingLabel();
            } else {
                showFloatingLabel(panel, left, safeTop, pillAlpha, 1f, 1f);
                // Diagnostics run last because diagDump remaps and overwrites placement.
                if (mediaActive && diagDue()) {
                    diagDump("belowMedia", null, mediaHeader, panel,
                            left, safeTop, -1f);
                }
            }
            return true;
        }

        /**
         * Matched by a fragment of the class name, as the row type is not loaded by name.
         */
        private static boolean isDndRow(View view) {
            return view.getClass().getName().contains("NotificationNumState");
        }

        /**
         * Places the label on the lockscreen Do Not Disturb row when one is
         * visible; returns false when the fallback placement should be used.
         */
        private boolean placeOwnPillOnDndSlot() {
            final ViewParent headerParent = header.getParent();
            if (!(headerParent instanceof ViewGroup)) {
                return false;
            }
            final ViewGroup section = (ViewGroup) headerParent;
            final ViewParent container = section.getParent();
            if (!(container instanceof ViewGroup)) {
                return false;
            }
            final ViewGroup panel = (ViewGroup) container;
            // An unmeasured label cannot be seated.
            if (getWidth() == 0 || getHeight() == 0) {
                return false;
            }
            // Row instance recorded by SystemUiReduceInterruptions; usable only when shown, with
            // height, in the panel's window, and with width unless a display island is present,
            // where the row may report zero width.
            final View rememberedSlot =
                    SystemUiReduceInterruptions.keyguardZenRowInstance();
            final boolean floating = LockIslandPlacement.hasIsland(panel);
            final boolean zenRowLive = rememberedSlot != null
                    && rememberedSlot.isShown()
                    && (rememberedSlot.getWidth() > 0 || floating)
                    && rememberedSlot.getHeight() > 0
                    && rememberedSlot.getWindowToken() != null
                    && rememberedSlot.getWindowToken().equals(
                    panel.getWindowToken());
            // Without the remembered row, a cached row from an earlier search is reused only while
            // attached, shown, sized and under the same root as this view.
            View slot = zenRowLive ? rememberedSlot : null;
            if (slot == null) {
                View subtreeRoot = this;
                while (subtreeRoot.getParent() instanceof View) {
                    subtreeRoot = (View) subtreeRoot.getParent();
                }
                slot = dndSlotRow;
                if (slot == null || !slot.isAttachedToWindow() || !slot.isShown()
                        || (slot.getWidth() <= 0 && !floating)
                        || slot.getHeight() <= 0
                        || !isDescendantOf(slot, subtreeRoot)) {
                    final long now = SystemClock.uptimeMillis();
                    // Within SLOT_RESCAN_MS of a failed search no rescan runs, and the fallback is
                    // used.
                    if (dndMissAt != 0L && now - dndMissAt < SLOT_RESCAN_MS) {
                        return false;
                    }
                    slot = findDndSlot(subtreeRoot, floating);
                    dndSlotRow = slot;
                    // A hit clears the miss time; a miss records it to throttle the next search.
                    dndMissAt = slot != null ? 0L : now;
                }
            }
            if (slot == null) {
                return false;
            }
            final ViewParent slotParent = slot.getParent();
            if (!(slotParent instanceof ViewGroup)) {
                return false;
            }
            final ViewGroup parent = (ViewGroup) slotParent;
            // Slot bounds in its parent's coordinates; a label centred on the row would be centred
            // on slotCentreY.
            islands.mapNativeRow(slot, parent);
            final float slotCentreY = placement.centerY();

            // If a label centred on the row would overlap the shown media card vertically,
            // counting only the text band between padTop and padBottom, the fallback placement is
            // used. Otherwise the row is remapped, because the card mapping overwrote placement.
            final View mediaCard = findMediaCard(section);
            if (mediaCard != null && mediaCard.isShown()
                    && mediaCard.getAlpha() > 0f
                    && mediaCard.getHeight() > 0) {
                islands.map(mediaCard, parent, 0f, 0f,
                        mediaCard.getWidth(), mediaCard.getHeight());
                final float officialLabelTop = slotCentreY - getHeight() / 2f;
                if (officialLabelTop + getHeight() - padBottom > placement.top
                        && officialLabelTop + padTop < placement.bottom) {
                    return false;
                }
                islands.mapNativeRow(slot, parent);
            }

            final SystemUiPrioritySection manager =
                    SystemUiPrioritySection.sInstance;
            final PrioritySectionFrame frame = manager == null
                    ? null : manager.activeFrames.get(section);
            // Tests a band of the label's height plus 4dp each side around the row centre, mapped
            // into section coordinates, against visible priority rows; any overlap falls back.
            if (frame != null) {
                final float centreY = placement.centerY();
                final float vertical = getHeight() / 2f
                        + dp(getContext(), 4);
                islands.map(parent, section,
                        placement.left, centreY - vertical,
                        placement.right, centreY + vertical);
                if (frame.overlapsVisiblePriorityRow(
                        placement.top, placement.bottom)) {
                    return false;
                }
                islands.mapNativeRow(slot, parent);
            }

            // Zen text, divider and count views of the DND row, each possibly null.
            final View[] trio = KeyguardZenRow.findTrio(slot);
            final View zenText = trio[0];
            final View divider = trio[1];
            final View collapseTarget = trio[2];
            float seatX;
            float zenToCountGap;
            float dividerNudge;
            String diagBranch;
            boolean shiftRow;

            // The label is seated inside the row only when the row is the live remembered one, the
            // collapse hook is in place, and the count view is visible with non-empty text.
            if (zenRowLive
                    && KeyguardZenRow.isCollapseHookInstalled()
                    && collapseTarget != null
                    && collapseTarget.isShown()
                    && collapseTarget.getWidth() > 0
                    && collapseTarget.getAlpha() > 0f
                    && collapseTarget.getTransitionAlpha() > 0f
                    && (!(collapseTarget instanceof TextView)
                    || ((TextView) collapseTarget).length() > 0)) {
                // The count view's own horizontal shift is cleared so offsets below are measured
                // from its layout position.
                if (collapseTarget.getTranslationX() != 0f) {
                    collapseTarget.setTranslationX(0f);
                }
                // With a visible divider, the row moves right by half the label width plus 0.9dp
                // and the label ends at the divider's left edge. With density 3 and a 300px label,
                // the row shifts 152.7px.
                if (divider != null && divider.isShown()
                        && divider.getWidth() > 0) {
                    // Seat the label on the visible divider.
                    zenToCountGap = 0f;
                    dividerNudge = getResources().getDisplayMetrics()
                            .density * 0.9f;
                    slot.setTranslationX((getWidth() + zenToCountGap) / 2f + dividerNudge);
                    shiftedRow = slot;
                    islands.mapNativeRow(slot, parent);
                    seatX = placement.left
                            + divider.getLeft() - getWidth() - zenToCountGap;
                } else {
                    // Without the divider, use the gap between the Zen text and the count.
                    float gap = dp(getContext(), 20);
                    // The gap between zen text and count is measured when positive, else 20dp. The
                    // row moves right by half of label width plus gap, and the label ends one gap
                    // before the count: a 300px label with a 60px gap shifts the row 180px and
                    // starts 360px left of the count.
                    if (zenText != null && zenText.isShown()) {
                        final float measured = collapseTarget.getLeft()
                                - zenText.getRight();
                        if (measured > 0f) {
                            gap = measured;
                        }
                    }
                    zenToCountGap = gap;
                    dividerNudge = 0f;
                    slot.setTranslationX((getWidth() + zenToCountGap) / 2f);
                    shiftedRow = slot;
                    islands.mapNativeRow(slot, parent);
                    seatX = placement.left
                            + collapseTarget.getLeft() - getWidth() - zenToCountGap;
                }
                diagBranch = "zenSeat";
                shiftRow = true;
            } else {
                diagBranch = "slotCentre";
                // No seat inside the row: any earlier shift is undone and the label is centred
                // over the row, or, without a count view, placed 8dp left of the row's first
                // visible content.
                clearRowShift();
                islands.mapNativeRow(slot, parent);
                if (collapseTarget != null) {
                    seatX = placement.centerX() - getWidth() / 2f;
                } else {
                    final float contentLeft = slot instanceof ViewGroup
                            ? firstVisibleContentLeft((ViewGroup) slot) : -1f;
                    if (contentLeft >= 0f) {
                        // Sit left of the row's visible content.
                        seatX = placement.left + contentLeft - getWidth() - dp(getContext(), 8);
                        diagBranch = "contentLeft";
                    } else {
                        seatX = placement.centerX() - getWidth() / 2f;
                    }
                }
                shiftRow = false;
                zenToCountGap = -1f;
                dividerNudge = 0f;
            }
            // The seat never starts less than 12dp from the parent's left edge.
            seatX = Math.max(seatX, dp(getContext(), 12));
            // Vertically centred on the row.
            final float seatY = placement.centerY() - getHeight() / 2f;
            // For a shifted row the island check spans to the row's right edge, since label and
            // row move together.
            float seatRight = getWidth() + seatX;
            if (shiftRow) {
                seatRight = Math.max(seatRight, placement.right);
            }
            // Remember the gap the system leaves between the row and the media card.
            if (cachedOfficialGap < 0f && zenRowLive && slot.isShown()) {
                // Measures once, from a live row: rowTop is the row's mapped top, the card's
                // bottom edge is mapped as a zero-height line, and a non-negative difference
                // becomes the cached gap for the fallback.
                for (int i = 0; i < section.getChildCount(); i++) {
                    final View candidate = section.getChildAt(i);
                    if (candidate.getClass().getName().endsWith(".MiuiMediaHeaderView")
                            && candidate.isShown()
                            && candidate.getHeight() > 0
                            && candidate.getAlpha() > 0f) {
                        final float rowTop = placement.top;
                        islands.map(candidate, parent, 0f, candidate.getHeight(),
                                candidate.getWidth(), candidate.getHeight());
                        final float deviceGap = rowTop - placement.bottom;
                        if (deviceGap >= 0f) {
                            cachedOfficialGap = deviceGap;
                        }
                        break;
                    }
                }
            }
            // A safe top above the seat means the label was moved up to clear the island, so
            // easing restarts.
            final float safeTop = islands.safeTop(
                    parent, seatX, seatRight, seatY, getHeight());
            if (safeTop < seatY) {
                hasShownPos = false;
            }
            // The floating copy takes the seat's size in the panel: scale is the mapped size over
            // the view's own size, so a mapped width of 270 for a 300px label gives scaleX 0.9.
            islands.map(parent, panel, seatX, safeTop,
                    seatX + getWidth(), safeTop + getHeight());
            showFloatingLabel(panel, placement.left, placement.top,
                    header.getAlpha() * section.getAlpha() * slot.getTransitionAlpha(),
                    placement.width() / getWidth(),
                    placement.height() / getHeight());
            // A shifted row is moved by the same vertical offset as the seat, an unshifted row by
            // zero. The horizontal shift is then applied again and recorded for clearRowShift.
            islands.lift(slot, parent, shiftRow ? safeTop - seatY : 0f);
            if (shiftRow) {
                slot.setTranslationX((getWidth() + zenToCountGap) / 2f + dividerNudge);
                shiftedRow = slot;
            }
            // Last, because diagDump overwrites placement.
            if (diagDue()) {
                diagDump(diagBranch, slot, findMediaCard(section), parent,
                        seatX, safeTop, zenToCountGap);
            }
            return true;
        }

        private static final long DIAG_INTERVAL_MS = 2000L;

        /**
         * Throttles diagnostics to one dump every two seconds, and only when
         * KeyguardZenRow.TRACE_LAYOUT is set.
         */
        private boolean diagDue() {
            if (!KeyguardZenRow.TRACE_LAYOUT) {
                return false;
            }
            final long now = SystemClock.uptimeMillis();
            if (now - lastDiagAt < DIAG_INTERVAL_MS) {
                return false;
            }
            lastDiagAt = now;
            return true;
        }

        /**
         * First child whose class name ends with the media header suffix, or null.
         */
        private static View findMediaCard(ViewGroup section) {
            for (int i = 0; i < section.getChildCount(); i++) {
                final View child = section.getChildAt(i);
                if (child.getClass().getName().endsWith(".MiuiMediaHeaderView")) {
                    return child;
                }
            }
            return null;
        }

        private static String visName(View child) {
            switch (child.getVisibility()) {
                case View.VISIBLE: return "V";
                case View.INVISIBLE: return "I";
                case View.GONE: return "G";
                default: return String.valueOf(child.getVisibility());
            }
        }

        private static String formatFloat(float value) {
            return String.format(Locale.ROOT, "%.2f", value);
        }

        /**
         * Builds one log line describing the row, its three parts, the label seat and the media
         * card. It remaps views through islands, so callers run it after they have finished
         * reading placement.
         */
        private void diagDump(
                String branch, View slot, View mediaCard, ViewGroup panel,
                float seatX, float seatY, float zenToCountGap) {
            final StringBuilder out = new StringBuilder(640);
            out.append("[ReduceRowDiag] branch=").append(branch);
            if (slot != null) {
                out.append(" row=").append(slot.getClass().getName())
                        .append('|').append(slot.getWidth())
                        .append('x').append(slot.getHeight())
                        .append("|shown=").append(slot.isShown());
                islands.map(slot, panel, 0f, 0f,
                        slot.getWidth(), slot.getHeight());
                out.append(" rowTop=").append(Math.round(placement.top))
                        .append(" rowBottom=").append(Math.round(placement.bottom))
                        .append(" rowAbsLR=").append(Math.round(placement.left))
                        .append('/').append(Math.round(placement.right))
                        .append(" rowTransX=").append(Math.round(slot.getTranslationX()))
                        .append(" transA=").append(formatFloat(slot.getTransitionAlpha()));
                final Class<?> slotType = slot.getClass();
                final Class<?> superType = slotType.getSuperclass();
                out.append(" super=").append(superType == null
                                ? "?" : superType.getSimpleName())
                        .append("|isLinear=").append(slot instanceof LinearLayout)
                        .append("|childCount=").append(slot instanceof ViewGroup
                                ? ((ViewGroup) slot).getChildCount() : -1);
                final String[] roles = {"zen", "divider", "count"};
                final View[] trio = KeyguardZenRow.findTrio(slot);
                for (int i = 0; i < trio.length; i++) {
                    out.append(' ').append(roles[i]).append('=');
                    if (trio[i] == null) {
                        out.append("null");
                        continue;
                    }
                    out.append(trio[i].getClass().getSimpleName())
                            .append('|').append(visName(trio[i]))
                            .append("|shown=").append(trio[i].isShown())
                            .append("|left=").append(trio[i].getLeft())
                            .append("|w=").append(trio[i].getWidth());
                    if (i == 1) {
                        out.append("|alpha=").append(formatFloat(trio[i].getAlpha()))
                                .append(" scale=").append(formatFloat(trio[i].getScaleX()));
                    }
                    if (trio[i] instanceof TextView) {
                        final TextView text = (TextView) trio[i];
                        out.append("|text=").append(text.getText());
                        if (i == 1) {
                            out.append('|').append(KeyguardZenRow.textMetrics(text));
                        }
                        if (i == 2) {
                            out.append("|scrollX=").append(text.getScrollX())
                                    .append("|ellipsize=").append(text.getEllipsize())
                                    .append("|textSizePx=")
                                    .append(Math.round(text.getTextSize()))
                                    .append("|padLR=").append(text.getPaddingLeft())
                                    .append('/').append(text.getPaddingRight());
                        }
                    }
                }
                if (trio[2] != null) {
                    islands.map(trio[2], panel, 0f, 0f,
                            trio[2].getWidth(), trio[2].getHeight());
                    out.append(" countAbsLR=").append(Math.round(placement.left))
                            .append('/').append(Math.round(placement.right));
                }
            } else {
                out.append(" row=null");
            }
            out.append(" pill=").append(Math.round(seatX)).append(',')
                    .append(Math.round(seatY)).append(' ')
                    .append(getWidth()).append('x').append(getHeight())
                    .append(" gap=").append(Math.round(zenToCountGap))
                    .append(" shownXY=").append(String.format(
                            Locale.ROOT, "%.1f,%.1f", shownX, shownY));
            if (mediaCard != null) {
                islands.map(mediaCard, panel, 0f, 0f,
                        mediaCard.getWidth(), mediaCard.getHeight());
                out.append(" mediaTop=").append(Math.round(placement.top))
                        .append(" mediaBottom=")
                        .append(Math.round(placement.bottom))
                        .append(" mediaShown=").append(mediaCard.isShown());
            } else {
                out.append(" media=absent");
            }
            out.append(" cachedGap=").append(Math.round(cachedOfficialGap));
            DiagnosticLog.i(TAG, out.toString());
        }

        /**
         * Strict ancestry: a view is not its own descendant, and the walk stops at the first
         * parent that is not a View.
         */
        private static boolean isDescendantOf(View view, View ancestor) {
            View current = view;
            while (current.getParent() instanceof View) {
                current = (View) current.getParent();
                if (current == ancestor) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Finds the first visible Do Not Disturb row under the given view. With
         * a display island the row may report no width.
         */
        private static View findDndSlot(View container, boolean floating) {
            // Depth-first, first match in child order. A DND row that is hidden or unsized ends
            // that branch with null, and its children are not searched.
            if (container == null) {
                return null;
            }
            if (isDndRow(container)) {
                return container.isShown()
                        && (container.getWidth() > 0 || floating)
                        && container.getHeight() > 0 ? container : null;
            }
            if (container instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) container;
                for (int i = 0; i < group.getChildCount(); i++) {
                    final View found = findDndSlot(group.getChildAt(i), floating);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /**
         * Leftmost edge of any visible descendant, in the group's coordinates;
         * -1 when nothing is visible.
         */
        private static float firstVisibleContentLeft(ViewGroup group) {
            return firstVisibleContentLeft(group, 0f);
        }

        /**
         * Recursive helper; originLeft is the group's offset in the root row.
         */
        private static float firstVisibleContentLeft(ViewGroup group, float originLeft) {
            // Hidden or zero-width children and their subtrees are skipped. Each left edge adds
            // its ancestors' offsets and subtracts their scroll, so a child at 40 holding a view
            // at 10 reports 50, and the minimum is 40.
            float earliest = Float.POSITIVE_INFINITY;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View child = group.getChildAt(i);
                if (!child.isShown() || child.getWidth() <= 0) {
                    continue;
                }
                final float left = originLeft + child.getLeft() - group.getScrollX();
                earliest = Math.min(earliest, left);
                if (child instanceof ViewGroup) {
                    final float nested = firstVisibleContentLeft(
                            (ViewGroup) child, left);
                    if (nested >= 0f) {
                        earliest = Math.min(earliest, nested);
                    }
                }
            }
            // -1 marks nothing visible, which callers test with contentLeft >= 0.
            return Float.isInfinite(earliest) ? -1f : earliest;
        }

        /**
         * Shows a floating copy of the label in the panel, easing it towards
         * the target position, and hides this view's own seat.
         */
        private void showFloatingLabel(
                ViewGroup panel, float x, float y, float alpha,
                float scaleX, float scaleY) {
            // A new copy is made when none exists or the panel changed; its pivot at the top-left
            // keeps scaling anchored to the given x and y.
            if (floatingLabel == null || floatingLabel.getParent() != panel) {
                removeFloatingLabel();
                floatingLabel = new ReduceLockPillView(getContext(), null);
                floatingLabel.setPivotX(0f);
                floatingLabel.setPivotY(0f);
                // Clicks on the copy run this view's click listener.
                floatingLabel.setOnClickListener(view -> performClick());
                // Added at this view's current width and height, so both draw the same content
                // size.
                panel.addView(floatingLabel, getWidth(), getHeight());
            }
            // Jumps to the target on first show or whenever scale is not 1 or has changed;
            // otherwise moves 30% of the remaining distance per call. From 100 to 200 the steps
            // are 130, 151 and 165.7, snapping once within half a pixel.
            if (!hasShownPos || scaleX != 1f || scaleY != 1f
                    || floatingLabel.getScaleX() != scaleX
                    || floatingLabel.getScaleY() != scaleY) {
                shownX = x;
                shownY = y;
                hasShownPos = true;
            } else {
                shownX += (x - shownX) * 0.3f;
                shownY += (y - shownY) * 0.3f;
                if (Math.abs(x - shownX) < 0.5f && Math.abs(y - shownY) < 0.5f) {
                    shownX = x;
                    shownY = y;
                } else {
                    // Requests another frame so the next pre-draw pass continues the easing.
                    floatingLabel.postInvalidateOnAnimation();
                }
            }
            floatingLabel.setX(shownX);
            floatingLabel.setY(shownY);
            floatingLabel.setScaleX(scaleX);
            floatingLabel.setScaleY(scaleY);
            floatingLabel.setAlpha(alpha);
            // The copy is clickable exactly when this view is.
            floatingLabel.setClickable(isClickable());
            // The seat is hidden while the copy shows.
            setSeatCollapsed(true);
        }

        private void setSeatCollapsed(boolean collapsed) {
            // The view itself becomes invisible; only a seated view, which has a header, also sets
            // its anchor parent gone, and both are restored on uncollapse.
            final int viewVisibility = collapsed
                    ? View.INVISIBLE : View.VISIBLE;
            if (getVisibility() != viewVisibility) {
                setVisibility(viewVisibility);
            }
            if (header != null && getParent() instanceof ViewGroup) {
                final ViewGroup parent = (ViewGroup) getParent();
                final int headerVisibility = collapsed
                        ? View.GONE : View.VISIBLE;
                if (parent.getVisibility() != headerVisibility) {
                    parent.setVisibility(headerVisibility);
                }
            }
        }

        private void removeFloatingLabel() {
            if (floatingLabel != null
                    && floatingLabel.getParent() instanceof ViewGroup) {
                ((ViewGroup) floatingLabel.getParent()).removeView(floatingLabel);
            }
            floatingLabel = null;
            // A later show starts by jumping to its target.
            hasShownPos = false;
            setSeatCollapsed(false);
            clearRowShift();
        }

        /** Undoes the lift and horizontal shifts applied to native rows. */
        private void clearRowShift() {
            // Undoes the island lift and any horizontal shift, including one on the cached DND row
            // that shiftedRow no longer names.
            islands.clearLift();
            if (shiftedRow != null && shiftedRow.getTranslationX() != 0f) {
                shiftedRow.setTranslationX(0f);
            }
            shiftedRow = null;
            if (dndSlotRow != null && dndSlotRow.getTranslationX() != 0f) {
                dndSlotRow.setTranslationX(0f);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is logo, gap and text plus horizontal padding; height is the taller of logo
            // and text between padTop and padBottom, plus vertical padding.
            final Paint.FontMetrics metrics = textPaint.getFontMetrics();
            final float textHeight = metrics.descent - metrics.ascent;
            final float contentWidth = logoSize + iconTextGap + textPaint.measureText(label);
            final float contentHeight = getPaddingTop() + padTop
                    + Math.max(logoSize, textHeight) + padBottom + getPaddingBottom();
            setMeasuredDimension(
                    resolveSize(Math.round(contentWidth) + getPaddingLeft() + getPaddingRight(),
                            widthMeasureSpec),
                    resolveSize(Math.round(contentHeight), heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Centre of the band between the top and bottom pads, so content sits a little above
            // the view's middle because padBottom exceeds padTop.
            final float centreY = (getPaddingTop() + padTop
                    + getHeight() - getPaddingBottom() - padBottom) * 0.5f;
            final float left = getPaddingLeft();
            ReduceInterruptions.drawAppleIntelMono(canvas, left, centreY - logoSize * 0.5f,
                    logoSize, logoPaint, 1.78f, logoPath);
            // A baseline offset by half of ascent plus descent centres the text's glyph box on
            // centreY.
            canvas.drawText(label, left + logoSize + iconTextGap,
                    centreY - (metrics.ascent + metrics.descent) * 0.5f, textPaint);
        }
    }

    /**
     * Immutable triple of the footer's proxy node controller, header view and frame, built once
     * per root controller in headerFor; equality compares all three.
     */
    private static final class PriorityPresentation extends RecordTag {
        private final Object controller;
        private final View header;
        private final PrioritySectionFrame frame;

        private PriorityPresentation(
                Object controller, View header, PrioritySectionFrame frame) {
            this.controller = controller;
            this.header = header;
            this.frame = frame;
        }

        public Object controller() {
            return controller;
        }

        @Override
        public final boolean equals(Object o) {
            return fieldsEqual(o);
        }

        public PrioritySectionFrame frame() {
            return frame;
        }

        @Override
        public final int hashCode() {
            return RecordMethods.hash(controller, header, frame);
        }

        public View header() {
            return header;
        }

        @Override
        public final String toString() {
            return RecordMethods.describe(fieldValues(), PriorityPresentation.class, "controller;header;frame");
        }

        private boolean fieldsEqual(Object o) {
            if (o instanceof PriorityPresentation) {
                PriorityPresentation priorityPresentation = (PriorityPresentation) o;
                if (Objects.equals(this.controller, priorityPresentation.controller) && Objects.equals(this.header, priorityPresentation.header) && Objects.equals(this.frame, priorityPresentation.frame)) {
                    return true;
                }
            }
            return false;
        }

        private Object[] fieldValues() {
            return new Object[]{this.controller, this.header, this.frame};
        }
    }

    /**
     * Footer closing the priority section: a thin divider across the card, an icon and a label,
     * with an optional highlight pass over the icon.
     */
    static final class PriorityFooterView extends View {
        /**
         * Sizes in dp; with density 3 the footer is 120px tall and the content inset 48px.
         */
        private static final float FOOTER_HEIGHT_DP = 40.0f;
        private static final float ICON_SIZE_DP = 15.8f;
        private static final float ICON_TEXT_GAP_DP = 6.5f;
        private static final float CONTENT_INSET_DP = 16.0f;
        private final String label;
        private final float density;
        private final float footerHeightPx;
        private final float contentInsetPx;
        private final float iconSizePx;
        private final float iconTextGapPx;
        private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint iconGlintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path iconPath = new Path();
        private boolean darkAppearance = true;
        private boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        /**
         * Card span in this view's coordinates; NaN means no span was set and the full width is
         * used.
         */
        private float cardLocalLeft = Float.NaN;
        private float cardLocalRight = Float.NaN;
        /**
         * Highlight strength; values at or below 0.01 draw no highlight.
         */
        private float shimmerBoost;

        PriorityFooterView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            final String configuredLanguage =
                    context.getResources()
                            .getConfiguration()
                            .getLocales()
                            .get(0)
                            .getLanguage();
            label = "zh".equals(configuredLanguage)
                    ? "重要通知" : "Priority Notifications";
            footerHeightPx = FOOTER_HEIGHT_DP * density;
            contentInsetPx = CONTENT_INSET_DP * density;
            iconSizePx = ICON_SIZE_DP * density;
            iconTextGapPx = ICON_TEXT_GAP_DP * density;

            dividerPaint.setStyle(Paint.Style.STROKE);
            dividerPaint.setStrokeCap(Paint.Cap.BUTT);
            dividerPaint.setStrokeWidth(Math.max(1f, density * 0.7f));
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 500, false));
            textPaint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 13.2f,
                    context.getResources().getDisplayMetrics()));
            textPaint.setLetterSpacing(0.01f);
            setContentDescription(label);
            setAccessibilityHeading(true);
            setClickable(false);
            setFocusable(false);
            applyInkStyle();
        }

        void setCardHorizontalSpan(float localLeft, float localRight) {
            // Changes under half a pixel on both edges are ignored to avoid redraws. The first
            // call always stores, since every comparison with the initial NaN is false.
            if (Math.abs(cardLocalLeft - localLeft) < 0.5f
                    && Math.abs(cardLocalRight - localRight) < 0.5f) {
                return;
            }
            cardLocalLeft = localLeft;
            cardLocalRight = localRight;
            invalidate();
        }

        void setDarkAppearance(boolean enabled) {
            if (darkAppearance == enabled) {
                return;
            }
            darkAppearance = enabled;
            applyInkStyle();
            invalidate();
        }

        void setXiaoAiStyle(boolean enabled) {
            if (xiaoAiStyle == enabled) {
                return;
            }
            xiaoAiStyle = enabled;
            invalidate();
        }

        void setShimmer(float position, float boost) {
            // Only the boost is stored, and the view redraws only when it changes.
            if (shimmerBoost == boost) {
                return;
            }
            shimmerBoost = boost;
            invalidate();
        }

        /**
         * Light ink on a dark appearance and dark ink on a light one; the divider is fainter than
         * icon and text.
         */
        private void applyInkStyle() {
            if (darkAppearance) {
                dividerPaint.setColor(0x36FFFFFF);
                iconPaint.setColor(0xDCFFFFFF);
                textPaint.setColor(0xDCFFFFFF);
            } else {
                dividerPaint.setColor(0x1E000000);
                iconPaint.setColor(0xA6000000);
                textPaint.setColor(0xA6000000);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An unspecified width measures the content itself; otherwise the offered width is
            // taken. Height is always the fixed footer height.
            final int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? Math.round(contentInsetPx * 2f + iconSizePx + iconTextGapPx
                    + textPaint.measureText(label))
                    : MeasureSpec.getSize(widthMeasureSpec);
            final int height = Math.round(footerHeightPx);
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                    resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float footerWidth = getWidth();
            final float footerHeight = getHeight();
            if (footerWidth <= 0f || footerHeight <= 0f) {
                return;
            }

            final float resolvedLeft = Float.isNaN(cardLocalLeft) ? 0f : cardLocalLeft;
            final float resolvedRight = Float.isNaN(cardLocalRight) ? footerWidth : cardLocalRight;
            final float availableCardWidth = resolvedRight - resolvedLeft;
            // When the card span cannot hold both insets and the icon, the full view width is used
            // instead. With density 3 the threshold is 48 + 48 + 47.4 = 143.4px.
            final boolean fixedContent =
                    availableCardWidth < contentInsetPx * 2f + iconSizePx;
            final float cardLeft = fixedContent ? 0f : resolvedLeft;
            final float cardRight = fixedContent ? footerWidth : resolvedRight;
            final float left = cardLeft + contentInsetPx;
            final float right = cardRight - contentInsetPx;
            // The divider runs along the top edge, half a dp down and at least half a pixel.
            final float dividerY = Math.max(0.5f, density * 0.5f);
            canvas.drawLine(left, dividerY, right, dividerY, dividerPaint);

            final boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // Centre of the area below the divider, raised by half a dp.
            final float contentCenterY = dividerY + (footerHeight - dividerY) * 0.5f
                    - density * 0.5f;
            final float textWidth = textPaint.measureText(label);
            // In right-to-left layouts the icon hugs the right inset and the text ends one gap
            // before it.
            final float iconLeft = rtl ? right - iconSizePx : left;
            final float textLeft = rtl
                    ? iconLeft - iconTextGapPx - textWidth
                    : iconLeft + iconSizePx + iconTextGapPx;
            ReduceInterruptions.drawAppleIntelMono(
                    canvas, iconLeft, contentCenterY - iconSizePx * 0.5f, iconSizePx,
                    iconPaint, 1.85f, iconPath);

            // The highlight is two extra icon passes, a tinted glint then a white core. Alpha
            // scales with the boost and caps at 255; on a dark appearance a boost of 0.5 gives 70
            // and 55.
            if (shimmerBoost > 0.01f) {
                final int highlight = xiaoAiStyle
                        ? darkAppearance ? 0xFFFFB28A : 0xFFE53882
                        : darkAppearance ? 0xFF8BEAFF : 0xFF3D8BFF;
                final int outerAlpha = Math.min(255,
                        Math.round(shimmerBoost
                                * (darkAppearance ? 140f : 115f)));
                // The computed alpha replaces the highlight colour's own alpha byte.
                iconGlintPaint.setColor((outerAlpha << 24) | (highlight & 0x00FFFFFF));
                ReduceInterruptions.drawAppleIntelMono(
                        canvas, iconLeft, contentCenterY - iconSizePx * 0.5f,
                        iconSizePx, iconGlintPaint, 2.05f, iconPath);
                final int coreAlpha = Math.min(255,
                        Math.round(shimmerBoost
                                * (darkAppearance ? 110f : 60f)));
                if (coreAlpha > 0) {
                    iconGlintPaint.setColor(Color.argb(coreAlpha, 255, 255, 255));
                    ReduceInterruptions.drawAppleIntelMono(
                            canvas, iconLeft, contentCenterY - iconSizePx * 0.5f,
                            iconSizePx, iconGlintPaint, 1.55f, iconPath);
                }
            }

            final Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // A baseline offset by half of ascent plus descent centres the text on the icon's
            // centre line.
            final float textBaseline = contentCenterY
                    - (metrics.ascent + metrics.descent) * 0.5f;
            canvas.drawText(label, textLeft, textBaseline, textPaint);
        }
    }

    static void install(ModuleMain module, ClassLoader classLoader) {
        // Any exception from the constructor is logged and not rethrown.
        try {
            new SystemUiPrioritySection(module, classLoader);
            DiagnosticLog.xposed(module, Log.INFO, TAG,
                    "Hooked priority section for lockscreen and notification shade");
        } catch (Exception e) {
            DiagnosticLog.xposed(module, Log.ERROR, TAG,
                    "Failed to hook priority section", e);
        }
    }

    /**
     * Adds a second instance of the coordinator's promoter class to each pipeline, lifting
     * ungrouped priority notifications to the top level, and keeps priority entries out of
     * bundles.
     */
    private void hookPromotion(ModuleMain module, ClassLoader classLoader) throws Exception {
        Class<?> miuiCoordinator = classLoader.loadClass(
                COORDINATOR + "MiuiNotifCoordinator");
        Class<?> removedPromoter = classLoader.loadClass(
                miuiCoordinator.getName() + "$notifPromoter$1");
        Class<?> pipeline = classLoader.loadClass(
                COLLECTION + "NotifPipeline");
        Class<?> listEntry = classLoader.loadClass(
                COLLECTION + "ListEntry");
        Class<?> bundler = classLoader.loadClass(
                COORDINATOR + "BundleCoordinator$bundler$1");

        // The promoter constructor takes the coordinator; each new instance is renamed to LABEL.
        final Constructor<?> newPromoter =
                removedPromoter.getDeclaredConstructor(miuiCoordinator);
        newPromoter.setAccessible(true);
        final Field promoterName = requireField(removedPromoter, "mName");

        Method attach = requireMethod(
                miuiCoordinator, "attach", pipeline);
        Method addPromoter = requireMethod(
                pipeline, "addPromoter", removedPromoter.getSuperclass());
        Method shouldPromote = requireMethod(
                removedPromoter, "shouldPromoteToTopLevel", entryType);
        Method getBundleIdOrNull = requireMethod(
                bundler, "getBundleIdOrNull", listEntry);

        // Only registered priority promoters answer with shouldPromote; the stock promoter is
        // untouched.
        module.hook(shouldPromote).intercept(chain -> {
            if (promoters.contains(chain.getThisObject())) {
                return shouldPromote(chain.getArg(0));
            }
            return chain.proceed();
        });
        // Runs after the coordinator's own attach and adds one more promoter to the pipeline
        // argument per attach call.
        module.hook(attach).intercept(chain -> {
            final Object result = chain.proceed();
            try {
                final Object promoter = newPromoter.newInstance(chain.getThisObject());
                promoterName.set(promoter, LABEL);
                promoters.add(promoter);
                addPromoter.invoke(chain.getArg(0), promoter);
            } catch (ReflectiveOperationException e) {
                DiagnosticLog.xposed(module, Log.WARN, TAG,
                        "Failed to register priority notification promoter", e);
            }
            return result;
        });
        // A non-null bundle id is cleared for priority entries and for groups with any priority
        // child, so they stay out of bundles; entries with no bundle are unaffected.
        module.hook(getBundleIdOrNull).intercept(chain -> {
            final Object bundle = chain.proceed();
            if (bundle == null) {
                return null;
            }

            final Object entry = chain.getArg(0);
            if (isPriorityEntry(entry)) {
                return null;
            }
            if (groupType.isInstance(entry)) {
                for (Object child : (List<?>) groupChildren.get(entry)) {
                    if (isPriorityEntry(child)) {
                        return null;
                    }
                }
            }
            return bundle;
        });
    }

    /**
     * Builds a new sectioner of the stock type with the owner of the first stock sectioner found
     * and returns a new list with it first. With no matching sectioner the original list object is
     * returned.
     */
    private List<?> addSection(List<?> sections) throws ReflectiveOperationException {
        for (Object section : sections) {
            if (!sectionerType.isInstance(section)) {
                continue;
            }

            final Object sectioner = newSectioner.newInstance(
                    sectionerOwner.get(section), 0);
            sectionerName.set(sectioner, LABEL);
            // The bucket comes from sections.get(0), not the matched sectioner, giving the
            // priority section the bucket of whichever sectioner leads the list.
            sectionerBucket.setInt(sectioner,
                    sectionerBucket.getInt(sections.get(0)));
            sectioners.add(sectioner);

            // A new list: the caller's list is never changed, and only one priority sectioner is
            // added per call.
            final List<Object> result = new ArrayList<>(sections.size() + 1);
            result.add(sectioner);
            result.addAll(sections);
            return result;
        }
        return sections;
    }

    /**
     * Only plain entries can be priority entries; groups and bundles answer false.
     */
    private boolean isPriorityEntry(Object entry) throws IllegalAccessException {
        return entryType.isInstance(entry)
                && PriorityNotification.isMarked((StatusBarNotification) sbn.get(entry));
    }

    /**
     * Marked notifications that belong to a group are left in their group.
     */
    private boolean shouldPromote(Object entry) throws IllegalAccessException {
        final StatusBarNotification notification =
                (StatusBarNotification) sbn.get(entry);
        return PriorityNotification.isMarked(notification)
                && !PriorityNotification.isGrouped(notification);
    }

    /**
     * A group is a priority row only if its summary is a priority group summary and it has at
     * least one child, every one marked; a null summary or no children answers false.
     */
    private boolean isPriorityRow(Object entry) throws IllegalAccessException {
        if (!groupType.isInstance(entry)) {
            return isPriorityEntry(entry);
        }

        final Object summary = groupSummary.get(entry);
        if (summary == null || !PriorityNotification.isGroupSummary(
                (StatusBarNotification) sbn.get(summary))) {
            return false;
        }
        final List<?> children = (List<?>) groupChildren.get(entry);
        if (children.isEmpty()) {
            return false;
        }
        for (Object child : children) {
            if (!isPriorityEntry(child)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the rendered rows claimed by the priority sectioner, inserts the footer node right
     * after the last one and updates the frame and reveal animator. For root children [P1, P2, N1]
     * it yields [P1, P2, footer, N1] with trailing views [N1].
     */
    private void addHeader(
            Object hostController,
            Object builder,
            List<?> children,
            ViewGroup panelView) throws Exception {
        // The root node's controller; one header, frame and footer belong to each.
        final Object host = nodeController.get(hostController);
        final List<View> priorityRows = new ArrayList<>();
        Object firstController = null;
        Object lastController = null;

        for (Object child : children) {
            final Object state = attachState.get(child);
            final Object section = attachedSection.get(state);
            // Entries placed by another sectioner, or in no section, are skipped.
            if (section == null || !sectioners.contains(activeSectioner.get(section))) {
                continue;
            }
            // The node is built only to reach the row's controller and view; the first and last
            // controllers mark the block's ends.
            final Object controller = nodeController.get(
                    buildNotifNode.invoke(builder, hostController, child));
            lastController = controller;
            if (firstController == null) {
                firstController = controller;
            }
            priorityRows.add((View) getView.invoke(controller));
        }

        final PriorityPresentation existing = headers.get(host);
        // With no priority rows no footer node is inserted; an existing frame is emptied and the
        // animator is told the block has no rows.
        if (priorityRows.isEmpty()) {
            if (existing != null) {
                existing.frame().setRows(priorityRows);
                if (shadeRevealAnimator != null) {
                    shadeRevealAnimator.updateMembership(
                            panelView, existing.header(), priorityRows, Collections.emptyList());
                }
            } else if (shadeRevealAnimator != null) {
                shadeRevealAnimator.updateMembership(
                        panelView, null, priorityRows, Collections.emptyList());
            }
            return;
        }

        // The root spec's children list, changed in place below.
        final List<Object> reportedRows = (List<Object>) nodeChildren.get(hostController);
        int firstIndex = -1;
        int lastIndex = -1;
        // Positions are found by controller identity: the first match for the first row, the last
        // match for the last.
        for (int i = 0; i < reportedRows.size(); i++) {
            final Object controller = nodeController.get(reportedRows.get(i));
            if (firstIndex < 0 && controller == firstController) {
                firstIndex = i;
            }
            if (controller == lastController) {
                lastIndex = i;
            }
        }
        // Views after the block, passed to the animator as the rows following it; null controllers
        // are skipped.
        final List<View> trailingChildren = new ArrayList<>();
        if (lastIndex >= 0) {
            for (int i = lastIndex + 1; i < reportedRows.size(); i++) {
                final Object controller = nodeController.get(reportedRows.get(i));
                if (controller == null) {
                    continue;
                }
                final Object child = getView.invoke(controller);
                if (child instanceof View) {
                    trailingChildren.add((View) child);
                }
            }
        }
        // If either end was not found among the root's children, no footer is inserted.
        if (firstIndex < 0 || lastIndex < 0) {
            if (shadeRevealAnimator != null) {
                shadeRevealAnimator.updateMembership(
                        panelView, existing != null ? existing.header() : null,
                        priorityRows, trailingChildren);
            }
            return;
        }

        // Created on first use, so a header and frame exist only for roots that once had priority
        // rows.
        final PriorityPresentation presentation = headerFor(host);
        presentation.frame().setRows(priorityRows);
        reportedRows.add(lastIndex + 1, newNode.newInstance(
                hostController, presentation.controller()));
        if (shadeRevealAnimator != null) {
            shadeRevealAnimator.updateMembership(
                    panelView, presentation.header(), priorityRows, trailingChildren);
        }
    }

    /**
     * Lets the active priority frame react after the native stack layout has
     * updated its children.
     */
    private void hookNativeChildrenUpdate(ModuleMain module, ClassLoader classLoader) {
        // The injector's performChildrenUpdate is reached through its static accessor, whose
        // argument is the injector; that argument's layout field selects the frame.
        try {
            final Class<?> managerClass = classLoader.loadClass(
                    NOTIFICATION + "stack.NotificationStackScrollLayoutInjector");
            final Field layoutField = requireField(managerClass, "layout");
            final Method performChildrenUpdate = requireMethod(
                    managerClass, "access$performChildrenUpdate", managerClass);
            // The frame reacts only after the layout has finished its own child update.
            module.hook(performChildrenUpdate).intercept(chain -> {
                final Object result = chain.proceed();
                final PrioritySectionFrame frame =
                        activeFrames.get(layoutField.get(chain.getArg(0)));
                if (frame != null) {
                    frame.afterNativeChildrenUpdate();
                }
                return result;
            });
        } catch (ReflectiveOperationException | RuntimeException e) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Could not hook native notification layout update", e);
        }
    }

    /**
     * Hooks that lay out, clip and draw priority cards merged with their
     * neighbours as one card.
     */
    private void hookMergedCardLayout(ModuleMain module, ClassLoader classLoader) {
        // Let the active frame adjust the gap between rows of a merged card.
        try {
            final Class<?> algoClass = classLoader.loadClass(
                    NOTIFICATION + "stack.StackScrollAlgorithm");
            final Class<?> expandableViewClass = classLoader.loadClass(
                    NOTIFICATION + "row.ExpandableView");
            final Method getGap = requireMethod(
                    algoClass, "getGapHeightForChild",
                    expandableViewClass, expandableViewClass);
            final Field paddingField = requireField(algoClass, "mPaddingBetweenElements");
            final Field hostField = requireField(algoClass, "mHostView");

            // The frame may replace the gap between two adjacent views, given the original gap and
            // the algorithm's element padding; any error returns the original gap.
            module.hook(getGap).intercept(chain -> {
                final float original = (float) chain.proceed();
                try {
                    final Object algo = chain.getThisObject();
                    final Object host = hostField.get(algo);
                    final PrioritySectionFrame frame = activeFrames.get(host);
                    if (frame != null) {
                        return frame.adjustGapHeight(
                                (View) chain.getArg(0), (View) chain.getArg(1),
                                original, paddingField.getFloat(algo));
                    }
                } catch (Throwable ignored) {
                }
                return original;
            });
        } catch (Throwable e) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Failed to hook StackScrollAlgorithm gap for merged priority card", e);
        }

        // Merged background views keep their full merged height, unclipped.
        try {
            // Background views of merged cards report their merged height and drop bottom clipping
            // and overlap so the background covers the whole card.
            final Class<?> bgView = classLoader.loadClass(
                    NOTIFICATION + "row.NotificationBackgroundView");
            final Class<?> bgInjector = classLoader.loadClass(
                    NOTIFICATION
                            + "row.NotificationBackgroundViewInjectorImpl");
            final Class<?> bgOutlineProvider = classLoader.loadClass(
                    NOTIFICATION
                            + "row.NotificationBackgroundViewInjectorImpl"
                            + "$outlineProvider$1");
            final Method getActualHeight = requireMethod(bgView, "getActualHeight");
            final Method setClipBottomAmount = requireMethod(
                    bgView, "setClipBottomAmount", int.class);
            final Method setBottomOverlap = requireMethod(
                    bgView, "setBottomOverlap", int.class);
            final Method getOutline = requireMethod(
                    bgOutlineProvider, "getOutline", View.class, Outline.class);

            // A non-null override replaces the reported height.
            module.hook(getActualHeight).intercept(chain -> {
                final Integer override =
                        PrioritySectionFrame.mergedHeightOverrideFor(chain.getThisObject());
                if (override != null) {
                    return override;
                }
                return chain.proceed();
            });
            // Clip and overlap are forced to zero for merged backgrounds.
            module.hook(setClipBottomAmount).intercept(chain -> {
                if (PrioritySectionFrame.mergedHeightOverrideFor(chain.getThisObject()) != null) {
                    return chain.proceed(new Object[]{0});
                }
                return chain.proceed();
            });
            module.hook(setBottomOverlap).intercept(chain -> {
                if (PrioritySectionFrame.mergedHeightOverrideFor(chain.getThisObject()) != null) {
                    return chain.proceed(new Object[]{0});
                }
                return chain.proceed();
            });
            // Outline and render bounds follow the merged height.
            final Method getRenderNode = ModuleMain.findMethod(View.class, "getRenderNode");
            module.hook(getOutline).intercept(chain -> {
                final Object result = chain.proceed();
                final View view = (View) chain.getArg(0);
                Integer override = PrioritySectionFrame.mergedHeightOverrideFor(view);
                // A positive override sets the render node to span from the view's top to top plus
                // the override and outlines a rounded rectangle of that height; the radius comes
                // from mergedRadiusFor with 25dp as default, 75px at density 3.
                if (override != null && override > 0) {
                    int w = view.getWidth();
                    if (w > 0) {
                        Outline outline = (Outline) chain.getArg(1);
                        if (outline != null) {
                            int left = view.getLeft();
                            int top = view.getTop();
                            int right = view.getRight();
                            if (getRenderNode != null) {
                                try {
                                    Object rn = getRenderNode.invoke(view);
                                    if (rn instanceof RenderNode) {
                                        ((RenderNode) rn).setPosition(
                                                left, top, right, top + override);
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                            float defaultRadius = 25f * view.getResources().getDisplayMetrics().density;
                            float r = PrioritySectionFrame.mergedRadiusFor(view, defaultRadius);
                            outline.setRoundRect(0, 0, w, override, r);
                        }
                    }
                }
                return result;
            });

            // Summary outline updates are replaced by the plain background outline for
            // forced-visible host backgrounds; errors fall back to the stock update.
            try {
                final Field bgViewField = requireField(bgInjector, "view");
                final Method fallbackOutline = requireMethod(
                        bgInjector,
                        "updateBackgroundOutline",
                        boolean.class,
                        boolean.class);
                final Method summaryOutline = requireMethod(
                        bgInjector, "updateSummaryBackgroundOutline", int.class, boolean.class);
                module.hook(summaryOutline).intercept(chain -> {
                    Object bgInjectorBase = chain.getThisObject();
                    try {
                        // Forced-visible host backgrounds use the plain outline instead.
                        if (PrioritySectionFrame.isForcedVisibleHostBackground(
                                bgViewField.get(bgInjectorBase))) {
                            fallbackOutline.invoke(bgInjectorBase, false, false);
                            return null;
                        }
                    } catch (Throwable ignored) {
                    }
                    return chain.proceed();
                });
            } catch (Throwable e) {
                DiagnosticLog.xposed(module, Log.WARN, TAG,
                        "Failed to hook updateSummaryBackgroundOutline", e);
            }

            // Size the glass effect to the merged card height.
            try {
                Class<?> glassCompat = classLoader.loadClass(
                        "com.miui.systemui.util.MiGlassCompat");
                Method setMaxSize = requireMethod(
                        glassCompat, "setMiGlassSdfMaxSizeCompat", View.class, float.class, float.class);
                // The glass effect's maximum height becomes the merged height; the width argument
                // passes through.
                module.hook(setMaxSize).intercept(chain -> {
                    Object view = chain.getArg(0);
                    Integer override = PrioritySectionFrame.mergedHeightOverrideFor(view);
                    if (override != null && override > 0) {
                        return chain.proceed(new Object[]{chain.getArg(0), chain.getArg(1), (float) (int) override});
                    }
                    return chain.proceed();
                });
            } catch (Throwable e) {
                DiagnosticLog.xposed(module, Log.WARN, TAG,
                        "Failed to hook MiGlassCompat SDF max size", e);
            }
        } catch (Throwable e) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Failed to hook NotificationBackgroundView for unified glass card", e);
        }

        // Row clipping, child drawing and background transforms of merged rows.
        try {
            Class<?> expandableView = classLoader.loadClass(
                    NOTIFICATION + "row.ExpandableView");
            Class<?> expandableRow = classLoader.loadClass(
                    NOTIFICATION + "row.ExpandableNotificationRow");

            // Keep the row clip at the merged height after the vendor clipping update.
            module.hook(requireMethod(expandableRow, "updateClipping")).intercept(chain -> {
                // After the stock clipping update, a merged row's clip bounds are stretched to the
                // merged height and at least the row's width; rows without clip bounds are left
                // alone.
                Object result = chain.proceed();
                Object owner = chain.getThisObject();
                if (owner instanceof View) {
                    View rowView = (View) owner;
                    Integer override = PrioritySectionFrame.mergedRowHeightOverrideFor(rowView);
                    if (override != null && override > 0) {
                        int width = rowView.getWidth();
                        Rect clip = rowView.getClipBounds();
                        if (clip != null && width > 0
                                && (clip.bottom != override || clip.right < width)) {
                            clip.bottom = override;
                            clip.right = Math.max(clip.right, width);
                            rowView.setClipBounds(clip);
                        }
                    }
                }
                return result;
            });

            // Hide suppressed backgrounds and clip row children to the host content
            // bottom and outside stacked occlusion.
            Class<?> expandableOutlineView = classLoader.loadClass(
                    NOTIFICATION + "row.ExpandableOutlineView");
            // Suppressed backgrounds are not drawn. Other children are clipped to the host content
            // bottom when positive and outside the frame's occlusion path when one is given; the
            // canvas is restored afterwards.
            Method drawChildGlass = requireMethod(
                    expandableOutlineView, "drawChild", Canvas.class, View.class, long.class);
            module.hook(drawChildGlass).intercept(chain -> {
                Object child = chain.getArg(1);
                if (PrioritySectionFrame.isSuppressedBackground(child)) {
                    return false;
                }
                Object owner = chain.getThisObject();
                if (owner instanceof View) {
                    View rowView = (View) owner;
                    int clipBottom = PrioritySectionFrame.hostContentBottomFor(rowView, child);
                    // The frame is the one registered for this row's parent stack layout, if any.
                    PrioritySectionFrame stackFrame = activeFrames.get(rowView.getParent());
                    Path occlusion = stackFrame == null
                            ? null
                            : stackFrame.stackedContentOcclusion(rowView, child);
                    if (clipBottom > 0 || occlusion != null) {
                        Canvas canvas = (Canvas) chain.getArg(0);
                        int saveCount = canvas.save();
                        try {
                            if (clipBottom > 0) {
                                canvas.clipRect(0, 0, rowView.getWidth(), clipBottom);
                            }
                            if (occlusion != null) {
                                canvas.clipOutPath(occlusion);
                            }
                            return chain.proceed();
                        } finally {
                            canvas.restoreToCount(saveCount);
                        }
                    }
                }
                return chain.proceed();
            });
            Class<?> notificationBackgroundViewBase = classLoader.loadClass(
                    "com.miui.systemui.notification.row.NotificationBackgroundViewBase");
            // Forced-visible host backgrounds stay opaque and suppressed ones stay transparent
            // whatever alpha is requested; the forced check comes first.
            module.hook(requireMethod(notificationBackgroundViewBase, "setAlpha", float.class))
                    .intercept(chain -> {
                Object bgView = chain.getThisObject();
                if (PrioritySectionFrame.isForcedVisibleHostBackground(bgView)) {
                    return chain.proceed(new Object[]{1f});
                }
                if (PrioritySectionFrame.isSuppressedBackground(bgView)) {
                    return chain.proceed(new Object[]{0f});
                }
                return chain.proceed();
            });
            // Forced-visible host backgrounds keep no horizontal offset here, and in the hooks
            // below no vertical offset and unit scale, so they stay under the merged card.
            module.hook(requireMethod(notificationBackgroundViewBase, "setTranslationX", float.class))
                    .intercept(chain -> {
                Object bgView = chain.getThisObject();
                if (PrioritySectionFrame.isForcedVisibleHostBackground(bgView)) {
                    return chain.proceed(new Object[]{0f});
                }
                return chain.proceed();
            });
            Class<?> propertiesFrameLayout = classLoader.loadClass(
                    "com.miui.systemui.widget.PropertiesFrameLayout");
            Method setTranslationY = requireMethod(
                    propertiesFrameLayout, "setTranslationY", float.class);
            Method setSuperTranslationY = requireMethod(
                    propertiesFrameLayout, "setSuperTranslationY", float.class);
            Method setScaleX = requireMethod(
                    propertiesFrameLayout, "setScaleX", float.class);
            Method setScaleY = requireMethod(
                    propertiesFrameLayout, "setScaleY", float.class);
            Method setSuperScaleX = requireMethod(
                    propertiesFrameLayout, "setSuperScaleX", float.class);
            Method setSuperScaleY = requireMethod(
                    propertiesFrameLayout, "setSuperScaleY", float.class);
            Method setSuperTranslationZ = requireMethod(
                    propertiesFrameLayout, "setSuperTranslationZ", float.class);
            module.hook(setTranslationY).intercept(chain -> {
                Object bgView = chain.getThisObject();
                if (PrioritySectionFrame.isForcedVisibleHostBackground(bgView)) {
                    return chain.proceed(new Object[]{0f});
                }
                return chain.proceed();
            });
            module.hook(setSuperTranslationY).intercept(chain -> {
                Object bgView = chain.getThisObject();
                if (PrioritySectionFrame.isForcedVisibleHostBackground(bgView)) {
                    return chain.proceed(new Object[]{0f});
                }
                return chain.proceed();
            });
            module.hook(setScaleX).intercept(chain -> {
                Object bgView = chain.getThisObject();
                if (PrioritySectionFrame.isForcedVisibleHostBackground(bgView)) {
                    return chain.proceed(new Object[]{1f});
                }
                return chain.proceed();
            });
            module.hook(setScaleY).intercept(chain -> {
                Object bgView = chain.getThisObject();
                if (PrioritySectionFrame.isForcedVisibleHostBackground(bgView)) {
                    return chain.proceed(new Object[]{1f});
                }
                return chain.proceed();
            });
            module.hook(setSuperScaleX).intercept(chain -> {
                Object bgView = chain.getThisObject();
                if (PrioritySectionFrame.isForcedVisibleHostBackground(bgView)) {
                    return chain.proceed(new Object[]{1f});
                }
                return chain.proceed();
            });
            module.hook(setSuperScaleY).intercept(chain -> {
                Object bgView = chain.getThisObject();
                if (PrioritySectionFrame.isForcedVisibleHostBackground(bgView)) {
                    return chain.proceed(new Object[]{1f});
                }
                return chain.proceed();
            });
            // Translation Z is replaced by the frame's docked override when one is given.
            module.hook(setSuperTranslationZ).intercept(chain -> {
                Object view = chain.getThisObject();
                Float override = PrioritySectionFrame.dockedSuperTransZOverrideFor(view);
                if (override != null) {
                    return chain.proceed(new Object[]{override});
                }
                return chain.proceed();
            });

            // Merged rows get a rounded outline at the merged height; other docked
            // rows are outlined at their clip height.
            try {
                Class<?> outlineProvider = classLoader.loadClass(
                        NOTIFICATION + "row.ExpandableViewInjector$stackingOutlineProvider$1");
                Method stackingGetOutline = requireMethod(
                        outlineProvider, "getOutline", View.class, Outline.class);
                Method getClipHeight = requireMethod(expandableView, "getClipHeight");

                // Merged rows get a rounded outline at the merged height, with the radius taken
                // from the row's normal background view when readable; non-host docked rows get a
                // square outline at their clip height; other rows keep the stock outline.
                module.hook(stackingGetOutline).intercept(chain -> {
                    Object result = chain.proceed();
                    View view = (View) chain.getArg(0);
                    Outline outline = (Outline) chain.getArg(1);
                    if (view == null || outline == null) {
                        return result;
                    }
                    int width = view.getWidth();
                    if (width <= 0) {
                        return result;
                    }

                    Integer mergedHeight = PrioritySectionFrame.mergedRowHeightOverrideFor(view);
                    if (mergedHeight != null && mergedHeight > 0) {
                        float radius = 25f * view.getResources().getDisplayMetrics().density;
                        View background = null;
                        try {
                            Field bgField = ModuleMain.findField(view.getClass(), "mBackgroundNormal");
                            if (bgField != null) {
                                Object bg = bgField.get(view);
                                if (bg instanceof View) {
                                    background = (View) bg;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        radius = PrioritySectionFrame.mergedRadiusFor(
                                background != null ? background : view, radius);
                        outline.setRoundRect(0, 0, width, (int) mergedHeight, radius);
                        return result;
                    }

                    if (!PrioritySectionFrame.isNonHostDockedRow(view)) {
                        return result;
                    }
                    try {
                        int clipHeight = (int) getClipHeight.invoke(view);
                        if (clipHeight > 0) {
                            outline.setRect(0, 0, width, clipHeight);
                        }
                    } catch (Throwable ignored) {
                    }
                    return result;
                });
            } catch (Throwable e) {
                DiagnosticLog.xposed(module, Log.WARN, TAG,
                        "Failed to hook stackingOutlineProvider for priority merge", e);
            }

            // Re-apply managed background state after group background updates.
            final Field mBackgroundNormalField = requireField(expandableRow, "mBackgroundNormal");
            // After a group background update, the row's normal background is brought back to the
            // state its frame manages.
            module.hook(requireMethod(expandableRow, "updateBackgroundForGroupState")).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object view = mBackgroundNormalField.get(chain.getThisObject());
                    if (view instanceof View) {
                        PrioritySectionFrame.enforceManagedBackgroundView((View) view);
                    }
                } catch (Throwable ignored) {
                }
                return result;
            });

            // Re-apply managed backgrounds after a row's view state is applied.
            try {
                Class<?> notificationViewState = classLoader.loadClass(
                        NOTIFICATION + "row.ExpandableNotificationRow$NotificationViewState");
                Method applyToView = requireMethod(
                        notificationViewState, "applyToView", View.class);
                module.hook(applyToView).intercept(chain -> {
                    Object result = chain.proceed();
                    // Skipped while PrioritySectionFrame.hasManagedBackgrounds() is false.
                    if (PrioritySectionFrame.hasManagedBackgrounds()) {
                        Object row = chain.getArg(0);
                        if (row instanceof View) {
                            PrioritySectionFrame.enforceManagedBackgroundsForRow((View) row);
                        }
                    }
                    return result;
                });
            } catch (Throwable e) {
                DiagnosticLog.xposed(module, Log.WARN, TAG,
                        "Failed to hook NotificationViewState.applyToView", e);
            }

            // Re-apply managed backgrounds when group background animations end.
            String[] groupAnimSuffixes = new String[] {
                    "$startBackgroundAnimation$3",
                    "$startBackgroundAnimation$5"
            };
            // Each listener class is hooked on its own, so a missing one only logs its suffix.
            for (String suffix : groupAnimSuffixes) {
                try {
                    Class<?> listenerClass = classLoader.loadClass(
                            NOTIFICATION + "stack.NotificationChildrenContainerInjectorImpl" + suffix);
                    Field summaryBackgroundField = requireField(listenerClass, "$summaryBackground");
                    Field childBackgroundField = requireField(listenerClass, "$firstChildBackground");
                    Method onEnd = requireMethod(listenerClass, "onAnimationEnd", Animator.class);
                    // When a group background animation ends, both animated backgrounds are
                    // restored to their managed state.
                    module.hook(onEnd).intercept(chain -> {
                        Object result = chain.proceed();
                        if (PrioritySectionFrame.hasManagedBackgrounds()) {
                            try {
                                Object listener = chain.getThisObject();
                                Object summaryBackground = summaryBackgroundField.get(listener);
                                if (summaryBackground instanceof View) {
                                    PrioritySectionFrame.enforceManagedBackgroundView((View) summaryBackground);
                                }
                                Object childBackground = childBackgroundField.get(listener);
                                if (childBackground instanceof View) {
                                    PrioritySectionFrame.enforceManagedBackgroundView((View) childBackground);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        return result;
                    });
                } catch (Throwable e) {
                    DiagnosticLog.xposed(module, Log.WARN, TAG,
                            "Failed to hook group background animation listener " + suffix, e);
                }
            }
        } catch (Throwable e) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Failed to hook group background / clip state for priority merge", e);
        }

        // Stacking info: priority group children and the footer get no stacking,
        // the docked tail reserves room for the footer, and lockscreen rows can
        // be offset.
        try {
            Class<?> interactor = classLoader.loadClass(
                    "com.miui.systemui.notification.domain"
                            + ".interactor.NotificationStackingInteractor");
            Class<?> expandableViewBase = classLoader.loadClass(
                    "com.miui.systemui.notification.row.ExpandableViewBase");
            Class<?> googleExpandableView = classLoader.loadClass(
                    NOTIFICATION + "row.ExpandableView");
            Class<?> expandableRow = classLoader.loadClass(
                    NOTIFICATION + "row.ExpandableNotificationRow");
            Class<?> injectorClass = classLoader.loadClass(
                    NOTIFICATION + "row.ExpandableViewInjector");
            Class<?> stackingInfoClass = classLoader.loadClass(
                    "com.miui.systemui.notification.view"
                            + ".NotificationRowStackingInfo");
            // Static empty stacking info; returning it gives a view no stacking treatment, and the
            // probe result below is compared against it.
            Object emptyStackingInfo = requireField(stackingInfoClass, "EMPTY").get(null);
            // Two field names are tried for the clip amount; either may be absent, leaving null.
            Field clipAmountField = ModuleMain.findField(
                    stackingInfoClass, "clipAmount");
            final Field clipAmount = clipAmountField == null
                    ? ModuleMain.findField(stackingInfoClass, "extClipBottomAmount")
                    : clipAmountField;
            // Optional fields; missing ones make resolveBigNotifThreshold fall back or return 0.
            Field miuiBigHeight = ModuleMain.findField(
                    interactor, "miuiBigNotificationHeight");
            Field googleBigHeight = ModuleMain.findField(
                    interactor, "googleBigNotificationHeight");
            Field stackingBoundaryField = ModuleMain.findField(interactor, "stackingBoundary");
            Field stackingHeight1Field = ModuleMain.findField(interactor, "stackingHeight1");
            Field stackingHeight2Field = ModuleMain.findField(interactor, "stackingHeight2");
            Field ambientStateField = ModuleMain.findField(interactor, "ambientState");
            // The ambient state field holds a provider whose get() returns the AmbientState that
            // mStackY is read from.
            Method ambientStateGet = ambientStateField != null
                    ? ModuleMain.findMethod(ambientStateField.getType(), "get") : null;
            Class<?> amClass = classLoader.loadClass(
                    NOTIFICATION + "stack.AmbientState");
            Field mStackYField = ModuleMain.findField(amClass, "mStackY");

            Class<?> settingsHelper;
            try {
                settingsHelper = classLoader.loadClass(
                        "com.miui.systemui.notification.NotificationSettingsHelper");
            } catch (Throwable ignored) {
                settingsHelper = null;
            }
            Method showGoogleStyleThreshold = settingsHelper != null
                    ? ModuleMain.findMethod(settingsHelper, "showGoogleStyle") : null;

            // Required: without it the whole stacking block is logged and skipped. The other
            // methods are optional, and hooks needing them are installed only when found.
            Method calculateStackingInfo = requireMethod(
                    interactor, "calculateStackingInfo",
                    expandableViewBase, float.class, float.class, boolean.class, float.class);
            Method updateChildStackingInfo = ModuleMain.findMethod(
                    interactor, "updateChildStackingInfo", expandableViewBase, float.class, float.class);
            Method updateParentStackingInfo = ModuleMain.findMethod(
                    interactor, "updateParentStackingInfo", expandableViewBase, float.class, float.class);
            Method resetGroupChildrenStackingInfo = ModuleMain.findMethod(
                    interactor, "resetGroupChildrenStackingInfo", expandableRow);
            Method getRowInjector = ModuleMain.findMethod(
                    googleExpandableView, "getInjector");
            Field isLastNotif = ModuleMain.findField(
                    injectorClass, "isLastNotif");
            Field isLastFocusNotif = ModuleMain.findField(
                    injectorClass, "isLastFocusNotif");
            Method calcWithTransition = ModuleMain.findMethod(
                    injectorClass, "calculateWithTransition",
                    googleExpandableView, float.class, float.class, boolean.class, float.class);

            Method setExtTranslationZ = ModuleMain.findMethod(
                    expandableViewBase, "setExtTranslationZ", float.class);

            Method getViewState = ModuleMain.findMethod(
                    googleExpandableView, "getViewState");
            Field viewStateInjectorField = getViewState != null ? ModuleMain.findField(
                    classLoader.loadClass(
                            NOTIFICATION + "stack.ViewState"),
                    "mInjector") : null;
            Method combineFolmeTranslationZ = viewStateInjectorField != null
                    ? ModuleMain.findMethod(
                        viewStateInjectorField.getType(), "combineFolmeTranslationZ")
                    : null;

            Method getChildrenContainer = ModuleMain.findMethod(
                    expandableRow, "getChildrenContainer");
            Field containerInjectorField = getChildrenContainer != null ? ModuleMain.findField(
                    classLoader.loadClass(
                            NOTIFICATION + "stack.NotificationChildrenContainer"),
                    "mInjector") : null;
            Field iconAreaField = containerInjectorField != null ? ModuleMain.findField(
                    containerInjectorField.getType(), "iconArea") : null;
            Field mMiuiGroupHeaderField = containerInjectorField != null ? ModuleMain.findField(
                    containerInjectorField.getType(), "mMiuiGroupHeader") : null;
            Method setStackingDistance = mMiuiGroupHeaderField != null ? ModuleMain.findMethod(
                    mMiuiGroupHeaderField.getType(), "setStackingDistance", float.class) : null;
            Method setGroupSuperTranslationY = mMiuiGroupHeaderField != null ? ModuleMain.findMethod(
                    mMiuiGroupHeaderField.getType(), "setSuperTranslationY", float.class) : null;
            Method setGroupSuperScaleX = mMiuiGroupHeaderField != null ? ModuleMain.findMethod(
                    mMiuiGroupHeaderField.getType(), "setSuperScaleX", float.class) : null;
            Method setGroupSuperScaleY = mMiuiGroupHeaderField != null ? ModuleMain.findMethod(
                    mMiuiGroupHeaderField.getType(), "setSuperScaleY", float.class) : null;
            Method setGroupSuperAlpha = mMiuiGroupHeaderField != null ? ModuleMain.findMethod(
                    mMiuiGroupHeaderField.getType(), "setSuperAlpha", float.class) : null;

            // Children of a priority group get no stacking info; their extra
            // translation Z is taken from the view state instead.
            if (updateChildStackingInfo != null) {
                // Children of a priority group get the empty stacking info; their extra
                // translation Z is set to the view state's combined value, or 0 when it cannot be
                // read.
                module.hook(updateChildStackingInfo).intercept(chain -> {
                    final Object child = chain.getArg(0);
                    if (child != null) {
                        // The first active frame that claims the child applies; frames are checked
                        // in map order.
                        for (PrioritySectionFrame frame : activeFrames.values()) {
                            if (frame != null && frame.isChildOfPriorityGroup(child)) {
                                if (setExtTranslationZ != null) {
                                    float resolvedZ = 0f;
                                    if (getViewState != null && viewStateInjectorField != null
                                            && combineFolmeTranslationZ != null) {
                                        try {
                                            Object viewState = getViewState.invoke(child);
                                            if (viewState != null) {
                                                Object injector = viewStateInjectorField.get(viewState);
                                                if (injector != null && combineFolmeTranslationZ != null) {
                                                    Object z = combineFolmeTranslationZ.invoke(injector);
                                                    if (z instanceof Float) {
                                                        resolvedZ = ((Float) z).floatValue();
                                                    }
                                                }
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                    try {
                                        setExtTranslationZ.invoke(child, resolvedZ);
                                    } catch (Throwable ignored) {
                                    }
                                }
                                return emptyStackingInfo;
                            }
                        }
                    }
                    return chain.proceed();
                });
            }

            // Unified priority groups: reset the children's stacking, restore the
            // group header transforms and compute the parent's stacking info as a
            // single card.
            if (updateParentStackingInfo != null && getRowInjector != null
                    && calcWithTransition != null) {
                // A group that some frame wants unified stacks as one card: children's stacking is
                // reset, the icon area's transform cleared, the group header's stacking distance
                // zeroed and its super transforms set to its current values, then the parent's
                // info is computed through its injector.
                module.hook(updateParentStackingInfo).intercept(chain -> {
                    Object parent = chain.getArg(0);
                    if (!(parent instanceof View)) {
                        return chain.proceed();
                    }
                    View parentView = (View) parent;
                    boolean isUnified = false;
                    for (PrioritySectionFrame frame : activeFrames.values()) {
                        if (frame != null && frame.shouldUnifyGroupStacking(parentView)) {
                            isUnified = true;
                            break;
                        }
                    }
                    if (!isUnified) {
                        return chain.proceed();
                    }
                    try {
                        if (resetGroupChildrenStackingInfo != null) {
                            resetGroupChildrenStackingInfo.invoke(null, parentView);
                        }
                        if (getChildrenContainer != null && containerInjectorField != null) {
                            Object container = getChildrenContainer.invoke(parentView);
                            Object containerInjector = container != null
                                    ? containerInjectorField.get(container) : null;
                            if (containerInjector != null) {
                                if (iconAreaField != null) {
                                    Object iconArea = iconAreaField.get(containerInjector);
                                    if (iconArea instanceof View) {
                                        ((View) iconArea).setTranslationX(0f);
                                        ((View) iconArea).setTranslationY(0f);
                                        ((View) iconArea).setScaleX(1f);
                                        ((View) iconArea).setScaleY(1f);
                                        ((View) iconArea).setClipBounds(null);
                                    }
                                }
                                if (mMiuiGroupHeaderField != null) {
                                    Object header = mMiuiGroupHeaderField.get(containerInjector);
                                    if (header instanceof View) {
                                        if (setStackingDistance != null) {
                                            setStackingDistance.invoke(header, 0f);
                                        }
                                        if (setGroupSuperTranslationY != null) {
                                            setGroupSuperTranslationY.invoke(
                                                    header, ((View) header).getTranslationY());
                                        }
                                        if (setGroupSuperScaleX != null) {
                                            setGroupSuperScaleX.invoke(
                                                    header, ((View) header).getScaleX());
                                        }
                                        if (setGroupSuperScaleY != null) {
                                            setGroupSuperScaleY.invoke(
                                                    header, ((View) header).getScaleY());
                                        }
                                        if (setGroupSuperAlpha != null) {
                                            setGroupSuperAlpha.invoke(header, ((View) header).getAlpha());
                                        }
                                    }
                                }
                            }
                        }
                        // Compute the parent's stacking info through the row injector.
                        Object injector = getRowInjector.invoke(parentView);
                        // Treated as the last group when the injector flags it as the last
                        // notification or the last focus notification.
                        boolean lastGroup = false;
                        if (injector != null) {
                            lastGroup = (isLastNotif != null && isLastNotif.getBoolean(injector))
                                    || (isLastFocusNotif != null && isLastFocusNotif.getBoolean(injector));
                            return calcWithTransition.invoke(
                                    injector,
                                    parentView,
                                    (float) chain.getArg(1),
                                    (float) chain.getArg(2),
                                    lastGroup,
                                    parentView.getPivotY());
                        }
                    } catch (Throwable ignored) {
                    }
                    // Reached when the injector is null or a step threw.
                    return chain.proceed();
                });
            }

            // Per active frame: the footer and priority group children get no stacking, a docked
            // tail may reserve room for the footer, and lockscreen rows may be offset. The loop
            // returns from the first frame that applies one of these; otherwise the next frame is
            // tried.
            module.hook(calculateStackingInfo).intercept(chain -> {
                Object requestedView = chain.getArg(0);
                if (requestedView != null) {
                    Object thisObj = chain.getThisObject();
                    int bigThreshold = resolveBigNotifThreshold(
                            thisObj, miuiBigHeight, googleBigHeight, showGoogleStyleThreshold);
                    for (PrioritySectionFrame frame : activeFrames.values()) {
                        if (frame == null) {
                            continue;
                        }
                        if (frame.isFooter(requestedView)
                                || frame.isChildOfPriorityGroup(requestedView)) {
                            return emptyStackingInfo;
                        }
                        float top = (float) chain.getArg(1);
                        float nominalBottom = (float) chain.getArg(2);
                        // Room to keep below a docked tail row for the footer; zero or less means
                        // no reserve.
                        float footerHeightReserve = frame.footerHeightReserveForDockedTail(
                                requestedView, nominalBottom, bigThreshold);
                        float isolatedStackingBottom;
                        // For priority rows the stacking bottom is read straight from the
                        // interactor; it is recorded on the frame only when the ambient stack Y
                        // was readable.
                        if (frame.isPriorityRow(requestedView)) {
                            isolatedStackingBottom = readStackingBottom(
                                    thisObj, stackingBoundaryField,
                                    stackingHeight1Field, stackingHeight2Field,
                                    ambientStateField, ambientStateGet, mStackYField);
                            if (ambientStateField != null
                                    && ambientStateGet != null
                                    && mStackYField != null) {
                                frame.recordStackingBottom(isolatedStackingBottom);
                            }
                        } else {
                            isolatedStackingBottom = Float.NaN;
                        }
                        if (footerHeightReserve > 0f) {
                            float minimumVisibleBottom =
                                    frame.minReadableHeightForTail(
                                            requestedView, nominalBottom);
                            // NaN when the bottom was not read, which selects the probe below.
                            float availableSafeBottom =
                                    isolatedStackingBottom - top;
                            float safeBottom;
                            if (!Float.isNaN(availableSafeBottom)) {
                                safeBottom =
                                        PrioritySectionFrame
                                                .computeSafeFooterReserveFromAvailable(
                                                        footerHeightReserve,
                                                        availableSafeBottom,
                                                        minimumVisibleBottom);
                            } else {
                                // Probe the system's stacking for the extended tail.
                                float stackBottomBudget =
                                        minimumVisibleBottom + footerHeightReserve;
                                // Probes the stock stacking with a budget of minimum visible
                                // height plus reserve, raised to one past the big threshold when
                                // that is larger, shifting top up so the probe's bottom stays put:
                                // top 1000, budget 300 and threshold 500 give height 501 from top
                                // 799.
                                float extendedBudget = stackBottomBudget;
                                if (bigThreshold > 0) {
                                    extendedBudget = Math.max(
                                            stackBottomBudget, bigThreshold + 1f);
                                }
                                Object fullInfo = chain.proceed(new Object[]{
                                        requestedView,
                                        Math.max(0f, top + stackBottomBudget - extendedBudget),
                                        extendedBudget,
                                        chain.getArg(3),
                                        chain.getArg(4)
                                });
                                // A null or empty result means the row is not stacked.
                                boolean isolated = fullInfo == null
                                        || fullInfo == emptyStackingInfo
                                        || emptyStackingInfo.equals(fullInfo);
                                safeBottom =
                                        PrioritySectionFrame.computeSafeFooterReserve(
                                                footerHeightReserve, isolated,
                                                isolated
                                                        ? 0f
                                                        : readStackingInfoClipBottom(
                                                                fullInfo, clipAmount));
                            }
                            // All or nothing: a safe amount short of the full reserve counts as
                            // zero, so a reserve of 120 with 90 safe gives 0.
                            safeBottom = safeBottom >= footerHeightReserve
                                    ? footerHeightReserve : 0f;
                            frame.recordTailFooterReserve(
                                    requestedView, safeBottom);
                            // The bottom is extended by the reserve; without one the call proceeds
                            // unchanged, and no other rule applies to this row.
                            if (safeBottom > 0f) {
                                return chain.proceed(new Object[]{
                                        requestedView,
                                        chain.getArg(1),
                                        nominalBottom + safeBottom,
                                        chain.getArg(3),
                                        chain.getArg(4)
                                });
                            }
                            return chain.proceed();
                        }
                        // A positive offset moves the row's top up by that amount.
                        float compressOff = frame.lockscreenStackingOffsetFor(
                                requestedView);
                        if (compressOff > 0f) {
                            return chain.proceed(new Object[]{
                                    requestedView,
                                    top - compressOff,
                                    chain.getArg(2),
                                    chain.getArg(3),
                                    chain.getArg(4)
                            });
                        }
                    }
                }
                return chain.proceed();
            });
        } catch (Throwable e) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Failed to hook NotificationStackingInteractor for priority footer", e);
        }
    }

    /**
     * Big-notification height threshold for the current notification style;
     * 0 when unknown.
     */
    private static int resolveBigNotifThreshold(
            Object stackingInteractor,
            Field miuiBigHeight,
            Field googleBigHeight,
            Method showGoogleStyle) {
        if (stackingInteractor == null) {
            return 0;
        }
        boolean google = false;
        if (showGoogleStyle != null) {
            try {
                google = Boolean.TRUE.equals(showGoogleStyle.invoke(null));
            } catch (Throwable ignored) {
                google = false;
            }
        }
        // The google field is chosen when showGoogleStyle returns true and that field exists,
        // otherwise the other field; if the choice is null the remaining field is tried, and with
        // neither the threshold is 0.
        Field selected = google && googleBigHeight != null ? googleBigHeight : miuiBigHeight;
        if (selected == null) {
            selected = googleBigHeight != null ? googleBigHeight : miuiBigHeight;
        }
        if (selected == null) {
            return 0;
        }
        try {
            return selected.getInt(stackingInteractor);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Stacking bottom from the interactor's boundary and stacking heights plus
     * the ambient stack Y; NaN when it cannot be read.
     */
    private static float readStackingBottom(
            Object stackingInteractor,
            Field stackingBoundary,
            Field stackingHeight1,
            Field stackingHeight2,
            Field ambientStateField,
            Method ambientStateGet,
            Field mStackYField) {
        if (stackingInteractor == null || stackingBoundary == null
                || stackingHeight1 == null || stackingHeight2 == null) {
            return Float.NaN;
        }
        try {
            // Boundary plus both stacking heights, for example 1500.5 + 120 + 60 = 1680.5; a
            // non-positive sum is treated as unreadable.
            float bound = stackingBoundary.getFloat(stackingInteractor)
                    + stackingHeight1.getInt(stackingInteractor)
                    + stackingHeight2.getInt(stackingInteractor);
            if (bound <= 0f) {
                return Float.NaN;
            }
            // Stack Y stays 0 when the ambient state cannot be reached; with stack Y 200 the
            // example gives 1880.5.
            float stackY = 0f;
            if (ambientStateField != null && ambientStateGet != null
                    && mStackYField != null) {
                Object ambient = ambientStateField.get(stackingInteractor);
                Object ambientValue = ambient != null
                        ? ambientStateGet.invoke(ambient) : null;
                if (ambientValue != null) {
                    stackY = mStackYField.getFloat(ambientValue);
                }
            }
            return bound + stackY;
        } catch (Throwable ignored) {
            return Float.NaN;
        }
    }

    /**
     * Read Miui's own clip-bottom decision from NotificationRowStackingInfo.
     */
    private static float readStackingInfoClipBottom(Object stackingInfo, Field clipAmount) {
        if (stackingInfo == null || clipAmount == null) {
            return -1f;
        }
        try {
            Object value = clipAmount.get(stackingInfo);
            if (value instanceof Number) {
                // Negative amounts become 0; -1 is returned only when no value could be read.
                return Math.max(0f, ((Number) value).floatValue());
            }
        } catch (Throwable ignored) {
        }
        return -1f;
    }

    /**
     * Creates, once per root controller, a section header inflated from SystemUI's stock layout
     * whose contents hold only the footer view, plus its frame and a proxy node controller.
     */
    private PriorityPresentation headerFor(Object controller) throws Exception {
        final PriorityPresentation existing = headers.get(controller);
        if (existing != null) {
            return existing;
        }

        // The context of the root controller's view, so the header inflates with SystemUI's
        // resources and theme.
        final Context context = ((View) getView.invoke(controller)).getContext();
        GlowStyle.initInSystemUi(context);
        // Resource looked up by name in the SystemUI package at runtime; the inflated view is cast
        // to ViewGroup.
        final int layout = context.getResources().getIdentifier(
                "status_bar_notification_section_header", "layout", "com.android.systemui");
        final ViewGroup header = (ViewGroup) LayoutInflater.from(context)
                .inflate(layout, null, false);
        final ViewGroup contents = (ViewGroup) headerContents.get(header);
        header.setPadding(0, 0, 0, 0);
        header.setMinimumHeight(0);
        header.setClipChildren(false);
        header.setClipToPadding(false);
        // The header height comes solely from the footer view, not padding or margins.
        contents.setPadding(0, 0, 0, 0);
        contents.setMinimumHeight(0);
        final ViewGroup.LayoutParams contentParams = contents.getLayoutParams();
        if (contentParams instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams margins =
                    (ViewGroup.MarginLayoutParams) contentParams;
            margins.setMargins(0, 0, 0, 0);
            margins.width = ViewGroup.LayoutParams.MATCH_PARENT;
            margins.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        contents.setClipChildren(false);
        contents.setClipToPadding(false);
        // The stock contents are removed so the footer view is the only child.
        contents.removeAllViews();
        final PriorityFooterView label = new PriorityFooterView(context);
        contents.addView(label, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setClickable(false);
        header.setFocusable(false);
        // The header and everything under it are kept out of accessibility.
        header.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Made visible without animation.
        setHeaderVisible.invoke(header, true, false);
        final PrioritySectionFrame frame = new PrioritySectionFrame(
                header, contents, label,
                getClipHeight, getClipTopAmount, getTopOverlap,
                getSuperAlpha, getSuperTransitionAlpha, getIsExpanded);
        // While attached, the frame is registered for the stack layout it sits in; on detach it is
        // removed only if the map still pairs that layout with this frame.
        header.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                        final ViewParent parent = view.getParent();
                        if (parent instanceof ViewGroup) {
                            final ViewGroup stackLayout = (ViewGroup) parent;
                            frame.attach(stackLayout);
                            activeFrames.put(stackLayout, frame);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        activeFrames.remove(frame.detach(), frame);
                    }
                });
        // A height change is reported through notifyHeightChanged with LABEL.
        header.addOnLayoutChangeListener((view, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom - top != oldBottom - oldTop) {
                try {
                    notifyHeaderHeightChanged.invoke(view, LABEL, false);
                } catch (ReflectiveOperationException e) {
                    DiagnosticLog.w(TAG,
                            "Failed to update priority section footer height", e);
                }
            }
        });
        // Minimal NodeController: the header is its view, LABEL its label and it has no children;
        // adding the view makes the header content visible; it is never kept for animation;
        // equality and hash use proxy identity; every other method returns null.
        final Object nodeController = Proxy.newProxyInstance(
                nodeControllerType.getClassLoader(),
                new Class<?>[]{nodeControllerType},
                (proxy, method, arguments) -> {
                    switch (method.getName()) {
                        case "getView":
                            return header;
                        case "getNodeLabel":
                        case "getChildCount":
                            return method.getName().equals("getChildCount") ? 0 : LABEL;
                        case "onViewAdded":
                            return setContentVisible.invoke(header, true, false, null);
                        case "removeFromParentIfKeptForAnimation":
                        case "offerToKeepInParentForAnimation":
                            return false;
                        case "toString":
                            return LABEL;
                        case "equals":
                            return proxy == arguments[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return null;
                    }
                });
        final PriorityPresentation presentation = new PriorityPresentation(
                nodeController, header, frame);
        // Cached so later renders reuse the same views and frame.
        headers.put(controller, presentation);
        return presentation;
    }

    /**
     * Density-scaled and rounded: 8dp at density 2.75 is 22px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Turns a missing field into an exception, so constructor lookups fail as a whole.
     */
    static Field requireField(Class<?> type, String name) throws NoSuchFieldException {
        final Field field = ModuleMain.findField(type, name);
        if (field == null) {
            throw new NoSuchFieldException(type.getName() + "." + name);
        }
        return field;
    }

    /**
     * Same as requireField for methods; the message names only the type and method.
     */
    static Method requireMethod(Class<?> type, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        final Method method = ModuleMain.findMethod(type, name, parameterTypes);
        if (method == null) {
            throw new NoSuchMethodException(type.getName() + "." + name);
        }
        return method;
    }

    /**
     * Makes the visual stability listener hold back priority-related changes while a stack is
     * being touched, and replays them with an invalidation when the last touch ends.
     */
    private void hookGestureStability(ModuleMain module, ClassLoader classLoader,
                                      Class<?> stackLayoutClass,
                                      Class<?> pipelineEntry) throws ReflectiveOperationException {
        final Class<?> listener = classLoader.loadClass(
                COORDINATOR + "VisualStabilityCoordinator$2");
        // The previous attach state tells whether an entry sat in the priority section before this
        // pass.
        final Field previousAttachState = requireField(pipelineEntry, "previousAttachState");
        final Method invalidateList = requireMethod(listener, "invalidateList", String.class);
        stabilityInvalidate = invalidateList;
        final Method isEveryChangeAllowed = requireMethod(listener, "isEveryChangeAllowed");
        final Method dispatchTouchEvent = requireMethod(
                stackLayoutClass, "dispatchTouchEvent", MotionEvent.class);
        final Method isSectionChangeAllowed = requireMethod(
                listener, "isSectionChangeAllowed", entryType);
        final Method isParentChangeAllowed = requireMethod(
                listener, "isParentChangeAllowed", entryType);
        final Method isGroupParentChangeAllowed = requireMethod(
                listener, "isParentChangeAllowed", groupType);
        final Method isGroupPruneAllowed = requireMethod(
                listener, "isGroupPruneAllowed", groupType);
        // A stack detached mid-gesture ends its touch, so deferral cannot outlive the view.
        final View.OnAttachStateChangeListener touchCleanup =
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        endTouch(view, this, invalidateList);
                    }
                };

        module.hook(dispatchTouchEvent).intercept(chain -> {
            final View stack = (View) chain.getThisObject();
            final int action = ((MotionEvent) chain.getArg(0)).getActionMasked();
            // The add returns true only once per gesture, so the cleanup listener is added once.
            if (action == MotionEvent.ACTION_DOWN && touchedStacks.add(stack)) {
                stack.addOnAttachStateChangeListener(touchCleanup);
            }
            final boolean handled;
            try {
                handled = (boolean) chain.proceed();
            } catch (Throwable e) {
                // A throwing dispatch still ends the touch on up, cancel or down before
                // rethrowing.
                if (action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_DOWN) {
                    endTouch(stack, touchCleanup, invalidateList);
                }
                throw e;
            }
            // A down the stack does not handle starts no gesture, so it ends at once.
            if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_UP
                    || (action == MotionEvent.ACTION_DOWN && !handled)) {
                endTouch(stack, touchCleanup, invalidateList);
            }
            return handled;
        });
        // Remembers the listener for requestListInvalidation and reports that not every change is
        // allowed while any stack is touched.
        module.hook(isEveryChangeAllowed).intercept(chain -> {
            stabilityManager = chain.getThisObject();
            return touchedStacks.isEmpty() && (boolean) chain.proceed();
        });
        // One shared rule for the section, parent, group-parent and group-prune checks.
        for (Method method : List.of(
                isSectionChangeAllowed, isParentChangeAllowed,
                isGroupParentChangeAllowed, isGroupPruneAllowed)) {
            module.hook(method).intercept(chain -> {
                final Object entry = chain.getArg(0);
                final Object attach = previousAttachState.get(entry);
                final Object section = attachedSection.get(attach);
                final boolean posted = section != null
                        && sectioners.contains(activeSectioner.get(section));
                // For a group, the summary's notification decides; a group without a summary has
                // none.
                final Object notificationEntry = groupType.isInstance(entry)
                        ? groupSummary.get(entry) : entry;
                final StatusBarNotification notification = notificationEntry == null
                        ? null : (StatusBarNotification) sbn.get(notificationEntry);
                // Related when marked, or when it is a priority group summary.
                final boolean related = PriorityNotification.isMarked(notification)
                        || notification != null
                        && PriorityNotification.isGroupSummary(notification);
                // Unrelated entries that were not in the priority section get the stock answer.
                if (!posted && !related) {
                    return chain.proceed();
                }
                // With no touch, priority changes are always allowed, overriding stability.
                if (touchedStacks.isEmpty()) {
                    return true;
                }
                // During a touch the change is refused and the listener remembered for endTouch.
                deferredStabilityManager = chain.getThisObject();
                return false;
            });
        }
    }

    private void endTouch(View stack,
                          View.OnAttachStateChangeListener cleanup,
                          Method invalidate) {
        // Stacks not recorded as touched are ignored, so repeated ends are harmless.
        if (!touchedStacks.remove(stack)) {
            return;
        }
        stack.removeOnAttachStateChangeListener(cleanup);
        // Only the last ending touch replays a refused change.
        if (touchedStacks.isEmpty() && deferredStabilityManager != null) {
            final Object manager = deferredStabilityManager;
            deferredStabilityManager = null;
            try {
                invalidate.invoke(manager, LABEL);
            } catch (ReflectiveOperationException e) {
                DiagnosticLog.w(TAG, "Failed to refresh priority order after touch", e);
            }
        }
    }

    /**
     * Asks the remembered stability listener to rebuild the list after a reduce state change; does
     * nothing before one is known.
     */
    static void requestListInvalidation() {
        final SystemUiPrioritySection manager = sInstance;
        final Object stability = manager == null ? null : manager.stabilityManager;
        final Method invalidate = manager == null ? null : manager.stabilityInvalidate;
        if (stability == null || invalidate == null) {
            return;
        }
        try {
            invalidate.invoke(stability, REDUCE_LABEL);
        } catch (Throwable e) {
            DiagnosticLog.w(TAG,
                    "Failed to refresh notification list after reduce state change", e);
        }
    }

    /**
     * Removes every entry whose notifications are all quiet, counts them on top of
     * islandQuietCount and publishes the total. The copy is made only at the first removal, so
     * with nothing removed the same list returns. For [quiet A, important B, group of a quiet
     * summary and three quiet children] with islandQuietCount 2, the result is [B] and the count 2
     * + 1 + 3 = 6.
     */
    private List<?> filterReduceQuiet(List<?> entries) throws IllegalAccessException {
        int quietCount = islandQuietCount;
        List<Object> filtered = null;
        for (int index = 0; index < entries.size(); index++) {
            final Object entry = entries.get(index);
            if (isReduceQuietHidden(entry)) {
                quietCount += quietNotificationCount(entry);
                if (filtered == null) {
                    filtered = new ArrayList<>(entries.size());
                    // Entries before the first removal are kept in order.
                    filtered.addAll(entries.subList(0, index));
                }
            } else if (filtered != null) {
                filtered.add(entry);
            }
        }
        SystemUiReduceInterruptions.setLockQuietCount(quietCount);
        return filtered == null ? entries : filtered;
    }

    /**
     * A group is hidden only when its summary and every child are quiet, and a group with no
     * summary never is, since null matches no entry type. A bundle is hidden when every child is,
     * which includes an empty bundle.
     */
    private boolean isReduceQuietHidden(Object entry) throws IllegalAccessException {
        if (groupType.isInstance(entry)) {
            if (!isReduceQuietHidden(groupSummary.get(entry))) {
                return false;
            }
            for (Object child : (List<?>) groupChildren.get(entry)) {
                if (!isReduceQuietHidden(child)) {
                    return false;
                }
            }
            return true;
        }
        if (bundleChildren.getDeclaringClass().isInstance(entry)) {
            for (Object child : (List<?>) bundleChildren.get(entry)) {
                if (!isReduceQuietHidden(child)) {
                    return false;
                }
            }
            return true;
        }
        if (entryType.isInstance(entry)) {
            return !SystemUiReduceInterruptions.isLockScreenImportant(
                    (StatusBarNotification) sbn.get(entry));
        }
        return false;
    }

    /**
     * Counts leaf notifications: groups and bundles sum their children, so a group's summary is
     * not counted.
     */
    private int quietNotificationCount(Object entry) throws IllegalAccessException {
        if (groupType.isInstance(entry)) {
            int count = 0;
            for (Object child : (List<?>) groupChildren.get(entry)) {
                count += quietNotificationCount(child);
            }
            return count;
        }
        if (bundleChildren.getDeclaringClass().isInstance(entry)) {
            int count = 0;
            for (Object child : (List<?>) bundleChildren.get(entry)) {
                count += quietNotificationCount(child);
            }
            return count;
        }
        return 1;
    }

    /**
     * Inserts the pill node at index zero of the root's children when the pill should show,
     * creating the pill on first use for this root controller.
     */
    private void addReducePill(Object hostController) throws Exception {
        if (!SystemUiReduceInterruptions.lockPillShowing()) {
            return;
        }
        final Object host = nodeController.get(hostController);
        ReducePill pill = reducePills.get(host);
        if (pill == null) {
            pill = createReducePill(host);
            reducePills.put(host, pill);
        }
        // Clickable only while quiet hiding is active and something is hidden.
        pill.view.setClickable(SystemUiReduceInterruptions.lockQuietHiddenActive()
                && SystemUiReduceInterruptions.lockQuietCount() > 0);
        final List<Object> children = (List<Object>) nodeChildren.get(hostController);
        children.add(0, newNode.newInstance(hostController, pill.controller));
    }

    /**
     * Same header setup as the footer, but keeps the stock header padding; the label sits centred
     * in an anchor frame that does not clip it.
     */
    private ReducePill createReducePill(Object host) throws Exception {
        final Context context = ((View) getView.invoke(host)).getContext();
        GlowStyle.initInSystemUi(context);
        final int layout = context.getResources().getIdentifier(
                "status_bar_notification_section_header", "layout",
                "com.android.systemui");
        final ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(
                layout, null, false);
        final ViewGroup contents = (ViewGroup) headerContents.get(header);
        header.setClipChildren(false);
        header.setClipToPadding(false);
        contents.setClipChildren(false);
        contents.setClipToPadding(false);
        contents.removeAllViews();
        final ReducePill pill = new ReducePill();
        pill.view = new ReduceLockPillView(context, header);
        final FrameLayout anchor = new FrameLayout(context);
        anchor.setClipChildren(false);
        // A click reveals only when hidden quiet notifications exist.
        pill.view.setOnClickListener(view -> {
            if (SystemUiReduceInterruptions.lockQuietCount() > 0) {
                SystemUiReduceInterruptions.requestLockReveal();
            }
        });
        anchor.addView(pill.view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));
        contents.addView(anchor, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setClickable(false);
        header.setFocusable(false);
        // Visible without animation; height changes are reported with REDUCE_LABEL.
        setHeaderVisible.invoke(header, true, false);
        header.addOnLayoutChangeListener((view, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom - top != oldBottom - oldTop) {
                try {
                    notifyHeaderHeightChanged.invoke(view, REDUCE_LABEL, false);
                } catch (ReflectiveOperationException e) {
                    DiagnosticLog.w(TAG, "Failed to update reduce pill height", e);
                }
            }
        });
        // Same proxy behaviour as the footer's, labelled REDUCE_LABEL.
        pill.controller = Proxy.newProxyInstance(
                nodeControllerType.getClassLoader(),
                new Class<?>[]{nodeControllerType},
                (proxy, method, arguments) -> {
                    switch (method.getName()) {
                        case "getView":
                            return header;
                        case "getNodeLabel":
                            return REDUCE_LABEL;
                        case "getChildCount":
                            return 0;
                        case "onViewAdded":
                            return setContentVisible.invoke(
                                    header, true, false, null);
                        case "removeFromParentIfKeptForAnimation":
                        case "offerToKeepInParentForAnimation":
                            return false;
                        case "toString":
                            return REDUCE_LABEL;
                        case "equals":
                            return proxy == arguments[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return null;
                    }
                });
        return pill;
    }

}
