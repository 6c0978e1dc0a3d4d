/*
 * Replaces the body text of Android SystemUI notification rows with an AI recap read from the
 * notification's extras. While a recap is still being produced, it draws a thinking scan over the
 * original text instead. Hooks on several row methods run update after the original method. update
 * reads the entry, notification and row flags by reflection and drives a per-row RowState holding
 * two SlotStates, one for the contracted layout and one for the expanded layout. Each RowState
 * also listens for pre-draw and attach events, which feed onRowPreDraw so that visibility changes
 * can restart or stop the visuals. The revealedRecaps cache decides whether a recap is new, in
 * which case it gets a wave-wash transition or a badge glint, or has already been seen.
 */
package io.github.fensavo.hyperdigest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class SystemUiNotificationRecap {
    private static final String TAG = "LocalAiNotif";
    /**
     * THINKING_EASE shapes each scan cycle. WASH_EASE is shared by the wave wash and the thinking
     * fade-in. GLINT_EASE drives the short badge shimmer.
     */
    private static final PathInterpolator THINKING_EASE = new PathInterpolator(0.38f, 0f, 0.22f, 1f);
    private static final PathInterpolator WASH_EASE = new PathInterpolator(0.32f, 0f, 0.22f, 1f);
    private static final PathInterpolator GLINT_EASE = new PathInterpolator(0.25f, 0.9f, 0.35f, 1f);

    /**
     * Delay between scheduling the thinking visuals and starting them. A slot that leaves thinking
     * mode within 140 ms never shows the scan, because stopThinkingAnimators removes the pending
     * runnable.
     */
    private static final long THINKING_DEBOUNCE_MS = 140L;
    /**
     * Length of one scan sweep from phase 0 to 1. The scan animator repeats it until thinking
     * stops.
     */
    private static final long THINKING_CYCLE_MS = 1450L;
    /**
     * The thinking fade-in runs from the current thinkingFadeAlpha to 1. That value is reset to 0
     * whenever the thinking animators stop.
     */
    private static final long THINKING_FADE_IN_MS = 200L;
    /**
     * The wash progress value is split inside this duration. The old snapshot fades out over the
     * first 44% of the interpolated progress, and the badge lead runs over the first 56%.
     */
    private static final long WAVE_WASH_DURATION_MS = 880L;

    /**
     * A row must have been off screen at least this long before its return counts as a revisit
     * that earns a badge glint.
     */
    private static final long REVISIT_HIDDEN_DEBOUNCE_MS = 450L;
    /**
     * Minimum gap between two glints started by a revisit or a first reveal. It stops rapid
     * scrolling from flashing the badge repeatedly.
     */
    private static final long REVISIT_GLINT_COOLDOWN_MS = 1200L;

    /**
     * The revealed cache is in access order, so each get or put in update refreshes a key. Storing
     * the 65th distinct key drops the key that was touched least recently.
     */
    private static final int MAX_REVEALED_CACHE = 64;

    // Snapshot budget (~8MB ARGB); larger bodies skip the capture.
    private static final int MAX_SNAPSHOT_PIXELS = 2 * 1024 * 1024;

    /**
     * Keys are held weakly. Each RowState keeps its row only through rowRef, a WeakReference. A
     * row with no recap and no in-flight marker never gets an entry here.
     */
    private final WeakHashMap<View, RowState> rowStates = new WeakHashMap<>();
    /**
     * The listener is kept in a field so that a single Runnable instance is registered with
     * GlowStyle.
     */
    private final Runnable glowStyleListener = this::onGlowStyleChanged;
    /**
     * Maps a notification key to the "postTime#recapHash" signature of the last recap revealed for
     * it. update uses this to tell a new recap from one already shown.
     */
    private final Map<String, String> revealedRecaps =
            new LinkedHashMap<String, String>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > MAX_REVEALED_CACHE;
                }
            };

    /**
     * These reflective handles are resolved once in the constructor and reused on every update.
     */
    private final Method getEntry;
    private final Method getPrivateLayout;
    /**
     * Each SlotAccessor pairs the template-wrapper getter with the child-view getter for one
     * layout of the content view.
     */
    private final SlotAccessor contracted;
    private final SlotAccessor expanded;
    private final Method shouldShowPublic;
    private final Method isHeadsUpState;
    /**
     * getParent and areChildrenExpanded come from findMethod and may be null. Every use checks for
     * null and falls back to treating the row as standalone or visible.
     */
    @Nullable private final Method getParent;
    @Nullable private final Method areChildrenExpanded;
    private final Field showingPublic;
    private final Field userExpanded;
    private final Field sbnField;

    /**
     * Each reflective lookup runs before any hook is installed. If a lookup fails here, install
     * logs the failure and no hook is registered.
     */
    private SystemUiNotificationRecap(ModuleMain module, ClassLoader classLoader) throws Exception {
        Class<?> row = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow");
        Class<?> content = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.row.NotificationContentView");
        Class<?> entry = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.collection.NotificationEntry");

        getEntry = SystemUiPrioritySection.requireMethod(row, "getEntry");
        getPrivateLayout = SystemUiPrioritySection.requireMethod(row, "getPrivateLayout");
        contracted = new SlotAccessor(
                SystemUiPrioritySection.requireMethod(content, "getContractedWrapper"),
                SystemUiPrioritySection.requireMethod(content, "getContractedChild"));
        expanded = new SlotAccessor(
                SystemUiPrioritySection.requireMethod(content, "getExpandedWrapper"),
                SystemUiPrioritySection.requireMethod(content, "getExpandedChild"));
        shouldShowPublic = SystemUiPrioritySection.requireMethod(row, "shouldShowPublic");
        isHeadsUpState = SystemUiPrioritySection.requireMethod(row, "isHeadsUpState");
        getParent = ModuleMain.findMethod(row, "getNotificationParent");
        areChildrenExpanded = ModuleMain.findMethod(row, "areChildrenExpanded");
        showingPublic = SystemUiPrioritySection.requireField(row, "mShowingPublic");
        userExpanded = SystemUiPrioritySection.requireField(row, "mUserExpanded");
        sbnField = SystemUiPrioritySection.requireField(entry, "mSbn");

        // Four required hooks plus the optional onConfigurationChanged hook, which explains the
        // initial capacity of 5.
        List<Method> hooks = new ArrayList<>(5);
        hooks.add(SystemUiPrioritySection.requireMethod(row, "onNotificationUpdated"));
        hooks.add(SystemUiPrioritySection.requireMethod(row, "setHideSensitive",
                boolean.class, boolean.class, long.class, long.class));
        hooks.add(SystemUiPrioritySection.requireMethod(row, "setHeadsUp", boolean.class));
        hooks.add(SystemUiPrioritySection.requireMethod(row, "setUserExpanded",
                boolean.class, boolean.class));

        // onConfigurationChanged is looked up with findMethod and hooked only when the row class
        // declares it.
        Method configurationChanged = ModuleMain.findMethod(row,
                "onConfigurationChanged", Configuration.class);
        if (configurationChanged != null) {
            hooks.add(configurationChanged);
        }

        for (Method method : hooks) {
            // Each hook lets the original method run first, so update sees the row's new state. An
            // exception thrown by update is logged, and the original result is still returned. An
            // exception from the original method itself is not caught here.
            module.hook(method).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    update((View) chain.getThisObject());
                } catch (Exception e) {
                    DiagnosticLog.xposed(module, Log.WARN, TAG,
                            "Failed to render notification recap", e);
                }
                return result;
            });
        }
        GlowStyle.addListener(glowStyleListener);
    }

    /**
     * A construction failure is logged and not rethrown, so the caller continues without recap
     * rendering.
     */
    static void install(ModuleMain module, ClassLoader classLoader) {
        try {
            new SystemUiNotificationRecap(module, classLoader);
            DiagnosticLog.xposed(module, Log.INFO, TAG,
                    "Installed notification recap presentation");
        } catch (Exception e) {
            DiagnosticLog.xposed(module, Log.WARN, TAG,
                    "Failed to install notification recap presentation", e);
        }
    }

    /**
     * Re-renders every tracked row after the glow style changes, then glints the badge on rows
     * that show a visible recap. The glint uses 550 ms at hold intensity 0.78.
     */
    private void onGlowStyleChanged() {
        // Iterates over a copy of the keys so that update, which may insert into rowStates, cannot
        // disturb the iteration.
        for (View view : new ArrayList<>(rowStates.keySet())) {
            RowState state = rowStates.get(view);
            if (state == null) {
                continue;
            }
            try {
                update(view);
                if (state.mode == Mode.RECAP && isRowDisplayVisible(view)) {
                    state.startVisibleSlotBadgeGlint(550L, 0.78f);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Decides whether a row shows its original text, the thinking scan, or the recap, and applies
     * that choice to both slots. Reflection failures are thrown to the hook, which logs them.
     */
    private void update(@Nullable View row) throws ReflectiveOperationException {
        if (row == null) {
            return;
        }
        GlowStyle.initInSystemUi(row.getContext());
        Object notificationEntry = getEntry.invoke(row);
        StatusBarNotification statusBarNotification =
                notificationEntry == null ? null : (StatusBarNotification) sbnField.get(notificationEntry);
        Notification notification =
                statusBarNotification == null ? null : statusBarNotification.getNotification();
        Bundle extras = notification == null ? null : notification.extras;
        // Two extras drive the display: the finished recap text, and a fingerprint of the body
        // text for which a recap is still in flight.
        String recap = extras == null ? null : extras.getString("localai.notification_recap");
        String inFlightFp =
                extras == null ? null : extras.getString("localai.notification_recap_in_flight");
        // A recap takes precedence. If both extras are present, hasInFlight is false and the recap
        // branch runs.
        boolean hasRecap = recap != null && !recap.isBlank();
        boolean hasInFlight = !hasRecap && inFlightFp != null && !inFlightFp.isBlank();
        boolean rowUserExpanded = userExpanded.getBoolean(row);
        // Rows that are ineligible, public, heads-up or user-expanded keep their original text.
        boolean suppressed = notification == null || !PriorityNotification.isEligible(notification)
                || showingPublic.getBoolean(row) || (boolean) shouldShowPublic.invoke(row)
                || (boolean) isHeadsUpState.invoke(row) || rowUserExpanded;
        // state is null for rows that have never carried a recap or an in-flight marker.
        RowState state = rowStates.get(row);

        // With neither extra present, the row reverts to plain text. Only the current
        // user-expanded flag is kept. No RowState is created for such rows.
        if (!hasRecap && !hasInFlight) {
            if (state != null) {
                state.clearAll();
                state.wasUserExpanded = rowUserExpanded;
                state.sawOriginalWhileVisible = false;
                state.observedKey = null;
                state.observedPostTime = 0L;
            }
            return;
        }
        if (state == null) {
            state = new RowState(this, row);
            rowStates.put(row, state);
        }
        // statusBarNotification is not null here. A recap or in-flight value requires non-null
        // extras, and that in turn requires a non-null notification and sbn.
        String key = statusBarNotification.getKey();
        long postTime = statusBarNotification.getPostTime();
        // A repost under the same key with a new post time also counts as a different
        // notification. For example, post time 5000 followed by 6000 resets the state.
        if (!Objects.equals(state.observedKey, key) || state.observedPostTime != postTime) {
            // The row now shows a different notification; reset its per-notification state.
            state.observedKey = key;
            state.observedPostTime = postTime;
            state.sawOriginalWhileVisible = false;
            state.wasUserExpanded = false;
            state.pendingFirstRevealGlint = false;
        }
        // While suppressed, the row keeps its original text and the current expansion is recorded.
        // For example, the user expands the row, so wasUserExpanded becomes true. On collapse, the
        // next update consumes that flag, skips the wash, and glints the badge for 350 ms instead.
        if (suppressed) {
            state.clearAll();
            state.wasUserExpanded = rowUserExpanded;
            return;
        }

        // Consume the one-shot "was user-expanded" flag.
        boolean wasUserExpanded = state.wasUserExpanded;
        state.wasUserExpanded = false;
        // Without a private layout neither slot can be located, so all visuals and text are
        // restored.
        Object privateLayout = getPrivateLayout.invoke(row);
        if (privateLayout == null) {
            state.clearAll();
            return;
        }
        boolean rowNowVisible = isRowDisplayVisible(row);

        if (hasInFlight) {
            // Recomputes the fingerprint of the current body. A mismatch means the body changed
            // after the recap request, so the stale thinking state is dropped and the original
            // text is shown.
            String currentFp =
                    NotificationRecap.bodyFingerprint(NotificationRecap.body(notification));
            if (!inFlightFp.equals(currentFp)) {
                // In-flight marker no longer matches the current body.
                state.clearAll();
                return;
            }
            // Any visuals from a prior recap yield to thinking state.
            state.rim.clear();
            state.mode = Mode.THINKING;
            state.activeRecap = null;
            state.activeInFlightFp = inFlightFp;
            state.pendingFirstRevealGlint = false;
            // A visible thinking row marks the original as seen. This lets the later recap reveal
            // animate even for a grouped child row.
            if (rowNowVisible) {
                state.sawOriginalWhileVisible = true;
            }
            state.ensureObserversAttached();
            updateThinkingSlot(state.contracted, contracted, privateLayout, notification,
                    rowNowVisible);
            updateThinkingSlot(state.expanded, expanded, privateLayout, notification,
                    rowNowVisible);
            // This visibility is recorded so that onRowPreDraw detects only real hidden-to-visible
            // transitions.
            state.wasVisibleOnScreen = rowNowVisible;
            return;
        }

        // For example, post time 5000 and a recap hash of 42 give "5000#42". Changing either the
        // post time or the recap text yields a new signature.
        String signature = postTime + "#" + recap.hashCode();
        String cachedSignature = revealedRecaps.get(key);
        boolean newSignature = !signature.equals(cachedSignature);
        // The wash runs only when all of these hold: the recap is new, the row is visible, the row
        // was not just collapsed by the user, and animators are enabled. In addition, the user
        // must have seen the original, or the row must have been thinking, or the row must be
        // standalone rather than a group child.
        boolean animate = newSignature && rowNowVisible && !wasUserExpanded
                && ValueAnimator.areAnimatorsEnabled()
                && (state.sawOriginalWhileVisible || state.mode == Mode.THINKING
                || isStandaloneRow(row));
        // The signature is stored even when no wash runs. A later update with the same recap then
        // finds it cached and does not reveal it again.
        if (newSignature) {
            revealedRecaps.put(key, signature);
            if (!animate) {
                // Revealed without a wash; glint the badge once the row is on screen.
                state.pendingFirstRevealGlint = true;
            }
        }
        state.mode = Mode.RECAP;
        state.activeRecap = recap;
        state.activeInFlightFp = null;
        state.ensureObserversAttached();
        boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        // The contracted slot is tried first. The expanded slot may animate only when the
        // contracted one did not wash, so each update starts at most one wash.
        boolean washed = updateRecapSlot(state.contracted, contracted, privateLayout,
                notification, recap, xiaoAiStyle, animate);
        washed |= updateRecapSlot(state.expanded, expanded, privateLayout, notification,
                recap, xiaoAiStyle, animate && !washed);
        if (animate && !washed) {
            // No wash could run; fall back to the reveal glint.
            state.pendingFirstRevealGlint = true;
        }
        // After a user collapse, a short 350 ms glint replaces the reveal. Otherwise, a pending
        // first-reveal glint fires now if the row is visible. If the row is not visible, the glint
        // waits for onRowPreDraw.
        if (wasUserExpanded && rowNowVisible && !washed) {
            state.pendingFirstRevealGlint = false;
            state.startVisibleSlotBadgeGlint(350L, 0.62f);
        } else if (state.pendingFirstRevealGlint && rowNowVisible && !washed) {
            state.pendingFirstRevealGlint = false;
            state.lastRevisitGlintMs = SystemClock.uptimeMillis();
            state.startVisibleSlotBadgeGlint(550L, 0.72f);
        }
        state.wasVisibleOnScreen = rowNowVisible;
    }

    /**
     * While thinking, the slot's body shows its original text under the scan overlay. A recap that
     * was applied earlier is put back first.
     */
    private void updateThinkingSlot(
            SlotState slot,
            SlotAccessor accessor,
            Object privateLayout,
            Notification notification,
            boolean rowVisible
    ) throws ReflectiveOperationException {
        TextView body = findBody(accessor, privateLayout, notification, slot);
        if (slot.hasAppliedText()) {
            slot.restoreText();
        }
        if (body == null) {
            // No body was found in this layout, so any scan, wash or glint still attached to the
            // slot is stopped.
            slot.stopTransientVisuals();
            return;
        }
        // The scan may start only when the row is on screen and the body itself is shown.
        // Otherwise the slot stays in thinking mode with its animators stopped.
        slot.enterThinkingMode(body,
                NebulaSummaryVisuals.isDarkSurface(body, body),
                GlowStyle.isXiaoAi(),
                rowVisible && body.isShown());
    }

    /**
     * Applies the recap to one slot's body. It returns true only when a wave wash was actually
     * started, which update uses to allow at most one wash per update.
     */
    private boolean updateRecapSlot(
            SlotState slot,
            SlotAccessor accessor,
            Object privateLayout,
            Notification notification,
            String recap,
            boolean xiaoAiStyle,
            boolean animate
    ) throws ReflectiveOperationException {
        TextView body = findBody(accessor, privateLayout, notification, slot);
        // If the body has moved to a different TextView, the old view gets its original text back
        // before the new one is bound.
        if (body == null || slot.hasAppliedText() && slot.view() != body) {
            slot.restoreAll();
        }
        // An empty body is left untouched and reports no wash.
        if (body == null || TextUtils.isEmpty(body.getText())) {
            return false;
        }

        boolean darkSurface = NebulaSummaryVisuals.isDarkSurface(body, body);
        int tintedInk = NebulaSummaryVisuals.tintSummaryBodyColor(
                body.getCurrentTextColor(), darkSurface, xiaoAiStyle);
        // Index 0 holds the object-replacement character, which the badge span draws over. The
        // recap text follows from index 1.
        String displayString = "\ufffc" + recap;
        // sameAppliedView means this exact view still shows the recap text applied earlier.
        // SystemUI has not rebound it since.
        boolean sameAppliedView = slot.hasAppliedText() && slot.view() == body
                && TextUtils.equals(slot.displayString, body.getText());
        boolean styleChanged = slot.darkSurface != darkSurface
                || slot.xiaoAiStyle != xiaoAiStyle
                || slot.tintedInk != tintedInk;

        // Nothing has changed, so the text is not rewritten. Only a stale thinking overlay is
        // cleared.
        if (sameAppliedView && displayString.equals(slot.displayString) && !styleChanged) {
            slot.stopThinkingOnly();
            return false;
        }

        // Keep the saved originals when the recap is already applied to this view.
        CharSequence originalText = sameAppliedView ? slot.originalText : body.getText();
        CharSequence originalContentDescription =
                sameAppliedView ? slot.originalContentDescription : body.getContentDescription();

        // The wash needs a laid-out, visible, attached body inside a ViewGroup, because the
        // overlay is drawn on the parent.
        boolean canAnimate = animate && !sameAppliedView && body.isAttachedToWindow()
                && body.isShown() && body.getWidth() > 0 && body.getHeight() > 0
                && body.getParent() instanceof ViewGroup;
        Bitmap snapshot = null;
        float savedAlpha = 1f;
        if (canAnimate) {
            slot.stopThinkingOnly();
            savedAlpha = body.getAlpha();
            // The snapshot is taken before setText below, so it captures the old text that the
            // wash fades out. A body with alpha at or below 0.02 gets no snapshot and therefore no
            // wash.
            if (savedAlpha > 0.02f) {
                snapshot = captureTextSnapshot(body);
            }
        } else {
            // Without a wash, any scan, earlier wash or glint is cleared before the text is
            // replaced.
            slot.stopTransientVisuals();
        }

        float density = body.getResources().getDisplayMetrics().density;
        NebulaSummaryVisuals.InlineBadgeSpan badgeSpan = slot.ensureBadgeSpan(density);
        // The badge is reset to its resting state before the new text is applied. A glint progress
        // of -1 means no glint, matching the values restored when a wash or glint ends.
        badgeSpan.syncAnimationState(
                darkSurface, xiaoAiStyle,
                1f, 0f,
                -1f, 0f);

        SpannableStringBuilder spannable = new SpannableStringBuilder(displayString);
        spannable.setSpan(badgeSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The tint covers only the recap characters and leaves the badge placeholder at index 0
        // uncolored.
        if (spannable.length() > 1) {
            spannable.setSpan(new ForegroundColorSpan(tintedInk), 1, spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        body.setText(spannable);
        body.setContentDescription("AI 概括：" + recap);
        // The originals and style are recorded so that later updates can detect reuse or style
        // changes, and restoreText can put the app's text back.
        slot.bindApplied(body, originalText, originalContentDescription, displayString,
                darkSurface, xiaoAiStyle, tintedInk);

        if (snapshot != null) {
            return slot.startWaveWash(body, snapshot, savedAlpha);
        }
        return false;
    }

    /**
     * Runs before each draw of the row's view tree. It keeps the thinking scan in step with
     * on-screen visibility, toggles the rim, and fires first-reveal or revisit glints when the row
     * comes back into view.
     */
    private void onRowPreDraw(RowState state) {
        View row = state.rowRef.get();
        if (row == null || state.mode == Mode.NONE) {
            return;
        }
        boolean rowNowVisible = isRowDisplayVisible(row);
        if (state.mode == Mode.THINKING) {
            state.contracted.syncThinkingVisibility(rowNowVisible);
            state.expanded.syncThinkingVisibility(rowNowVisible);
            if (rowNowVisible) {
                state.sawOriginalWhileVisible = true;
            }
            state.wasVisibleOnScreen = rowNowVisible;
            return;
        }
        // The contracted slot is preferred. The rim lights only while one slot visibly shows the
        // recap, and it follows that slot's surface darkness.
        SlotState liveSlot = rowNowVisible && state.contracted.isRecapShown()
                ? state.contracted
                : rowNowVisible && state.expanded.isRecapShown() ? state.expanded : null;
        state.rim.update(row, liveSlot != null,
                liveSlot != null && liveSlot.darkSurface);

        // The hide time is recorded only on a visible-to-hidden transition. Transient visuals stop
        // only when the row is no longer shown at all. A row that is shown but faded or inside a
        // collapsed group keeps them.
        if (!rowNowVisible) {
            if (state.wasVisibleOnScreen) {
                state.wasVisibleOnScreen = false;
                state.lastHiddenUptimeMs = SystemClock.uptimeMillis();
            }
            if (!row.isShown()) {
                state.stopTransientVisuals();
            }
            return;
        }
        // The row was already visible on the previous frame, so only the first frame after it
        // reappears can start a glint.
        if (state.wasVisibleOnScreen) {
            return;
        }
        state.wasVisibleOnScreen = true;
        long nowUptime = SystemClock.uptimeMillis();
        if (state.pendingFirstRevealGlint) {
            state.pendingFirstRevealGlint = false;
            state.lastRevisitGlintMs = nowUptime;
            state.startVisibleSlotBadgeGlint(550L, 0.72f);
            return;
        }
        // Revisit glint rule, for example: a row hidden at 10000 ms and shown again at 10300 ms
        // has been away 300 ms, which is under 450 ms, so it gets no glint. lastHiddenUptimeMs of
        // 0 means the row was never hidden, which also gives no glint.
        boolean afterHiddenGap = state.lastHiddenUptimeMs > 0L
                && nowUptime - state.lastHiddenUptimeMs >= REVISIT_HIDDEN_DEBOUNCE_MS;
        boolean cooledDown = nowUptime - state.lastRevisitGlintMs
                >= REVISIT_GLINT_COOLDOWN_MS;
        if (afterHiddenGap && cooledDown) {
            state.lastRevisitGlintMs = nowUptime;
            state.startVisibleSlotBadgeGlint(550L, 0.72f);
        }
    }

    /**
     * A row with no notification parent counts as standalone. A missing method or a failed call
     * also counts as standalone, which permits the reveal wash.
     */
    private boolean isStandaloneRow(View row) {
        if (getParent == null) {
            return true;
        }
        try {
            return getParent.invoke(row) == null;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A row counts as on screen when it is attached, shown, and at least 25% opaque. For example,
     * an alpha of 0.2 fails. A child in a group counts only while its parent summary has its
     * children expanded.
     */
    private boolean isRowDisplayVisible(@Nullable View row) {
        if (row == null || !row.isAttachedToWindow() || !row.isShown() || row.getAlpha() < 0.25f) {
            return false;
        }
        if (getParent == null || areChildrenExpanded == null) {
            return true;
        }
        try {
            Object summary = getParent.invoke(row);
            return summary == null || (boolean) areChildrenExpanded.invoke(summary);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Captures the body's current rendering for the wash; null if too large or on failure. */
    @Nullable
    private static Bitmap captureTextSnapshot(TextView body) {
        int width = body.getWidth();
        int height = body.getHeight();
        // The pixel budget is 2,097,152 pixels. For example, a 1080×1900 body uses 2,052,000
        // pixels and is captured, while a 1440×1500 body uses 2,160,000 pixels and gets null, so
        // no wash runs. The product is computed as a long to avoid int overflow.
        if (width <= 0 || height <= 0
                || (long) width * height > MAX_SNAPSHOT_PIXELS) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Draws the body's current content into the bitmap through the body's own draw
            // routine. A failure here returns null, so the reveal falls back to the badge glint.
            body.draw(canvas);
            return bitmap;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks up the body text view for one layout. It first checks the wrapper's text fields, then
     * searches message views for messaging and conversation templates. It returns null when
     * neither yields a match.
     */
    @Nullable
    private static TextView findBody(
            SlotAccessor accessor,
            Object privateLayout,
            Notification notification,
            @Nullable SlotState slot
    ) throws ReflectiveOperationException {
        Object templateWrapper = accessor.getWrapper.invoke(privateLayout);
        if (templateWrapper == null) {
            return null;
        }
        Class<?> wrapperClass = templateWrapper.getClass();
        // The field names are checked in order. The first field holding a visible TextView with
        // non-empty text wins.
        for (String fieldName : new String[] {"mBigText", "mBigtext", "mText"}) {
            Field field = ModuleMain.findField(wrapperClass, fieldName);
            if (field == null) {
                continue;
            }
            Object value = field.get(templateWrapper);
            if (value instanceof TextView body && body.getVisibility() == View.VISIBLE
                    && !TextUtils.isEmpty(body.getText())) {
                return body;
            }
        }
        String wrapperName = wrapperClass.getSimpleName();
        if (wrapperName.equals("NotificationMessagingTemplateViewWrapper")
                || wrapperName.equals("NotificationConversationTemplateViewWrapper")) {
            // Messaging layouts have no single body field. Instead, the child view tree is
            // searched for the message whose text equals the notification body.
            return findMessage((View) accessor.getChild.invoke(privateLayout),
                    NotificationRecap.body(notification), slot);
        }
        return null;
    }

    /**
     * Depth-first search for a message view whose text, after stripping, equals targetBody.
     * Children are scanned from last to first, and invisible children are skipped.
     */
    @Nullable
    private static TextView findMessage(
            View view,
            String targetBody,
            @Nullable SlotState slot
    ) {
        if (view instanceof TextView textView
                && textView.getClass().getName().equals("com.android.internal.widget.MessagingTextMessage")) {
            CharSequence currentText = textView.getText();
            // Compare against the original text while the recap is applied to this view.
            if (slot != null && slot.hasAppliedText() && slot.view() == textView
                    && TextUtils.equals(slot.displayString, currentText)) {
                currentText = slot.originalText;
            }
            if (currentText != null && targetBody.equals(currentText.toString().strip())) {
                return textView;
            }
        }
        if (view instanceof ViewGroup group) {
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != View.VISIBLE) {
                    continue;
                }
                TextView found = findMessage(child, targetBody, slot);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * NONE means the row shows its original text. THINKING shows the scan overlay. RECAP shows the
     * recap text with its badge.
     */
    private enum Mode {
        NONE,
        THINKING,
        RECAP
    }

    /**
     * Holds the reflective getters for one content-view layout: its template wrapper and its child
     * view.
     */
    private static final class SlotAccessor {
        final Method getWrapper;
        final Method getChild;

        SlotAccessor(Method getWrapper, Method getChild) {
            this.getWrapper = getWrapper;
            this.getChild = getChild;
        }
    }

    /**
     * Per-row state shared by update and onRowPreDraw. It owns the contracted and expanded slots
     * and the card rim, and serves as the row's pre-draw and attach listener.
     */
    private static final class RowState implements ViewTreeObserver.OnPreDrawListener,
            View.OnAttachStateChangeListener {
        private final SystemUiNotificationRecap owner;
        final WeakReference<View> rowRef;
        final SlotState contracted = new SlotState();
        final SlotState expanded = new SlotState();
        final CardGlowRim.Binding rim = new CardGlowRim.Binding(false);
        Mode mode = Mode.NONE;
        @Nullable String activeRecap;
        @Nullable String activeInFlightFp;
        /**
         * One-shot flag. It is set while the row is suppressed by user expansion and consumed by
         * the next unsuppressed update.
         */
        boolean wasUserExpanded;
        boolean wasVisibleOnScreen;
        /**
         * Uptime of the last time the row went hidden or detached. 0 means it was never hidden.
         */
        long lastHiddenUptimeMs;
        long lastRevisitGlintMs;
        /**
         * True once the row was seen on screen showing the original text or the thinking scan.
         * This makes a grouped child row eligible for the reveal wash.
         */
        boolean sawOriginalWhileVisible;
        /**
         * Set when a recap was revealed without a wash. The badge glint then fires when the row is
         * next seen on screen.
         */
        boolean pendingFirstRevealGlint;
        /**
         * Identity of the notification currently bound to the row. A change in key or post time
         * resets the per-notification flags.
         */
        @Nullable String observedKey;
        long observedPostTime;

        private boolean observersAttached;

        RowState(SystemUiNotificationRecap owner, View row) {
            this.owner = owner;
            this.rowRef = new WeakReference<>(row);
        }

        /**
         * The attach listener is always registered, but the pre-draw listener only while attached.
         * onViewAttachedToWindow adds the pre-draw listener later for a row that is still
         * detached.
         */
        void ensureObserversAttached() {
            if (observersAttached) {
                return;
            }
            View row = rowRef.get();
            if (row == null) {
                return;
            }
            observersAttached = true;
            row.addOnAttachStateChangeListener(this);
            if (row.isAttachedToWindow()) {
                row.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }

        void detachObservers() {
            if (!observersAttached) {
                return;
            }
            observersAttached = false;
            View row = rowRef.get();
            if (row == null) {
                return;
            }
            row.removeOnAttachStateChangeListener(this);
            ViewTreeObserver observer = row.getViewTreeObserver();
            // A ViewTreeObserver that is no longer alive throws on removal, so the listener is
            // removed only from a live observer.
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
        }

        /**
         * Glints the contracted slot's badge, falling back to the expanded slot
         * when the contracted one cannot start.
         */
        void startVisibleSlotBadgeGlint(long durationMs, float holdIntensity) {
            if (!contracted.startBadgeGlintIfVisible(durationMs, holdIntensity)) {
                expanded.startBadgeGlintIfVisible(durationMs, holdIntensity);
            }
        }

        void stopTransientVisuals() {
            contracted.stopTransientVisuals();
            expanded.stopTransientVisuals();
        }

        /**
         * Restores both slots and stops tracking draws. observedKey, the hide and glint
         * timestamps, and the user-expanded flag are left for update to manage.
         */
        void clearAll() {
            rim.clear();
            mode = Mode.NONE;
            activeRecap = null;
            activeInFlightFp = null;
            wasVisibleOnScreen = false;
            pendingFirstRevealGlint = false;
            contracted.restoreAll();
            expanded.restoreAll();
            detachObservers();
        }

        /**
         * Returning true lets the frame draw normally. This listener only observes.
         */
        @Override
        public boolean onPreDraw() {
            owner.onRowPreDraw(this);
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // Re-adds the pre-draw listener only while the row is still tracked. clearAll turns
            // the flag off.
            if (observersAttached) {
                view.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Detaching counts as hiding: the rim and transient visuals stop, and the hide time is
            // recorded so that a later reattach can earn a revisit glint. The attach listener
            // stays registered.
            rim.clear();
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            wasVisibleOnScreen = false;
            lastHiddenUptimeMs = SystemClock.uptimeMillis();
            if (mode == Mode.THINKING) {
                // Thinking stays active so that the next pre-draw can restart the scan.
                contracted.syncThinkingVisibility(false);
                expanded.syncThinkingVisibility(false);
            } else {
                stopTransientVisuals();
            }
        }
    }

    /**
     * State for one layout's body: the applied recap text with the app's originals, the thinking
     * scan, the wave wash, and the badge glint. It also tracks the badge span whose animation
     * values these drive.
     */
    private static final class SlotState {
        private float thinkingFadeAlpha;
        private float thinkingPhase;
        private boolean thinkingMode;
        private boolean thinkingDesiredVisible;
        private boolean thinkingScheduled;
        /**
         * A glint progress of -1 means no glint is running. The badge span receives this value
         * when it rests.
         */
        private float badgeGlintProgress = -1f;
        private float badgeGlintIntensity;
        private float sparkleBloom;

        @Nullable
        private WeakReference<TextView> thinkingViewRef;
        @Nullable
        private ValueAnimator thinkingFadeAnimator;
        @Nullable
        private ValueAnimator thinkingScanAnimator;
        @Nullable
        private ScanOverlayDrawable scanOverlay;
        /**
         * A single runnable instance is used, so removeCallbacks can cancel the pending debounced
         * start.
         */
        private final Runnable startThinkingRunnable = this::beginThinkingVisuals;

        @Nullable
        private WeakReference<TextView> viewRef;
        @Nullable
        CharSequence originalText;
        @Nullable
        CharSequence originalContentDescription;
        @Nullable
        String displayString;
        boolean darkSurface = true;
        boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        int tintedInk;
        @Nullable
        private NebulaSummaryVisuals.InlineBadgeSpan badgeSpan;

        private boolean washAnimating;
        private float washSavedAlpha = 1f;
        private float washProgress = 1f;
        @Nullable
        private WeakReference<TextView> washBodyRef;
        @Nullable
        private WeakReference<ViewGroup> washParentRef;
        @Nullable
        private Bitmap washOldBitmap;
        @Nullable
        private ValueAnimator washAnimator;
        @Nullable
        private WashOverlayDrawable washOverlay;

        @Nullable
        private ValueAnimator glintAnimator;

        @Nullable
        TextView view() {
            return viewRef == null ? null : viewRef.get();
        }

        /**
         * True only while a recap is bound and its view is still alive. It does not check whether
         * the view still shows the recap.
         */
        boolean hasAppliedText() {
            return displayString != null && view() != null;
        }

        /**
         * Unlike hasAppliedText, this also requires that the body is shown and still displays the
         * recap string. If SystemUI rebinds the text, the result is false.
         */
        boolean isRecapShown() {
            TextView body = view();
            return body != null && body.isShown() && displayString != null
                    && TextUtils.equals(displayString, body.getText());
        }

        /**
         * Created once per slot and reused for later views. The density from the first call is
         * kept.
         */
        NebulaSummaryVisuals.InlineBadgeSpan ensureBadgeSpan(float density) {
            if (badgeSpan == null) {
                badgeSpan = NebulaSummaryVisuals.InlineBadgeSpan.forRecap(density);
            }
            return badgeSpan;
        }

        void bindApplied(
                TextView view,
                @Nullable CharSequence originalText,
                @Nullable CharSequence originalContentDescription,
                String displayString,
                boolean darkSurface,
                boolean xiaoAiStyle,
                int tintedInk
        ) {
            this.viewRef = new WeakReference<>(view);
            this.originalText = originalText;
            this.originalContentDescription = originalContentDescription;
            this.displayString = displayString;
            this.darkSurface = darkSurface;
            this.xiaoAiStyle = xiaoAiStyle;
            this.tintedInk = tintedInk;
        }

        /**
         * The originals are written back only if the view still shows the recap. Text that
         * SystemUI has since rebound is left alone. The binding is cleared in every case.
         */
        void restoreText() {
            TextView body = view();
            if (body != null
                    && displayString != null
                    && TextUtils.equals(displayString, body.getText())) {
                body.setText(originalText);
                body.setContentDescription(originalContentDescription);
            }
            viewRef = null;
            originalText = null;
            originalContentDescription = null;
            displayString = null;
        }

        void restoreAll() {
            stopTransientVisuals();
            restoreText();
        }

        void enterThinkingMode(TextView body, boolean darkSurface, boolean xiaoAiStyle,
                               boolean rowDisplayVisible) {
            // Switching to another body tears down the overlay and animators on the previous one
            // first.
            TextView previousView = thinkingViewRef == null ? null : thinkingViewRef.get();
            if (previousView != null && previousView != body) {
                stopThinkingOnly();
            }
            cancelWaveWash();
            cancelBadgeGlint();

            thinkingViewRef = new WeakReference<>(body);
            this.darkSurface = darkSurface;
            this.xiaoAiStyle = xiaoAiStyle;
            thinkingMode = true;
            thinkingDesiredVisible = rowDisplayVisible;
            if (scanOverlay != null) {
                scanOverlay.updateStyle(darkSurface, xiaoAiStyle);
            }

            // Thinking stays logically active but draws nothing when animations are off or the row
            // is off screen. syncThinkingVisibility can start it later.
            if (!ValueAnimator.areAnimatorsEnabled() || !thinkingDesiredVisible) {
                stopThinkingAnimators();
                detachScanOverlay();
                return;
            }
            // The start is scheduled only once. A pending start or a running scan is not restarted
            // on every update.
            if (!thinkingScheduled && thinkingScanAnimator == null) {
                thinkingScheduled = true;
                body.removeCallbacks(startThinkingRunnable);
                body.postDelayed(startThinkingRunnable, THINKING_DEBOUNCE_MS);
            }
        }

        /**
         * Called on every pre-draw while thinking. It recomputes whether the scan should show and
         * either stops it or schedules it after the debounce.
         */
        void syncThinkingVisibility(boolean rowDisplayVisible) {
            if (!thinkingMode) {
                return;
            }
            TextView body = thinkingViewRef == null ? null : thinkingViewRef.get();
            thinkingDesiredVisible = rowDisplayVisible && body != null
                    && body.isAttachedToWindow() && body.isShown();
            if (!thinkingDesiredVisible) {
                stopThinkingAnimators();
                detachScanOverlay();
                return;
            }
            if (ValueAnimator.areAnimatorsEnabled() && !thinkingScheduled
                    && thinkingScanAnimator == null) {
                thinkingScheduled = true;
                body.removeCallbacks(startThinkingRunnable);
                body.postDelayed(startThinkingRunnable, THINKING_DEBOUNCE_MS);
            }
        }

        /**
         * Runs after the debounce, then re-checks every condition because the row may have changed
         * meanwhile. It then attaches the overlay, fades it in, and starts the endless scan.
         */
        private void beginThinkingVisuals() {
            thinkingScheduled = false;
            TextView body = thinkingViewRef == null ? null : thinkingViewRef.get();
            if (!thinkingMode || !thinkingDesiredVisible || body == null
                    || !body.isAttachedToWindow() || !body.isShown()
                    || !ValueAnimator.areAnimatorsEnabled()) {
                return;
            }

            attachScanOverlay(body);
            if (thinkingFadeAnimator != null) {
                thinkingFadeAnimator.cancel();
            }
            thinkingFadeAnimator = ValueAnimator.ofFloat(thinkingFadeAlpha, 1f);
            thinkingFadeAnimator.setDuration(THINKING_FADE_IN_MS);
            thinkingFadeAnimator.setInterpolator(WASH_EASE);
            thinkingFadeAnimator.addUpdateListener(animation -> {
                thinkingFadeAlpha = (float) animation.getAnimatedValue();
                updateScanOverlayFrame();
            });
            thinkingFadeAnimator.start();

            // A running scan keeps its phase. Only a stopped or missing scan is recreated.
            if (thinkingScanAnimator == null || !thinkingScanAnimator.isRunning()) {
                thinkingScanAnimator = ValueAnimator.ofFloat(0f, 1f);
                thinkingScanAnimator.setDuration(THINKING_CYCLE_MS);
                thinkingScanAnimator.setRepeatCount(ValueAnimator.INFINITE);
                thinkingScanAnimator.setInterpolator(THINKING_EASE);
                thinkingScanAnimator.addUpdateListener(animation -> {
                    thinkingPhase = (float) animation.getAnimatedValue();
                    updateScanOverlayFrame();
                });
                thinkingScanAnimator.start();
            }
        }

        private void attachScanOverlay(TextView body) {
            if (scanOverlay == null) {
                scanOverlay = new ScanOverlayDrawable(
                        body.getResources().getDisplayMetrics().density);
            }
            scanOverlay.updateStyle(darkSurface, xiaoAiStyle);
            scanOverlay.setBounds(0, 0, body.getWidth(), body.getHeight());
            // Removing before adding keeps the overlay from being added twice to the body's
            // overlay.
            body.getOverlay().remove(scanOverlay);
            body.getOverlay().add(scanOverlay);
        }

        /**
         * Updates the overlay once per animation frame. The bounds are refreshed every frame to
         * follow resizes. If the body is detached or hidden, all thinking animators stop.
         */
        private void updateScanOverlayFrame() {
            TextView body = thinkingViewRef == null ? null : thinkingViewRef.get();
            if (body == null || scanOverlay == null) {
                return;
            }
            if (!body.isAttachedToWindow() || !body.isShown()) {
                stopThinkingAnimators();
                detachScanOverlay();
                return;
            }
            scanOverlay.setBounds(0, 0, body.getWidth(), body.getHeight());
            scanOverlay.updateFrame(thinkingFadeAlpha, thinkingPhase,
                    body.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
            scanOverlay.invalidateSelf();
            body.invalidate();
        }

        private void detachScanOverlay() {
            TextView body = thinkingViewRef == null ? null : thinkingViewRef.get();
            if (body == null || scanOverlay == null) {
                return;
            }
            // This relies on thinkingViewRef still being set, which is why stopThinkingOnly
            // detaches before clearing the reference.
            body.getOverlay().remove(scanOverlay);
            body.invalidate();
        }

        void stopThinkingOnly() {
            thinkingMode = false;
            thinkingDesiredVisible = false;
            stopThinkingAnimators();
            detachScanOverlay();
            thinkingViewRef = null;
        }

        /**
         * Resets the fade alpha and phase to 0, so the next fade-in starts from fully transparent.
         */
        private void stopThinkingAnimators() {
            thinkingScheduled = false;
            TextView body = thinkingViewRef == null ? null : thinkingViewRef.get();
            if (body != null) {
                body.removeCallbacks(startThinkingRunnable);
            }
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
         * Hides the body and draws a cross-fade from the old snapshot to the new text on the
         * parent's overlay. It returns false without a wash when the preconditions fail. The
         * bitmap is recycled in that case, or held until finishWaveWash, so the slot always takes
         * ownership of it.
         */
        boolean startWaveWash(
                TextView body,
                Bitmap oldBitmap,
                float savedAlpha
        ) {
            cancelWaveWash();
            cancelBadgeGlint();
            stopThinkingOnly();

            ViewParent parent = body.getParent();
            if (!(parent instanceof ViewGroup)
                    || !ValueAnimator.areAnimatorsEnabled()
                    || !body.isAttachedToWindow()) {
                oldBitmap.recycle();
                return false;
            }
            ViewGroup container = (ViewGroup) parent;

            washBodyRef = new WeakReference<>(body);
            washParentRef = new WeakReference<>(container);
            washOldBitmap = oldBitmap;
            washSavedAlpha = savedAlpha;
            washAnimating = true;
            washProgress = 0f;

            float density = body.getResources().getDisplayMetrics().density;
            washOverlay = new WashOverlayDrawable(body, oldBitmap, savedAlpha,
                    density, darkSurface, xiaoAiStyle);
            washOverlay.setBounds(0, 0, container.getWidth(), container.getHeight());

            // The body is made transparent so that only the overlay shows during the wash.
            // finishWaveWash restores the saved alpha.
            body.setAlpha(0f);
            container.getOverlay().add(washOverlay);

            washAnimator = ValueAnimator.ofFloat(0f, 1f);
            washAnimator.setDuration(WAVE_WASH_DURATION_MS);
            washAnimator.setInterpolator(WASH_EASE);
            washAnimator.addUpdateListener(animation -> {
                TextView targetBody = washBodyRef == null ? null : washBodyRef.get();
                ViewGroup targetParent = washParentRef == null ? null : washParentRef.get();
                if (targetBody == null || targetParent == null || !targetBody.isAttachedToWindow()) {
                    cancelWaveWash();
                    return;
                }
                washProgress = (float) animation.getAnimatedValue();
                // The badge shimmer leads the wash. For example, progress 0.28 gives leadRaw 0.5.
                // From progress 0.56 onward, leadRaw is 1 and the glint progress falls back to -1.
                float leadRaw = Math.min(1f, washProgress / 0.56f);
                sparkleBloom = NebulaSummaryVisuals.smoothEnvelope(leadRaw, 0.34f);
                badgeGlintProgress = leadRaw < 1f ? leadRaw : -1f;
                badgeGlintIntensity = sparkleBloom;
                if (badgeSpan != null) {
                    badgeSpan.syncAnimationState(darkSurface, xiaoAiStyle, 1f,
                            sparkleBloom, badgeGlintProgress, badgeGlintIntensity);
                }
                if (washOverlay != null) {
                    washOverlay.setBounds(0, 0, targetParent.getWidth(), targetParent.getHeight());
                    washOverlay.setProgress(washProgress);
                    washOverlay.invalidateSelf();
                }
                targetParent.invalidate();
            });
            // A cancelled ValueAnimator also reports onAnimationEnd, so cleanup runs whether the
            // wash completes or is cancelled.
            washAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finishWaveWash();
                }
            });
            washAnimator.start();
            return true;
        }

        /**
         * Removes the overlay, restores the body's alpha and resting badge, recycles the snapshot,
         * and resets all wash fields. Every step checks for null, so it can run after partial
         * setup.
         */
        private void finishWaveWash() {
            TextView body = washBodyRef == null ? null : washBodyRef.get();
            ViewGroup parent = washParentRef == null ? null : washParentRef.get();
            if (parent != null && washOverlay != null) {
                parent.getOverlay().remove(washOverlay);
                parent.invalidate();
            }
            if (body != null) {
                body.setAlpha(washSavedAlpha);
                if (badgeSpan != null) {
                    badgeSpan.syncAnimationState(darkSurface, xiaoAiStyle, 1f,
                            0f, -1f, 0f);
                }
                body.invalidate();
            }
            if (washOldBitmap != null) {
                if (!washOldBitmap.isRecycled()) {
                    washOldBitmap.recycle();
                }
                washOldBitmap = null;
            }
            washOverlay = null;
            washBodyRef = null;
            washParentRef = null;
            washAnimator = null;
            washAnimating = false;
            washProgress = 1f;
            sparkleBloom = 0f;
            badgeGlintProgress = -1f;
            badgeGlintIntensity = 0f;
        }

        /**
         * washAnimator is cleared before cancel. The end callback then finishes the wash, and the
         * follow-up check finds washAnimating already false, so finishWaveWash does not run twice.
         */
        private void cancelWaveWash() {
            if (washAnimator != null) {
                ValueAnimator toCancel = washAnimator;
                washAnimator = null;
                toCancel.cancel();
            }
            if (washAnimating || washOverlay != null || washOldBitmap != null) {
                finishWaveWash();
            }
        }

        /**
         * Short shimmer on the applied badge. Returns false when this slot has no
         * live, visible recap or is thinking or washing, so callers may try the
         * sibling slot.
         */
        boolean startBadgeGlintIfVisible(long durationMs, float holdIntensity) {
            TextView body = view();
            if (body == null || badgeSpan == null || !hasAppliedText()
                    || thinkingMode || washAnimating || !body.isAttachedToWindow()
                    || !body.isShown() || !ValueAnimator.areAnimatorsEnabled()) {
                return false;
            }
            // Any running glint restarts from zero rather than overlapping the new one.
            cancelBadgeGlint();
            glintAnimator = ValueAnimator.ofFloat(0f, 1f);
            glintAnimator.setDuration(durationMs);
            glintAnimator.setInterpolator(GLINT_EASE);
            glintAnimator.addUpdateListener(animation -> {
                TextView targetBody = view();
                if (targetBody == null || !targetBody.isAttachedToWindow()
                        || !targetBody.isShown()) {
                    cancelBadgeGlint();
                    return;
                }
                badgeGlintProgress = (float) animation.getAnimatedValue();
                // Intensity scales the envelope by holdIntensity, and the bloom is 85% of that.
                // For example, with hold 0.72 and an envelope value of 1, the intensity is 0.72
                // and the bloom is 0.612.
                float fade = NebulaSummaryVisuals.smoothEnvelope(badgeGlintProgress, 0.30f);
                badgeGlintIntensity = fade * holdIntensity;
                sparkleBloom = badgeGlintIntensity * 0.85f;
                badgeSpan.syncAnimationState(darkSurface, xiaoAiStyle, 1f,
                        sparkleBloom, badgeGlintProgress, badgeGlintIntensity);
                targetBody.invalidate();
            });
            glintAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    badgeGlintProgress = -1f;
                    badgeGlintIntensity = 0f;
                    sparkleBloom = 0f;
                    glintAnimator = null;
                    TextView endedBody = view();
                    if (endedBody != null && badgeSpan != null) {
                        badgeSpan.syncAnimationState(darkSurface, xiaoAiStyle, 1f,
                                0f, -1f, 0f);
                        endedBody.invalidate();
                    }
                }
            });
            glintAnimator.start();
            return true;
        }

        /**
         * Resets the badge to rest even when no glint was running. The animator is cleared before
         * cancel so that its end callback sees no current glint.
         */
        private void cancelBadgeGlint() {
            if (glintAnimator != null) {
                ValueAnimator toCancel = glintAnimator;
                glintAnimator = null;
                toCancel.cancel();
            }
            badgeGlintProgress = -1f;
            badgeGlintIntensity = 0f;
            sparkleBloom = 0f;
            TextView body = view();
            if (body != null && badgeSpan != null) {
                badgeSpan.syncAnimationState(darkSurface, xiaoAiStyle, 1f,
                        0f, -1f, 0f);
                body.invalidate();
            }
        }

        /**
         * Stops scan, wash and glint in that order. The text and originals are left bound.
         * restoreAll adds the text restore on top of this.
         */
        void stopTransientVisuals() {
            stopThinkingOnly();
            cancelWaveWash();
            cancelBadgeGlint();
        }
    }

    /**
     * Overlay drawn on the body's parent during a wash. It fades out the old snapshot and lets the
     * renderer reveal the live body, which is drawn through bodyDrawer.
     */
    private static final class WashOverlayDrawable extends Drawable {
        private final WeakReference<TextView> bodyRef;
        private final Bitmap oldBitmap;
        private final float savedAlpha;
        private final float density;
        private final boolean darkSurface;
        private final boolean xiaoAiStyle;
        private float progress;
        private final Paint oldPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Consumer<Canvas> bodyDrawer;
        private final NebulaSummaryVisuals.WaveWashRenderer renderer =
                new NebulaSummaryVisuals.WaveWashRenderer();

        WashOverlayDrawable(
                TextView body,
                Bitmap oldBitmap,
                float savedAlpha,
                float density,
                boolean darkSurface,
                boolean xiaoAiStyle
        ) {
            this.bodyRef = new WeakReference<>(body);
            this.oldBitmap = oldBitmap;
            this.savedAlpha = savedAlpha;
            this.density = density;
            this.darkSurface = darkSurface;
            this.xiaoAiStyle = xiaoAiStyle;
            // View.draw renders the body's content regardless of the zero alpha set on it by
            // startWaveWash. This is what lets the wash show the new text while the body itself
            // stays hidden.
            this.bodyDrawer = canvas -> {
                TextView target = bodyRef.get();
                if (target != null) {
                    target.draw(canvas);
                }
            };
        }

        void setProgress(float progress) {
            this.progress = progress;
        }

        @Override
        public void draw(Canvas canvas) {
            TextView body = bodyRef.get();
            if (body == null || !body.isAttachedToWindow()) {
                return;
            }
            float width = body.getWidth();
            float height = body.getHeight();
            if (width <= 0f || height <= 0f) {
                return;
            }
            boolean rtl = body.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // The overlay canvas uses the parent's coordinates, so drawing is shifted to the
            // body's position including any translation.
            float bodyX = body.getLeft() + body.getTranslationX();
            float bodyY = body.getTop() + body.getTranslationY();

            int save = canvas.save();
            canvas.translate(bodyX, bodyY);

            // The old text fades linearly over the first 44% of progress. For example, progress
            // 0.22 gives oldFade 0.5, and with savedAlpha 1 that is paint alpha 128.
            float oldFade = progress < 0.44f
                    ? Math.max(0f, Math.min(1f, 1f - (progress / 0.44f))) : 0f;
            if (oldFade > 0.005f && oldBitmap != null && !oldBitmap.isRecycled()) {
                int clipSave = canvas.save();
                canvas.clipRect(0f, 0f, width, height);
                oldPaint.setAlpha(NebulaSummaryVisuals.clamp255(
                        Math.round(oldFade * 255f * savedAlpha)));
                canvas.drawBitmap(oldBitmap, 0f, 0f, oldPaint);
                canvas.restoreToCount(clipSave);
            }

            renderer.drawWashReveal(canvas, width, height, body.getLayout(), density, rtl,
                    progress, darkSurface, xiaoAiStyle, savedAlpha, bodyDrawer);

            canvas.restoreToCount(save);
        }

        /**
         * setAlpha and setColorFilter are no-ops. All transparency comes from progress and
         * savedAlpha.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Overlay on the body that draws the thinking scan from the fade alpha and phase passed in by
     * SlotState on each frame.
     */
    private static final class ScanOverlayDrawable extends Drawable {
        private final NebulaSummaryVisuals.WaveWashRenderer renderer =
                new NebulaSummaryVisuals.WaveWashRenderer();
        private final float density;
        private boolean darkSurface = true;
        private boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        private float fadeAlpha;
        private float phase;
        private boolean rtl;

        ScanOverlayDrawable(float density) {
            this.density = density;
        }

        /**
         * The renderer's cached style is invalidated only when darkness or the XiaoAi style flag
         * actually changes.
         */
        void updateStyle(boolean darkSurface, boolean xiaoAiStyle) {
            if (this.darkSurface == darkSurface && this.xiaoAiStyle == xiaoAiStyle) {
                return;
            }
            this.darkSurface = darkSurface;
            this.xiaoAiStyle = xiaoAiStyle;
            renderer.invalidateStyle();
        }

        void updateFrame(float fadeAlpha, float phase, boolean rtl) {
            this.fadeAlpha = fadeAlpha;
            this.phase = phase;
            this.rtl = rtl;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Draws within the bounds that SlotState sets from the body's size on every frame.
            renderer.drawThinking(canvas,
                    bounds.left, bounds.top, bounds.right, bounds.bottom,
                    density, rtl, fadeAlpha, phase, darkSurface, xiaoAiStyle);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
