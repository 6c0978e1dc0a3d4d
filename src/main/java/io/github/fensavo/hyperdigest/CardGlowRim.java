/*
 * Paints an animated, layered glow along the inside edge of SystemUI notification card backgrounds
 * by hooking the background view's onDraw. install resolves the reflective handles once into the
 * shared Access and registers a hook that runs the normal draw and then paints the rim of any card
 * found in ACTIVE. Binding objects attach a rim to a row's background view, keep ACTIVE current
 * and switch the sweep and breath animators; a rim stays registered while its group or recap slot
 * is held. Each draw reads a Face through reflection, rebuilds paths and shader only when it
 * changes, then strokes the layers with widths and alphas driven by the breath phase while the
 * sweep rotates the gradient.
 */
package io.github.fensavo.hyperdigest;

import android.animation.ValueAnimator;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Rims are created only by Binding.update and keyed by card view in ACTIVE; holding both views
 * weakly means a map value never keeps its own weak key alive.
 */
final class CardGlowRim {
    private static final String TAG = "LocalAi.CardGlowRim";
    private static final String ROW_PACKAGE = "com.android.systemui.statusbar.notification.row.";
    /**
     * One full gradient rotation takes 4.6 s; one breath cycle takes 3 s.
     */
    private static final long SWEEP_PERIOD_MS = 4600L;
    private static final long BREATH_PERIOD_MS = 3000L;

    /**
     * Each layer has a full width at breath 1, a MIN width at breath 0 and a FLOOR alpha fraction
     * at breath 0; for example the outer layer at breath 0 is 4.5 dp wide with alpha round(0x38 *
     * 0.10) = 6.
     */
    private static final float OUTER_DP = 9f;
    private static final float OUTER_MIN_DP = 4.5f;
    private static final float OUTER_FLOOR = 0.10f;
    private static final float MID_DP = 5.5f;
    private static final float MID_MIN_DP = 3f;
    private static final float MID_FLOOR = 0.18f;
    private static final float CORE_DP = 1.9f;
    private static final float CORE_MIN_DP = 1.2f;
    private static final float CORE_FLOOR = 0.30f;
    private static final float PEAK_DP = 11f;
    /**
     * Used instead of the animated breath when animators are off, giving an outer width of 4.5 +
     * 4.5 * 0.78 = 8.01 dp; it stays below the 0.85 threshold, so the peak layer is hidden in the
     * static state.
     */
    private static final float BREATH_STATIC = 0.78f;
    /**
     * An exponent below 1 lifts the cosine toward 1, so the glow spends longer near full strength.
     */
    private static final float BREATH_SHAPE = 0.70f;
    private static final int DARK_OUTER_ALPHA = 0x38;
    private static final int DARK_MID_ALPHA = 0x78;
    private static final int DARK_CORE_ALPHA = 0xff;
    private static final int LIGHT_OUTER_ALPHA = 0x2a;
    private static final int LIGHT_MID_ALPHA = 0x5e;
    private static final int LIGHT_CORE_ALPHA = 0xec;
    private static final int PEAK_ALPHA = 0x1a;
    /**
     * Alpha of the black separation line drawn only for light faces.
     */
    private static final int SEPARATION_ALPHA = 0x1a;

    /**
     * The first and last colours match so the sweep has no visible seam where 360° meets 0°.
     */
    private static final int[] DARK_COLORS = {
        0xEBFFFFFF, 0xEBD8F4FF, 0xB872DFFF, 0xB89A8CFF, 0xB8B983FF, 0xB8FFBC8F, 0xEBFFFFFF
    };
    private static final int[] LIGHT_COLORS = {
        0xEBF2FBFF, 0xEBE4F4FF, 0xB8159DD7, 0xB86A5BE0, 0xB88B52D6, 0xB8F3A46C, 0xEBF2FBFF
    };
    /**
     * Must have the same length as each colour array, because SweepGradient pairs colours with
     * positions one to one.
     */
    private static final float[] COLOR_POSITIONS = {0f, 0.05f, 0.18f, 0.42f, 0.66f, 0.88f, 1f};

    /**
     * The onDraw hook finds rims here by card view; entries leave when the card is collected, when
     * the last binding clears, or when abandon runs after a draw failure.
     */
    private static final WeakHashMap<View, CardGlowRim> ACTIVE = new WeakHashMap<>();
    /**
     * Stays null until install has both resolved Access and registered the hook; while null,
     * Binding.update treats every row as inactive, so no rim is registered.
     */
    private static volatile Access access;

