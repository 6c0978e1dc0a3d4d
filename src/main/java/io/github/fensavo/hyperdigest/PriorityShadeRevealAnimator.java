/*
 * Hooks panel-controller and panel-animator methods and feeds their events, stamped with uptime,
 * into RevealStateMachine, which keeps ordinary rows hidden while the shade opens and then fades
 * and slides them in one after another. Each event refreshes the environment and may snapshot the
 * session's ordinary rows sorted by Y. It then advances the machine and either writes the current
 * frame into every snapshot row or removes the entries. While the machine waits or reveals, a
 * Choreographer callback keeps ticking it until it settles. The snapshot, its index map and the
 * set of views carrying an entry are plain fields shared by hooks, frame callback and detach
 * listener, without locking.
 */
package io.github.fensavo.hyperdigest;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Drives the open-side reveal of ordinary notification rows when priority
 * notifications are shown in the HyperOS shade.
 *
 * The reveal writes its own entry (11901) into each row's folme value map with
 * deterministic per-row alpha/translation, and neutralizes the panel
 * animation entry (11018) of those rows while the reveal is active. It also
 * repairs panel animators whose folme is missing.
 *
 * State-machine phases:
 *  - IDLE_CLOSED       : panel closed.
 *  - DRAGGING_HIDDEN   : panel opening, rows kept hidden until the reveal commits.
 *  - WAITING_LEAD      : reveal committed, waiting for the lead delay.
 *  - REVEALING         : staggered per-row reveal is running.
 *  - SETTLED           : reveal finished or skipped.
 *  - CLOSING           : collapsing; if closed mid-reveal, the frozen
 *                        mid-reveal frame is kept.
 *
 * Not pure Java: writeLayeredEntry/removeLayeredEntry touch ViewState reflectively.
 */
final class PriorityShadeRevealAnimator {
    private static final String TAG = "LocalAiNotif";
    private static final String NOTIF_PKG = "com.android.systemui.statusbar.notification.";
    private static final String SHADE_PKG = "com.android.systemui.shade.";
    /**
     * Key of the panel animation's entry in a row's value map; neutralizePanelAnimEntry overwrites
     * its scale, alpha and translation in place rather than removing it.
     */
    private static final int KEY_PANEL_ANIM = 11018;
    /**
     * Key under which writeLayeredEntry obtains this class's own per-row entry and
     * removeLayeredEntry deletes it; layeredEntryAttachedViews tracks which rows currently carry
     * it.
     */
    private static final int KEY_LAYERED_REVEAL = 11901;

    /**
     * Minimum gap between the animated appearance and the first row starting, applied in
     * commitReveal; e.g. appearance at 1000 ms and commit at 1030 ms gives revealStartMs 1080 and
     * the WAITING_LEAD phase.
     */
    static final long LEAD_DELAY_MS = 80L;
    /**
     * Per-row start delay, capped by MAX_STAGGER_MS: rows 0 to 3 start at 0, 25, 50 and 75 ms, and
     * every later row also starts at 75 ms.
     */
    static final long ROW_STAGGER_MS = 25L;
    static final long MAX_STAGGER_MS = 75L;
    /**
     * Length of one row's fade and slide; a reveal of n rows lasts rowDelayMs(n-1) plus 210 ms,
     * e.g. 75 + 210 = 285 ms for five rows.
     */
    static final long ROW_DURATION_MS = 210L;
    /**
     * Negative, so a hidden row sits 10 dp above its resting place; at density 3 that is -30 px,
     * see startOffsetPx.
     */
    static final float START_OFFSET_DP = -10f;
    /**
     * Multiplies maxHeight into the drag height at which the reveal commits while the finger is
     * still down; with maxHeight 1000 the threshold is 1900.
     */
    static final float COMMIT_THRESH_MULTIPLIER = 1.9f;

    /**
     * Time-based state holder that touches no views, takes every timestamp from the caller and
     * answers per-row alpha and offset fraction for any moment. Transitions into DRAGGING_HIDDEN
     * and commits check isEligible, so row count and environment have to be current before an
     * event is fed in; the outer class captures rows and syncs the environment first for that
     * reason.
     */
    static final class RevealStateMachine {
        /**
         * Shared zero-length array, so an absent frozen frame has length 0 and rowAlpha and
         * rowOffsetFraction fall back to 0 for every index.
         */
        private static final float[] EMPTY_FLOATS = new float[0];

        enum Phase {
            IDLE_CLOSED,
            DRAGGING_HIDDEN,
            WAITING_LEAD,
            REVEALING,
            SETTLED,
            CLOSING
        }

        private Phase phase = Phase.IDLE_CLOSED;
        private boolean panelAppeared;
        private boolean tracking;
        /**
         * Starts true, as does animatorsEnabled, so until setEnvironment first runs eligibility
         * depends only on priority rows and row count.
         */
        private boolean unlockedShade = true;
        private boolean hasPriority;
        private boolean animatorsEnabled = true;
        /**
         * Number of rows in the current session snapshot, clamped to at least 0 by setRowCount; it
         * sizes the frozen arrays and fixes the reveal end time.
         */
        private int rowCount;

        /**
         * Uptime of the last animated appearance while rows were hidden; 0 means unset, and
         * commitReveal then measures the lead delay from the commit time instead.
         */
        private long appearStartMs;
        /**
         * Start of row 0's animation; row i starts rowDelayMs(i) later.
         */
        private long revealStartMs;
        /**
         * Alpha and offset fraction per row captured at the moment a running reveal was closed, so
         * CLOSING keeps showing that partly revealed frame instead of jumping to fully visible.
         */
        private float[] frozenAlphas = EMPTY_FLOATS;
        private float[] frozenOffsets = EMPTY_FLOATS;

        Phase phase() { return phase; }

        /**
         * True in the three phases where rows are held hidden or animating; writeLayeredEntry
         * neutralizes the panel entry during them, and isPanelOpening reports true.
         */
        boolean isShieldingOrRevealing() {
            return phase == Phase.DRAGGING_HIDDEN
                    || phase == Phase.WAITING_LEAD
                    || phase == Phase.REVEALING;
        }

        /**
         * Only these two phases change with time on their own; DRAGGING_HIDDEN waits for a panel
         * event to commit, so it needs no frame callback.
         */
        boolean needsChoreographerFrame() {
            return phase == Phase.WAITING_LEAD || phase == Phase.REVEALING;
        }

        /**
         * CLOSING keeps the entries only when the close interrupted a reveal, so the frozen frame
         * stays on screen; a close from SETTLED lets rows fall back to their normal values.
         */
        boolean shouldApplyLayeredEntry() {
            return isShieldingOrRevealing() || (phase == Phase.CLOSING && closedFromMidReveal);
        }

        /**
         * After a reveal that ran to completion, the panel entry keeps being overwritten while the
         * caller reports the panel visible animation as running; a SETTLED reached any other way
         * leaves the panel entry alone.
         */
        boolean shouldNeutralizePanelAnim(boolean isPanelVisibleAnimRunning) {
            return isShieldingOrRevealing() || (phase == Phase.SETTLED
                    && settledFromLayeredReveal
                    && isPanelVisibleAnimRunning);
        }

        /**
         * Set only by tick when REVEALING reaches its end time; every other path into SETTLED
         * clears it.
         */
        private boolean settledFromLayeredReveal;
        /**
         * Set only when a close arrives during REVEALING; it makes rowAlpha and rowOffsetFraction
         * read the frozen arrays.
         */
        private boolean closedFromMidReveal;

        /**
         * A reveal needs an unlocked shade, at least one priority row, enabled animators and at
         * least one ordinary row to animate.
         */
        private boolean isEligible() {
            return unlockedShade && hasPriority && animatorsEnabled && rowCount > 0;
        }

        /**
         * Dropping to zero rows mid-reveal ends it at once in SETTLED without the layered-reveal
         * flag, so no panel entry is neutralized afterwards; in other phases only the count
         * changes.
         */
        void setRowCount(int rowCount) {
            this.rowCount = Math.max(0, rowCount);
            if (this.rowCount == 0
                    && (phase == Phase.WAITING_LEAD || phase == Phase.REVEALING)) {
                phase = Phase.SETTLED;
                settledFromLayeredReveal = false;
            }
        }

