/*
 * Hides the lock-screen do-not-disturb slot of the notification count row while reduction is
 * active. It does this by intercepting the row binder's emit and the row's measure pass. The emit
 * hook records the row view and the binder instances whose last state was true. setReduceActive
 * re-invokes the unhooked emit on those instances whenever the mode flips. After each measure, the
 * hook collapses the hidden slot to zero width, keeps the divider shown and shrinks the row; it
 * also registers the row for pre-draw placement through LockIslandPlacement when reduction is off.
 * Optional hooks on layout and the visibility-animation helper log rate-limited trace frames, and
 * the animation hook also keeps the divider shown while reduced. Hook callbacks and view listeners
 * change the fields without locking; only rowRef and collapseInstalled are volatile.
 */
package io.github.fensavo.hyperdigest;

import android.content.res.Resources;
import android.os.SystemClock;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/** Hooks the keyguard DND (zen) row of the notification count view. */
final class KeyguardZenRow {
    private static final String TRACE_TAG = "LocalAiNotif";
    /**
     * Indexes into traceAt and traceSig, one slot per frame kind: M for measure, L for layout, A
     * for animate and E for emit.
     */
    private static final int TRACE_M = 0;
    private static final int TRACE_L = 1;
    private static final int TRACE_A = 2;
    private static final int TRACE_E = 3;
    /**
     * Read once at class initialisation. The onLayout trace hook is installed only if this is
     * already true when the constructor runs.
     */
    static final boolean TRACE_LAYOUT = Log.isLoggable(TRACE_TAG + "Zen", Log.DEBUG);
    /** Last row view captured from the binder's emit. */
    private volatile WeakReference<View> rowRef;
    /**
     * Holds binder instances, not views, whose last zen-mode emit carried true. Weak keys let
     * collected binders drop out, and setReduceActive iterates this set to re-render them.
     */
    private final Set<Object> nativeZenRows = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * An ORIGIN-type invoker calls emit past the hooks, so re-rendering from setReduceActive does
     * not pass through the interceptor below and does not change nativeZenRows.
     */
    private final XposedInterface.Invoker<?, Method> render;
    /**
     * A plain field written by setReduceActive and read in every hook callback.
     */
    private boolean reduceActive;