    private final WeakReference<View> row;
    private final WeakReference<View> card;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outer = new Path();
    private final Path mid = new Path();
    private final Path peak = new Path();
    /**
     * edge serves both as the core stroke and as the light-theme separation line.
     */
    private final Path edge = new Path();
    /**
     * Scratch corner array for addRoundRect: the first four entries are the top-left and top-right
     * x/y radii, the rest the bottom corners.
     */
    private final float[] radii = new float[8];
    /**
     * Scratch objects reused on every draw so the draw path allocates no new rects or matrices.
     */
    private final Rect clip = new Rect();
    private final RectF mappedClip = new RectF();
    private final Matrix rowToGlobal = new Matrix();
    private final Matrix cardToGlobal = new Matrix();
    private final Matrix globalToCard = new Matrix();
    private final Matrix rowToCard = new Matrix();
    private final Matrix sweepMatrix = new Matrix();
    private ValueAnimator sweepAnimator;
    private ValueAnimator breathAnimator;
    /**
     * Two independent owners of this rim; readFace prefers group over recap, and the chosen
     * binding's dark flag picks the palette.
     */
    private Binding group;
    private Binding recap;
    /**
     * preparedFace is computed by refresh without the drawable intersection and only decides
     * whether to invalidate; paintedFace comes from draw and decides when paths and shader are
     * rebuilt.
     */
    private Face preparedFace;
    private Face paintedFace;
    private boolean animating;
    private float sweepPhase;
    private float breathPhase;
    private float sweepCenterX;
    private float sweepCenterY;
    /**
     * Keeps abandon from logging more than once per rim.
     */
    private boolean reportedFailure;

    private CardGlowRim(View row, View card) {
        this.row = new WeakReference<>(row);
        this.card = new WeakReference<>(card);
        paint.setStyle(Paint.Style.STROKE);
    }

    static void install(ModuleMain xposed, ClassLoader loader) {
        // access is assigned only after every step succeeds, so a failed install leaves it null
        // and a later call retries.
        if (access != null) return;
        try {
            Class<?> rowClass = loader.loadClass(ROW_PACKAGE + "ExpandableNotificationRow");
            Class<?> backgroundClass = loader.loadClass(ROW_PACKAGE + "NotificationBackgroundView");
            Access resolved = new Access(rowClass, backgroundClass);
            Method method = backgroundClass.getDeclaredMethod("onDraw", Canvas.class);
            method.setAccessible(true);
            // proceed runs first so the rim is painted over the normal background.
            xposed.hook(method).intercept(chain -> {
                Object result = chain.proceed();
                CardGlowRim rim = ACTIVE.get(chain.getThisObject());
                if (rim != null && chain.getArg(0) instanceof Canvas target) {
                    try {
                        rim.draw(target);
                    } catch (Throwable failure) {
                        // Any throwable from draw disables this card's rim instead of breaking the
                        // SystemUI draw.
                        rim.abandon(failure);
                    }
                }
                return result;
            });
            access = resolved;
            DiagnosticLog.xposed(xposed, Log.INFO, TAG, "Installed notification card edge glow");
        } catch (ReflectiveOperationException | RuntimeException failure) {
            DiagnosticLog.xposed(xposed, Log.WARN, TAG, "Notification card geometry unavailable", failure);
        }
    }

    /**
     * Recomputes the face and invalidates only when it differs from the last one; the ACTIVE check
     * stops a rim that has been replaced or abandoned from invalidating the card.
     */
    private void refresh() {
        View cardView = card.get();
        View rowView = row.get();
        if (cardView == null || rowView == null || ACTIVE.get(cardView) != this) return;
        Face next = readFace(rowView, cardView, false);
        if (!Objects.equals(preparedFace, next)) {
            preparedFace = next;
            cardView.invalidate();
        }
    }