        /**
         * Losing the unlocked shade or the priority rows aborts whatever is happening, frozen
         * frame included, and lands in SETTLED or IDLE_CLOSED depending on whether the panel has
         * appeared. Disabled animators abort only the hidden and revealing phases; a CLOSING
         * frozen frame is kept.
         */
        void setEnvironment(boolean unlockedShade, boolean hasPriority, boolean animatorsEnabled) {
            this.unlockedShade = unlockedShade;
            this.hasPriority = hasPriority;
            this.animatorsEnabled = animatorsEnabled;
            if (!unlockedShade || !hasPriority) {
                settledFromLayeredReveal = false;
                closedFromMidReveal = false;
                frozenAlphas = EMPTY_FLOATS;
                frozenOffsets = EMPTY_FLOATS;
                phase = panelAppeared ? Phase.SETTLED : Phase.IDLE_CLOSED;
                return;
            }
            if (!animatorsEnabled && isShieldingOrRevealing()) {
                settledFromLayeredReveal = false;
                closedFromMidReveal = false;
                phase = panelAppeared ? Phase.SETTLED : Phase.IDLE_CLOSED;
            }
        }

        /**
         * A hide resets every timestamp, flag and frozen frame. A show starts hiding rows only
         * when the machine is idle and eligible; both timestamps stay 0 until an animated
         * appearance sets appearStartMs.
         */
        void onVisibleChanged(boolean visible, long nowMs) {
            if (!visible) {
                panelAppeared = false;
                tracking = false;
                settledFromLayeredReveal = false;
                closedFromMidReveal = false;
                appearStartMs = 0L;
                revealStartMs = 0L;
                frozenAlphas = EMPTY_FLOATS;
                frozenOffsets = EMPTY_FLOATS;
                phase = Phase.IDLE_CLOSED;
                return;
            }
            if (phase == Phase.IDLE_CLOSED && isEligible()) {
                phase = Phase.DRAGGING_HIDDEN;
                appearStartMs = 0L;
                revealStartMs = 0L;
            }
        }

        void onAppearanceChanged(boolean appeared, boolean animated, long nowMs) {
            // Stored before any check, so setEnvironment and onExpandHeightChanged can later
            // choose SETTLED over IDLE_CLOSED.
            panelAppeared = appeared;
            if (appeared) {
                // A non-animated or ineligible appearance skips the reveal entirely and rows show
                // at full alpha.
                if (!isEligible() || !animated) {
                    settledFromLayeredReveal = false;
                    closedFromMidReveal = false;
                    phase = Phase.SETTLED;
                    return;
                }
                // An animated appearance from idle, or while already hidden, restarts the
                // lead-delay clock at nowMs; committed phases are left alone, except that a reopen
                // during CLOSING discards the frozen frame and settles.
                if (phase == Phase.IDLE_CLOSED || phase == Phase.DRAGGING_HIDDEN) {
                    appearStartMs = nowMs;
                    revealStartMs = 0L;
                    phase = Phase.DRAGGING_HIDDEN;
                    return;
                }
                if (phase == Phase.CLOSING) {
                    settledFromLayeredReveal = false;
                    closedFromMidReveal = false;
                    frozenAlphas = EMPTY_FLOATS;
                    frozenOffsets = EMPTY_FLOATS;
                    phase = Phase.SETTLED;
                }
                return;
            }
            // A non-animated disappearance jumps straight to IDLE_CLOSED with nothing frozen.
            if (!animated) {
                settledFromLayeredReveal = false;
                closedFromMidReveal = false;
                frozenAlphas = EMPTY_FLOATS;
                frozenOffsets = EMPTY_FLOATS;
                phase = Phase.IDLE_CLOSED;
                return;
            }
            // Closing before any row started returns to DRAGGING_HIDDEN with cleared timestamps,
            // so rows stay hidden and the lead delay restarts on the next appearance.
            if (phase == Phase.DRAGGING_HIDDEN || phase == Phase.WAITING_LEAD) {
                appearStartMs = 0L;
                revealStartMs = 0L;
                phase = Phase.DRAGGING_HIDDEN;
                return;
            }
            // The frame is captured while phase is still REVEALING, so rowAlpha and
            // rowOffsetFraction return live values; switching to CLOSING first would make them
            // read the empty frozen arrays and yield 0. Example: three rows closed 60 ms into the
            // reveal store progress 60/210, 35/210 and 10/210 before easing.
            if (phase == Phase.REVEALING) {
                frozenAlphas = new float[rowCount];
                frozenOffsets = new float[rowCount];
                for (int i = 0; i < rowCount; i++) {
                    frozenAlphas[i] = rowAlpha(i, nowMs);
                    frozenOffsets[i] = rowOffsetFraction(i, nowMs);
                }
                settledFromLayeredReveal = false;
                closedFromMidReveal = true;
                phase = Phase.CLOSING;
                return;
            }
            // Closing after a finished reveal keeps full alpha and zero offset, since
            // closedFromMidReveal is false.
            if (phase == Phase.SETTLED) {
                settledFromLayeredReveal = false;
                closedFromMidReveal = false;
                phase = Phase.CLOSING;
            }
        }

        /**
         * tracking is recorded even when ineligible. With notifications hidden, the session
         * settles only if the panel has appeared; otherwise nothing changes.
         */
        void onExpandHeightChanged(float height, float maxHeight, boolean tracking,
                                   boolean notificationsVisible, long nowMs) {
            this.tracking = tracking;
            if (!isEligible()) {
                return;
            }
            if (!notificationsVisible) {
                if (panelAppeared) {
                    settledFromLayeredReveal = false;
                    closedFromMidReveal = false;
                    phase = Phase.SETTLED;
                }
                return;
            }
            if (phase == Phase.DRAGGING_HIDDEN && panelAppeared) {
                // A maxHeight of 1 or less is replaced by 200, giving a threshold of 380; any
                // event with tracking false commits at once regardless of height.
                float maxHeightSafe = maxHeight > 1f ? maxHeight : 200f;
                float commitThresh = maxHeightSafe * COMMIT_THRESH_MULTIPLIER;
                if (!tracking || height >= commitThresh) {
                    commitReveal(nowMs);
                }
            }
        }

        /**
         * Commit path for an expansion that finishes without a height event having reported
         * tracking false.
         */
        void onExpandFinish(long nowMs) {
            tracking = false;
            if (phase == Phase.DRAGGING_HIDDEN && panelAppeared && isEligible()) {
                commitReveal(nowMs);
            }
        }

        /**
         * Example: appearStartMs 1000 and nowMs 1030 give revealStartMs 1080 and WAITING_LEAD;
         * nowMs 1100 gives 1100 and REVEALING at once. With appearStartMs unset the start is nowMs
         * plus 80, always WAITING_LEAD.
         */
        private void commitReveal(long nowMs) {
            long appearStart = appearStartMs > 0L ? appearStartMs : nowMs;
            revealStartMs = Math.max(nowMs, appearStart + LEAD_DELAY_MS);
            phase = nowMs >= revealStartMs ? Phase.REVEALING : Phase.WAITING_LEAD;
        }