    /**
     * Fallback identity for trace keys when rowRef holds no view; it is set by the measure and
     * layout traces.
     */
    private WeakReference<View> traceRowRef;
    /**
     * Resolved on first need from the class of the row being measured. shrinkProbed stays true
     * even when the lookup returned null, so the lookup is never retried.
     */
    private Method shrinkMethod;
    private boolean shrinkProbed;
    /** Rows whose divider was forced visible; the divider shift is reset on detach. */
    private final Set<View> shiftRows = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * On detach, the listener unregisters itself and removes the row from shiftRows, so a later
     * closeSuppressedSlots re-adds the listener. It also zeroes the divider translation.
     */
    private final View.OnAttachStateChangeListener dividerDetachReset = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) { }

        @Override
        public void onViewDetachedFromWindow(View v) {
            v.removeOnAttachStateChangeListener(this);
            shiftRows.remove(v);
            resetDividerShift(v);
        }
    };

    /** Set once the onMeasure collapse hook is installed. */
    private static volatile boolean collapseInstalled;
    /**
     * Resolved from the first row's resources and package name and shared across instances. A zero
     * entry means that id name was not found.
     */
    private static int[] cachedTrioIds;
    /** Stock row currently watched for pre-draw placement. */
    private View stockRow;
    /**
     * Owns the lift applied to the stock row. Every exit path of placeStockRow that does not lift
     * clears it.
     */
    private final LockIslandPlacement stockPlacement = new LockIslandPlacement();
    private final ViewTreeObserver.OnPreDrawListener stockPreDraw = () -> placeStockRow();
    /**
     * Attach starts pre-draw placement. Detach stops it, drops the lift, removes this listener and
     * forgets stockRow, so the next measure registers the row again.
     */
    private final View.OnAttachStateChangeListener stockAttach = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            v.getViewTreeObserver().addOnPreDrawListener(stockPreDraw);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            v.getViewTreeObserver().removeOnPreDrawListener(stockPreDraw);
            stockPlacement.clearLift();
            v.removeOnAttachStateChangeListener(this);
            stockRow = null;
        }
    };

    /**
     * Throws if the binder class, its $r8$classId field or its emit method cannot be found; the
     * $view field is optional. Measure and trace hook failures are logged without failing
     * construction.
     */
    KeyguardZenRow(ModuleMain module, ClassLoader loader) throws Exception {
        Class<?> binderClass = loader.loadClass(
                "com.miui.systemui.notification.view.viewbinder."
                        + "NotificationNumStateViewBinder$bind$1$1$1$1");
        // R8 merged several lambdas into this class; $r8$classId 0 is the zen-mode one.
        Field classId = binderClass.getDeclaredField("$r8$classId");
        classId.setAccessible(true);
        Method emit = binderClass.getDeclaredMethod(
                "emit", Object.class, loader.loadClass("kotlin.coroutines.Continuation"));
        render = module.getInvoker(emit).setType(XposedInterface.Invoker.Type.ORIGIN);
        // The row view is captured in the lambda field `$view`, if present.
        Field captured;
        try {
            captured = binderClass.getDeclaredField("$view");
            captured.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            captured = null;
        }
        final Field viewField = captured;

        // Runs on every emit of any merged lambda; only calls whose classId is 0 change zen state.
        module.hook(emit).intercept(chain -> {
            Object row = chain.getThisObject();
            if (viewField != null) {
                try {
                    // The latest captured View replaces rowRef on each emit, so rowRef follows the
                    // most recently bound row.
                    Object held = viewField.get(row);
                    if (held instanceof View) {
                        rowRef = new WeakReference<>((View) held);
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
            if (TRACE_LAYOUT && !reduceActive) {
                traceEmit(classId.getInt(row), chain.getArg(0));
            }
            // Example: emit(true) while reduced adds the binder to nativeZenRows, then proceeds
            // with false so the original binds DND as off. A later setReduceActive(false)
            // re-invokes it with true. A false emit removes the binder, so only rows that really
            // have DND on are re-rendered.
            if (classId.getInt(row) == 0 && chain.getArg(0) instanceof Boolean) {
                if ((Boolean) chain.getArg(0)) {
                    nativeZenRows.add(row);
                    // While reduced, bind the row as if DND were off.
                    if (reduceActive) {
                        // Only the Boolean state is replaced; argument 1, the continuation, is
                        // passed through unchanged.
                        return chain.proceed(new Object[]{false, chain.getArg(1)});
                    }
                } else {
                    nativeZenRows.remove(row);
                }
            }
            return chain.proceed();
        });

        // After measuring, collapse suppressed slots while reduced.
        try {
            Class<?> numStateView = loader.loadClass(
                    "com.miui.systemui.notification.view.NotificationNumStateView");
            // Works after the original onMeasure so that child measured widths exist and the row's
            // measured size can be overwritten.
            module.hook(numStateView.getDeclaredMethod("onMeasure", int.class, int.class))
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        Object measured = chain.getThisObject();
                        if (measured instanceof View) {
                            View view = (View) measured;
                            watchStockRow(view);
                            if (reduceActive) {
                                closeSuppressedSlots(view);
                            } else if (TRACE_LAYOUT) {
                                traceMeasure(view, chain.getArg(0), chain.getArg(1));
                            }
                        }
                        return result;
                    });
            // Set only once the onMeasure hook is in place; a failure in the trace hooks below
            // does not clear it.
            collapseInstalled = true;

            try {
                // Trace hooks are diagnostic only; failures are logged and ignored.
                installTraceHooks(module, loader, numStateView);
            } catch (Throwable t) {
                DiagnosticLog.w(TRACE_TAG, "[ZenTrace] trace hooks skipped", t);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            DiagnosticLog.w(TRACE_TAG,
                    "[ZenTrace] NotificationNumStateView unavailable; measure/layout trace skipped", e);
        }
    }

    /** Switches reduction on or off and re-renders the captured DND rows. */
    void setReduceActive(boolean active) {
        // Repeated calls with the same value do nothing, so rows are re-rendered only on
        // transitions.
        if (active == reduceActive) {
            return;
        }
        reduceActive = active;
        // placeStockRow never lifts while reduced, so any lift from before is dropped here.
        if (active) {
            stockPlacement.clearLift();
        }
        // Leaving reduction undoes any divider translation on the captured row, even if that row
        // is detached.
        if (!active) {
            resetDividerShift(capturedRow());
        }
        // Re-emit through the original method: DND hidden while reduced, shown otherwise.
        for (Object row : nativeZenRows) {
            try {
                // Passes !active, so ending reduction restores the DND-on state and starting it
                // binds the row as off. A failure on one binder is logged and the loop continues.
                render.invoke(row, !active, null);
            } catch (Throwable throwable) {
                DiagnosticLog.w(TRACE_TAG, "Could not refresh keyguard DND row", throwable);
            }
        }
    }

    /** Tracks the stock row and places it on each pre-draw while attached. */
    private void watchStockRow(View row) {
        // Re-measuring the same row returns early, so listeners are added once per row. Nothing is
        // watched while HyperMusicCoverDate.isModuleLoaded() returns false.
        if (stockRow == row || !HyperMusicCoverDate.isModuleLoaded()) {
            return;
        }
        // Switching rows moves the listeners and drops the lift left on the old row.
        if (stockRow != null) {
            stockRow.getViewTreeObserver().removeOnPreDrawListener(stockPreDraw);
            stockRow.removeOnAttachStateChangeListener(stockAttach);
            stockPlacement.clearLift();
        }
        stockRow = row;
        row.addOnAttachStateChangeListener(stockAttach);
        // An already attached row will not receive onViewAttachedToWindow, so the attach step is
        // run by hand.
        if (row.isAttachedToWindow()) {
            stockAttach.onViewAttachedToWindow(row);
        }
    }

    /** Lifts the stock row to a safe top when it shows a visible child, otherwise
     * clears the lift. Always returns true so the frame is drawn. */
    private boolean placeStockRow() {
        // Reduced, non-group, hidden or fully transparent rows get no lift. Every path returns
        // true so drawing continues.
        View row = stockRow;
        if (reduceActive || !(row instanceof ViewGroup) || !row.isShown()
                || row.getAlpha() <= 0f || row.getTransitionAlpha() <= 0f) {
            stockPlacement.clearLift();
            return true;
        }
        ViewGroup group = (ViewGroup) row;
        if (!(group.getParent() instanceof ViewGroup)) {
            stockPlacement.clearLift();
            return true;
        }
        ViewGroup parent = (ViewGroup) group.getParent();
        View visibleChild = null;
        // Picks the first child that is visible, has non-zero width and has positive alpha and
        // transition alpha.
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child.getVisibility() == View.VISIBLE && child.getWidth() != 0
                    && !(child.getAlpha() <= 0f) && !(child.getTransitionAlpha() <= 0f)) {
                visibleChild = child;
                break;
            }
        }
        if (visibleChild == null) {
            stockPlacement.clearLift();
            return true;
        }
        // The offset passed to lift is the safe top minus the current top taken from bounds. For
        // example, a top of 120 and a safe top of 80 give a lift of -40.
        stockPlacement.mapNativeRow(row, parent);
        float originTop = stockPlacement.bounds.top;
        float liftedTop = stockPlacement.safeTop(parent, stockPlacement.bounds.left,
                stockPlacement.bounds.right, originTop,
                stockPlacement.bounds.height());
        stockPlacement.lift(row, parent, liftedTop - originTop);
        return true;
    }

    /** Captured row if it is still attached, or null. */
    View getRow() {
        // Unlike capturedRow, this returns null for a row that is no longer attached to a window.
        View held = rowRef == null ? null : rowRef.get();
        return (held != null && held.isAttachedToWindow()) ? held : null;
    }

    private View capturedRow() {
        return rowRef == null ? null : rowRef.get();
    }

    private View dividerRef() {
        View row = capturedRow();
        // Index 1 of findTrio is the divider. This is used to compare the animation target by
        // identity.
        return row == null ? null : findTrio(row)[1];
    }

    /** Only reset if the shift is still present, avoiding spurious invalidation. */
    private static void resetDividerShift(View row) {
        // Null when no row was captured yet or the row was collected.
        if (row == null) {
            return;
        }
        View divider = findTrio(row)[1];
        if (divider != null && divider.getTranslationX() != 0f) {
            divider.setTranslationX(0f);
        }
    }

    /** Whether the onMeasure collapse hook was installed. */
    static boolean isCollapseHookInstalled() {
        // Reports false when NotificationNumStateView or its onMeasure could not be hooked.
        return collapseInstalled;
    }

    /** While reduced, collapses the hidden zen slot, keeps the divider visible
     * and shrinks the row by the width freed from the zen slot. */
    private void closeSuppressedSlots(View row) {
        // Hidden rows keep their normal measurement.
        if (!row.isShown()) {
            return;
        }
        View[] trio = findTrio(row);
        View zen = trio[0];
        View divider = trio[1];
        View count = trio[2];
        // Acts only when the binder has already hidden the zen slot; a missing slot or a visible
        // one leaves the row untouched.
        if (zen == null || zen.getVisibility() == View.VISIBLE) {
            return;
        }
        int unused = 0;
        // Example: a zen slot measured 48 px wide in a 200 px row is remeasured at 0 with its own
        // height, and the row is later set to 152 px wide.
        if (zen.getMeasuredWidth() > 0) {
            try {
                unused = zen.getMeasuredWidth();
                // Remeasure the zen slot at zero width.
                zen.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(zen.getMeasuredHeight(),
                                View.MeasureSpec.EXACTLY));
            } catch (RuntimeException e) {
                DiagnosticLog.w(TRACE_TAG, "Failed to collapse suppressed slot", e);
                // Resetting to zero keeps the row from shrinking when the slot was not remeasured.
                unused = 0;
            }
        }
        // Keep the divider visible, with a placeholder glyph if it is empty.
        if (divider != null && divider.getVisibility() != View.VISIBLE) {
            divider.setVisibility(View.VISIBLE);
        }
        // Empty or whitespace-only divider text gets a placeholder so the divider still shows a
        // glyph.
        if (divider instanceof TextView && ((TextView) divider).getText().toString().trim().isEmpty()) {
            ((TextView) divider).setText("|");
        }
        // Alpha is pinned at 0.99 and scale at 1. Each is written only when it differs, so
        // repeated measures do not re-invalidate.
        if (divider != null && divider.getAlpha() != 0.99f) {
            divider.setAlpha(0.99f);
        }
        if (divider != null && divider.getScaleX() != 1f) {
            divider.setScaleX(1f);
        }
        if (divider != null && divider.getScaleY() != 1f) {
            divider.setScaleY(1f);
        }
        // Values that are already zero are not written again, avoiding invalidation.
        if (divider != null && divider.getTranslationX() != 0f) {
            divider.setTranslationX(0f);
        }
        // Set.add returns false for a row already tracked, so the detach listener is added only
        // once per row until that row detaches.
        if (divider != null && shiftRows.add(row)) {
            row.addOnAttachStateChangeListener(dividerDetachReset);
        }
        if (count != null && count.getTranslationX() != 0f) {
            count.setTranslationX(0f);
        }
        // Shrink the measured row by the width taken from the zen slot.
        if (unused > 0) {
            try {
                // The probe happens only once. The method found is reused for later rows even if
                // their class differs.
                if (!shrinkProbed) {
                    shrinkProbed = true;
                    shrinkMethod = ModuleMain.findMethod(row.getClass(),
                            "setMeasuredDimension", int.class, int.class);
                }
                if (shrinkMethod != null) {
                    // Calling setMeasuredDimension after the original onMeasure replaces the row's
                    // final measured size; Math.max keeps the width at 0 or more.
                    shrinkMethod.invoke(row,
                            Math.max(0, row.getMeasuredWidth() - unused),
                            row.getMeasuredHeight());
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                DiagnosticLog.w(TRACE_TAG, "Could not shrink keyguard DND row slots", e);
            }
        }
    }

    /** Installs the onLayout trace hook and the animate-visibility hook; a
     * missing method only disables that hook. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void installTraceHooks(ModuleMain module, ClassLoader loader, Class<?> numStateView) {
        // A missing onLayout is only logged. The hook is installed only when TRACE_LAYOUT is set.
        try {
            Method onLayout = ModuleMain.findMethod(numStateView, "onLayout",
                    boolean.class, int.class, int.class, int.class, int.class);
            if (onLayout == null) {
                DiagnosticLog.w(TRACE_TAG, "[ZenTrace] NotificationNumStateView.onLayout missing; layout trace skipped");
            } else if (TRACE_LAYOUT) {
                module.hook(onLayout).intercept(chain -> {
                    Object result = chain.proceed();
                    if (!reduceActive && chain.getThisObject() instanceof View) {
                        traceLayout((View) chain.getThisObject(), chain.getArg(0),
                                chain.getArg(1), chain.getArg(2), chain.getArg(3),
                                chain.getArg(4));
                    }
                    return result;
                });
            }
        } catch (RuntimeException e) {
            DiagnosticLog.w(TRACE_TAG, "[ZenTrace] layout trace skipped", e);
        }
        try {
            // Installed regardless of TRACE_LAYOUT, because besides tracing it keeps the divider
            // shown while reduced.
            Method animate = resolveAnimate(loader, numStateView);
            if (animate == null) {
                DiagnosticLog.w(TRACE_TAG, "[ZenTrace] NumStateViewAnimateExt.animateUpdateViewVisibility not found; animate trace skipped");
            } else {
                module.hook(animate).intercept(chain -> {
                    Object target = chain.getArg(0);
                    Object showArg = chain.getArg(5);
                    // While reduced, keep the divider shown instead of letting it hide.
                    if (reduceActive && Boolean.FALSE.equals(showArg) && target == dividerRef()) {
                        if (TRACE_LAYOUT) {
                            Log.i(TRACE_TAG, "[ZenTrace] BLOCKED show=false on divider (forced shown) rowKey=" + traceRowKey());
                        }
                        // Only the show flag is replaced with true; all other arguments pass
                        // through unchanged.
                        return chain.proceed(new Object[]{target, chain.getArg(1),
                                chain.getArg(2), chain.getArg(3), chain.getArg(4),
                                Boolean.TRUE, chain.getArg(6)});
                    }
                    Object result = chain.proceed();
                    if (TRACE_LAYOUT && !reduceActive) {
                        traceAnimate(target, chain.getArg(1), chain.getArg(2),
                                chain.getArg(3), chain.getArg(4), showArg, chain.getArg(6));
                    }
                    return result;
                });
            }
        } catch (RuntimeException e) {
            DiagnosticLog.w(TRACE_TAG, "[ZenTrace] animate trace skipped", e);
        }
    }

    /** Resolve the animate-visibility method across names and shapes. */
    private static Method resolveAnimate(ClassLoader loader, Class<?> numStateView) {
        // Candidate holder classes are tried in this order, and the first one with a matching
        // method wins.
        String[] seeds = {
                "com.miui.systemui.notification.ext.NumStateViewAnimateExt",
                "com.miui.systemui.notification.ext.NumStateViewAnimateExtKt",
                "com.miui.systemui.notification.view.NumStateViewAnimateExt",
                "com.miui.systemui.notification.view.NumStateViewAnimateExtKt",
                "com.miui.systemui.notification.view.viewbinder.NumStateViewAnimateExt",
                "com.miui.systemui.notification.view.viewbinder.NumStateViewAnimateExtKt"};
        for (String seed : seeds) {
            // Classes that fail to load, or that fail during lookup, are skipped.
            try {
                Method method = findAnimateShape(loader.loadClass(seed));
                if (method != null) {
                    return method;
                }
            } catch (Throwable ignored) {
            }
        }
        // Fall back to nested classes, then the view class itself.
        try {
            for (Class<?> nested : numStateView.getDeclaredClasses()) {
                Method method = findAnimateShape(nested);
                if (method != null) {
                    return method;
                }
            }
        } catch (Throwable ignored) {
        }
        // The last fallback searches the view class and its superclasses; it returns null when no
        // method matches.
        return findAnimateShape(numStateView);
    }

    /**
     * Walks the class and then its superclasses. A method matches by name and shape: seven
     * parameters, the first accepting a View, parameters 2 to 4 float and parameters 5 and 6
     * boolean. Parameter 1 is not checked. A failed setAccessible is ignored and the method is
     * still returned.
     */
    private static Method findAnimateShape(Class<?> candidate) {
        for (Class<?> current = candidate; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!"animateUpdateViewVisibility".equals(method.getName())) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                if (types.length != 7 || !types[0].isAssignableFrom(View.class)
                        || types[2] != float.class || types[3] != float.class
                        || types[4] != float.class || types[5] != boolean.class
                        || types[6] != boolean.class) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                } catch (RuntimeException ignored) {
                }
                return method;
            }
        }
        return null;
    }

    // ---- Trace: M/L/A/E frames, rate-limited per kind ----
    private final long[] traceAt = new long[4];
    /**
     * Holds the last logged signature for each frame kind, compared by traceDue.
     */
    private final String[] traceSig = {"", "", "", ""};

    /**
     * Zen-mode emits are labelled zenEnabled; other class ids log their argument under arg0.
     */
    private void traceEmit(int classId, Object state) {
        if (reduceActive) {
            return;
        }
        try {
            long now = SystemClock.uptimeMillis();
            String sig = classId == 0
                    ? "rowKey=" + traceRowKey() + " classId=0 zenEnabled=" + traceArg(state)
                    : "rowKey=" + traceRowKey() + " classId=" + classId
                    + " arg0=" + traceArg(state);
            if (traceDue(TRACE_E, now, sig)) {
                Log.i(TRACE_TAG, "[ZenTrace] t=" + now + " kind=E " + sig);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Measured widths of the zen slot, divider and count view are logged as -1 when that view is
     * not found.
     */
    private void traceMeasure(View row, Object wSpec, Object hSpec) {
        if (reduceActive) {
            return;
        }
        try {
            long now = SystemClock.uptimeMillis();
            setTraceRow(row);
            View[] trio = findTrio(row);
            String sig = "rowKey=" + System.identityHashCode(row)
                    + " wSpec=" + traceInt(wSpec) + " hSpec=" + traceInt(hSpec)
                    + " rowWxH=" + row.getMeasuredWidth() + "x" + row.getMeasuredHeight()
                    + " zenW=" + measuredWidth(trio[0])
                    + " divW=" + measuredWidth(trio[1])
                    + " cntW=" + measuredWidth(trio[2]);
            if (traceDue(TRACE_M, now, sig)) {
                Log.i(TRACE_TAG, "[ZenTrace] t=" + now + " kind=M " + sig);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Logs the row's layout bounds, size and alpha, together with each slot's state and the zen
     * text and icon description.
     */
    private void traceLayout(View row, Object changed, Object left, Object top,
                             Object right, Object bottom) {
        if (reduceActive) {
            return;
        }
        try {
            long now = SystemClock.uptimeMillis();
            setTraceRow(row);
            View[] trio = findTrio(row);
            // If no zen text view is found, a zen slot that is itself a TextView is used as the
            // text source.
            View zenText = findZenPart(row, trio[0], false);
            if (zenText == null && trio[0] instanceof TextView) {
                zenText = trio[0];
            }
            View zenIcon = findZenPart(row, trio[0], true);
            String zenTextDesc = zenText instanceof TextView
                    ? oneLine(((TextView) zenText).getText())
                    : "?";
            String sig = "rowKey=" + System.identityHashCode(row)
                    + " changed=" + changed
                    + " ltrb=" + traceInt(left) + "," + traceInt(top) + ","
                    + traceInt(right) + "," + traceInt(bottom)
                    + " rowWxH=" + row.getWidth() + "x" + row.getHeight()
                    + " transA=" + twoDecimals(row.getTransitionAlpha())
                    + " alpha=" + twoDecimals(row.getAlpha())
                    + " zenText=" + zenTextDesc
                    + " zenIconDesc=" + (zenIcon == null ? "?" : oneLine(zenIcon.getContentDescription()))
                    + " zen=[" + childState(trio[0]) + "]"
                    + " div=[" + childState(trio[1]) + "]"
                    + " cnt=[" + childState(trio[2]) + "]";
            if (traceDue(TRACE_L, now, sig)) {
                Log.i(TRACE_TAG, "[ZenTrace] t=" + now + " kind=L " + sig);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Logs the animation call's target, arguments and flags; non-numeric float arguments show as
     * NaN.
     */
    private void traceAnimate(Object target, Object arg1, Object fx, Object fy,
                              Object fz, Object showArg, Object animateArg) {
        if (reduceActive) {
            return;
        }
        try {
            long now = SystemClock.uptimeMillis();
            View tv = target instanceof View ? (View) target : null;
            String sig = "rowKey=" + traceRowKey()
                    + " view=" + (tv == null ? "?" : tv.getClass().getSimpleName())
                    + " viewKey=" + (tv == null ? 0 : System.identityHashCode(tv))
                    + " arg1=" + traceArg(arg1)
                    + " f=" + threeDecimals(asFloat(fx)) + "," + threeDecimals(asFloat(fy)) + "," + threeDecimals(asFloat(fz))
                    + " show=" + showArg + " animate=" + animateArg;
            if (traceDue(TRACE_A, now, sig)) {
                Log.i(TRACE_TAG, "[ZenTrace] t=" + now + " kind=A " + sig);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Drops a frame only when it repeats the last signature of its kind within 100 ms. Example:
     * the same measure signature at 1000 and 1050 logs once, but a repeat at 1120 logs again.
     */
    private boolean traceDue(int kind, long now, String sig) {
        if (sig.equals(traceSig[kind]) && now - traceAt[kind] < 100L) {
            return false;
        }
        traceSig[kind] = sig;
        traceAt[kind] = now;
        return true;
    }

    /**
     * Prefers the emit-captured row, falls back to the last traced row, and returns 0 when neither
     * is present.
     */
    private int traceRowKey() {
        View hit = rowRef == null ? null : rowRef.get();
        if (hit == null && traceRowRef != null) {
            hit = traceRowRef.get();
        }
        return hit == null ? 0 : System.identityHashCode(hit);
    }

    /**
     * Reuses the existing weak reference while the same row is traced, avoiding an allocation per
     * frame.
     */
    private void setTraceRow(View row) {
        if (traceRowRef != null && traceRowRef.get() == row) {
            return;
        }
        traceRowRef = new WeakReference<>(row);
    }

    /**
     * Lookup order: the id name in the row, then in the zen slot; then guessed fields on the row
     * and the zen slot; then a search by resource entry name.
     */
    private static View findZenPart(View row, View declaredZen, boolean icon) {
        String id = icon ? "zen_icon" : "zen_text";
        View view = byIdName(row, id);
        if (view == null) {
            view = byIdName(declaredZen, id);
        }
        if (view != null) {
            return view;
        }
        // Fall back to guessed field names.
        String[] guesses = icon
                ? new String[]{"zenIcon", "mZenIcon", "zenIconView"}
                : new String[]{"zenText", "mZenText", "zenTxt", "mZenTxt", "zenTextView"};
        for (String guess : guesses) {
            View found = byField(row, guess);
            if (found == null && declaredZen != null && declaredZen != row) {
                found = byField(declaredZen, guess);
            }
            if (found != null) {
                return found;
            }
        }
        // Last resort: search child resource entry names.
        View byName = findZenPartByName(row, icon);
        if (byName == null && declaredZen != null && declaredZen != row) {
            byName = findZenPartByName(declaredZen, icon);
        }
        return byName;
    }

    /**
     * getIdentifier returns 0 for an unknown name, which maps to null without calling
     * findViewById.
     */
    private static View byIdName(View source, String name) {
        if (source == null) {
            return null;
        }
        Resources resources = source.getResources();
        int id = resources.getIdentifier(name, "id", source.getContext().getPackageName());
        return id == 0 ? null : source.findViewById(id);
    }

    /**
     * Depth-first search: each child's own entry name is checked before its subtree. An icon match
     * needs "zen" and "icon"; a text match needs "zen" and "text" or "txt".
     */
    private static View findZenPartByName(View root, boolean icon) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getId() != 0) {
                    try {
                        String entry = child.getResources().getResourceEntryName(child.getId());
                        boolean isZen = entry.contains("zen");
                        if (icon && isZen && entry.contains("icon")) {
                            return child;
                        }
                        if (!icon && isZen && (entry.contains("text") || entry.contains("txt"))) {
                            return child;
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
                View nested = findZenPartByName(child, icon);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Format: visibility|l,t,r,b|WxH|a=alpha|s=scaleX,scaleY, followed by text and metrics for
     * TextViews.
     */
    private static String childState(View view) {
        if (view == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(visName(view)).append('|')
                .append(view.getLeft()).append(',').append(view.getTop()).append(',')
                .append(view.getRight()).append(',').append(view.getBottom())
                .append('|').append(view.getWidth()).append('x').append(view.getHeight())
                .append("|a=").append(twoDecimals(view.getAlpha()))
                .append("|s=").append(twoDecimals(view.getScaleX())).append(',').append(twoDecimals(view.getScaleY()));
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            sb.append("|text=").append(oneLine(textView.getText())).append('|')
                    .append(textMetrics(textView));
        }
        return sb.toString();
    }

    /** Horizontal TextView geometry for tracing. */
    static String textMetrics(TextView textView) {
        // glyphL and glyphR add the total left padding to the horizontal position of offset 0 and
        // of the text length. They are included only when a layout with at least one line and
        // non-null text exists.
        StringBuilder sb = new StringBuilder()
                .append("padL=").append(textView.getPaddingLeft())
                .append("|padR=").append(textView.getPaddingRight())
                .append("|grav=0x").append(Integer.toHexString(textView.getGravity()));
        Layout layout = textView.getLayout();
        if (layout != null && layout.getLineCount() > 0 && layout.getText() != null) {
            float glyphOrigin = textView.getTotalPaddingLeft();
            int lastChar = layout.getText().length();
            sb.append("|glyphL=").append(twoDecimals(glyphOrigin + layout.getPrimaryHorizontal(0)))
                    .append(" glyphR=")
                    .append(twoDecimals(glyphOrigin + layout.getPrimaryHorizontal(lastChar)));
        }
        return sb.append("|tsPx=").append(twoDecimals(textView.getTextSize()))
                .append("|fw=").append(textView.getTypeface() == null
                        ? "null" : textView.getTypeface())
                .toString();
    }

    /**
     * Visibility values other than the three constants are printed as the raw int.
     */
    private static String visName(View view) {
        switch (view.getVisibility()) {
            case View.VISIBLE:
                return "V";
            case View.INVISIBLE:
                return "I";
            case View.GONE:
                return "G";
            default:
                return String.valueOf(view.getVisibility());
        }
    }

    private static int measuredWidth(View view) {
        return view == null ? -1 : view.getMeasuredWidth();
    }

    private static int traceInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    private static float asFloat(Object value) {
        return value instanceof Number ? ((Number) value).floatValue() : Float.NaN;
    }

    /**
     * Text longer than 120 characters is cut to 120 and followed by "...".
     */
    private static String traceArg(Object value) {
        if (value == null) {
            return "null";
        }
        String text = value instanceof CharSequence
                ? ((CharSequence) value).toString() : String.valueOf(value);
        return text.length() <= 120 ? text : text.substring(0, 120) + "...";
    }

    /**
     * Returns the same string when it has no CR or LF; otherwise each one becomes a space.
     */
    private static String oneLine(CharSequence value) {
        if (value == null) {
            return "";
        }
        String text = value.toString();
        if (text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
            return text;
        }
        return text.replace('\n', ' ').replace('\r', ' ');
    }

    private static String twoDecimals(float value) {
        // Locale.ROOT keeps '.' as the decimal separator, whatever the device locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String threeDecimals(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /** Finds the zen view, divider and count view of a row by resource id, then
     * by field name, then by child position. */
    static View[] findTrio(View row) {
        // Example: a group with children A, B and C, with no matching ids or fields, yields zen A,
        // divider B and count null, because the count view has no positional fallback. A null row
        // yields three nulls.
        View[] trio = new View[3];
        if (row == null) {
            return trio;
        }
        // Ids are looked up only while the cache is empty, so later rows reuse the first row's
        // ids.
        if (cachedTrioIds == null) {
            int[] ids = new int[3];
            String[] idNames = {"zen_view", "dividing_line", "notification_count_view"};
            for (int i = 0; i < 3; i++) {
                // Resource ids are resolved once and cached.
                ids[i] = row.getResources().getIdentifier(
                        idNames[i], "id", row.getContext().getPackageName());
            }
            cachedTrioIds = ids;
        }
        for (int i = 0; i < 3; i++) {
            if (cachedTrioIds[i] != 0) {
                trio[i] = row.findViewById(cachedTrioIds[i]);
            }
        }
        String[] guesses = {"zenView", "dividingLine", "notificationCountView"};
        for (int i = 0; i < 3; i++) {
            if (trio[i] == null) {
                trio[i] = byField(row, guesses[i]);
            }
        }
        if (row instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) row;
            // The positional fallback fills the zen slot from child 0, and the divider from child
            // 1 only when there are at least two children.
            if (trio[0] == null || trio[1] == null) {
                if (trio[0] == null) {
                    trio[0] = group.getChildCount() > 0 ? group.getChildAt(0) : null;
                }
                if (trio[1] == null && group.getChildCount() > 1) {
                    trio[1] = group.getChildAt(1);
                }
            }
        }
        return trio;
    }

    private static View byField(View row, String name) {
        // Returns null when no field is found, when its value is not a View, or on any reflective
        // or runtime failure.
        try {
            Field field = ModuleMain.findField(row.getClass(), name);
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            Object value = field.get(row);
            return value instanceof View ? (View) value : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