    /**
     * Runs inside the hooked onDraw: reads the face, starts the animators if needed, rebuilds
     * geometry on change, then strokes peak, outer, mid and core in that order.
     */
    private void draw(Canvas canvas) {
        View rowView = row.get();
        View cardView = card.get();
        if (rowView == null || cardView == null) return;
        Face face = readFace(rowView, cardView, true);
        // A null face means the card should show no glow, so the animators stop as well.
        if (face == null) {
            setAnimating(false);
            return;
        }
        // Animators start lazily from draw, and only when the system allows animators; otherwise
        // the static breath is used.
        if (!animating && ValueAnimator.areAnimatorsEnabled()) {
            setAnimating(true);
        }

        float density = face.density();
        float outerWidth = OUTER_DP * density;
        float midWidth = MID_DP * density;
        float coreWidth = CORE_DP * density;
        float peakWidth = PEAK_DP * density;
        // Face is a record, so equality compares bounds, radii, density and theme; any change
        // rebuilds all four paths and the shader.
        if (!face.equals(paintedFace)) {
            paintedFace = face;
            // All four paths come from the same bounds and radii and differ only in the layer
            // width passed in.
            setPath(outer, CardGlowGeometry.inside(face.bounds(), face.topRadius(), face.bottomRadius(),
                outerWidth));
            setPath(mid, CardGlowGeometry.inside(face.bounds(), face.topRadius(), face.bottomRadius(),
                midWidth));
            setPath(edge, CardGlowGeometry.inside(face.bounds(), face.topRadius(), face.bottomRadius(),
                coreWidth));
            setPath(peak, CardGlowGeometry.inside(face.bounds(), face.topRadius(), face.bottomRadius(),
                peakWidth));
            CardGlowGeometry.Bounds bounds = face.bounds();
            // The sweep pivots on the centre of the bounds, e.g. bounds 0..1000 by 0..300 give a
            // pivot of (500, 150).
            sweepCenterX = (bounds.left() + bounds.right()) * 0.5f;
            sweepCenterY = (bounds.top() + bounds.bottom()) * 0.5f;
            paint.setShader(new SweepGradient(sweepCenterX, sweepCenterY, face.dark() ? DARK_COLORS : LIGHT_COLORS,
                COLOR_POSITIONS));
        }
        // setPath leaves edge empty when the geometry yields no stroke, and then nothing is drawn.
        if (edge.isEmpty()) return;
        if (paint.getShader() != null) {
            sweepMatrix.reset();
            if (animating && sweepPhase != 0f) {
                // Phase maps linearly to degrees, e.g. sweepPhase 0.25 rotates the gradient 90°.
                sweepMatrix.setRotate(sweepPhase * 360f, sweepCenterX, sweepCenterY);
            }
            paint.getShader().setLocalMatrix(sweepMatrix);
        }

        float breath = animating ? breathValue() : BREATH_STATIC;
        float outerStroke = lerp(OUTER_MIN_DP * density, outerWidth, breath);
        float midStroke = lerp(MID_MIN_DP * density, midWidth, breath);
        float coreStroke = lerp(CORE_MIN_DP * density, coreWidth, breath);
        paint.setStyle(Paint.Style.STROKE);
        // SCREEN only brightens the dark card beneath; light cards use normal compositing.
        paint.setBlendMode(face.dark() ? BlendMode.SCREEN : BlendMode.SRC_OVER);
        if (!face.dark()) {
            // The shader is removed so the solid black colour applies, then put back for the glow
            // layers; the line is 2 dp wider than the full core width.
            Shader shader = paint.getShader();
            paint.setShader(null);
            paint.setColor(0xff000000);
            paint.setStrokeWidth(coreWidth + density * 2f);
            paint.setAlpha(SEPARATION_ALPHA);
            canvas.drawPath(edge, paint);
            paint.setShader(shader);
        }

        // The peak fades in only as breath goes from 0.85 to 1, e.g. breath 0.925 gives factor 0.5
        // and alpha round(0x1a * 0.5) = 13.
        float peakVisibility = peakFactor(breath);
        if (peakVisibility > 0.01f) {
            paint.setStrokeWidth(peakWidth);
            paint.setAlpha(Math.round(PEAK_ALPHA * peakVisibility));
            canvas.drawPath(peak, paint);
        }
        // At breath 1 the outer layer is the full 9 dp at alpha 0x38 (dark); at breath 0 it
        // shrinks to 4.5 dp and 10% of that alpha.
        paint.setStrokeWidth(outerStroke);
        paint.setAlpha(Math.round((face.dark() ? DARK_OUTER_ALPHA : LIGHT_OUTER_ALPHA)
            * lerp(OUTER_FLOOR, 1f, breath)));
        canvas.drawPath(outer, paint);
        paint.setStrokeWidth(midStroke);
        paint.setAlpha(Math.round((face.dark() ? DARK_MID_ALPHA : LIGHT_MID_ALPHA)
            * lerp(MID_FLOOR, 1f, breath)));
        canvas.drawPath(mid, paint);
        // The core is always drawn with normal compositing so the sharp edge line keeps its colour
        // on both themes.
        paint.setBlendMode(BlendMode.SRC_OVER);
        paint.setStrokeWidth(coreStroke);
        paint.setAlpha(Math.round((face.dark() ? DARK_CORE_ALPHA : LIGHT_CORE_ALPHA)
            * lerp(CORE_FLOOR, 1f, breath)));
        canvas.drawPath(edge, paint);
    }