        /**
         * Advances the time-driven phases and returns whether another frame is needed.
         * WAITING_LEAD falls through into the REVEALING check on the same call, so a reveal
         * already over when the lead ends settles without an extra frame.
         */
        boolean tick(long nowMs) {
            if (phase == Phase.WAITING_LEAD) {
                if (nowMs < revealStartMs) {
                    return true;
                }
                phase = Phase.REVEALING;
            }
            if (phase == Phase.REVEALING) {
                // With rowCount 0 the index clamps to 0, so the end is revealStartMs plus 210.
                long endMs = revealStartMs + rowDelayMs(Math.max(0, rowCount - 1)) + ROW_DURATION_MS;
                if (nowMs >= endMs) {
                    phase = Phase.SETTLED;
                    // Only this transition marks SETTLED as coming from a full reveal, which
                    // shouldNeutralizePanelAnim depends on.
                    settledFromLayeredReveal = true;
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * Negative indices count as 0; e.g. index 1 gives 25, index 6 gives min(75, 150) = 75.
         */
        static long rowDelayMs(int index) {
            return Math.min(MAX_STAGGER_MS, Math.max(0, index) * ROW_STAGGER_MS);
        }

        /**
         * Linear 0 to 1 progress of one row: 0 outside REVEALING and up to the row's start, 1
         * after 210 ms. Example: revealStartMs 1000 and index 2 start at 1050, so at 1155 progress
         * is 105/210 = 0.5.
         */
        float rowProgress(int index, long nowMs) {
            if (phase != Phase.REVEALING) {
                return 0f;
            }
            long start = revealStartMs + rowDelayMs(index);
            if (nowMs <= start) {
                return 0f;
            }
            long elapsed = nowMs - start;
            if (elapsed >= ROW_DURATION_MS) {
                return 1f;
            }
            return elapsed / (float) ROW_DURATION_MS;
        }

        /**
         * Hidden phases give 0, REVEALING the eased progress, CLOSING the frozen value after a
         * mid-reveal close (0 past the frozen array's end) and full alpha otherwise.
         */
        float rowAlpha(int index, long nowMs) {
            switch (phase) {
                case DRAGGING_HIDDEN:
                case WAITING_LEAD:
                    return 0f;
                case REVEALING:
                    return evalHyperEase(rowProgress(index, nowMs));
                case CLOSING:
                    if (!closedFromMidReveal) {
                        return 1f;
                    }
                    return index >= 0 && index < frozenAlphas.length
                            ? frozenAlphas[index] : 0f;
                case IDLE_CLOSED:
                case SETTLED:
                default:
                    return 1f;
            }
        }

        /**
         * Mirror of rowAlpha for the slide: 1 means the full start offset, 0 the resting place;
         * REVEALING uses 1 minus the same eased progress, so alpha and offset move in step.
         */
        private float rowOffsetFraction(int index, long nowMs) {
            switch (phase) {
                case DRAGGING_HIDDEN:
                case WAITING_LEAD:
                    return 1f;
                case REVEALING:
                    return 1f - evalHyperEase(rowProgress(index, nowMs));
                case CLOSING:
                    if (!closedFromMidReveal) {
                        return 0f;
                    }
                    return index >= 0 && index < frozenOffsets.length
                            ? frozenOffsets[index] : 0f;
                case IDLE_CLOSED:
                case SETTLED:
                default:
                    return 0f;
            }
        }

        /**
         * Example: a start offset of -30 px and a fraction of 0.25 give -7.5 px.
         */
        float rowOffsetPx(int index, long nowMs, float startOffsetPx) {
            return startOffsetPx * rowOffsetFraction(index, nowMs);
        }

        /**
         * Solves the cubic for the curve parameter with Newton steps (falling
         * back to bisection), then applies a cubic ease-out to it.
         */
        static float evalHyperEase(float x) {
            // Clamping both ends keeps the solver to inputs strictly between 0 and 1.
            if (x <= 0f) {
                return 0f;
            }
            if (x >= 1f) {
                return 1f;
            }
            // Inverts x = 0.58t³ - 0.24t² + 0.66t, which runs from 0 at t = 0 to 1 at t = 1,
            // starting the guess at t = x.
            float t = x;
            float lo = 0f;
            float hi = 1f;
            for (int i = 0; i < 8; i++) {
                // Horner form of the cubic; the slope a few lines below is its derivative 1.74t² -
                // 0.48t + 0.66.
                float y = ((0.58f * t - 0.24f) * t + 0.66f) * t;
                float err = y - x;
                if (Math.abs(err) < 1e-6f) {
                    break;
                }
                // Tightens the bracket: when the curve is below target the root lies above t,
                // otherwise below it.
                if (err < 0f) lo = t; else hi = t;
                float dy = (1.74f * t - 0.48f) * t + 0.66f;
                if (dy > 1e-5f) {
                    t = t - err / dy;
                } else {
                    t = 0.5f * (lo + hi);
                }
                // A Newton step leaving the open bracket, or producing NaN, is replaced by
                // bisection; the negated comparisons make NaN fail both tests. Example: x = 0.5
                // and t = 0.5 give y = 0.3425, slope 0.855, next t about 0.684, inside (0.5, 1).
                if (!(t > lo) || !(t < hi)) {
                    t = 0.5f * (lo + hi);
                }
            }
            // Cubic ease-out of the solved parameter: x = 0.5 solves to t about 0.66, u about
            // 0.34, giving roughly 0.96.
            float u = 1f - t;
            return 1f - u * u * u;
        }
    }

    /**
     * Reflective handles resolved once in the constructor; the view-state, injector and value-map
     * ones are used on every frame write and removal.
     */
    private final Method getViewState;
    private final Method getViewInjector;
    private final Field getViewInjectorAnimator;
    private final Method scheduleUpdateProperties;
    private final Field viewStateInjector;
    private final Field viewStateYTranslation;
    private final Field folmeValueMap;
    private final Method ensureValueEntry;

    /**
     * Fields of one value-map entry, used for both the layered entry and the panel entry.
     */
    private final Field animDataAlpha;
    private final Field animDataScaleX;
    private final Field animDataScaleY;
    private final Field animDataTranslationX;
    private final Field animDataTranslationY;
    private final Field animDataIsAnimating;
    private final Field animDataActiveOwnerMask;
    private final Field animDataCompleteOwnerMask;

    /**
     * Panel animator and controller members read or invoked by the hooks and by folme repair.
     */
    private final Field panelAnimView;
    private final Field panelAnimIsVisibleRunning;
    private final Field panelAnimSlideTransX;
    private final Field panelAnimBigTransY;
    private final Field panelAnimFolme;
    private final Field panelAnimIndex;
    private final Field panelAnimAmbientState;
    private final Field panelAnimControllerAmbientState;
    private final Field panelControllerStackRef;
    private final Field panelControllerExpandAmbientState;
    private final Field panelControllerExpandVisible;
    private final Method panelAnimOnViewAttached;
    private final Method ambientIsOnKeyguard;
    /**
     * Optional chain from the expand controller down to the status bar state value; any of these
     * four may be null, and isUnlockedShade then treats the shade as unlocked.
     */
    private final Field panelControllerStatusBarStateControllerExt;
    private final Field statusBarStateControllerExtStatusBarState;
    private final Field statusBarStateFlowDelegate;
    private final Method statusBarStateDelegateGetValue;

    /**
     * Only rows whose parent is an instance of this class get their folme repaired.
     */
    private final Class<?> nsslClass;
    private final Class<?> expandableViewClass;

    /**
     * The flag is cleared before handling so onChoreographerFrame can post the next frame. Time
     * comes from uptimeMillis rather than frameTimeNanos, the same clock every other event hands
     * to the state machine.
     */
    private final Choreographer.FrameCallback frameCallback = frameTimeNanos -> {
        frameCallbackScheduled = false;
        onChoreographerFrame(SystemClock.uptimeMillis());
    };
    /**
     * True exactly while frameCallback is posted and has not run; scheduleNextFrame and
     * stopChoreographer rely on it to avoid double posting and needless removal.
     */
    private boolean frameCallbackScheduled;

    private final RevealStateMachine stateMachine = new RevealStateMachine();

    /**
     * Last known notification stack; source of extra rows, target of invalidation and source of
     * display density.
     */
    private ViewGroup currentStack;
    private View currentPriorityHeading;
    /**
     * Heading plus priority rows from the last updateMembership, held weakly; membership here
     * excludes a view from every session snapshot.
     */
    private final Set<View> latestPriorityViews =
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Ordinary rows from the last updateMembership minus any priority member, in caller order; the
     * first source for snapshots.
     */
    private final List<View> latestOrdinaryViews = new ArrayList<>();
    /**
     * Ordered session snapshot whose list position is each row's stagger index; replaced by
     * captureSessionOrdinaryRows and trimmed when rows turn priority.
     */
    private final List<View> sessionOrdinaryRows = new ArrayList<>();
    /**
     * Identity map from snapshot row to index, kept in step by rebuildSessionIndices; the
     * scheduleUpdate hook uses membership to decide which rows get their panel entry neutralized.
     */
    private final java.util.Map<View, Integer> sessionRowIndices = new IdentityHashMap<>();
    /**
     * Views currently holding a layered entry, compared by identity and held strongly until
     * cleared or detached.
     */
    private final Set<View> layeredEntryAttachedViews =
            Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
    /**
     * Views that already carry rowDetachCleaner, held weakly, so the listener is added once per
     * attach cycle.
     */
    private final Set<View> detachListenerViews =
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * On detach, unregisters itself and drops the row's layered entry without scheduling an
     * update, plus its session index; the view stays in sessionOrdinaryRows, where
     * applyCurrentFrame skips it while detached.
     */
    private final View.OnAttachStateChangeListener rowDetachCleaner =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // No-op.
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    detachListenerViews.remove(v);
                    v.removeOnAttachStateChangeListener(this);
                    if (layeredEntryAttachedViews.remove(v)) {
                        removeLayeredEntry(v, false);
                    }
                    sessionRowIndices.remove(v);
                }
            };

    /**
     * Last expand controller seen by any of its hooks; isUnlockedShade reads the status bar state
     * through it.
     */
    private Object currentExpandController;
    /**
     * Ambient state from whichever hook saw one last; a true isOnKeyguard on it overrides
     * everything else in isUnlockedShade.
     */
    private Object currentAmbientState;
    /**
     * This flag, panelAppearedNow and lastPanelAppearMs are read only by isPanelOpening.
     */
    private boolean panelVisibleNow;
    private boolean panelAppearedNow;
    private boolean hasPriorityRows;
    /**
     * Re-entry guard for repairFolmeIfNeeded.
     */
    private boolean repairingFolme;
    private long lastPanelAppearMs;
    /**
     * After the first logged failure, every later one is dropped for the life of this instance.
     */
    private boolean warnedOnce;

    /**
     * Assigned at the end of the constructor, after every hook is installed; read without locking
     * by isPanelOpening.
     */
    private static volatile PriorityShadeRevealAnimator sInstance;

    /**
     * True while the reveal is shielding or running, or while the panel is
     * visible but not yet appeared or appeared less than 380 ms ago.
     */
    static boolean isPanelOpening() {
        // The volatile field is read once so all checks below see the same instance.
        PriorityShadeRevealAnimator inst = sInstance;
        if (inst == null) {
            return false;
        }
        if (inst.stateMachine.isShieldingOrRevealing()) {
            return true;
        }
        if (!inst.panelVisibleNow) {
            return false;
        }
        if (!inst.panelAppearedNow) {
            return true;
        }
        // Example: animated appearance at 5000 ms, a check at 5300 returns true and one at 5400
        // returns false.
        return SystemClock.uptimeMillis() - inst.lastPanelAppearMs < 380L;
    }