    // Raised cosine over one breath period, shaped so the glow lingers near full strength.
    private float breathValue() {
        // breathPhase 0 gives 1, 0.5 gives 0, and 0.25 gives 0.5^0.7 ≈ 0.62.
        return (float) Math.pow((float) Math.cos(breathPhase * Math.PI * 2.0) * 0.5f + 0.5f,
            BREATH_SHAPE);
    }

    private static float peakFactor(float breath) {
        // Maps breath 0.85..1 onto 0..1 and clamps outside, e.g. 0.9 gives 0.33.
        return Math.max(0f, Math.min(1f, (breath - 0.85f) / 0.15f));
    }

    /**
     * The animators are created once and reused; repeated calls with the same state do nothing,
     * and start is skipped for an animator already running.
     */
    private void setAnimating(boolean active) {
        if (active == animating) return;
        animating = active;
        if (!active) {
            stopAnimators();
            return;
        }
        if (sweepAnimator == null) {
            sweepAnimator = rhythmAnimator(SWEEP_PERIOD_MS, value -> {
                // Every frame first checks ownership, so a detached or replaced card stops the
                // animators instead of being invalidated.
                if (!stillOwned()) return;
                sweepPhase = value;
                invalidateCard();
            });
        }
        if (breathAnimator == null) {
            breathAnimator = rhythmAnimator(BREATH_PERIOD_MS, value -> {
                if (!stillOwned()) return;
                breathPhase = value;
                invalidateCard();
            });
        }
        if (!sweepAnimator.isStarted()) sweepAnimator.start();
        if (!breathAnimator.isStarted()) breathAnimator.start();
    }

    /**
     * True only while the card exists, is attached and still maps to this rim; otherwise the stop
     * is posted to the card's message queue rather than run inside the animator callback, or run
     * directly when the card is gone or detached.
     */
    private boolean stillOwned() {
        View cardView = card.get();
        if (cardView != null && cardView.isAttachedToWindow() && ACTIVE.get(cardView) == this) {
            return true;
        }
        if (cardView != null && cardView.isAttachedToWindow()) cardView.post(this::stopAnimators);
        else stopAnimators();
        return false;
    }

    /**
     * Resetting both phases and invalidating makes the next draw show the static, unrotated glow.
     */
    private void stopAnimators() {
        if (sweepAnimator != null) sweepAnimator.cancel();
        if (breathAnimator != null) breathAnimator.cancel();
        animating = false;
        sweepPhase = 0f;
        breathPhase = 0f;
        invalidateCard();
    }

    void abandon(Throwable failure) {
        if (!reportedFailure) {
            reportedFailure = true;
            DiagnosticLog.w(TAG, "Card glow disabled for one card after a draw failure", failure);
        }
        // Removing the card from ACTIVE means the hook no longer finds this rim, so it is not
        // drawn again for that card.
        stopAnimators();
        View cardView = card.get();
        if (cardView != null) ACTIVE.remove(cardView);
    }

    private ValueAnimator rhythmAnimator(long period, Consumer<Float> listener) {
        // A linear 0..1 ramp repeated forever, so each update hands the listener the fraction of
        // the current period.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(period);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> listener.accept((Float) animation.getAnimatedValue()));
        return animator;
    }

    private void invalidateCard() {
        View cardView = card.get();
        if (cardView != null) cardView.invalidate();
    }