    /**
     * Loads every class and resolves members before installing any hook, so a class that fails to
     * load throws before anything is hooked.
     */
    PriorityShadeRevealAnimator(ModuleMain mod, ClassLoader cl, Class<?> nsslClass)
            throws ReflectiveOperationException {
        this.nsslClass = nsslClass;
        this.expandableViewClass = cl.loadClass(NOTIF_PKG + "row.ExpandableView");
        final Class<?> expandableViewInjectorClass =
                cl.loadClass(NOTIF_PKG + "row.ExpandableViewInjector");
        final Class<?> expandableViewInjectorBaseClass =
                cl.loadClass("com.miui.systemui.notification.row.ExpandableViewInjectorBase");
        final Class<?> viewStateClass = cl.loadClass(NOTIF_PKG + "stack.ViewState");
        final Class<?> viewStateInjectorClass =
                cl.loadClass(NOTIF_PKG + "stack.ViewStateInjectorImpl");
        final Class<?> animDataClass =
                cl.loadClass(NOTIF_PKG + "stack.MiuiAnimUpdateData");
        final Class<?> panelAnimClass =
                cl.loadClass(SHADE_PKG + "MiuiPanelAnimValueObjectImpl");
        final Class<?> panelAnimControllerClass =
                cl.loadClass(SHADE_PKG + "MiuiNotificationPanelAnimControllerImpl");
        final Class<?> expandControllerClass =
                cl.loadClass(SHADE_PKG + "NotificationPanelExpandController");
        final Class<?> ambientStateClass =
                cl.loadClass(NOTIF_PKG + "stack.AmbientState");

        getViewState = SystemUiPrioritySection.requireMethod(expandableViewClass, "getViewState");
        getViewInjector = SystemUiPrioritySection.requireMethod(expandableViewClass, "getInjector");
        getViewInjectorAnimator = SystemUiPrioritySection.requireField(expandableViewInjectorClass, "animator");
        scheduleUpdateProperties = SystemUiPrioritySection.requireMethod(expandableViewInjectorBaseClass,
                "scheduleUpdateProperties");
        viewStateInjector = SystemUiPrioritySection.requireField(viewStateClass, "mInjector");
        viewStateYTranslation = SystemUiPrioritySection.requireField(viewStateClass, "mYTranslation");
        folmeValueMap = SystemUiPrioritySection.requireField(viewStateInjectorClass, "folmeValueMap");
        ensureValueEntry = SystemUiPrioritySection.requireMethod(viewStateInjectorClass,
                "ensureValueEntry", int.class);
        animDataAlpha = SystemUiPrioritySection.requireField(animDataClass, "alpha");
        animDataScaleX = SystemUiPrioritySection.requireField(animDataClass, "scaleX");
        animDataScaleY = SystemUiPrioritySection.requireField(animDataClass, "scaleY");
        animDataTranslationX = SystemUiPrioritySection.requireField(animDataClass, "translationX");
        animDataTranslationY = SystemUiPrioritySection.requireField(animDataClass, "translationY");
        animDataIsAnimating = SystemUiPrioritySection.requireField(animDataClass, "isAnimating");
        animDataActiveOwnerMask = SystemUiPrioritySection.requireField(animDataClass, "activeOwnerMask");
        animDataCompleteOwnerMask = SystemUiPrioritySection.requireField(animDataClass, "completeOwnerMask");

        panelAnimView = SystemUiPrioritySection.requireField(panelAnimClass, "view");
        panelAnimIndex = SystemUiPrioritySection.requireField(panelAnimClass, "index");
        panelAnimFolme = SystemUiPrioritySection.requireField(panelAnimClass, "folme");
        panelAnimAmbientState = SystemUiPrioritySection.requireField(panelAnimClass, "ambientState");
        panelAnimBigTransY = SystemUiPrioritySection.requireField(panelAnimClass, "bigTransY");
        panelAnimSlideTransX = SystemUiPrioritySection.requireField(panelAnimClass, "slideTransX");
        panelAnimIsVisibleRunning = SystemUiPrioritySection.requireField(panelAnimClass, "isVisibleAnimRunning");
        panelAnimOnViewAttached = SystemUiPrioritySection.requireMethod(panelAnimClass,
                "onViewAttachedToWindow", View.class);

        panelAnimControllerAmbientState = SystemUiPrioritySection.requireField(panelAnimControllerClass,
                "ambientState");
        panelControllerStackRef = SystemUiPrioritySection.requireField(panelAnimControllerClass,
                "notificationStackScrollLayout");
        panelControllerExpandAmbientState = SystemUiPrioritySection.requireField(expandControllerClass,
                "ambientState");
        panelControllerExpandVisible = SystemUiPrioritySection.requireField(expandControllerClass, "visible");
        ambientIsOnKeyguard = SystemUiPrioritySection.requireMethod(ambientStateClass, "isOnKeyguard");

        // Each step is looked up with findField or findMethod and guarded, so a missing link
        // leaves the remaining handles null instead of failing construction.
        Field statusBarStateControllerExt = ModuleMain.findField(
                expandControllerClass, "statusBarStateControllerExt");
        Field statusBarState = null;
        Field statusBarStateDelegate = null;
        Method getValue = null;
        if (statusBarStateControllerExt != null) {
            statusBarState = ModuleMain.findField(statusBarStateControllerExt.getType(),
                    "statusBarState");
            if (statusBarState != null) {
                statusBarStateDelegate = ModuleMain.findField(
                        statusBarState.getType(), "$$delegate_0");
                if (statusBarStateDelegate != null) {
                    getValue = ModuleMain.findMethod(statusBarStateDelegate.getType(), "getValue");
                }
            }
        }
        panelControllerStatusBarStateControllerExt = statusBarStateControllerExt;
        statusBarStateControllerExtStatusBarState = statusBarState;
        statusBarStateFlowDelegate = statusBarStateDelegate;
        statusBarStateDelegateGetValue = getValue;

        // These members are only hooked, not stored.
        Method setIndex = SystemUiPrioritySection.requireMethod(panelAnimClass, "setIndex$1", int.class);
        Method scheduleUpdate = SystemUiPrioritySection.requireMethod(panelAnimClass, "scheduleUpdate");
        Method startPanelVisible = SystemUiPrioritySection.requireMethod(panelAnimControllerClass,
                "startPanelVisibleAnimation", boolean.class, boolean.class, boolean.class);
        Method setVisible = SystemUiPrioritySection.requireMethod(expandControllerClass, "setVisible$2",
                boolean.class);
        Method notifyAppearance = SystemUiPrioritySection.requireMethod(expandControllerClass,
                "notifyAppearanceChanged", boolean.class, boolean.class);
        Method notifyExpandHeight = SystemUiPrioritySection.requireMethod(expandControllerClass,
                "notifyExpandHeightChanged", float.class, float.class, boolean.class, boolean.class);
        Method onExpandFinish = SystemUiPrioritySection.requireMethod(expandControllerClass, "onExpandFinish");
        Method hide = SystemUiPrioritySection.requireMethod(expandControllerClass, "hide", boolean.class);

        // Runs after the original, so the animator's new index is in place when
        // repairFolmeIfNeeded checks it; failures are logged and the original result is returned
        // unchanged.
        mod.hook(setIndex).intercept(chain -> {
            Object result = chain.proceed();
            try {
                repairFolmeIfNeeded(chain.getThisObject());
            } catch (Throwable t) {
                logOnce("Failed to repair panel animator folme after setIndex", t);
            }
            return result;
        });

        // Runs before the original so the stack and ambient state are captured, folme repaired and
        // rows already hidden when the panel animation starts. Arguments 0 and 1 are read as open
        // and animate.
        mod.hook(startPanelVisible).intercept(chain -> {
            try {
                Object panelController = chain.getThisObject();
                Object stackObj = panelControllerStackRef.get(panelController);
                if (stackObj instanceof ViewGroup) {
                    currentStack = (ViewGroup) stackObj;
                    repairAllStackChildrenFolme(currentStack);
                }
                Object ambientObj = panelAnimControllerAmbientState.get(panelController);
                if (ambientObj != null) {
                    currentAmbientState = ambientObj;
                }

                boolean isOpen = Boolean.TRUE.equals(chain.getArg(0));
                boolean animate = Boolean.TRUE.equals(chain.getArg(1));
                if (isOpen && animate) {
                    syncEnvironment();
                    // Only a hidden, uncommitted session is recaptured; a running reveal keeps its
                    // snapshot and indices.
                    if (stateMachine.phase() == RevealStateMachine.Phase.DRAGGING_HIDDEN) {
                        captureSessionOrdinaryRows();
                    }
                    if (stateMachine.isShieldingOrRevealing()) {
                        applyCurrentFrame(SystemClock.uptimeMillis());
                    }
                }
            } catch (Throwable t) {
                logOnce("Error preparing panel visible animation", t);
            }
            return chain.proceed();
        });

        // After the original update, session rows get their panel entry overwritten whenever
        // shouldNeutralizePanelAnim allows, including the tail of a completed reveal.
        mod.hook(scheduleUpdate).intercept(chain -> {
            Object result = chain.proceed();
            try {
                Object panelAnim = chain.getThisObject();
                // The animator's ambient state is taken only when no controller has supplied one
                // yet.
                if (currentAmbientState == null) {
                    Object ambientObj = panelAnimAmbientState.get(panelAnim);
                    if (ambientObj != null) {
                        currentAmbientState = ambientObj;
                    }
                }
                Object viewObj = panelAnimView.get(panelAnim);
                if (viewObj instanceof View) {
                    View view = (View) viewObj;
                    if (sessionRowIndices.containsKey(view)) {
                        boolean isRunning = panelAnimIsVisibleRunning.getBoolean(panelAnim);
                        if (stateMachine.shouldNeutralizePanelAnim(isRunning)) {
                            neutralizePanelAnimEntry(view, panelAnim);
                        }
                    }
                }
            } catch (Throwable t) {
                logOnce("Error neutralizing 11018 panel anim entry", t);
            }
            return result;
        });

        // Runs after the original has changed visibility; argument 0 is the new visible state.
        mod.hook(setVisible).intercept(chain -> {
            Object result = chain.proceed();
            try {
                captureExpandController(chain.getThisObject());
                handleVisibleChanged(Boolean.TRUE.equals(chain.getArg(0)));
            } catch (Throwable t) {
                logOnce("Error handling panel visible change", t);
            }
            return result;
        });

        // Runs before the original so the state machine and row entries change first; the
        // arguments are appeared and animated.
        mod.hook(notifyAppearance).intercept(chain -> {
            try {
                captureExpandController(chain.getThisObject());
                handleAppearanceChanged(
                        Boolean.TRUE.equals(chain.getArg(0)),
                        Boolean.TRUE.equals(chain.getArg(1)));
            } catch (Throwable t) {
                logOnce("Error handling panel appearance change", t);
            }
            return chain.proceed();
        });

        // Runs before the original; the arguments are current height, max height, tracking and
        // notifications-visible, the first two unboxed from Float.
        mod.hook(notifyExpandHeight).intercept(chain -> {
            try {
                captureExpandController(chain.getThisObject());
                float currentHeight = ((Float) chain.getArg(0)).floatValue();
                float maxHeight = ((Float) chain.getArg(1)).floatValue();
                boolean tracking = Boolean.TRUE.equals(chain.getArg(2));
                boolean notificationsVisible = Boolean.TRUE.equals(chain.getArg(3));
                handleExpandHeightChanged(currentHeight, maxHeight, tracking, notificationsVisible);
            } catch (Throwable t) {
                logOnce("Error handling expand height change", t);
            }
            return chain.proceed();
        });

        // Runs after the original has finished the expansion.
        mod.hook(onExpandFinish).intercept(chain -> {
            Object result = chain.proceed();
            try {
                captureExpandController(chain.getThisObject());
                handleExpandFinish();
            } catch (Throwable t) {
                logOnce("Error handling expand finish", t);
            }
            return result;
        });

        mod.hook(hide).intercept(chain -> {
            Object result = chain.proceed();
            try {
                Object panelController = chain.getThisObject();
                captureExpandController(panelController);
                // Treated as a close only when argument 0 is false and the controller's visible
                // field already reads false after the original ran; other hides wait for the
                // setVisible hook.
                if (!Boolean.TRUE.equals(chain.getArg(0))
                        && !panelControllerExpandVisible.getBoolean(panelController)) {
                    handleVisibleChanged(false);
                }
            } catch (Throwable t) {
                logOnce("Error handling panel hide", t);
            }
            return result;
        });

        // Published last, so isPanelOpening never sees an instance whose hooks are not yet
        // installed.
        sInstance = this;
        DiagnosticLog.xposed(mod, Log.INFO, TAG,
                "Hooked HyperOS panel folme repair and priority layered reveal");
    }