    private void setPath(Path path, CardGlowGeometry.Stroke stroke) {
        // rewind clears the path while keeping its storage; a null stroke leaves the path empty.
        path.rewind();
        if (stroke == null) return;
        CardGlowGeometry.Bounds outline = stroke.bounds();
        for (int i = 0; i < radii.length; i++) radii[i] = i < 4 ? stroke.topRadius() : stroke.bottomRadius();
        path.addRoundRect(outline.left(), outline.top(), outline.right(), outline.bottom(), radii, Path.Direction.CW);
    }

    /**
     * Returns null for every state where no glow should show, including any reflection failure;
     * intersectDrawable is false for refresh so change detection ignores drawable bounds.
     */
    private Face readFace(View rowView, View cardView, boolean intersectDrawable) {
        Binding binding = group != null ? group : recap;
        // Any missing binding, hidden or zero-width card, a row whose background is a different
        // view, or any of the PrioritySectionFrame checks returning true gives no face.
        if (binding == null || !cardView.isShown() || cardView.getWidth() <= 0
            || access.backgroundOf(rowView) != cardView || PrioritySectionFrame.isSuppressedBackground(cardView)
            || PrioritySectionFrame.isForcedVisibleHostBackground(cardView)
            || PrioritySectionFrame.isNonHostDockedRow(rowView)) {
            return null;
        }
        try {
            // Skipped while the app-expand or appear animation runs, or while the row is
            // rear-stacked.
            if (flag(access.expandingApp, cardView) || flag(access.appearing, rowView)
                || access.isRearStacked(rowView)) {
                return null;
            }
            Object value = access.drawable.get(cardView);
            if (!(value instanceof Drawable drawable)) return null;
            int nativeHeight = number(access.actualHeight.invoke(cardView), 0);
            int nativeWidth = number(access.actualWidth.invoke(cardView), 0);
            Object injector = value(access.backgroundInjector, cardView);
            // The top inset is the larger of clip-top and top-overlap, and the bottom the largest
            // of three amounts, e.g. clipTop 0 and topOverlap 12 give top 12.
            int top = Math.max(number(access.clipTop, cardView), number(access.topOverlap, cardView));
            int bottom = Math.max(Math.max(number(access.clipBottom, cardView),
                number(access.bottomOverlap, cardView)), number(access.backgroundExtClip, injector));
            CardGlowGeometry.Bounds bounds = CardGlowGeometry.nativeBounds(cardView.getWidth(), nativeWidth,
                nativeHeight, cardView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL, top, bottom);
            Object mode = value(access.outlineMode, injector);
            // For the SUMMARY outline with no outline animation, the bottom is capped at
            // summaryHeight, e.g. bottom 300 and summaryHeight 180 give 180.
            if (mode instanceof Enum<?> outlineMode && "SUMMARY".equals(outlineMode.name())
                && !flag(access.outlineAnimating, injector)) {
                int summaryHeight = number(access.summaryHeight, injector);
                if (summaryHeight > 0) bounds = capBottom(bounds, summaryHeight);
            }
            if (intersectDrawable) {
                bounds = bounds.intersect(asBounds(drawable.getBounds()));
            }
            if (cardView.getClipBounds(clip)) {
                bounds = bounds.intersect(asBounds(clip));
            }
            // clipToRow returns null when the row clip is empty or cannot be mapped as a
            // rectangle, which the next check turns into no face.
            bounds = clipToRow(rowView, cardView, bounds);
            if (bounds == null || !bounds.hasArea()) return null;

            float density = cardView.getResources().getDisplayMetrics().density;
            // Falls back to 22 dp when the row radius is unavailable, e.g. 66 px at density 3.
            float fallbackRadius = numberFloat(access.bgRadius, rowView, 22f * density);
            Object radiiValue = value(access.backgroundRadii, cardView);
            float[] cornerRadii = radiiValue instanceof float[] values ? values : null;
            // Index 0 is the top-left x radius and index 4 the bottom-right x radius of the
            // standard eight-value array.
            float topRadius = cornerRadii != null && cornerRadii.length >= 8 ? cornerRadii[0] : fallbackRadius;
            float bottomRadius = cornerRadii != null && cornerRadii.length >= 8
                ? cornerRadii[4] : fallbackRadius;
            // Material mode always uses the row radius; fixed corners or a missing radii array
            // read the drawable's own corners, taking the first layer of a LayerDrawable.
            if (flag(access.materialEnabled, injector)) {
                topRadius = fallbackRadius;
                bottomRadius = fallbackRadius;
            } else if (flag(access.fixedCorners, cardView) || cornerRadii == null) {
                if (drawable instanceof LayerDrawable layers && layers.getNumberOfLayers() > 0) {
                    drawable = layers.getDrawable(0);
                }
                if (drawable instanceof GradientDrawable gradient) {
                    float[] gradientCorners = gradient.getCornerRadii();
                    // A null corner array means the GradientDrawable has one uniform radius used
                    // for both ends.
                    topRadius = gradientCorners == null ? gradient.getCornerRadius() : gradientCorners[0];
                    bottomRadius = gradientCorners == null ? topRadius : gradientCorners[4];
                }
            }
            return new Face(bounds, topRadius, bottomRadius, density, binding.dark);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Builds the row's clip (its clip bounds or its full size), trims the bottom by the extended
     * clip, maps it from row to card coordinates through both global matrices, and intersects it
     * with the card bounds.
     */
    private CardGlowGeometry.Bounds clipToRow(View rowView, View cardView, CardGlowGeometry.Bounds bounds)
        throws ReflectiveOperationException {
        boolean hasClip = rowView.getClipBounds(clip);
        int extClip = number(access.rowExtClip, rowView);
        if (!hasClip && extClip <= 0) return bounds;
        if (hasClip) mappedClip.set(clip);
        else mappedClip.set(0f, 0f, rowView.getWidth(), rowView.getHeight());
        if (extClip > 0) {
            int rowHeight = number(access.rowActualHeight.invoke(rowView), rowView.getHeight());
            // e.g. row height 400, extClip 50 and clip-bottom 30 give 400 − 50 = 350; the minimum
            // clip height keeps the end from dropping below it.
            int end = Math.max(number(access.minClipHeight, rowView),
                rowHeight - Math.max(extClip, number(access.rowClipBottom, rowView)));
            mappedClip.bottom = Math.min(mappedClip.bottom, end);
        }
        if (mappedClip.isEmpty()) return null;
        rowToGlobal.reset();
        cardToGlobal.reset();
        rowView.transformMatrixToGlobal(rowToGlobal);
        cardView.transformMatrixToGlobal(cardToGlobal);
        // A card matrix that cannot be inverted leaves no way to map the clip, so no face is
        // produced.
        if (!cardToGlobal.invert(globalToCard)) return null;
        rowToCard.setConcat(globalToCard, rowToGlobal);
        // mapRect returns false when rotation or skew stops the result from being a rectangle,
        // which also gives no face.
        if (!rowToCard.mapRect(mappedClip)) return null;
        return bounds.intersect(new CardGlowGeometry.Bounds(mappedClip.left, mappedClip.top,
            mappedClip.right, mappedClip.bottom));
    }

    private static CardGlowGeometry.Bounds asBounds(Rect source) {
        return new CardGlowGeometry.Bounds(source.left, source.top, source.right, source.bottom);
    }

    private static CardGlowGeometry.Bounds capBottom(CardGlowGeometry.Bounds bounds, float bottom) {
        return new CardGlowGeometry.Bounds(bounds.left(), bounds.top(), bounds.right(),
            Math.min(bounds.bottom(), bottom));
    }

    /**
     * A null field or owner yields null, so optional handles that were not found simply read as
     * absent.
     */
    private static Object value(Field field, Object owner) throws IllegalAccessException {
        return field == null || owner == null ? null : field.get(owner);
    }

    private static boolean flag(Field field, Object owner) throws IllegalAccessException {
        // Only an actual Boolean.TRUE counts; null or any other value reads as false.
        return Boolean.TRUE.equals(value(field, owner));
    }

    private static int number(Field field, Object owner) throws IllegalAccessException {
        return number(value(field, owner), 0);
    }

    private static int number(Object value, int fallback) {
        // Non-numbers give the fallback; numbers are truncated by intValue.
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private static float numberFloat(Field field, Object owner, float fallback)
        throws IllegalAccessException {
        Object value = value(field, owner);
        return value instanceof Number number ? number.floatValue() : fallback;
    }

    private static float lerp(float from, float to, float progress) {
        // e.g. lerp(4.5, 9, 0.78) = 4.5 + 4.5 * 0.78 = 8.01.
        return from + ((to - from) * progress);
    }

    /**
     * Equality of this record drives both the invalidation in refresh and the path rebuild in
     * draw.
     */
    private record Face(CardGlowGeometry.Bounds bounds, float topRadius, float bottomRadius,
                        float density, boolean dark) {}

    /**
     * Reflective handles resolved once per install; the background and drawable fields and the
     * three height/width methods are required, and every other handle may be null and is read as
     * absent.
     */
    private static final class Access {
        final Field background;
        final Field drawable;
        final Method actualHeight;
        final Method actualWidth;
        final Method rowActualHeight;
        final Field bgRadius;
        final Field backgroundRadii;
        final Field fixedCorners;
        final Field clipTop;
        final Field clipBottom;
        final Field topOverlap;
        final Field bottomOverlap;
        final Field expandingApp;
        final Field appearing;
        final Field backgroundInjector;
        final Field backgroundExtClip;
        final Field summaryHeight;
        final Field outlineMode;
        final Field outlineAnimating;
        final Field materialEnabled;
        final Field rowExtClip;
        final Field rowClipBottom;
        final Field minClipHeight;
        final Method rowInjector;
        final Method groupParent;
        final Field stackingProgress;
        final Field hiddenInStack;
        final Field lastNotif;
        final Field lastFocus;
        final Method stackingInfoMethod;
        final Field stackingInfoProgress;

        Access(Class<?> row, Class<?> background) throws NoSuchFieldException, NoSuchMethodException {
            this.background = ModuleMain.findField(row, "mBackgroundNormal");
            this.drawable = ModuleMain.findField(background, "mBackground");
            if (this.background == null || this.drawable == null) {
                throw new NoSuchFieldException("notification background");
            }
            actualHeight = background.getDeclaredMethod("getActualHeight");
            actualWidth = background.getDeclaredMethod("getActualWidth");
            actualHeight.setAccessible(true);
            actualWidth.setAccessible(true);
            rowActualHeight = ModuleMain.findMethod(row, "getActualHeight");
            if (rowActualHeight == null) throw new NoSuchMethodException("row height");
            bgRadius = ModuleMain.findField(row, "mBgRadius");
            backgroundRadii = ModuleMain.findField(background, "mCornerRadii");
            fixedCorners = ModuleMain.findField(background, "mDontModifyCorners");
            clipTop = ModuleMain.findField(background, "mClipTopAmount");
            clipBottom = ModuleMain.findField(background, "mClipBottomAmount");
            topOverlap = ModuleMain.findField(background, "mTopOverlap");
            bottomOverlap = ModuleMain.findField(background, "mBottomOverlap");
            expandingApp = ModuleMain.findField(background, "mExpandAnimationRunning");
            appearing = ModuleMain.findField(row, "mDrawingAppearAnimation");
            backgroundInjector = ModuleMain.findField(background, "mNotificationBackgroundViewInjector");
            // The injector's fields are looked up on the declared type of the injector field.
            Class<?> injectorClass = backgroundInjector == null ? null : backgroundInjector.getType();
            backgroundExtClip = ModuleMain.findField(injectorClass, "extClipBottomAmount");
            summaryHeight = ModuleMain.findField(injectorClass, "summaryHeight");
            outlineMode = ModuleMain.findField(injectorClass, "outlineMode");
            outlineAnimating = ModuleMain.findField(injectorClass, "outlineIsAnimating");
            materialEnabled = ModuleMain.findField(injectorClass, "lastMaterialEnabled");
            rowExtClip = ModuleMain.findField(row, "mExtClipBottomAmount");
            rowClipBottom = ModuleMain.findField(row, "mClipBottomAmount");
            minClipHeight = ModuleMain.findField(row, "mMinimumHeightForClipping");
            rowInjector = ModuleMain.findMethod(row, "getInjector");
            groupParent = ModuleMain.findMethod(row, "getNotificationParent");
            Class<?> stackingInjector = rowInjector == null ? null : rowInjector.getReturnType();
            stackingProgress = ModuleMain.findField(stackingInjector, "stackingProgress");
            hiddenInStack = ModuleMain.findField(stackingInjector, "shouldHideDueToStacking");
            lastNotif = ModuleMain.findField(stackingInjector, "isLastNotif");
            lastFocus = ModuleMain.findField(stackingInjector, "isLastFocusNotif");
            Method progressMethod = null;
            Field progressField = null;
            // Fallback when there is no direct stackingProgress field: the first public
            // no-argument method returning an object whose type has a float field named progress
            // supplies it.
            if (stackingProgress == null && stackingInjector != null) {
                for (Method method : stackingInjector.getMethods()) {
                    if (method.getParameterCount() != 0) continue;
                    Class<?> type = method.getReturnType();
                    if (type == null || type.isPrimitive()) continue;
                    Field progress = ModuleMain.findField(type, "progress");
                    if (progress == null || progress.getType() != float.class) continue;
                    progressMethod = method;
                    progressField = progress;
                    break;
                }
            }
            stackingInfoMethod = progressMethod;
            stackingInfoProgress = progressField;
        }

        /**
         * Returns null when the field does not hold a View or the read fails.
         */
        View backgroundOf(View row) {
            try {
                Object value = background.get(row);
                return value instanceof View view ? view : null;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        boolean isRearStacked(View row) throws ReflectiveOperationException {
            // && binds tighter than ||, so this returns false without an injector method or when
            // neither progress source exists.
            if (rowInjector == null || stackingProgress == null && stackingInfoMethod == null) return false;
            Object local = rowInjector.invoke(row);
            if (flag(hiddenInStack, local)) return true;
            Object parent = groupParent == null ? null : groupParent.invoke(row);
            // The newest or focused flags are read from the group parent's injector when the row
            // has a parent, otherwise from the row's own.
            Object parentInjector = parent == null ? local : rowInjector.invoke(parent);
            boolean newestOrFocused = flag(lastNotif, parentInjector) || flag(lastFocus, parentInjector);
            float progress;
            if (stackingProgress != null) {
                progress = numberFloat(stackingProgress, local, 0f);
            } else {
                Object info = stackingInfoMethod.invoke(local);
                if (info == null) return false;
                Object value = stackingInfoProgress.get(info);
                progress = value instanceof Number number ? number.floatValue() : 0f;
            }
            return CardGlowGeometry.isRearStacked(progress, newestOrFocused);
        }
    }

    /**
     * The group and recap kinds fill separate slots on one rim, so two callers can drive the same
     * card; the rim is released only after both clear.
     */
    static final class Binding {
        private final boolean group;
        private CardGlowRim rim;
        private boolean dark;

        Binding(boolean group) { this.group = group; }

        /**
         * Resolves the row's background view, rebinding or creating a rim when the card or row
         * changed, then stores the theme, refreshes and sets the animation state.
         */
        void update(View row, boolean active, boolean dark) {
            View cardView = active && access != null && row != null && row.isAttachedToWindow()
                ? access.backgroundOf(row) : null;
            if (cardView == null) {
                clear();
                return;
            }
            // Rebinding first clears any old rim so this binding never holds two rims at once.
            if (rim == null || rim.card.get() != cardView || rim.row.get() != row) {
                clear();
                CardGlowRim existing = ACTIVE.get(cardView);
                // A rim for the same row is shared; otherwise a new rim replaces it in ACTIVE, and
                // the old one's animators stop only when no binding still holds it.
                if (existing == null || existing.row.get() != row) {
                    if (existing != null && existing.group == null && existing.recap == null) {
                        existing.stopAnimators();
                    }
                    existing = new CardGlowRim(row, cardView);
                    ACTIVE.put(cardView, existing);
                }
                rim = existing;
                if (group) rim.group = this;
                else rim.recap = this;
            }
            // dark is stored before refresh so the new face sees it, but readFace uses the group
            // binding's flag whenever one is set.
            this.dark = dark;
            rim.refresh();
            rim.setAnimating(active && ValueAnimator.areAnimatorsEnabled());
        }

        /**
         * Detaches this binding; if the other slot is still held the rim stays and just refreshes,
         * otherwise it stops animating, leaves ACTIVE and the card is redrawn without the glow.
         */
        void clear() {
            CardGlowRim active = rim;
            if (active == null) return;
            rim = null;
            if (group && active.group == this) active.group = null;
            if (!group && active.recap == this) active.recap = null;
            if (active.group != null || active.recap != null) {
                active.refresh();
                return;
            }
            active.setAnimating(false);
            View cardView = active.card.get();
            if (cardView == null) return;
            if (ACTIVE.get(cardView) == active) ACTIVE.remove(cardView);
            cardView.invalidate();
        }
    }
}