    /**
     * Replaces the cached membership: heading and priority rows go into latestPriorityViews and
     * the ordinary list is filtered against them. A null stack keeps the previous one, while a
     * null heading clears it. Then the environment is refreshed, rows that turned priority lose
     * their entry and session slot, and a session still in DRAGGING_HIDDEN is recaptured and
     * hidden at once.
     */
    void updateMembership(ViewGroup stack, View priorityHeading,
                          List<View> priority, List<View> ordinary) {
        if (stack != null) {
            currentStack = stack;
        }
        currentPriorityHeading = priorityHeading;
        latestPriorityViews.clear();
        if (priorityHeading != null) {
            latestPriorityViews.add(priorityHeading);
        }
        if (priority != null) {
            for (View v : priority) {
                if (v != null) {
                    latestPriorityViews.add(v);
                }
            }
        }
        // The heading alone does not count; a null or empty priority list makes hasPriorityRows
        // false, which clears every entry below.
        hasPriorityRows = priority != null && !priority.isEmpty();

        latestOrdinaryViews.clear();
        if (ordinary != null) {
            for (View v : ordinary) {
                // The ordinary list may also contain priority rows and the heading; skip them.
                if (v != null && !latestPriorityViews.contains(v)) {
                    latestOrdinaryViews.add(v);
                }
            }
        }

        // Runs after hasPriorityRows changes, so the state machine sees the new priority state
        // before any entry is touched.
        syncEnvironment();

        // Release layered entries of rows that have since become priority rows
        // and drop them from the session snapshot.
        if (!layeredEntryAttachedViews.isEmpty()) {
            // Collected first and released afterwards, because releasing removes from the set
            // being iterated.
            List<View> stale = null;
            for (View v : layeredEntryAttachedViews) {
                if (latestPriorityViews.contains(v)) {
                    if (stale == null) stale = new ArrayList<>();
                    stale.add(v);
                }
            }
            if (stale != null) {
                for (View v : stale) {
                    releaseRowLayeredEntry(v, true);
                    sessionOrdinaryRows.remove(v);
                }
                // Removals shift positions, so the index map and row count are rebuilt and the
                // stagger order closes the gaps.
                rebuildSessionIndices();
            }
        }
        if (!hasPriorityRows) {
            clearAllLayeredEntries(true);
            return;
        }
        // Only a hidden, uncommitted session is refreshed; a running reveal keeps its indices so
        // rows do not change stagger order mid-animation.
        if (stateMachine.phase() == RevealStateMachine.Phase.DRAGGING_HIDDEN) {
            captureSessionOrdinaryRows();
            applyCurrentFrame(SystemClock.uptimeMillis());
        }
    }

    /**
     * Acts only on an animator with index 0 or more, no folme, and an attached view whose parent
     * is the notification stack class; any other animator is left as is.
     */
    private void repairFolmeIfNeeded(Object panelAnim) throws ReflectiveOperationException {
        if (repairingFolme || panelAnim == null) {
            return;
        }
        int index = panelAnimIndex.getInt(panelAnim);
        if (index < 0 || panelAnimFolme.get(panelAnim) != null) {
            return;
        }
        Object viewObj = panelAnimView.get(panelAnim);
        if (!(viewObj instanceof View)) {
            return;
        }
        View view = (View) viewObj;
        if (!view.isAttachedToWindow() || !nsslClass.isInstance(view.getParent())) {
            return;
        }
        // Guards against re-entering this method while the attach callback runs; the finally block
        // resets it even if the callback throws.
        repairingFolme = true;
        try {
            // Re-run the attach callback so the panel animator rebuilds its missing folme.
            panelAnimOnViewAttached.invoke(panelAnim, view);
        } finally {
            repairingFolme = false;
        }
    }

    /**
     * Walks the stack's direct children only; per-child failures are swallowed so one failing row
     * does not stop the rest.
     */
    private void repairAllStackChildrenFolme(ViewGroup stack) {
        if (stack == null) {
            return;
        }
        int count = stack.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = stack.getChildAt(i);
            if (!expandableViewClass.isInstance(child)) {
                continue;
            }
            try {
                Object injector = getViewInjector.invoke(child);
                if (injector == null) {
                    continue;
                }
                Object panelAnim = getViewInjectorAnimator.get(injector);
                if (panelAnim != null) {
                    repairFolmeIfNeeded(panelAnim);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Called by every expand-controller hook so isUnlockedShade reads the controller behind the
     * latest event; a null ambient state keeps the previous one.
     */
    private void captureExpandController(Object panelController) throws IllegalAccessException {
        currentExpandController = panelController;
        Object ambientObj = panelControllerExpandAmbientState.get(panelController);
        if (ambientObj != null) {
            currentAmbientState = ambientObj;
        }
    }

    /**
     * A hide clears appearance, resets the machine, drops all entries and stops frames. A show
     * acts only from IDLE_CLOSED; rows are captured first because onVisibleChanged needs a nonzero
     * row count to enter DRAGGING_HIDDEN, then the hide frame is written or leftover entries are
     * removed.
     */
    private void handleVisibleChanged(boolean visible) {
        panelVisibleNow = visible;
        if (!visible) {
            panelAppearedNow = false;
        }
        syncEnvironment();

        long nowMs = SystemClock.uptimeMillis();
        if (!visible) {
            stateMachine.onVisibleChanged(false, nowMs);
            clearAllLayeredEntries(true);
            stopChoreographer();
            return;
        }

        // Capture ordinary rows before opening.
        if (stateMachine.phase() == RevealStateMachine.Phase.IDLE_CLOSED) {
            captureSessionOrdinaryRows();
            stateMachine.onVisibleChanged(true, nowMs);
            if (stateMachine.shouldApplyLayeredEntry()) {
                applyCurrentFrame(nowMs);
            } else {
                clearAllLayeredEntries(true);
            }
        }
    }

    private void handleAppearanceChanged(boolean appeared, boolean animated) {
        // Appearance implies visibility; only animated appearances restart the isPanelOpening
        // window.
        panelAppearedNow = appeared;
        long nowMs = SystemClock.uptimeMillis();
        if (appeared) {
            panelVisibleNow = true;
            if (animated) {
                lastPanelAppearMs = nowMs;
            }
        }

        syncEnvironment();

        // Recapture rows when an animated appearance starts before the reveal commits.
        if (appeared && animated
                && (stateMachine.phase() == RevealStateMachine.Phase.IDLE_CLOSED
                || stateMachine.phase() == RevealStateMachine.Phase.DRAGGING_HIDDEN)) {
            // Capture comes before onAppearanceChanged so its eligibility check and lead-delay
            // restart use the current rows.
            captureSessionOrdinaryRows();
        }

        stateMachine.onAppearanceChanged(appeared, animated, nowMs);
        // Rows either get the current frame, with frames continuing while waiting or revealing, or
        // every entry is removed and the loop stopped.
        if (stateMachine.shouldApplyLayeredEntry()) {
            applyCurrentFrame(nowMs);
            if (stateMachine.needsChoreographerFrame()) {
                scheduleNextFrame();
            } else {
                stopChoreographer();
            }
            return;
        }

        clearAllLayeredEntries(true);
        stopChoreographer();
    }

    /**
     * Height events are frequent, so frames are written only when the machine is time-driven or
     * some snapshot rows still lack an entry; a commit here starts the frame loop.
     */
    private void handleExpandHeightChanged(float currentHeight, float maxHeight,
                                           boolean tracking, boolean notificationsVisible) {
        syncEnvironment();
        long nowMs = SystemClock.uptimeMillis();
        // Captures only an empty snapshot, so rows are not re-sorted on every drag step.
        if (stateMachine.phase() == RevealStateMachine.Phase.DRAGGING_HIDDEN
                && sessionOrdinaryRows.isEmpty()) {
            captureSessionOrdinaryRows();
        }
        stateMachine.onExpandHeightChanged(
                currentHeight, maxHeight, tracking, notificationsVisible, nowMs);
        if (stateMachine.shouldApplyLayeredEntry()) {
            if (stateMachine.needsChoreographerFrame()) {
                applyCurrentFrame(nowMs);
                scheduleNextFrame();
            } else if (stateMachine.phase() == RevealStateMachine.Phase.DRAGGING_HIDDEN
                    && !sessionOrdinaryRows.isEmpty()
                    && !layeredEntryAttachedViews.containsAll(sessionOrdinaryRows)) {
                // Some session rows are not hidden yet; apply the drag-hide frame right away.
                applyCurrentFrame(nowMs);
            }
        } else if (stateMachine.phase() == RevealStateMachine.Phase.SETTLED
                || stateMachine.phase() == RevealStateMachine.Phase.IDLE_CLOSED) {
            // CLOSING and hidden phases keep their entries here; only settled or idle states clear
            // them.
            clearAllLayeredEntries(true);
            stopChoreographer();
        }
    }

    /**
     * Commits a still-hidden reveal when the expansion finishes and starts its frame loop if the
     * lead or reveal is pending.
     */
    private void handleExpandFinish() {
        syncEnvironment();
        long nowMs = SystemClock.uptimeMillis();
        stateMachine.onExpandFinish(nowMs);
        if (stateMachine.shouldApplyLayeredEntry()) {
            applyCurrentFrame(nowMs);
            if (stateMachine.needsChoreographerFrame()) {
                scheduleNextFrame();
            }
        } else if (stateMachine.phase() == RevealStateMachine.Phase.SETTLED
                || stateMachine.phase() == RevealStateMachine.Phase.IDLE_CLOSED) {
            clearAllLayeredEntries(true);
            stopChoreographer();
        }
    }

    /**
     * Each frame refreshes the environment, advances the machine with the frame time and writes
     * that time's values. When tick reports no further work, every entry is removed, so a
     * completed reveal returns rows to their normal values on its last frame.
     */
    private void onChoreographerFrame(long frameTimeMs) {
        syncEnvironment();
        if (!stateMachine.shouldApplyLayeredEntry()) {
            clearAllLayeredEntries(true);
            return;
        }
        boolean active = stateMachine.tick(frameTimeMs);
        // Checked again after tick, since tick can move the phase to SETTLED.
        if (active && stateMachine.shouldApplyLayeredEntry()) {
            applyCurrentFrame(frameTimeMs);
            scheduleNextFrame();
        } else {
            clearAllLayeredEntries(true);
        }
    }

    /**
     * Posts at most one callback at a time.
     */
    private void scheduleNextFrame() {
        if (frameCallbackScheduled) {
            return;
        }
        frameCallbackScheduled = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    private void stopChoreographer() {
        if (!frameCallbackScheduled) {
            return;
        }
        frameCallbackScheduled = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    /**
     * Pushes the current lock state, priority flag and animator setting into the machine, since
     * any event may find them changed.
     */
    private void syncEnvironment() {
        boolean unlockedShade = isUnlockedShade();
        boolean animatorsEnabled = ValueAnimator.areAnimatorsEnabled();
        RevealStateMachine.Phase before = stateMachine.phase();
        stateMachine.setEnvironment(unlockedShade, hasPriorityRows, animatorsEnabled);
        // setEnvironment can write phase directly on environment changes; drop
        // layered entries if they no longer apply in the new phase.
        if (before != stateMachine.phase() && !stateMachine.shouldApplyLayeredEntry()) {
            clearAllLayeredEntries(true);
            stopChoreographer();
        }
    }

    /**
     * A keyguard ambient state means locked. A missing link in the status-bar-state chain, or a
     * non-numeric value, counts as unlocked; a numeric state counts as unlocked only when it
     * equals 0. A reflective failure returns false, making the machine ineligible.
     */
    private boolean isUnlockedShade() {
        try {
            if (currentAmbientState != null
                    && Boolean.TRUE.equals(ambientIsOnKeyguard.invoke(currentAmbientState))) {
                return false;
            }
            if (currentExpandController == null
                    || panelControllerStatusBarStateControllerExt == null
                    || statusBarStateControllerExtStatusBarState == null
                    || statusBarStateFlowDelegate == null
                    || statusBarStateDelegateGetValue == null) {
                return true;
            }
            Object ext = panelControllerStatusBarStateControllerExt.get(currentExpandController);
            if (ext == null) {
                return true;
            }
            Object statusBarState = statusBarStateControllerExtStatusBarState.get(ext);
            if (statusBarState == null) {
                return true;
            }
            Object delegate = statusBarStateFlowDelegate.get(statusBarState);
            if (delegate == null) {
                return true;
            }
            Object stateObj = statusBarStateDelegateGetValue.invoke(delegate);
            if (stateObj instanceof Number) {
                return ((Number) stateObj).intValue() == 0;
            }
        } catch (Throwable t) {
            logOnce("Failed to read lockscreen/bar state; failing safe to bypass", t);
            return false;
        }
        return true;
    }

    /**
     * Snapshots the eligible non-priority rows for the current open/close
     * reveal, ordered by their Y position.
     */
    private void captureSessionOrdinaryRows() {
        // Both collections are emptied first, so a call without priority rows leaves zero rows and
        // resets the machine's row count.
        sessionOrdinaryRows.clear();
        sessionRowIndices.clear();
        if (!hasPriorityRows) {
            stateMachine.setRowCount(0);
            return;
        }
        // Identity set keeps a view from entering twice when it is both in the ordinary list and a
        // stack child.
        Set<View> seen = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
        List<View> merged = new ArrayList<>();
        for (View v : latestOrdinaryViews) {
            if (isEligibleOrdinaryView(v) && seen.add(v)) {
                merged.add(v);
            }
        }
        // Also pick up eligible stack children that are not clearly above the
        // priority block.
        if (currentStack != null) {
            // Example: the lowest priority row at Y 400 rejects a child at 398.5 and accepts one
            // at 399.5; with no visible priority row the bound is negative infinity and no child
            // is rejected by position.
            float maxPriorityY = computeMaxPriorityY();
            int n = currentStack.getChildCount();
            for (int i = 0; i < n; i++) {
                View child = currentStack.getChildAt(i);
                if (isEligibleExtraStackChild(child, maxPriorityY) && seen.add(child)) {
                    merged.add(child);
                }
            }
        }
        // Sort only this session snapshot; the stack's own child order is left untouched.
        if (merged.size() > 1) {
            // Keys are read once per row before sorting, since readSortY is reflective; a missing
            // key sorts as 0. List.sort is stable, so rows with equal Y keep merge order.
            java.util.Map<View, Float> sortKey = new IdentityHashMap<>(merged.size());
            for (View v : merged) {
                sortKey.put(v, readSortY(v));
            }
            merged.sort(java.util.Comparator.comparingDouble(
                    v -> {
                        Float k = sortKey.get(v);
                        return k == null ? 0.0 : k;
                    }));
        }
        // The topmost row gets index 0 and so the earliest start.
        sessionOrdinaryRows.addAll(merged);
        rebuildSessionIndices();
    }

    private void rebuildSessionIndices() {
        sessionRowIndices.clear();
        for (int i = 0; i < sessionOrdinaryRows.size(); i++) {
            sessionRowIndices.put(sessionOrdinaryRows.get(i), i);
        }
        stateMachine.setRowCount(sessionOrdinaryRows.size());
    }

    /**
     * Accepts a non-GONE expandable view outside the priority set and the excluded chrome, whose
     * parent, if any, is the current stack.
     */
    private boolean isEligibleOrdinaryView(View view) {
        if (view == null || latestPriorityViews.contains(view)) {
            return false;
        }
        if (!expandableViewClass.isInstance(view)) {
            return false;
        }
        // Keep GONE rows out of the session snapshot.
        if (view.getVisibility() == android.view.View.GONE) {
            return false;
        }
        // A view without a parent, or any view when no stack is known, passes; only one attached
        // under another parent is rejected.
        if (currentStack != null
                && view.getParent() != null
                && view.getParent() != currentStack) {
            return false;
        }
        return !isExcludedChromeView(view);
    }

    /**
     * Accept only non-priority children whose class name looks like a
     * notification row, and reject rows clearly located above the priority block.
     */
    private boolean isEligibleExtraStackChild(View view, float maxPriorityY) {
        if (view == null || latestPriorityViews.contains(view)) {
            return false;
        }
        if (!expandableViewClass.isInstance(view)) {
            return false;
        }
        // See isEligibleOrdinaryView: GONE rows must not join an open/close snapshot.
        if (view.getVisibility() == android.view.View.GONE) {
            return false;
        }
        if (isExcludedChromeView(view)) {
            return false;
        }
        // Any expandable child whose class name matches none of these parts is ignored.
        String cls = view.getClass().getName();
        if (!(cls.endsWith(".ExpandableNotificationRow")
                || cls.endsWith(".SectionHeaderView")
                || cls.contains("Aggregate")
                || cls.contains("Fold")
                || cls.contains("Promotion"))) {
            return false;
        }
        // Skipped when no priority row supplied a position.
        if (maxPriorityY > Float.NEGATIVE_INFINITY
                && readSortY(view) < maxPriorityY - 1f) {
            return false;
        }
        return true;
    }

    private boolean isExcludedChromeView(View view) {
        // The heading is excluded whatever its class.
        if (view == currentPriorityHeading) {
            return true;
        }
        String cls = view.getClass().getName();
        return cls.endsWith(".MiuiMediaHeaderView")
                || cls.endsWith(".NotificationShelf")
                || cls.endsWith(".EmptyShadeView")
                || cls.endsWith(".FooterView")
                || cls.contains("DismissView");
    }

    /** Maximum sort-key value of priority rows. */
    private float computeMaxPriorityY() {
        // Heading and GONE priority views do not contribute; the result stays negative infinity
        // when none does.
        float max = Float.NEGATIVE_INFINITY;
        for (View v : latestPriorityViews) {
            if (v == null || v == currentPriorityHeading || v.getVisibility() == android.view.View.GONE) {
                continue;
            }
            float key = readSortY(v);
            if (key > max) {
                max = key;
            }
        }
        return max;
    }

    /**
     * Prefers mYTranslation of the row's ViewState; on a null state or any reflective failure it
     * falls back to top plus current translationY.
     */
    private float readSortY(View child) {
        try {
            Object viewState = getViewState.invoke(child);
            if (viewState != null) {
                return viewStateYTranslation.getFloat(viewState);
            }
        } catch (Throwable ignored) {
        }
        return child.getTop() + child.getTranslationY();
    }

    private void neutralizePanelAnimEntry(View view, Object panelAnim)
            throws ReflectiveOperationException {
        // Returns without change if any link to the panel entry is missing; it never creates that
        // entry.
        Object viewState = getViewState.invoke(view);
        if (viewState == null) {
            return;
        }
        Object injector = viewStateInjector.get(viewState);
        if (injector == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        SparseArray<Object> values = (SparseArray<Object>) folmeValueMap.get(injector);
        if (values == null) {
            return;
        }
        Object animData = values.get(KEY_PANEL_ANIM);
        if (animData == null) {
            return;
        }

        // Example: a bigTransY of -20 is written as 0 while 15 passes through; slideTransX is
        // copied unchanged.
        float panelTransY = panelAnimBigTransY.getFloat(panelAnim);
        float panelTransX = panelAnimSlideTransX.getFloat(panelAnim);

        // Overwrite 11018 with full scale/alpha and only the panel's own offsets.
        animDataScaleX.setFloat(animData, 1f);
        animDataScaleY.setFloat(animData, 1f);
        animDataAlpha.setFloat(animData, 1f);
        animDataTranslationX.setFloat(animData, panelTransX);
        animDataTranslationY.setFloat(animData, Math.max(0f, panelTransY));
    }

    /**
     * Writes the frame for every attached snapshot row, using its list position as the stagger
     * index; detached rows are skipped but keep their slot. The stack is invalidated once at the
     * end.
     */
    private void applyCurrentFrame(long nowMs) {
        if (sessionOrdinaryRows.isEmpty()) {
            return;
        }
        float startPx = startOffsetPx();
        for (int i = 0; i < sessionOrdinaryRows.size(); i++) {
            View row = sessionOrdinaryRows.get(i);
            if (row == null || !row.isAttachedToWindow()) {
                continue;
            }
            float alpha = stateMachine.rowAlpha(i, nowMs);
            float offset = stateMachine.rowOffsetPx(i, nowMs, startPx);
            writeLayeredEntry(row, alpha, offset);
        }
        if (currentStack != null) {
            currentStack.invalidate();
        }
    }

    /**
     * Density comes from the stack, else the first snapshot row, else 3; e.g. density 2.75 gives
     * -27.5 px.
     */
    private float startOffsetPx() {
        View anchor = currentStack;
        if (anchor == null && !sessionOrdinaryRows.isEmpty()) {
            anchor = sessionOrdinaryRows.get(0);
        }
        float density = anchor != null
                ? anchor.getResources().getDisplayMetrics().density
                : 3f;
        return START_OFFSET_DP * density;
    }

    /**
     * Writes full scale, zero X translation and the given alpha and Y offset into the layered
     * entry, records the view, attaches the detach listener once, neutralizes the panel entry
     * while shielding or revealing and schedules a property update. A failure before the view is
     * recorded leaves it untracked.
     */
    private void writeLayeredEntry(View view, float alpha, float transYPx) {
        try {
            Object viewState = getViewState.invoke(view);
            if (viewState == null) {
                return;
            }
            Object injector = viewStateInjector.get(viewState);
            if (injector == null) {
                return;
            }
            Object animData = ensureValueEntry.invoke(injector, KEY_LAYERED_REVEAL);
            if (animData == null) {
                return;
            }
            animDataAlpha.setFloat(animData, alpha);
            animDataScaleX.setFloat(animData, 1f);
            animDataScaleY.setFloat(animData, 1f);
            animDataTranslationX.setFloat(animData, 0f);
            animDataTranslationY.setFloat(animData, transYPx);
            // These three flags are set on every write, with the masks fixed at 1 and 0.
            animDataIsAnimating.setBoolean(animData, true);
            animDataActiveOwnerMask.setInt(animData, 1);
            animDataCompleteOwnerMask.setInt(animData, 0);
            layeredEntryAttachedViews.add(view);
            if (detachListenerViews.add(view)) {
                view.addOnAttachStateChangeListener(rowDetachCleaner);
            }

            // Only during an active open/close reveal, neutralize the row's
            // panel animation entry; once settled, 11018 is left untouched here.
            Object injectorImpl = getViewInjector.invoke(view);
            if (stateMachine.isShieldingOrRevealing() && injectorImpl != null) {
                Object panelAnim = getViewInjectorAnimator.get(injectorImpl);
                if (panelAnim != null) {
                    neutralizePanelAnimEntry(view, panelAnim);
                }
            }
            // The update is scheduled in every phase, CLOSING included, so the freshly written
            // values are picked up.
            if (injectorImpl != null) {
                scheduleUpdateProperties.invoke(injectorImpl);
            }
        } catch (Throwable t) {
            logOnce("Failed writing layered reveal entry", t);
        }
    }

    /**
     * The set is emptied before removal, so entries that fail to remove are not retried; with
     * update false, rows get no update and the stack is not invalidated.
     */
    private void clearAllLayeredEntries(boolean update) {
        if (layeredEntryAttachedViews.isEmpty()) {
            return;
        }
        List<View> snapshot = new ArrayList<>(layeredEntryAttachedViews);
        layeredEntryAttachedViews.clear();
        for (View v : snapshot) {
            removeLayeredEntry(v, update);
        }
        if (update && currentStack != null) {
            currentStack.invalidate();
        }
    }

    /**
     * Touches only this view and, unlike clearAllLayeredEntries, never invalidates the stack.
     */
    private void releaseRowLayeredEntry(View view, boolean update) {
        layeredEntryAttachedViews.remove(view);
        removeLayeredEntry(view, update);
    }

    /**
     * Removes only the layered entry; the panel entry keeps whatever neutralizePanelAnimEntry
     * wrote. No update is scheduled when the entry was already absent.
     */
    private void removeLayeredEntry(View view, boolean update) {
        if (view == null) {
            return;
        }
        try {
            Object viewState = getViewState.invoke(view);
            if (viewState == null) {
                return;
            }
            Object injector = viewStateInjector.get(viewState);
            if (injector == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            SparseArray<Object> values = (SparseArray<Object>) folmeValueMap.get(injector);
            if (values == null || values.get(KEY_LAYERED_REVEAL) == null) {
                return;
            }
            values.remove(KEY_LAYERED_REVEAL);
            if (update) {
                Object injectorImpl = getViewInjector.invoke(view);
                if (injectorImpl != null) {
                    scheduleUpdateProperties.invoke(injectorImpl);
                }
            }
        } catch (Throwable t) {
            logOnce("Failed removing layered reveal entry", t);
        }
    }

    /**
     * Writes only the first failure of this instance; later errors, including per-frame ones, stay
     * silent.
     */
    private void logOnce(String message, Throwable t) {
        if (warnedOnce) {
            return;
        }
        warnedOnce = true;
        DiagnosticLog.w(TAG, message, t);
    }
}
