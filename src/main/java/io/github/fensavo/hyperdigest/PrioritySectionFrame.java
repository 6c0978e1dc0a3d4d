/*
 * Draws a glowing perimeter halo and rim around the priority notification rows that sit docked
 * together with their footer in the notification stack, and adjusts the native row backgrounds so
 * the docked rows read as one card. A pre-draw listener runs syncFrame, which measures each row
 * through reflected getters and sorts rows into docked, detached (swiping) and stacked-behind
 * slots. It then merges the docked bounds, places the footer below them and updates backdrops, Z
 * order and content clips. The stack's draw code calls drawBackground, drawOutline and
 * positionFooter, which only read the state syncFrame left behind. Static maps and sets publish
 * per-view overrides to the static query methods, and each instance records which entries it owns
 * so restoreAllManagedBackgrounds can undo them; attach must precede any frame sync, and detach
 * reverses it.
 */
package io.github.fensavo.hyperdigest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Draws one perimeter halo/outline around the priority container, its docked cards and footer. */
final class PrioritySectionFrame implements ViewTreeObserver.OnPreDrawListener {
  /**
   * Used for the single warning logged when reflective measurement fails in syncFrame.
   */
  private static final String TAG = "LocalAiNotif";
  private static final float DEFAULT_CARD_RADIUS_DP = 25f;
  private static final float CONTENT_INSET_DP = 16f;
  /**
   * A row whose swipe translation exceeds this counts as swiping; at density 3 that is 2.25px, so
   * almost any horizontal drag qualifies.
   */
  private static final float SWIPE_DETACH_THRESHOLD_DP = .75f;
  private static final long SHIMMER_DURATION_MS = 1600L;
  /**
   * The reveal shimmer fires only when the section was hidden at least this long, so a brief
   * flicker to zero alpha and back does not restart it.
   */
  private static final long REVEAL_DEBOUNCE_MS = 450L;
  /**
   * Starting rotation of the fallback sweep gradients; the shimmer adds progress times 360, so at
   * progress .5 the sweep sits at -28 + 180 = 152 degrees.
   */
  private static final float REST_ANGLE_DEG = -28f;
  private static final PathInterpolator SHIMMER_EASE = new PathInterpolator(.22f, 1f, .36f, 1f);

  /**
   * Each rim and aura palette has five entries to match SWEEP_POSITIONS, with the last entry equal
   * to the first so the sweep wraps without a seam; the comet palettes have seven entries to match
   * COMET_POSITIONS.
   */
  private static final int[] XIAOAI_DARK_RIM = new int[]{
      0xF0FFBC8F, 0xECFF83AD, 0xECAB87FF, 0xEC72DFFF, 0xF0FFBC8F};
  private static final int[] XIAOAI_LIGHT_RIM = new int[]{
      0xE2F2A35C, 0xDCE85C7B, 0xE0847AE8, 0xDC2C9BE0, 0xE2F2A35C};
  private static final int[] XIAOAI_DARK_AURA = new int[]{
      0xFFFFBC8F, 0xFFFF83AD, 0xFFAB87FF, 0xFF72DFFF, 0xFFFFBC8F};
  private static final int[] XIAOAI_LIGHT_AURA = new int[]{
      0xFFF2A35C, 0xFFE85C7B, 0xFF847AE8, 0xFF2C9BE0, 0xFFF2A35C};
  private static final int[] XIAOAI_COMET = new int[]{
      0x00FF9E57, 0x00FF9E57, 0xC8FF8E52, 0xFFFFF6F2, 0xD4FF58A2,
      0x00C280FF, 0x00FF9E57};
  private static final int[] NEBULA_DARK_RIM = new int[]{
      0xE862E3FF, 0xDC4794FF, 0xE4A884FF, 0xECE0F2FF, 0xE862E3FF};
  private static final int[] NEBULA_LIGHT_RIM = new int[]{
      0xDE1CA3EC, 0xD82B75F0, 0xDC7458F2, 0xC69AC6FF, 0xDE1CA3EC};
  private static final int[] NEBULA_DARK_AURA = new int[]{
      0xFF62E3FF, 0xFF4794FF, 0xFFA884FF, 0xFFD2ECFF, 0xFF62E3FF};
  private static final int[] NEBULA_LIGHT_AURA = new int[]{
      0xFF1CA3EC, 0xFF2B75F0, 0xFF7458F2, 0xFF84BEFF, 0xFF1CA3EC};
  private static final int[] NEBULA_COMET = new int[]{
      0x0062E3FF, 0x0062E3FF, 0xBC62E3FF, 0xFFFFFFFF, 0xCCA884FF,
      0x00A884FF, 0x0062E3FF};
  /**
   * SweepGradient requires the colour and position arrays to be the same length, so any palette
   * change must keep five entries here and five in each rim and aura table.
   */
  private static final float[] SWEEP_POSITIONS = new float[]{0f, .25f, .5f, .75f, 1f};
  /**
   * Packs most comet stops into the last 30 percent of the turn, so the visible streak is short
   * compared with the full rotation.
   */
  private static final float[] COMET_POSITIONS = new float[]{
      0f, .70f, .80f, .88f, .94f, .99f, 1f};
  /**
   * The fallback halo draws four strokes, widest first; entry i of the widths pairs with entry i
   * of the dark or light alpha table, so the dark first pass is a 15dp stroke at alpha .045.
   */
  private static final float[] FALLBACK_AURA_WIDTHS_DP = new float[]{15f, 10f, 5.6f, 2.6f};
  private static final float[] FALLBACK_AURA_DARK = new float[]{.045f, .095f, .165f, .230f};
  private static final float[] FALLBACK_AURA_LIGHT = new float[]{.025f, .052f, .092f, .138f};

  /**
   * Static identity-keyed maps shared with the static query methods; keys are compared with == so
   * distinct views never collide, and each instance tracks the entries it wrote in its owned*
   * collections so it can remove only those.
   */
  private static final Map<View, Integer> sMergedBgHeightOverrides = new IdentityHashMap<>();
  private static final Map<View, Float> sMergedBgRadii = new IdentityHashMap<>();
  private static final Map<View, HostRowClip> sHostRowClips = new IdentityHashMap<>();
  private static final Map<View, Float> sDockedSuperTransZOverrides = new IdentityHashMap<>();
  private static final Set<View> sSuppressedBgs = Collections.newSetFromMap(new IdentityHashMap<>());
  private static final Set<View> sForcedVisibleHostBgs =
      Collections.newSetFromMap(new IdentityHashMap<>());
  private static final Set<View> sNonHostDockedRows =
      Collections.newSetFromMap(new IdentityHashMap<>());

  /**
   * Reflective handles copied into statics by ensureRowMetaLookup so the static enforce methods
   * work without an instance; while they are null the invoke helpers quietly do nothing.
   */
  private static volatile Field sBackgroundNormalField;
  private static volatile Method sIsSummaryWithChildrenMethod;
  private static volatile Method sGetAttachedChildrenMethod;
  private static volatile Class<?> sNbvClass;
  private static volatile Method sSetSuperTranslationYMethod;
  private static volatile Method sSetSuperTranslationXMethod;
  private static volatile Method sSetSuperScaleYMethod;
  private static volatile Method sSetSuperScaleXMethod;
  private static volatile Method sSetSuperAlphaMethod;
  private static volatile Method sGetSuperTranslationYMethod;
  private static volatile Method sGetSuperScaleYMethod;
  private static volatile Method sGetSuperScaleXMethod;
  private static volatile Method sGetViewSuperTranslationZMethod;
  private static volatile Method sSetViewSuperTranslationZMethod;
  private static volatile Method sGetViewSuperTranslationXMethod;
  private static volatile Method sGetViewSuperScaleXMethod;
  private static volatile Method sGetViewSuperScaleYMethod;
  private static volatile Method sGetExtTranslationZMethod;

  /**
   * Reflective getters passed in by the creator; getVisibleBounds, getDrawnAlpha and the backdrop
   * code invoke them on rows and the footer, and the checked-exception paths depend on them being
   * non-null.
   */
  private final View footer;
  private final View footerContents;
  private final SystemUiPrioritySection.PriorityFooterView footerView;
  private final Method getClipHeight;
  private final Method getClipTopAmount;
  private final Method getTopOverlap;
  private final Method getSuperAlpha;
  private final Method getSuperTransitionAlpha;
  private final Method getIsExpanded;
  private final float density;

  private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint auraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint cometPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint agslPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * May be null, which every draw path checks; without it the halo and rim fall back to
   * SweepGradient strokes on the auraPaint, rimPaint and cometPaint.
   */
  private final RuntimeShader perimeterShader = GlowStyle.createPriorityCardGlowShader();
  private final Rect hostClipRect = new Rect();
  private final Rect stackViewportRect = new Rect();
  private final Rect stackedGlowViewport = new Rect();
  private final RectF scratchRect = new RectF();
  private final RectF footerRect = new RectF();
  private final RectF outlineDrawRect = new RectF();
  private final RectF haloDrawRect = new RectF();
  private final Matrix shaderMatrix = new Matrix();
  private final Matrix stackToRow = new Matrix();
  /**
   * visibleSlots follows the order of rows; dockedSlots, detachedSlots and stackedSlots are
   * rebuilt each frame as a partition of it, and slotPool recycles RowSlot objects so per-frame
   * updates do not allocate.
   */
  private final ArrayList<RowSlot> visibleSlots = new ArrayList<>(4);
  private final ArrayList<RowSlot> dockedSlots = new ArrayList<>(4);
  private final ArrayList<RowSlot> detachedSlots = new ArrayList<>(2);
  private final ArrayList<RowSlot> stackedSlots = new ArrayList<>(2);
  private final ArrayList<RowSlot> slotPool = new ArrayList<>(6);
  private final ArrayList<DividerLine> internalDividers = new ArrayList<>(6);
  /**
   * rowMembership is the current row set for fast lookups; knownRows holds the previous set so
   * setRows can tell whether a row is new.
   */
  private final Set<View> rowMembership = Collections.newSetFromMap(new IdentityHashMap<>());
  private final Set<View> knownRows = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Backgrounds this instance hid, each mapped to the row that owns it, so restoring can ask that
   * row to recompute its own background state.
   */
  private final Set<View> ownedSuppressedBgs = Collections.newSetFromMap(new IdentityHashMap<>());
  private final Map<View, View> ownedSuppressedBgOwners = new IdentityHashMap<>();
  private final Set<View> ownedDockedZViews = Collections.newSetFromMap(new IdentityHashMap<>());
  private final Set<View> ownedNonHostDockedRows =
      Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Views whose clip bounds this instance set; releaseStaleViewportClips clears any that are no
   * longer needed.
   */
  private final Set<View> clippedChildrenContainers = Collections.newSetFromMap(new IdentityHashMap<>());
  private final Set<View> clippedPrivateLayouts = Collections.newSetFromMap(new IdentityHashMap<>());
  private final RectF mergedBounds = new RectF();
  private final RectF mergedHaloBounds = new RectF();
  private final RectF mergedRimBounds = new RectF();
  private final Path mergedPath = new Path();
  private final Path mergedRimPath = new Path();
  private final Path stackViewportPath = new Path();
  private final Path exposedStackedPath = new Path();
  private final Path stackedCover = new Path();
  private final Path localStackedCover = new Path();
  private final Path changedStackedCover = new Path();

  private ViewGroup stack;
  private ViewTreeObserver observer;
  private View activeHostRow;
  private View activeHostBg;
  /**
   * -1 means no backdrop is currently adopted; syncManagedNativeBackgrounds compares against these
   * to decide whether to refresh outlines.
   */
  private int activeHostMergedHeightPx = -1;
  private int activeHostBgWidthPx = -1;
  private int activeHostBgOrigBottom = -1;
  private boolean activeHostClipChildren;
  private boolean activeHostClipToPadding;
  /**
   * NaN until recordStackingBottom supplies a value; footerFitsBelow only uses it when it is
   * finite and the stack is on the keyguard.
   */
  private float lockscreenStackingBottom = Float.NaN;
  private Field backgroundNormalField;
  private Method getRadiusTopMethod;
  private Method getSwipeTranslationMethod;
  private Method getRadiusBottomMethod;
  private Method isPinnedMethod;
  private Method isGroupExpandedMethod;
  private Method isGroupExpansionChangingMethod;
  private Method isSummaryWithChildrenMethod;
  private Method getAttachedChildrenMethod;
  private Method updateBackgroundForGroupStateMethod;
  private Method updateClippingMethod;
  private Method getExtClipBottomAmountMethod;
  private Method getCollapsedHeightMethod;
  private Method getChildrenContainerMethod;
  private Method getPrivateLayoutMethod;
  private Method getRowInjectorMethod;
  private Method getParentRowMethod;
  private Field stackAmbientState;
  private Method ambientIsOnKeyguard;
  private boolean stackOrigClipChildren = true;
  private Field nbvClipBottomField;
  private Field nbvBottomOverlapField;
  private Field nbvInjectorField;
  private Field nbviClipBottomField;
  private Field nbviExtClipBottomField;
  private Field nbviBottomOverlapField;
  private Field nbviOutlineModeField;
  private Object nbviOutlineModeNormal;
  private Method nbvUpdateActualHeightMethod;
  private Method nbvUpdateBackgroundOutlineMethod;
  private Method miGlassSetSdfMaxSizeMethod;
  /**
   * Set after the first reflective failure in updateLayoutState; no method here clears it, so from
   * then on every frame takes the clearFrameVisuals path.
   */
  private boolean boundsFailed;

  private List<View> rows = Collections.emptyList();
  private Field injectorStackingProgressField;
  private long lastHiddenUptimeMs;
  private boolean wasVisiblyShown;
  private boolean appearanceDirty = true;
  private boolean appearanceRetryPending;
  private boolean appearanceSampledOnce;
  private boolean darkAppearance = true;
  private boolean rowMetaLookupDone;
  private boolean pendingNewRowShimmer;
  /**
   * Last frame's overall opacity on a 0 to 255 scale; 0 makes drawBackground and drawOutline
   * return at once.
   */
  private int alpha;
  private int lastUiModeNight;
  private float footerOffsetX;
  private float footerOffsetY;
  private float footerDrawAlpha = 1f;
  private float mergedAlpha;
  private float mergedTopRadius;
  private float mergedBotRadius;
  private float shimmerProgress;
  private float shimmerBoost;
  private float lastTailFooterReservePx;

  private View lastTailFooterReserveRow;

  private boolean mergedVisible;
  private boolean footerDrawnVisible;
  private boolean geometryChanged;
  /**
   * Animation-clock time of the last pre-draw; afterNativeChildrenUpdate compares with it to rerun
   * the sync only within the same frame.
   */
  private long lastPreDrawFrameTimeMs = Long.MIN_VALUE;
  private boolean xiaoAiStyle = GlowStyle.isXiaoAi();
  private ValueAnimator shimmerAnimator;
  private SweepGradient fallbackRimShader;
  private SweepGradient fallbackAuraShader;
  private SweepGradient fallbackCometShader;

  private final Runnable styleListener = this::onGlowStyleChanged;

  /**
   * Reads density once, so stroke widths are fixed for the life of the instance; the divider width
   * is at least 1px, so at density 1 the .7dp divider rounds up to 1px.
   */
  PrioritySectionFrame(View footer,
      View footerContents,
      SystemUiPrioritySection.PriorityFooterView footerView,
      Method getClipHeight,
      Method getClipTopAmount,
      Method getTopOverlap,
      Method getSuperAlpha,
      Method getSuperTransitionAlpha,
      Method getIsExpanded) {
    this.footer = footer;
    this.footerContents = footerContents;
    this.footerView = footerView;
    this.getClipHeight = getClipHeight;
    this.getClipTopAmount = getClipTopAmount;
    this.getTopOverlap = getTopOverlap;
    this.getSuperAlpha = getSuperAlpha;
    this.getSuperTransitionAlpha = getSuperTransitionAlpha;
    this.getIsExpanded = getIsExpanded;
    this.density = footer.getResources().getDisplayMetrics().density;

    dividerPaint.setStyle(Paint.Style.STROKE);
    dividerPaint.setStrokeCap(Paint.Cap.BUTT);
    dividerPaint.setStrokeWidth(Math.max(1f, .7f * density));

    auraPaint.setStyle(Paint.Style.STROKE);
    auraPaint.setStrokeJoin(Paint.Join.ROUND);

    rimPaint.setStyle(Paint.Style.STROKE);
    rimPaint.setStrokeJoin(Paint.Join.ROUND);
    rimPaint.setStrokeWidth(1.25f * density);

    cometPaint.setStyle(Paint.Style.STROKE);
    cometPaint.setStrokeJoin(Paint.Join.ROUND);
    cometPaint.setStrokeWidth(1.5f * density);

    agslPaint.setStyle(Paint.Style.FILL);
    if (perimeterShader != null) {
      agslPaint.setShader(perimeterShader);
    }
    GlowStyle.initInSystemUi(footer.getContext());
    xiaoAiStyle = GlowStyle.isXiaoAi();
    GlowStyle.addListener(styleListener);
    // Remembers the night-mode bits so updateLayoutState can spot a theme switch and force the
    // appearance to be sampled again.
    lastUiModeNight = footer.getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
    darkAppearance = isSystemNightMode();
    if (footerView != null) {
      footerView.setDarkAppearance(darkAppearance);
      footerView.setXiaoAiStyle(xiaoAiStyle);
    }
  }

  /**
   * Returns the merged height that syncManagedNativeBackgrounds stored for the adopted host
   * backdrop, or null for any other object.
   */
  static Integer mergedHeightOverrideFor(Object backdrop) {
    if (backdrop instanceof View) {
      return sMergedBgHeightOverrides.get((View) backdrop);
    }
    return null;
  }

  /**
   * Looks the argument up in the clip map, which is keyed by host row, and returns the recorded
   * backdrop bottom, or null when there is no entry.
   */
  static Integer mergedRowHeightOverrideFor(Object backdrop) {
    HostRowClip clip = sHostRowClips.get(backdrop);
    return clip == null ? null : clip.backdropBottom();
  }

  /**
   * Returns the recorded content bottom for a host row only when the second argument is not that
   * row's adopted backdrop, so the backdrop itself is never limited by it; 0 otherwise.
   */
  static int hostContentBottomFor(Object row, Object backdrop) {
    HostRowClip clip = sHostRowClips.get(row);
    return clip != null && backdrop != clip.backdrop() ? clip.contentBottom() : 0;
  }

  static Float dockedSuperTransZOverrideFor(Object row) {
    if (row instanceof View) {
      return sDockedSuperTransZOverrides.get((View) row);
    }
    return null;
  }

  static boolean isNonHostDockedRow(Object row) {
    return row instanceof View && sNonHostDockedRows.contains((View) row);
  }

  /**
   * Only a positive stored radius wins; a missing entry, or one of zero or less, yields the
   * caller's fallback.
   */
  static float mergedRadiusFor(Object row, float fallback) {
    if (row instanceof View) {
      Float radius = sMergedBgRadii.get((View) row);
      if (radius != null && radius > 0) {
        return radius;
      }
    }
    return fallback;
  }

  static boolean isSuppressedBackground(Object view) {
    return view instanceof View && sSuppressedBgs.contains((View) view);
  }

  static boolean isForcedVisibleHostBackground(Object view) {
    return view instanceof View && sForcedVisibleHostBgs.contains((View) view);
  }

  static boolean hasManagedBackgrounds() {
    return !sForcedVisibleHostBgs.isEmpty() || !sSuppressedBgs.isEmpty();
  }

  /**
   * Forces a background into its managed state: a suppressed view is hidden through visibility,
   * alpha and super alpha, while a forced-visible host backdrop has visibility, alpha and every
   * translation and scale reset. Suppression is checked first, so a view in both sets stays
   * hidden. Each setter runs only when the current value differs, so a view already in the wanted
   * state is left untouched.
   */
  static void enforceManagedBackgroundView(View view) {
    if (view == null) {
      return;
    }
    if (sSuppressedBgs.contains(view)) {
      if (view.getVisibility() != View.INVISIBLE) {
        view.setVisibility(View.INVISIBLE);
      }
      if (view.getAlpha() > 0f) {
        view.setAlpha(0f);
      }
      invokeFloatSetter(sSetSuperAlphaMethod, view, 0f);
      return;
    }
    if (!sForcedVisibleHostBgs.contains(view)) {
      return;
    }
    if (view.getVisibility() != View.VISIBLE) {
      view.setVisibility(View.VISIBLE);
    }
    if (view.getAlpha() < .999f) {
      view.setAlpha(1f);
    }
    if (view.getTransitionAlpha() < .999f) {
      view.setTransitionAlpha(1f);
    }
    invokeFloatSetter(sSetSuperAlphaMethod, view, 1f);
    if (view.getTranslationY() != 0f) {
      view.setTranslationY(0f);
    }
    invokeFloatSetter(sSetSuperTranslationYMethod, view, 0f);
    if (view.getTranslationX() != 0f) {
      view.setTranslationX(0f);
    }
    invokeFloatSetter(sSetSuperTranslationXMethod, view, 0f);
    if (view.getScaleX() != 1f) {
      view.setScaleX(1f);
    }
    if (view.getScaleY() != 1f) {
      view.setScaleY(1f);
    }
    invokeFloatSetter(sSetSuperScaleXMethod, view, 1f);
    invokeFloatSetter(sSetSuperScaleYMethod, view, 1f);
    // The adopted backdrop must start at the row's top, because its bottom is later set from top
    // plus the merged height.
    if (view.getTop() != 0) {
      view.setTop(0);
    }
  }

  /**
   * Applies a recorded Z override first, even when no backgrounds are managed, then enforces the
   * row's own backgrounds and, for a group summary, those of each attached child.
   */
  static void enforceManagedBackgroundsForRow(View row) {
    if (row == null) {
      return;
    }
    View container = row;
    Float z = sDockedSuperTransZOverrides.get(row);
    if (z != null) {
      invokeFloatSetter(sSetViewSuperTranslationZMethod, row, z);
    }
    if (!hasManagedBackgrounds()) {
      return;
    }
    enforceRowOwnBackgrounds(row);

    Method isSummary = sIsSummaryWithChildrenMethod;
    Method attached = sGetAttachedChildrenMethod;
    if (isSummary != null && attached != null) {
      try {
        if (Boolean.TRUE.equals(isSummary.invoke(container))) {
          Object children = attached.invoke(container);
          if (children instanceof List) {
            for (Object child : (List<?>) children) {
              if (child instanceof View) {
                enforceRowOwnBackgrounds((View) child);
              }
            }
          }
        }
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Covers both the background held in the row's mBackgroundNormal field and any direct child of
   * the same class, since either may be one of the managed views.
   */
  private static void enforceRowOwnBackgrounds(View row) {
    Field backgroundField = sBackgroundNormalField;
    if (backgroundField != null) {
      try {
        Object background = backgroundField.get(row);
        if (background instanceof View) {
          enforceManagedBackgroundView((View) background);
        }
      } catch (Throwable ignored) {
      }
    }

    Class<?> nbvClass = sNbvClass;
    if (nbvClass == null || !(row instanceof ViewGroup)) {
      return;
    }
    ViewGroup rowGroup = (ViewGroup) row;
    int childCount = rowGroup.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = rowGroup.getChildAt(i);
      if (nbvClass.isInstance(child)) {
        enforceManagedBackgroundView(child);
      }
    }
  }

  /**
   * Swallows every failure, so a missing or mismatched reflected setter simply leaves the view
   * unchanged.
   */
  private static void invokeFloatSetter(Method method, View view, float value) {
    if (method == null || view == null) {
      return;
    }
    try {
      method.invoke(view, value);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Returns the fallback when the method is missing, throws, or returns anything other than a
   * Float.
   */
  private static float invokeFloatGetter(Method method, View view, float fallback) {
    if (method == null || view == null) {
      return fallback;
    }
    try {
      Object value = method.invoke(view);
      return value instanceof Float ? (Float) value : fallback;
    } catch (Throwable ignored) {
      return fallback;
    }
  }

  /**
   * Reacts only to a real style flip: rebuilds the fallback gradients lazily, updates the footer
   * and replays the shimmer if the section is currently on screen.
   */
  private void onGlowStyleChanged() {
    boolean styleXiaoAi = GlowStyle.isXiaoAi();
    if (styleXiaoAi == xiaoAiStyle) {
      return;
    }
    xiaoAiStyle = styleXiaoAi;
    invalidateFallbackShaders();
    if (footerView != null) {
      footerView.setXiaoAiStyle(styleXiaoAi);
    }
    geometryChanged = true;
    if (wasVisiblyShown && alpha > 0) {
      triggerShimmer();
    }
    if (stack != null) {
      stack.invalidate();
    }
  }

  /**
   * Replaces the row list and flags a shimmer when a row appears that was not in the previous
   * list. With previous rows {A, B} and new rows {B, C}, C is new, so a visible section shimmers
   * on the next frame. An empty list clears knownRows and restores every managed background, so
   * after it any row counts as new.
   */
  void setRows(List<View> newRows) {
    rowMembership.clear();
    boolean hadNewRow = false;
    if (newRows != null && !newRows.isEmpty()) {
      for (View row : newRows) {
        if (row == null) {
          continue;
        }
        rowMembership.add(row);
        if (!knownRows.contains(row)) {
          hadNewRow = true;
        }
      }
      knownRows.clear();
      knownRows.addAll(rowMembership);
    } else {
      knownRows.clear();
    }
    rows = newRows == null ? Collections.emptyList() : newRows;
    appearanceDirty = true;
    if (rows.isEmpty()) {
      restoreAllManagedBackgrounds();
    } else if (hadNewRow && wasVisiblyShown) {
      pendingNewRowShimmer = true;
    }
    if (stack != null) {
      stack.invalidate();
    }
  }

  /**
   * Turns off child clipping on the stack so children can draw outside their own bounds, keeping
   * the original value for detach, and registers for pre-draw callbacks that drive syncFrame.
   */
  void attach(ViewGroup stack) {
    this.stack = stack;
    stackAmbientState = ModuleMain.findField(stack.getClass(), "mAmbientState");
    ambientIsOnKeyguard = stackAmbientState == null
        ? null : ModuleMain.findMethod(stackAmbientState.getType(), "isOnKeyguard");
    stackOrigClipChildren = stack.getClipChildren();
    stack.setClipChildren(false);
    observer = stack.getViewTreeObserver();
    observer.addOnPreDrawListener(this);
    appearanceDirty = true;
    stack.invalidate();
  }

  /**
   * Undoes attach: stops the shimmer, restores all managed backgrounds, unregisters the listener
   * if the observer is still alive, restores the stack's clip-children flag and resets the
   * per-frame state so a later attach starts clean.
   */
  ViewGroup detach() {
    cancelShimmer();
    restoreAllManagedBackgrounds();
    ViewGroup previous = stack;
    if (observer != null && observer.isAlive()) {
      observer.removeOnPreDrawListener(this);
    }
    observer = null;
    lastPreDrawFrameTimeMs = Long.MIN_VALUE;
    stack = null;
    if (previous != null) {
      previous.setClipChildren(stackOrigClipChildren);
    }
    releaseSlots();
    internalDividers.clear();
    alpha = 0;
    mergedVisible = false;
    footerDrawnVisible = false;
    wasVisiblyShown = false;
    pendingNewRowShimmer = false;
    appearanceDirty = true;
    appearanceSampledOnce = false;
    appearanceRetryPending = false;
    lastTailFooterReserveRow = null;
    lastTailFooterReservePx = 0f;
    lockscreenStackingBottom = Float.NaN;
    if (previous != null) {
      previous.invalidate();
    }
    return previous;
  }

  boolean isFooter(Object view) {
    return view == footer;
  }

  boolean isPriorityRow(Object view) {
    return view instanceof View && rowMembership.contains((View) view);
  }

  /**
   * Returns the smallest top among visible non-pinned rows in stack coordinates, or positive
   * infinity when none is visible; on a reflective failure it stops and returns what it has found
   * so far.
   */
  float firstVisiblePriorityTop() {
    float top = Float.POSITIVE_INFINITY;
    for (View row : rows) {
      if (row == null || isPinnedRow(row)) {
        continue;
      }
      try {
        if (getDrawnAlpha(row) <= 0f || !getVisibleBounds(row, scratchRect, true)) {
          continue;
        }
        top = Math.min(top, scratchRect.top);
      } catch (ReflectiveOperationException reflectionFailed) {
        break;
      }
    }
    return top;
  }

  /**
   * True when the vertical span overlaps the visible bounds of any drawn, non-pinned priority row;
   * rows whose reflection fails are skipped rather than stopping the scan.
   */
  boolean overlapsVisiblePriorityRow(float top, float bottom) {
    for (View row : rows) {
      if (row == null || isPinnedRow(row)) {
        continue;
      }
      try {
        if (getDrawnAlpha(row) > 0f
            && getVisibleBounds(row, scratchRect, true)
            && top < scratchRect.bottom
            && bottom > scratchRect.top) {
          return true;
        }
      } catch (ReflectiveOperationException ignored) {
      }
    }
    return false;
  }

  /**
   * Only direct, non-pinned priority children of the attached stack qualify; a positive answer
   * also makes sure the row's reflective handles have been resolved.
   */
  boolean shouldUnifyGroupStacking(Object child) {
    if (!(child instanceof View)) {
      return false;
    }
    View view = (View) child;
    if (stack == null
        || view.getParent() != stack
        || !rowMembership.contains(view)
        || isPinnedRow(view)) {
      return false;
    }
    ensureRowMetaLookup(view);
    return true;
  }

  /**
   * Climbs from the view to the ancestor that is a direct child of the stack. A view nested in
   * priority row R returns true, while R itself returns false because the climb must have moved
   * past the starting view.
   */
  boolean isChildOfPriorityGroup(Object view) {
    if (!(view instanceof View) || stack == null || rowMembership.isEmpty()) {
      return false;
    }
    View child = (View) view;
    View ancestorRow = child;
    while (ancestorRow.getParent() instanceof View) {
      View parent = (View) ancestorRow.getParent();
      if (parent == stack) {
        break;
      }
      ancestorRow = parent;
    }
    return ancestorRow != child
        && ancestorRow.getParent() == stack
        && rowMembership.contains(ancestorRow)
        && !isPinnedRow(ancestorRow);
  }

  /**
   * Prefers the laid-out height, then the footer view's measured height, then 40dp, which is 120px
   * at density 3.
   */
  private float currentFooterHeightPx() {
    if (footer.getHeight() > 0) {
      return footer.getHeight();
    }
    if (footerView != null && footerView.getMeasuredHeight() > 0) {
      return footerView.getMeasuredHeight();
    }
    return 40f * density;
  }

  /**
   * Uses the last docked slot when this frame has any; otherwise scans rows in order and keeps the
   * last visible, non-pinned, non-stacked direct child of the stack.
   */
  private View findTailDockedPriorityRow() {
    if (!dockedSlots.isEmpty()) {
      return dockedSlots.get(dockedSlots.size() - 1).row;
    }
    View tail = null;
    for (int i = 0; i < rows.size(); i++) {
      View row = rows.get(i);
      if (row == null
          || row.getParent() != stack
          || row.getVisibility() != View.VISIBLE
          || isPinnedRow(row)) {
        continue;
      }
      boolean stacked = false;
      for (int j = 0; j < stackedSlots.size(); j++) {
        if (stackedSlots.get(j).row == row) {
          stacked = true;
          break;
        }
      }
      if (!stacked) {
        tail = row;
      }
    }
    return tail;
  }

  /**
   * Returns the footer height only for the tail docked row, and only when that row is an expanded
   * group or the gap exceeds nextTag. With nextTag 10 and a gap of 12 the reserve is granted; with
   * a gap of 8 it is refused and any reserve recorded for that row is reset to 0. Stacked and
   * detached rows never get a reserve.
   */
  float footerHeightReserveForDockedTail(Object child, float gapPx, int nextTag) {
    if (!(child instanceof View)) {
      return 0f;
    }
    View row = (View) child;
    if (stack == null || rows.isEmpty() || footer == null
        || footer.getParent() != stack
        || footer.getVisibility() != View.VISIBLE
        || row.getParent() != stack
        || row.getVisibility() != View.VISIBLE
        || !rowMembership.contains(row)
        || isPinnedRow(row)) {
      return 0f;
    }
    ensureRowMetaLookup(row);
    for (int i = 0; i < stackedSlots.size(); i++) {
      if (stackedSlots.get(i).row == row) {
        return 0f;
      }
    }
    for (int i = 0; i < detachedSlots.size(); i++) {
      if (detachedSlots.get(i).row == row) {
        return 0f;
      }
    }
    if (findTailDockedPriorityRow() != row) {
      return 0f;
    }
    boolean wantTailReserve = isExpandedGroupRow(row)
        || (nextTag > 0 && gapPx > nextTag);
    if (!wantTailReserve) {
      if (row == lastTailFooterReserveRow) {
        lastTailFooterReservePx = 0f;
      }
      return 0f;
    }
    return currentFooterHeightPx();
  }

  /**
   * Caps the visible height at a readable minimum: the collapsed height, but at least 126dp for
   * expanded groups or 88dp otherwise. At density 3 with collapsed height 200 and visible 300px, a
   * plain row gets min(300, max(200, 264)) = 264.
   */
  float minReadableHeightForTail(Object row, float visiblePx) {
    if (!(row instanceof View) || visiblePx <= 0f) {
      return Math.max(0f, visiblePx);
    }
    View view = (View) row;
    ensureRowMetaLookup(view);
    float rowFloor = getRowCollapsedHeight(view);
    float minHeight = isExpandedGroupRow(view)
        ? Math.max(rowFloor, 126f * density)
        : Math.max(rowFloor, 88f * density);
    return Math.min(visiblePx, minHeight);
  }

  /**
   * Caps the first argument at the space left uncovered: with first argument 120, available 200
   * and covered 150, 50px remain, so 50 is returned. It returns 0 when nothing remains or the
   * first argument is not positive.
   */
  static float computeSafeFooterReserveFromAvailable(float f,
      float availableForFooterPx,
      float coveredHeightPx) {
    if (f <= 0f) {
      return 0f;
    }
    float cardVisible = availableForFooterPx - coveredHeightPx;
    return cardVisible <= 0f ? 0f : Math.min(f, cardVisible);
  }

  /**
   * The last row in the list keeps the full first argument; otherwise it is reduced by a
   * non-negative shifted bottom. With first argument 120 and shiftedBottom 30 the result is 90;
   * with 150 it clamps to 0; a negative shiftedBottom gives 0.
   */
  static float computeSafeFooterReserve(float f,
      boolean lastInList,
      float shiftedBottom) {
    if (f <= 0f) {
      return 0f;
    }
    if (lastInList) {
      return f;
    }
    if (shiftedBottom >= 0f) {
      return Math.max(0f, Math.min(f, f - shiftedBottom));
    }
    return 0f;
  }

  /**
   * Negative reserves are stored as 0; footerFitsBelow and lockscreenStackingOffsetFor read the
   * value back only for this same row.
   */
  void recordTailFooterReserve(Object row, float reservedPx) {
    if (row instanceof View) {
      lastTailFooterReserveRow = (View) row;
      lastTailFooterReservePx = Math.max(0f, reservedPx);
    }
  }

  void recordStackingBottom(float stackingBottomY) {
    lockscreenStackingBottom = stackingBottomY;
  }

  /**
   * False when attach found no ambient-state field or method, or when reading it fails.
   */
  private boolean isOnKeyguard() {
    if (ambientIsOnKeyguard == null) {
      return false;
    }
    try {
      Object ambient = stackAmbientState.get(stack);
      return ambient != null
          && Boolean.TRUE.equals(ambientIsOnKeyguard.invoke(ambient));
    } catch (ReflectiveOperationException ignored) {
      return false;
    }
  }

  /**
   * Decides whether the footer can sit directly below the docked cards. It never fits over a
   * stacked card. Without the keyguard and without an ext bottom clip on the reference row it
   * always fits; otherwise it also needs the stack viewport, an unclipped footer and room above
   * the allowed bottom.
   */
  private boolean footerFitsBelow(RowSlot reference,
      float left,
      float right,
      float top)
      throws ReflectiveOperationException {
    float height = footerRect.height();
    float bottom = top + height;
    for (RowSlot recess : stackedSlots) {
      if (recess.bounds.intersects(left, top, right, bottom)) {
        return false;
      }
    }
    int clip = getRowExtClipBottomAmount(reference.row);
    boolean onKeyguard = isOnKeyguard();
    if (!onKeyguard && clip <= 0) {
      return true;
    }
    if (!stack.getLocalVisibleRect(stackViewportRect) || top < stackViewportRect.top) {
      return false;
    }
    scratchRect.set(0f, 0f, footer.getWidth(), footer.getHeight());
    footer.getMatrix().mapRect(scratchRect);
    // footerRect holds the clipped visible height while scratchRect holds the full transformed
    // footer, so a difference of more than half a pixel means the footer is currently clipped.
    if (height + .5f < scratchRect.height()) {
      return false;
    }
    // On the keyguard the recorded stacking bottom limits the footer; otherwise a clipped tail
    // allows its bottom plus its scaled reserve. A bottom of 800 with a 120px reserve at scaleY .9
    // allows 908.
    float allowedBottom = stackViewportRect.bottom;
    if (onKeyguard && Float.isFinite(lockscreenStackingBottom)) {
      allowedBottom = Math.min(allowedBottom, lockscreenStackingBottom);
    } else if (clip > 0) {
      float reserve = reference.row == lastTailFooterReserveRow
          ? lastTailFooterReservePx : 0f;
      allowedBottom = Math.min(allowedBottom,
          reference.bounds.bottom + reserve * Math.max(0f, reference.scaleY));
    }
    if (bottom > allowedBottom + .5f) {
      return false;
    }
    // On the keyguard, later stack children of the row class must not overlap the footer's area,
    // or the footer would be drawn on top of them.
    if (onKeyguard && backgroundNormalField != null) {
      Class<?> cls = backgroundNormalField.getDeclaringClass();
      for (int i = stack.indexOfChild(footer) + 1; i < stack.getChildCount(); i++) {
        View card = stack.getChildAt(i);
        if (!cls.isInstance(card)) {
          continue;
        }
        if (getVisibleBounds(card, scratchRect, true)
            && getDrawnAlpha(card) > 0f
            && scratchRect.intersects(left, top, right, bottom - .5f)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * For a non-priority child placed after the footer, returns how far it must move down to clear
   * the footer: the full footer height, or the height minus the tail's scaled reserve when the
   * tail is clipped. A 120px footer with a 90px reserve at scale 1 gives 30.
   */
  float lockscreenStackingOffsetFor(Object child) {
    if (!(child instanceof View)) {
      return 0f;
    }
    View view = (View) child;
    if (stack == null || rows.isEmpty() || footer == null
        || footer.getParent() != stack || footer.getVisibility() != View.VISIBLE) {
      return 0f;
    }
    while (view.getParent() instanceof View) {
      ViewParent parent = view.getParent();
      if (parent == stack) {
        break;
      }
      view = (View) parent;
    }
    if (view.getParent() != stack || view == footer || rowMembership.contains(view)) {
      return 0f;
    }
    int footerIdx = stack.indexOfChild(footer);
    int nextIdx = stack.indexOfChild(view);
    if (footerIdx < 0 || nextIdx <= footerIdx) {
      return 0f;
    }
    float f = currentFooterHeightPx();
    View tailRow = findTailDockedPriorityRow();
    if (tailRow == null) {
      return 0f;
    }
    int tailClip = getRowExtClipBottomAmount(tailRow);
    if (tailClip > 0) {
      float safeRes = tailRow == lastTailFooterReserveRow ? lastTailFooterReservePx : 0f;
      float scaleY = invokeFloatGetter(
          sGetViewSuperScaleYMethod, tailRow, tailRow.getScaleY());
      // The negated comparison also catches NaN, so a missing or degenerate scale is treated as 1.
      if (!(scaleY > .05f)) {
        scaleY = 1f;
      }
      return Math.max(0f, f - safeRes * scaleY);
    }
    return f;
  }

  /**
   * Adjacent priority rows, and a priority row just below the footer, get a negative gap equal to
   * the overlap so they touch; the footer below a non-priority row gets 4dp of extra space.
   */
  float adjustGapHeight(View above, View below, float h, float overlap) {
    if (above == null || below == null || rowMembership.isEmpty()) {
      return h;
    }
    if (isPinnedRow(below) || isPinnedRow(above)) {
      return h;
    }
    boolean belowInList = rowMembership.contains(below);
    boolean aboveInList = rowMembership.contains(above);
    if (belowInList && aboveInList) {
      return -overlap;
    }
    if (belowInList && above == footer) {
      return -overlap;
    }
    if (below == footer && !aboveInList) {
      return h + 4f * density;
    }
    return h;
  }

  /**
   * Always lets the frame draw; the sync only refreshes state and invalidates.
   */
  @Override
  public boolean onPreDraw() {
    lastPreDrawFrameTimeMs = AnimationUtils.currentAnimationTimeMillis();
    syncFrame();
    return true;
  }

  /**
   * Reruns the sync only when called within the same animation frame as the last pre-draw, so
   * geometry the native code changed after that pre-draw is still picked up. Before the first
   * pre-draw the sentinel never matches.
   */
  void afterNativeChildrenUpdate() {
    if (lastPreDrawFrameTimeMs != AnimationUtils.currentAnimationTimeMillis()) {
      return;
    }
    syncFrame();
  }

  /**
   * Recomputes the frame and invalidates the stack only if something drawable changed. It also
   * drives the shimmer: on hiding it records the time and cancels; on a reveal to at least 38 of
   * 255 it shimmers only after at least 450ms hidden. Hidden at 1000ms and shown again at 1300ms
   * gives 300ms, so no shimmer.
   */
  private void syncFrame() {
    int prevAlpha = alpha;
    float prevFooterOffsetX = footerOffsetX;
    float prevFooterOffsetY = footerOffsetY;
    float prevFooterAlpha = footerDrawAlpha;
    boolean prevFooterDrawnVisible = footerDrawnVisible;
    boolean prevMergedVisible = mergedVisible;
    int prevDetachedCount = detachedSlots.size();
    int prevDividerCount = internalDividers.size();
    geometryChanged = false;
    int nextAlpha = 0;
    if (!boundsFailed && stack != null && !rows.isEmpty()) {
      try {
        nextAlpha = updateLayoutState();
      } catch (ReflectiveOperationException error) {
        boundsFailed = true;
        restoreAllManagedBackgrounds();
        DiagnosticLog.w(TAG, "Failed to update priority merged card state", error);
      }
    } else {
      clearFrameVisuals();
    }
    if (nextAlpha == 0) {
      clearFrameVisuals();
      if (wasVisiblyShown) {
        wasVisiblyShown = false;
        lastHiddenUptimeMs = SystemClock.uptimeMillis();
        cancelShimmer();
      }
    } else if (!wasVisiblyShown && nextAlpha >= 38) {
      wasVisiblyShown = true;
      // A zero hide time means the section has never been hidden, so it is treated as hidden long
      // enough for the first reveal to shimmer.
      long hiddenMs = lastHiddenUptimeMs == 0L
          ? REVEAL_DEBOUNCE_MS + 1L
          : SystemClock.uptimeMillis() - lastHiddenUptimeMs;
      if (hiddenMs >= REVEAL_DEBOUNCE_MS) {
        triggerShimmer();
      }
    } else if (pendingNewRowShimmer && wasVisiblyShown) {
      pendingNewRowShimmer = false;
      triggerShimmer();
    }
    boolean stateChanged = prevAlpha != nextAlpha
        || prevFooterOffsetX != footerOffsetX
        || prevFooterOffsetY != footerOffsetY
        || prevFooterAlpha != footerDrawAlpha
        || prevFooterDrawnVisible != footerDrawnVisible
        || prevMergedVisible != mergedVisible
        || prevDetachedCount != detachedSlots.size()
        || prevDividerCount != internalDividers.size()
        || geometryChanged;
    // The footer is hidden from accessibility whenever it is not fully drawn, and the flag is
    // written only when that visibility flips.
    if (stack != null && stateChanged) {
      boolean isVisible = nextAlpha > 0
          && mergedVisible
          && footerDrawnVisible;
      boolean wasFullyVisible = prevAlpha > 0
          && prevMergedVisible
          && prevFooterDrawnVisible;
      if (isVisible != wasFullyVisible) {
        footer.setImportantForAccessibility(isVisible
            ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      }
      alpha = nextAlpha;
      stack.invalidate();
    } else {
      alpha = nextAlpha;
    }
  }

  /**
   * Drops all per-frame visuals and restores every native background this instance changed,
   * leaving nothing drawn and no reserve or stacking bottom remembered.
   */
  private void clearFrameVisuals() {
    restoreAllManagedBackgrounds();
    releaseSlots();
    internalDividers.clear();
    mergedVisible = false;
    footerDrawnVisible = false;
    footerOffsetX = 0f;
    footerOffsetY = 0f;
    footerDrawAlpha = 0f;
    lastTailFooterReserveRow = null;
    lastTailFooterReservePx = 0f;
    lockscreenStackingBottom = Float.NaN;
  }

  /**
   * Returns the frame opacity from 0 to 255, or 0 when the stack is hidden or collapsed. It
   * rebuilds each visible slot's bounds, radii and swipe state, rebuilding geometry only when
   * something differs, and classifies stacking. Docked slots are then merged with the footer and
   * the native backgrounds are synced. Reflective failures propagate to syncFrame.
   */
  private int updateLayoutState() throws ReflectiveOperationException {
    mergedVisible = false;
    footerDrawnVisible = false;
    dockedSlots.clear();
    detachedSlots.clear();
    stackedSlots.clear();
    internalDividers.clear();
    if (!stack.isShown() || !((Boolean) getIsExpanded.invoke(stack))) {
      return 0;
    }
    boolean footerVisible = getVisibleBounds(footer, footerRect, false);
    float footerAlphaValue = footerVisible ? getDrawnAlpha(footer) : 0f;
    float swipeThreshold = SWIPE_DETACH_THRESHOLD_DP * density;
    int slotCount = 0;
    float rowAlphaMax = 0f;
    for (int i = 0; i < rows.size(); i++) {
      View row = rows.get(i);
      if (row == null || isPinnedRow(row)) {
        continue;
      }
      float rowAlphaValue = getDrawnAlpha(row);
      if (rowAlphaValue <= 0f || !getVisibleBounds(row, scratchRect, true)) {
        continue;
      }
      ensureRowMetaLookup(row);
      if (slotCount == visibleSlots.size()) {
        visibleSlots.add(acquireSlot());
      }
      RowSlot slot = visibleSlots.get(slotCount++);
      float oldTopRadius = slot.topRadius;
      float oldBotRadius = slot.botRadius;
      boolean oldSwiping = slot.swiping;
      boolean oldStackedBehind = slot.stackedBehind;
      // A slot reused for a different row must first drop the clip it applied to the old row.
      if (slot.row != row) {
        clearStackedContentClip(slot);
      }
      slot.row = row;
      slot.alpha = rowAlphaValue;
      slot.translationX = invokeFloatGetter(
          sGetViewSuperTranslationXMethod, row, row.getTranslationX());
      slot.scaleX = invokeFloatGetter(sGetViewSuperScaleXMethod, row, row.getScaleX());
      slot.scaleY = invokeFloatGetter(sGetViewSuperScaleYMethod, row, row.getScaleY());
      resolveCardRadii(row, slot);
      slot.swiping = Math.abs(invokeFloatGetter(
          getSwipeTranslationMethod, row, row.getTranslationX())) > swipeThreshold;
      slot.expandedGroup = isExpandedGroupRow(row);
      if (!slot.bounds.equals(scratchRect)
          || oldTopRadius != slot.topRadius
          || oldBotRadius != slot.botRadius
          || oldSwiping != slot.swiping) {
        slot.bounds.set(scratchRect);
        slot.rebuildGeometry(density);
        geometryChanged = true;
      }
      boolean stackedBehind = false;
      if (slotCount > 1) {
        RowSlot previous = visibleSlots.get(slotCount - 2);
        // With stacking progress available, a card counts as stacked once progress passes .015 or
        // it overlaps the previous card by more than 14dp (42px at density 3).
        float stackT = getRowStackingProgress(row);
        if (stackT >= 0f) {
          stackedBehind = stackT > .015f
              || slot.bounds.top < previous.bounds.bottom - 14f * density;
        } else {
          // No stacking progress available: a recessed card is scaled down and
          // overlaps the previous card.
          stackedBehind = (slot.scaleX < .985f
              && slot.bounds.top < previous.bounds.bottom - 4f * density)
              || slot.bounds.top < previous.bounds.bottom - 14f * density;
        }
      }
      slot.stackedBehind = stackedBehind;
      if (oldStackedBehind != stackedBehind) {
        geometryChanged = true;
      }
      rowAlphaMax = Math.max(rowAlphaMax, rowAlphaValue);
    }
    trimSlots(slotCount);
    if (visibleSlots.isEmpty() || rowAlphaMax <= 0f) {
      return 0;
    }
    int leadCount = 0;
    for (int i = 0; i < visibleSlots.size(); i++) {
      if (!visibleSlots.get(i).stackedBehind) {
        leadCount++;
      }
    }
    // With exactly one front card, that card stays docked even while swiping, and the footer then
    // follows its translation.
    boolean leadAlone = leadCount == 1;
    for (int i = 0; i < visibleSlots.size(); i++) {
      RowSlot slot = visibleSlots.get(i);
      if (slot.stackedBehind) {
        stackedSlots.add(slot);
      } else if (slot.swiping && !leadAlone) {
        // A swiping card detaches unless it is the only card in front.
        detachedSlots.add(slot);
      } else {
        dockedSlots.add(slot);
      }
    }
    int uiNight = footer.getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
    if (uiNight != lastUiModeNight) {
      lastUiModeNight = uiNight;
      appearanceDirty = true;
      appearanceSampledOnce = false;
    }
    if (appearanceDirty || (appearanceRetryPending && geometryChanged)) {
      updateAppearanceFromVisibleSlots();
    }
    if (dockedSlots.isEmpty()) {
      restoreAllManagedBackgrounds();
      footerDrawnVisible = false;
      mergedVisible = false;
      updateStackedVisibility();
      // At least 1 is returned so rounding a tiny alpha to 0 cannot hide stacked glows: .001 times
      // 255 rounds to 0 and becomes 1.
      return Math.max(1, Math.round(rowAlphaMax * 255f));
    }

    RowSlot first = dockedSlots.get(0);
    RowSlot last = dockedSlots.get(dockedSlots.size() - 1);
    float mergedLeft = first.bounds.left;
    float mergedRight = first.bounds.right;
    float mergedTop = first.bounds.top;
    float mergedBottom = last.bounds.bottom;
    float mergedAlphaValue = first.alpha;
    for (int i = 1; i < dockedSlots.size(); i++) {
      RowSlot slot = dockedSlots.get(i);
      mergedLeft = Math.min(mergedLeft, slot.bounds.left);
      mergedRight = Math.max(mergedRight, slot.bounds.right);
      mergedTop = Math.min(mergedTop, slot.bounds.top);
      mergedBottom = Math.max(mergedBottom, slot.bounds.bottom);
      mergedAlphaValue = Math.min(mergedAlphaValue, slot.alpha);
    }
    // Detached cards push the footer down only when no card is stacked.
    float footerCovers = mergedBottom;
    if (stackedSlots.isEmpty()) {
      for (int i = 0; i < detachedSlots.size(); i++) {
        footerCovers = Math.max(footerCovers, detachedSlots.get(i).bounds.bottom);
      }
    }
    if (!(footerVisible
        && footerAlphaValue > .02f
        && footerFitsBelow(last, mergedLeft, mergedRight, footerCovers))) {
      footerOffsetY = 0f;
      footerOffsetX = 0f;
      footerDrawAlpha = 0f;
      footerDrawnVisible = false;
      mergedAlpha = mergedAlphaValue;
    } else {
      // Moves the footer from its laid-out top to the covered bottom: a top of 900 and covers of
      // 1000 give an offset of 100. The footer content alpha is the merged alpha over the footer's
      // own alpha, capped at 1, so .5 over .8 gives .625.
      footerOffsetY = footerCovers - footerRect.top;
      footerOffsetX = leadAlone && first.swiping ? first.translationX : 0f;
      footerDrawAlpha = Math.min(1f, mergedAlphaValue / Math.max(.01f, footerAlphaValue));
      footerDrawnVisible = footerDrawAlpha > .02f;
      mergedBottom = footerCovers + footerRect.height();
      mergedAlpha = Math.min(footerAlphaValue, mergedAlphaValue);
    }
    if (footerContents != null) {
      footerContents.setAlpha(footerDrawAlpha);
    }
    float alignedTop = first.topRadius;
    float alignedBottom = last.botRadius;
    if (footerView != null) {
      float footerLeft = footer.getLeft() + footer.getTranslationX() + footerOffsetX;
      footerView.setCardHorizontalSpan(mergedLeft - footerLeft, mergedRight - footerLeft);
      footerView.setDarkAppearance(darkAppearance);
      footerView.setXiaoAiStyle(xiaoAiStyle);
    }
    scratchRect.set(mergedLeft, mergedTop, mergedRight, mergedBottom);
    boolean boundsChanged = !mergedBounds.equals(scratchRect)
        || mergedTopRadius != alignedTop
        || mergedBotRadius != alignedBottom;
    if (boundsChanged) {
      mergedBounds.set(scratchRect);
      mergedTopRadius = alignedTop;
      mergedBotRadius = alignedBottom;
      rebuildMergedGeometry();
      geometryChanged = true;
    }
    // Anything 24dp or smaller on either side is too small to frame; 72px at density 3.
    mergedVisible = mergedBounds.width() > 24f * density
        && mergedBounds.height() > 24f * density;
    // Backgrounds are merged only when there is something to merge: a drawn footer, more than one
    // docked card, or an expanded group.
    if (mergedVisible && (footerDrawnVisible || dockedSlots.size() > 1
            || first.expandedGroup)) {
      syncManagedNativeBackgrounds(first, mergedBottom);
      buildInternalDividers(mergedLeft, mergedRight);
    } else {
      restoreAllManagedBackgrounds();
    }
    updateStackedVisibility();
    return Math.max(1, Math.round(Math.max(mergedAlpha, rowAlphaMax) * 255f));
  }

  /**
   * For each stacked card, the cover is the merged card (if overlapping) plus earlier stacked
   * siblings. The glow is visible when any part of the card inside the viewport is left uncovered.
   * Non-stacked slots lose their content clip first.
   */
  private void updateStackedVisibility() {
    for (RowSlot slot : visibleSlots) {
      if (!slot.stackedBehind) {
        clearStackedContentClip(slot);
      }
    }
    if (stackedSlots.isEmpty()) {
      return;
    }
    if (!stack.getLocalVisibleRect(stackViewportRect)) {
      stackViewportRect.setEmpty();
    }
    if (!stackedGlowViewport.equals(stackViewportRect)) {
      stackedGlowViewport.set(stackViewportRect);
      geometryChanged = true;
    }
    stackViewportPath.rewind();
    if (!stackViewportRect.isEmpty()) {
      stackViewportPath.addRect(stackViewportRect.left, stackViewportRect.top,
          stackViewportRect.right, stackViewportRect.bottom,
          Path.Direction.CW);
    }
    for (int i = 0; i < stackedSlots.size(); i++) {
      RowSlot recess = stackedSlots.get(i);
      stackedCover.rewind();
      if (mergedVisible && RectF.intersects(recess.bounds, mergedBounds)) {
        stackedCover.set(mergedPath);
      }
      for (int j = 0; j < i; j++) {
        RowSlot sibling = stackedSlots.get(j);
        if (RectF.intersects(recess.bounds, sibling.bounds)) {
          stackedCover.op(sibling.path, Path.Op.UNION);
        }
      }
      updateStackedContentClip(recess);
      exposedStackedPath.rewind();
      exposedStackedPath.op(recess.path, stackViewportPath, Path.Op.INTERSECT);
      exposedStackedPath.op(stackedCover, Path.Op.DIFFERENCE);
      boolean visible = !exposedStackedPath.isEmpty();
      if (recess.glowVisible != visible) {
        geometryChanged = true;
      }
      recess.glowVisible = visible;
    }
  }

  /**
   * Converts the cover from stack coordinates to the row's local coordinates by inverting the row
   * matrix and shifting by its position and scroll. The row is re-invalidated only when the clip
   * actually changed, which the XOR of old and new paths shows.
   */
  private void updateStackedContentClip(RowSlot recess) {
    View row = recess.row;
    if (stackedCover.isEmpty() || !row.getMatrix().invert(stackToRow)) {
      clearStackedContentClip(recess);
      return;
    }
    stackToRow.preTranslate(
        row.getScrollX() - (float) row.getLeft(),
        row.getScrollY() - (float) row.getTop());
    stackedCover.transform(stackToRow, localStackedCover);
    changedStackedCover.rewind();
    if (recess.contentOcclusion.isEmpty()
        || !changedStackedCover.op(recess.contentOcclusion, localStackedCover, Path.Op.XOR)
        || !changedStackedCover.isEmpty()) {
      recess.contentOcclusion.set(localStackedCover);
      row.invalidate();
    }
  }

  /**
   * Invalidates only if a clip was set, so clearing an already empty clip costs nothing.
   */
  private static void clearStackedContentClip(RowSlot recess) {
    if (!recess.contentOcclusion.isEmpty()) {
      recess.contentOcclusion.rewind();
      if (recess.row != null) {
        recess.row.invalidate();
      }
    }
  }

  /**
   * The rim path is inset .45dp with radii shrunk to match, and the halo bounds grow by 12dp dark
   * or 8.5dp light plus 1px; at density 3 in dark mode that is 37px each side.
   */
  private void rebuildMergedGeometry() {
    HyperSettingsUi.buildSquirclePath(mergedBounds, mergedTopRadius, mergedBotRadius, mergedPath);
    float rimInset = .45f * density;
    mergedRimBounds.set(
        mergedBounds.left + rimInset,
        mergedBounds.top + rimInset,
        mergedBounds.right - rimInset,
        mergedBounds.bottom - rimInset);
    HyperSettingsUi.buildSquirclePath(mergedRimBounds,
        Math.max(0f, mergedTopRadius - rimInset),
        Math.max(0f, mergedBotRadius - rimInset),
        mergedRimPath);
    mergedHaloBounds.set(mergedBounds);
    float haloDp = darkAppearance ? 12.0f : 8.5f;
    float haloInset = haloDp * density + 1f;
    mergedHaloBounds.inset(-haloInset, -haloInset);
  }

  /**
   * Adopts the first docked row's background as one backdrop stretched down to the merged bottom,
   * and hides every other docked background. The stretched height is unscaled back into row units:
   * a merged bottom of 1400, a first top of 1000, scaleY 1 and clipTop 10 give 410. Suppressed
   * backgrounds from earlier frames that are no longer docked are restored first.
   */
  private void syncManagedNativeBackgrounds(RowSlot first, float mergedBottom) {
    if (backgroundNormalField == null || first == null || first.row == null) {
      restoreAllManagedBackgrounds();
      return;
    }
    View hostRow = first.row;
    View hostBg = getRowBackground(hostRow);
    if (hostBg == null) {
      restoreAllManagedBackgrounds();
      return;
    }
    float scaleY = first.scaleY > .05f ? first.scaleY : 1f;
    int hostClipHeight = 0;
    int hostClipTop = 0;
    try {
      hostClipTop = Math.max(0, Math.max(
          (Integer) getClipTopAmount.invoke(hostRow),
          (Integer) getTopOverlap.invoke(hostRow)));
      int clipHeight = (Integer) getClipHeight.invoke(hostRow);
      hostClipHeight = hostClipTop + clipHeight;
    } catch (Throwable ignored) {
    }
    int mergedRowHeight = Math.max(1,
        Math.round((mergedBottom - first.bounds.top) / scaleY) + hostClipTop);
    int cardWidth = hostBg.getWidth();
    Map<View, View> suppressedBgOwners = new IdentityHashMap<>();
    for (int i = 0; i < dockedSlots.size(); i++) {
      RowSlot slot = dockedSlots.get(i);
      collectRowBackgrounds(slot.row, hostBg, suppressedBgOwners);
      if (isSummaryWithChildrenRow(slot.row)) {
        collectGroupChildBackgrounds(slot.row, hostBg, suppressedBgOwners);
      }
    }

    if (!ownedSuppressedBgs.isEmpty()) {
      List<View> stale = null;
      for (View old : ownedSuppressedBgs) {
        if (!suppressedBgOwners.containsKey(old)) {
          if (stale == null) {
            stale = new ArrayList<>();
          }
          stale.add(old);
        }
      }
      if (stale != null) {
        for (View old : stale) {
          View owner = ownedSuppressedBgOwners.remove(old);
          ownedSuppressedBgs.remove(old);
          restoreSuppressedBackground(old, owner);
        }
      }
    }

    // The host backdrop moved to another view: release the previous one.
    if (activeHostBg != null && activeHostBg != hostBg) {
      releaseActiveHostBackdrop();
    }

    boolean changedBackground = false;
    // The host backdrop is no longer an owned-suppressed view; retain it as the single
    // backdrop of the frame, but force it explicitly visible every frame.
    sSuppressedBgs.remove(hostBg);
    ownedSuppressedBgs.remove(hostBg);
    ownedSuppressedBgOwners.remove(hostBg);
    sForcedVisibleHostBgs.add(hostBg);
    // The backdrop's state is read before enforceManagedBackgroundView resets it, so drift beyond
    // .25px or a .002 scale difference still triggers an outline refresh this frame.
    changedBackground = changedBackground
        || hostBg.getVisibility() != View.VISIBLE
        || hostBg.getAlpha() < .999f
        || hostBg.getTransitionAlpha() < .999f
        || hostBg.getTop() != 0
        || Math.abs(hostBg.getTranslationY()) > .25f
        || Math.abs(hostBg.getTranslationX()) > .25f
        || Math.abs(hostBg.getScaleX() - 1f) > .002f
        || Math.abs(hostBg.getScaleY() - 1f) > .002f
        || Math.abs(invokeFloatGetter(sGetSuperTranslationYMethod, hostBg, 0f)) > .25f
        || Math.abs(invokeFloatGetter(sGetSuperScaleXMethod, hostBg, 1f) - 1f) > .002f
        || Math.abs(invokeFloatGetter(sGetSuperScaleYMethod, hostBg, 1f) - 1f) > .002f;
    enforceManagedBackgroundView(hostBg);
    boolean outlineDirty = clearHostBottomClipAndOutlineMode(hostBg);
    changedBackground = changedBackground || outlineDirty;
    boolean backdropChanged = activeHostBg != hostBg;
    boolean heightChanged = activeHostMergedHeightPx != mergedRowHeight;
    boolean widthChanged = activeHostBgWidthPx != cardWidth;
    if (backdropChanged) {
      activeHostRow = hostRow;
      activeHostBg = hostBg;
      // The original bottom is captured only when a backdrop is first adopted, so later stretching
      // cannot overwrite it.
      activeHostBgOrigBottom = hostBg.getBottom();
      if (hostRow instanceof ViewGroup) {
        ViewGroup rowGroup = (ViewGroup) hostRow;
        activeHostClipChildren = rowGroup.getClipChildren();
        activeHostClipToPadding = rowGroup.getClipToPadding();
      }
    }

    if (hostRow instanceof ViewGroup) {
      ViewGroup rowGroup = (ViewGroup) hostRow;
      if (rowGroup.getClipChildren()) {
        rowGroup.setClipChildren(false);
      }
      if (rowGroup.getClipToPadding()) {
        rowGroup.setClipToPadding(false);
      }
    }
    sMergedBgHeightOverrides.put(hostBg, mergedRowHeight);
    sMergedBgRadii.put(hostBg, Math.max(mergedTopRadius, mergedBotRadius));
    // When the backdrop extends past the row's own clip, the row's clip height is published as the
    // content bottom; otherwise 0.
    int contentBottom = mergedRowHeight > hostClipHeight ? hostClipHeight : 0;
    HostRowClip oldRowClip = sHostRowClips.get(hostRow);
    if (oldRowClip == null
        || oldRowClip.backdrop() != hostBg
        || oldRowClip.backdropBottom() != mergedRowHeight
        || oldRowClip.contentBottom() != contentBottom) {
      sHostRowClips.put(hostRow,
          new HostRowClip(hostBg, mergedRowHeight, contentBottom));
      hostRow.invalidate();
    }

    int rowWidth = hostRow.getWidth();
    if (rowWidth > 0) {
      // Only an existing clip is adjusted: its bottom moves to the merged height and its right
      // edge widens to the row; a null clip is left alone.
      Rect oldHostClip = hostRow.getClipBounds();
      if (oldHostClip != null
          && (oldHostClip.bottom != mergedRowHeight || oldHostClip.right < rowWidth)) {
        hostClipRect.set(oldHostClip.left, oldHostClip.top,
            Math.max(oldHostClip.right, rowWidth), mergedRowHeight);
        hostRow.setClipBounds(hostClipRect);
      }
    }

    int expectedBottom = hostBg.getTop() + mergedRowHeight;
    boolean hostBgChanged = false;
    if (hostBg.getBottom() != expectedBottom) {
      hostBg.setBottom(expectedBottom);
      hostBgChanged = true;
    }

    if (backdropChanged || heightChanged || widthChanged || hostBgChanged
        || changedBackground) {
      activeHostMergedHeightPx = mergedRowHeight;
      activeHostBgWidthPx = cardWidth;
      refreshNativeBackgroundOutlineAndGlass(hostBg, cardWidth, mergedRowHeight);
      hostRow.invalidateOutline();
      geometryChanged = true;
    }

    // Each sibling background switches from any host role into the suppressed set; the owner is
    // invalidated only when the background is newly owned or was still showing.
    for (Map.Entry<View, View> entry : suppressedBgOwners.entrySet()) {
      View sibling = entry.getKey();
      View owner = entry.getValue();
      boolean addedOwned = ownedSuppressedBgs.add(sibling);
      ownedSuppressedBgOwners.put(sibling, owner);
      sMergedBgHeightOverrides.remove(sibling);
      sMergedBgRadii.remove(sibling);
      sForcedVisibleHostBgs.remove(sibling);
      sSuppressedBgs.add(sibling);
      boolean needHide = sibling.getVisibility() != View.INVISIBLE || sibling.getAlpha() > 0f;
      enforceManagedBackgroundView(sibling);
      if (addedOwned || needHide) {
        if (owner != null) {
          owner.invalidate();
        }
      }
    }

    syncDockedZOrder(hostRow);
    syncDockedContentViewportClips();
  }

  /** Lifts the other docked rows and the footer to the host row's total Z. */
  private void syncDockedZOrder(View hostRow) {
    if (hostRow == null) {
      releaseDockedZOrder();
      return;
    }
    if (ownedDockedZViews.remove(hostRow)) {
      sDockedSuperTransZOverrides.remove(hostRow);
      restoreNativeSuperTransZ(hostRow);
    }
    float superZ = invokeFloatGetter(
        sGetViewSuperTranslationZMethod, hostRow, hostRow.getTranslationZ());
    float targetOffset = hostRow.getElevation() + superZ;
    int hostRowIndex = stack != null ? stack.indexOfChild(hostRow) : -1;
    Set<View> nextDocked = Collections.newSetFromMap(new IdentityHashMap<>());
    Map<View, Float> nextZ = new IdentityHashMap<>();
    for (int i = 1; i < dockedSlots.size(); i++) {
      View swallowed = dockedSlots.get(i).row;
      if (swallowed != null && swallowed != hostRow) {
        nextDocked.add(swallowed);
        int swallowedIndex = stack != null ? stack.indexOfChild(swallowed) : -1;
        // Rows that come before the host in child order get a small ordinal bump above it.
        float orderBump = hostRowIndex >= 0 && swallowedIndex >= 0
            && swallowedIndex < hostRowIndex ? .01f * i : 0f;
        float desiredSuperZ = targetOffset - swallowed.getElevation() + orderBump;
        nextZ.put(swallowed, desiredSuperZ);
      }
    }
    if (footer != null && footerDrawnVisible) {
      ViewParent parent = footer.getParent();
      if (parent == stack) {
        int footerIndex = stack.indexOfChild(footer);
        float footerBump = hostRowIndex >= 0 && footerIndex >= 0
            && footerIndex < hostRowIndex ? .02f : 0f;
        float desiredFooterZ = targetOffset - footer.getElevation() + footerBump;
        nextZ.put(footer, desiredFooterZ);
      }
    }
    // Every change in non-host membership invalidates the row's outline, and stale Z overrides are
    // restored to the native value before new values are written.
    if (!ownedNonHostDockedRows.isEmpty()) {
      List<View> staleDocked = null;
      for (View row : ownedNonHostDockedRows) {
        if (!nextDocked.contains(row)) {
          if (staleDocked == null) {
            staleDocked = new ArrayList<>();
          }
          staleDocked.add(row);
        }
      }
      if (staleDocked != null) {
        for (View row : staleDocked) {
          ownedNonHostDockedRows.remove(row);
          sNonHostDockedRows.remove(row);
          row.invalidateOutline();
        }
      }
    }
    for (View row : nextDocked) {
      if (ownedNonHostDockedRows.add(row)) {
        sNonHostDockedRows.add(row);
        row.invalidateOutline();
      }
    }
    if (!ownedDockedZViews.isEmpty()) {
      List<View> staleZ = null;
      for (View row : ownedDockedZViews) {
        if (!nextZ.containsKey(row)) {
          if (staleZ == null) {
            staleZ = new ArrayList<>();
          }
          staleZ.add(row);
        }
      }
      if (staleZ != null) {
        for (View row : staleZ) {
          ownedDockedZViews.remove(row);
          sDockedSuperTransZOverrides.remove(row);
          restoreNativeSuperTransZ(row);
        }
      }
    }
    for (Map.Entry<View, Float> entry : nextZ.entrySet()) {
      View row = entry.getKey();
      float z = entry.getValue();
      ownedDockedZViews.add(row);
      sDockedSuperTransZOverrides.put(row, z);
      float current = invokeFloatGetter(
          sGetViewSuperTranslationZMethod, row, row.getTranslationZ());
      // Writes only when the value differs by more than .0005, so repeated frames do not churn the
      // native setter.
      if (Math.abs(current - z) > .0005f) {
        invokeFloatSetter(sSetViewSuperTranslationZMethod, row, z);
      }
    }
  }

  /**
   * Releases every Z override and non-host marker this instance owns, restoring native Z for each.
   */
  private void releaseDockedZOrder() {
    if (!ownedDockedZViews.isEmpty()) {
      for (View row : ownedDockedZViews) {
        sDockedSuperTransZOverrides.remove(row);
        restoreNativeSuperTransZ(row);
      }
      ownedDockedZViews.clear();
    }
    if (!ownedNonHostDockedRows.isEmpty()) {
      for (View row : ownedNonHostDockedRows) {
        sNonHostDockedRows.remove(row);
        row.invalidateOutline();
      }
      ownedNonHostDockedRows.clear();
    }
  }

  /**
   * Restores the native total by setting super Z to translationZ plus the ext Z, with 0 when the
   * ext getter is missing.
   */
  private static void restoreNativeSuperTransZ(View row) {
    if (row == null || sSetViewSuperTranslationZMethod == null) {
      return;
    }
    float extZ = invokeFloatGetter(sGetExtTranslationZMethod, row, 0f);
    invokeFloatSetter(sSetViewSuperTranslationZMethod, row, row.getTranslationZ() + extZ);
  }

  /**
   * For docked rows with an ext bottom clip, clips the children container and the
   * private layout to the row's visible bottom.
   */
  private void syncDockedContentViewportClips() {
    Set<View> nextContainerClips = null;
    Set<View> nextLayoutClips = null;
    for (int i = 0; i < dockedSlots.size(); i++) {
      View row = dockedSlots.get(i).row;
      if (row == null || getRowExtClipBottomAmount(row) <= 0) {
        continue;
      }

      // The visible bottom is clip top plus clip height; a visible bottom of 500 with a container
      // top of 120 gives a container clip bottom of 380.
      int rowVisibleBottom = 0;
      int clipTop = 0;
      int clipHeight = 0;
      try {
        clipTop = Math.max(0, Math.max(
            (Integer) getClipTopAmount.invoke(row),
            (Integer) getTopOverlap.invoke(row)));
        clipHeight = (Integer) getClipHeight.invoke(row);
      } catch (Throwable ignored) {
        continue;
      }
      if (clipHeight <= 0) {
        continue;
      }
      rowVisibleBottom = clipTop + clipHeight;

      if (getChildrenContainerMethod != null && isSummaryWithChildrenRow(row)) {
        try {
          Object childrenContainer = getChildrenContainerMethod.invoke(row);
          if (childrenContainer instanceof View) {
            View container = (View) childrenContainer;
            if (container.getVisibility() == View.VISIBLE && container.getWidth() > 0) {
              int clipBottom = Math.max(0, rowVisibleBottom - container.getTop());
              Rect currentClip = container.getClipBounds();
              if (currentClip == null
                  || currentClip.left != 0
                  || currentClip.top != 0
                  || currentClip.right != container.getWidth()
                  || currentClip.bottom != clipBottom) {
                container.setClipBounds(new Rect(0, 0, container.getWidth(), clipBottom));
              }
              if (nextContainerClips == null) {
                nextContainerClips = Collections.newSetFromMap(new IdentityHashMap<>());
              }
              nextContainerClips.add(container);
              clippedChildrenContainers.add(container);
            }
          }
        } catch (Throwable ignored) {
        }
      }

      if (getPrivateLayoutMethod != null) {
        try {
          Object privateLayout = getPrivateLayoutMethod.invoke(row);
          if (privateLayout instanceof View) {
            View layout = (View) privateLayout;
            if (layout.getVisibility() == View.VISIBLE && layout.getWidth() > 0) {
              int clipBottom = Math.max(0, rowVisibleBottom - layout.getTop());
              Rect currentClip = layout.getClipBounds();
              // Foreign clips on the private layout are only tightened, keeping their left, top
              // and right, while a clip this instance already owns follows the exact bottom in
              // both directions.
              boolean alreadyOwned = clippedPrivateLayouts.contains(layout);
              if (currentClip == null
                  || currentClip.bottom > clipBottom
                  || (alreadyOwned && currentClip.bottom != clipBottom)) {
                layout.setClipBounds(new Rect(
                    currentClip != null ? currentClip.left : 0,
                    currentClip != null ? currentClip.top : 0,
                    currentClip != null ? currentClip.right : layout.getWidth(),
                    clipBottom));
              }
              if (nextLayoutClips == null) {
                nextLayoutClips = Collections.newSetFromMap(new IdentityHashMap<>());
              }
              nextLayoutClips.add(layout);
              clippedPrivateLayouts.add(layout);
            }
          }
        } catch (Throwable ignored) {
        }
      }
    }
    releaseStaleViewportClips(nextContainerClips, nextLayoutClips);
  }

  /**
   * Null sets mean release everything. Containers have their clip cleared, while private layouts
   * first try their own updateClipping so native clipping is recomputed, falling back to a null
   * clip.
   */
  private void releaseStaleViewportClips(Set<View> nextContainerClips,
      Set<View> nextLayoutClips) {
    if (!clippedChildrenContainers.isEmpty()) {
      List<View> stale = null;
      for (View container : clippedChildrenContainers) {
        if (nextContainerClips == null || !nextContainerClips.contains(container)) {
          if (stale == null) {
            stale = new ArrayList<>();
          }
          stale.add(container);
        }
      }
      if (stale != null) {
        for (View container : stale) {
          clippedChildrenContainers.remove(container);
          container.setClipBounds(null);
        }
      }
    }
    if (!clippedPrivateLayouts.isEmpty()) {
      List<View> stale = null;
      for (View layout : clippedPrivateLayouts) {
        if (nextLayoutClips == null || !nextLayoutClips.contains(layout)) {
          if (stale == null) {
            stale = new ArrayList<>();
          }
          stale.add(layout);
        }
      }
      if (stale != null) {
        for (View layout : stale) {
          clippedPrivateLayouts.remove(layout);
          Method updateClipping = ModuleMain.findMethod(
              layout.getClass(), "updateClipping");
          if (updateClipping != null) {
            try {
              updateClipping.invoke(layout);
              continue;
            } catch (Throwable ignored) {
            }
          }
          layout.setClipBounds(null);
        }
      }
    }
  }

  /**
   * Clears the active fields before restoring, then shrinks the backdrop back to the row height
   * when known or to its original height; a top of 0 and a row height of 320 give a bottom of 320.
   * It then lets the row recompute its background and clipping and restores the row's clip flags.
   */
  private void releaseActiveHostBackdrop() {
    View oldBg = activeHostBg;
    View oldRow = activeHostRow;
    int oldBottom = activeHostBgOrigBottom;

    activeHostRow = null;
    activeHostBg = null;
    activeHostMergedHeightPx = -1;
    activeHostBgWidthPx = -1;
    activeHostBgOrigBottom = -1;

    if (oldRow != null) {
      sHostRowClips.remove(oldRow);
      oldRow.invalidate();
    }

    if (oldBg != null) {
      sMergedBgHeightOverrides.remove(oldBg);
      sMergedBgRadii.remove(oldBg);
      sForcedVisibleHostBgs.remove(oldBg);
      if (oldBottom > oldBg.getTop()) {
        int estimatedHeight = oldRow != null && oldRow.getHeight() > 0
            ? oldRow.getHeight() : oldBottom - oldBg.getTop();
        oldBg.setBottom(oldBg.getTop() + estimatedHeight);
      }
      // Passing -1 skips the outline-mode update and makes the glass size use the backdrop's
      // current height.
      refreshNativeBackgroundOutlineAndGlass(oldBg, oldBg.getWidth(), -1);
      oldBg.invalidate();
    }
    if (oldRow != null && updateBackgroundForGroupStateMethod != null) {
      try {
        updateBackgroundForGroupStateMethod.invoke(oldRow);
      } catch (Throwable ignored) {
      }
    }
    if (oldRow != null && updateClippingMethod != null) {
      try {
        updateClippingMethod.invoke(oldRow);
      } catch (Throwable ignored) {
      }
    }
    if (oldRow != null) {
      oldRow.invalidateOutline();
    }
    if (oldRow instanceof ViewGroup) {
      ViewGroup rowGroup = (ViewGroup) oldRow;
      rowGroup.setClipChildren(activeHostClipChildren);
      rowGroup.setClipToPadding(activeHostClipToPadding);
    }
  }

  /**
   * Full teardown: backdrop, Z order, content clips and every suppressed background this instance
   * owns.
   */
  private void restoreAllManagedBackgrounds() {
    releaseActiveHostBackdrop();
    releaseDockedZOrder();
    releaseStaleViewportClips(null, null);
    if (ownedSuppressedBgs.isEmpty()) {
      return;
    }
    for (View view : ownedSuppressedBgs) {
      restoreSuppressedBackground(view, ownedSuppressedBgOwners.remove(view));
    }
    ownedSuppressedBgs.clear();
    ownedSuppressedBgOwners.clear();
  }

  /**
   * Lets the owner's updateBackgroundForGroupState decide visibility when possible; if that
   * throws, the view is made visible only when it is the owner's main background. Without an owner
   * it is simply made visible.
   */
  private void restoreSuppressedBackground(View view, View owner) {
    if (view == null) {
      return;
    }
    sSuppressedBgs.remove(view);
    view.setAlpha(1f);
    invokeFloatSetter(sSetSuperAlphaMethod, view, 1f);
    if (owner != null && updateBackgroundForGroupStateMethod != null) {
      try {
        updateBackgroundForGroupStateMethod.invoke(owner);
      } catch (Throwable ignored) {
        if (view == getRowBackground(owner) && view.getVisibility() != View.VISIBLE) {
          view.setVisibility(View.VISIBLE);
        }
      }
      owner.invalidate();
    } else if (view.getVisibility() != View.VISIBLE) {
      view.setVisibility(View.VISIBLE);
    }
    view.invalidate();
  }

  /**
   * Zeroes the bottom clip and overlap fields on the backdrop and on its injector, and sets the
   * outline mode to NORMAL, preferring the injector's own update method. It returns whether
   * anything changed so the caller refreshes the outline; any failure stops at the step reached.
   */
  private boolean clearHostBottomClipAndOutlineMode(View hostBg) {
    boolean changed = false;
    try {
      if (nbvClipBottomField != null && nbvClipBottomField.getInt(hostBg) != 0) {
        nbvClipBottomField.setInt(hostBg, 0);
        changed = true;
      }
      if (nbvBottomOverlapField != null && nbvBottomOverlapField.getInt(hostBg) != 0) {
        nbvBottomOverlapField.setInt(hostBg, 0);
        changed = true;
      }
      if (nbvInjectorField == null) {
        return changed;
      }
      Object injector = nbvInjectorField.get(hostBg);
      if (injector == null) {
        return changed;
      }
      if (nbviClipBottomField != null && nbviClipBottomField.getInt(injector) != 0) {
        nbviClipBottomField.setInt(injector, 0);
        changed = true;
      }
      if (nbviExtClipBottomField != null && nbviExtClipBottomField.getInt(injector) != 0) {
        nbviExtClipBottomField.setInt(injector, 0);
        changed = true;
      }
      if (nbviBottomOverlapField != null && nbviBottomOverlapField.getInt(injector) != 0) {
        nbviBottomOverlapField.setInt(injector, 0);
        changed = true;
      }
      if (nbviOutlineModeField != null && nbviOutlineModeNormal != null
          && nbviOutlineModeField.get(injector) != nbviOutlineModeNormal) {
        // Prefer the native update path; otherwise set the outline mode directly.
        if (nbvUpdateBackgroundOutlineMethod != null) {
          nbvUpdateBackgroundOutlineMethod.invoke(injector, false, false);
        } else {
          nbviOutlineModeField.set(injector, nbviOutlineModeNormal);
        }
        changed = true;
      }
    } catch (Throwable ignored) {
    }
    return changed;
  }

  /**
   * Pushes the new size into the native background: outline update only for a positive height,
   * actual-height update, outline invalidation and, when the glass helper exists, its maximum
   * size.
   */
  private void refreshNativeBackgroundOutlineAndGlass(View hostBg, int width, int height) {
    if (hostBg == null) {
      return;
    }
    try {
      if (nbvInjectorField != null) {
        Object injector = nbvInjectorField.get(hostBg);
        if (injector != null) {
          if (height > 0) {
            if (nbvUpdateBackgroundOutlineMethod != null && nbviOutlineModeField != null
                && nbviOutlineModeNormal != null
                && nbviOutlineModeField.get(injector) != nbviOutlineModeNormal) {
              nbvUpdateBackgroundOutlineMethod.invoke(injector, false, false);
            }
          }
          if (nbvUpdateActualHeightMethod != null) {
            nbvUpdateActualHeightMethod.invoke(injector);
          }
        }
      }
      hostBg.invalidateOutline();
      if (miGlassSetSdfMaxSizeMethod != null && width > 0) {
        if (height <= 0) {
          height = hostBg.getHeight();
        }
        if (height > 0) {
          miGlassSetSdfMaxSizeMethod.invoke(null, hostBg,
              (float) width, (float) height);
        }
      }
      hostBg.invalidate();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Maps each background to the row that owns it; the primary backdrop is excluded, and a later
   * row overwrites an earlier one for the same background.
   */
  private void collectRowBackgrounds(View row, View primaryBg,
      Map<View, View> suppressed) {
    if (row == null) {
      return;
    }
    View bg = getRowBackground(row);
    if (bg != null && bg != primaryBg) {
      suppressed.put(bg, row);
    }

    Class<?> nbvClass = sNbvClass;
    if (nbvClass != null && row instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) row;
      int count = vg.getChildCount();
      for (int i = 0; i < count; i++) {
        View c = vg.getChildAt(i);
        if (c != primaryBg && nbvClass.isInstance(c)) {
          suppressed.put(c, row);
        }
      }
    }
  }

  /**
   * Quietly does nothing when the attached-children getter is missing or fails.
   */
  private void collectGroupChildBackgrounds(View summaryRow, View primaryBg,
      Map<View, View> suppressed) {
    if (getAttachedChildrenMethod == null) {
      return;
    }
    try {
      Object children = getAttachedChildrenMethod.invoke(summaryRow);
      if (!(children instanceof List)) {
        return;
      }
      for (Object child : (List<?>) children) {
        if (child instanceof View) {
          collectRowBackgrounds((View) child, primaryBg, suppressed);
        }
      }
    } catch (Throwable ignored) {
    }
  }

  /** Builds dividers between docked rows and between visible children of expanded groups. */
  private void buildInternalDividers(float mergedLeft, float mergedRight) {
    // Dividers are inset 16dp each side and skipped entirely when under 24dp long, which is 72px
    // at density 3.
    float startX = mergedLeft + CONTENT_INSET_DP * density;
    float endX = mergedRight - CONTENT_INSET_DP * density;
    if (endX - startX < 24f * density) {
      return;
    }

    for (int slotIndex = 0; slotIndex < dockedSlots.size() - 1; slotIndex++) {
      RowSlot upper = dockedSlots.get(slotIndex);
      RowSlot lower = dockedSlots.get(slotIndex + 1);
      // Docked cards separated by more than 8dp get no divider; otherwise it sits midway at the
      // fainter card's alpha.
      if (lower.bounds.top - upper.bounds.bottom > 8f * density) {
        continue; // rows with a visible gap get no divider.
      }
      float y = (upper.bounds.bottom + lower.bounds.top) * .5f;
      float boundaryAlpha = Math.min(upper.alpha, lower.alpha);
      if (boundaryAlpha > .05f) {
        internalDividers.add(new DividerLine(startX, endX, y, boundaryAlpha));
      }
    }

    for (int index = 0; index < dockedSlots.size(); index++) {
      RowSlot slot = dockedSlots.get(index);
      if (!slot.expandedGroup || getAttachedChildrenMethod == null) {
        continue;
      }
      try {
        Object children = getAttachedChildrenMethod.invoke(slot.row);
        if (!(children instanceof List) || ((List<?>) children).isEmpty()) {
          continue;
        }
        float previousBottom = Float.NaN;
        float previousAlpha = 1f;
        List<?> childViews = (List<?>) children;
        for (int childIndex = 0; childIndex < childViews.size(); childIndex++) {
          Object candidate = childViews.get(childIndex);
          if (!(candidate instanceof View)) {
            continue;
          }
          View child = (View) candidate;
          if (child.getVisibility() != View.VISIBLE || child.getAlpha() < .08f) {
            continue;
          }
          int childHeight = child.getHeight();
          if (childHeight <= 0) {
            continue;
          }
          // Sums getY up the parent chain to the row to get the child's top in row units, then
          // scales it into stack coordinates.
          float localTop = 0f;
          View offsetView = child;
          while (offsetView != null && offsetView != slot.row) {
            localTop += offsetView.getY();
            offsetView = offsetView.getParent() instanceof View
                ? (View) offsetView.getParent() : null;
          }
          float top = slot.bounds.top + localTop * (slot.scaleY > .05f ? slot.scaleY : 1f);
          float bottom = top + childHeight * (slot.scaleY > .05f ? slot.scaleY : 1f);
          float alphaValue = slot.alpha * child.getAlpha();
          if (Float.isNaN(previousBottom)) {
            // First visible child: divider between the group header and the child.
            if (top > slot.bounds.top + 24f * density
                && top < slot.bounds.bottom - 12f * density) {
              internalDividers.add(new DividerLine(
                  startX, endX, top, alphaValue));
            }
          } else {
            // A child that starts between 6dp before and 24dp after the previous child's bottom
            // gets a divider at the midpoint: at density 3, a previous bottom of 600 and a top of
            // 612 give 606.
            if (top >= previousBottom - 6f * density
                && top <= previousBottom + 24f * density) {
              float boundaryY = (previousBottom + top) * .5f;
              if (boundaryY > slot.bounds.top + 12f * density
                  && boundaryY < slot.bounds.bottom - 8f * density) {
                internalDividers.add(new DividerLine(
                    startX, endX, boundaryY, Math.min(previousAlpha, alphaValue)));
              }
            }
          }
          previousBottom = bottom;
          previousAlpha = alphaValue;
        }
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Samples a text colour from the first visible row that has one to pick dark or light styling.
   * With no text yet it keeps the previous choice, or night mode before any sample, and retries on
   * the next geometry change. A flip rebuilds the halo bounds and fallback gradients.
   */
  private void updateAppearanceFromVisibleSlots() {
    appearanceDirty = false;
    TextView sampleText = null;
    for (int i = 0; i < visibleSlots.size() && sampleText == null; i++) {
      sampleText = findSampleTextView(visibleSlots.get(i).row);
    }
    boolean dark;
    if (sampleText != null) {
      appearanceSampledOnce = true;
      appearanceRetryPending = false;
      dark = NebulaSummaryVisuals.isDarkSurfaceFromInk(
          sampleText.getCurrentTextColor(), isSystemNightMode());
    } else {
      // No text to sample yet: keep the previous or system value and retry on the
      // next geometry change.
      appearanceRetryPending = true;
      dark = appearanceSampledOnce ? darkAppearance : isSystemNightMode();
    }
    if (dark != darkAppearance) {
      darkAppearance = dark;
      geometryChanged = true;
      invalidateFallbackShaders();
      rebuildMergedGeometry();
    }
    if (footerView != null) {
      footerView.setDarkAppearance(darkAppearance);
    }
  }

  /** Returns the title/content text. Counts remain only an ultimate fallback. */
  static TextView findSampleTextView(View root) {
    TextView[] fallbackHolder = new TextView[1];
    TextView preferred = findSampleTextView(root, 0, fallbackHolder);
    return preferred != null ? preferred : fallbackHolder[0];
  }

  /**
   * Depth-first search stopping at depth 10 and skipping hidden, nearly transparent or excluded
   * views. Text needs colour alpha above 40 of 255; counter-like text is kept only as the first
   * fallback.
   */
  private static TextView findSampleTextView(View view, int depth,
      TextView[] fallbackHolder) {
    if (view == null || depth > 10 || view.getVisibility() != View.VISIBLE
        || view.getAlpha() < .05f || isExcludedSampleView(view)) {
      return null;
    }
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      java.lang.CharSequence value = text.getText();
      if (value != null && value.length() > 0
          && Color.alpha(text.getCurrentTextColor()) > 40) {
        if (!isCounterLikeText(value)) {
          return text;
        }
        if (fallbackHolder[0] == null) {
          fallbackHolder[0] = text;
        }
      }
      return null;
    }
    if (!(view instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) view;
    for (int i = 0; i < group.getChildCount(); i++) {
      TextView preferred = findSampleTextView(
          group.getChildAt(i), depth + 1, fallbackHolder);
      if (preferred != null) {
        return preferred;
      }
    }
    return null;
  }

  /**
   * Exclusion is by resource entry name; views without an id, or whose name cannot be resolved,
   * are not excluded.
   */
  private static boolean isExcludedSampleView(View view) {
    int id = view.getId();
    if (id == View.NO_ID) {
      return false;
    }
    Resources resources = view.getResources();
    if (resources == null) {
      return false;
    }
    String name;
    try {
      name = resources.getResourceEntryName(id);
    } catch (Throwable ignored) {
      return false;
    }
    if (name == null) {
      return false;
    }
    switch (name) {
      case "fl_group_number":
      case "group_number_tv":
      case "expand_button_number":
      case "number_of_children":
      case "overflow_number":
      case "icon_parent":
      case "icon_slot":
      case "expand_button_pill":
      case "expand_button_container":
      case "actions_container":
      case "actions":
      case "smart_reply_container":
        return true;
      default:
        return false;
    }
  }

  /**
   * True when the text consists only of whitespace, digits, '+', the object placeholder, middle
   * dot or bullet, so "12+" or "3 · 4" count as counters and "Hi 2" does not.
   */
  private static boolean isCounterLikeText(java.lang.CharSequence value) {
    int length = value.length();
    for (int i = 0; i < length; i++) {
      char character = value.charAt(i);
      if (Character.isWhitespace(character)
          || character == '\uFFFC' || character == '+'
          || character == '\u00B7' || character == '\u2022'
          || (character >= '0' && character <= '9')) {
        continue;
      }
      return false;
    }
    return true;
  }

  private boolean isSystemNightMode() {
    return (footer.getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
  }

  /**
   * Resolves the row's reflective handles from the first row whose class has mBackgroundNormal;
   * until one is found the lookup is retried with each new row. All later rows reuse this class's
   * handles, and the static copies are overwritten by whichever instance resolves last.
   */
  private void ensureRowMetaLookup(View row) {
    if (rowMetaLookupDone || row == null) {
      return;
    }
    Class<?> rowClass = row.getClass();
    Field backgroundField = ModuleMain.findField(rowClass, "mBackgroundNormal");
    if (backgroundField == null) {
      return;
    }
    rowMetaLookupDone = true;
    backgroundNormalField = backgroundField;
    getRadiusTopMethod = ModuleMain.findMethod(rowClass, "getCurrentBackgroundRadiusTop");
    getSwipeTranslationMethod = ModuleMain.findMethod(rowClass, "getTranslation");
    getRadiusBottomMethod =
        ModuleMain.findMethod(rowClass, "getCurrentBackgroundRadiusBottom");
    isPinnedMethod = ModuleMain.findMethod(rowClass, "isPinned");
    isGroupExpandedMethod = ModuleMain.findMethod(rowClass, "isGroupExpanded");
    isGroupExpansionChangingMethod =
        ModuleMain.findMethod(rowClass, "isGroupExpansionChanging");
    isSummaryWithChildrenMethod =
        ModuleMain.findMethod(rowClass, "isSummaryWithChildren");
    getAttachedChildrenMethod =
        ModuleMain.findMethod(rowClass, "getAttachedChildren");
    updateBackgroundForGroupStateMethod =
        ModuleMain.findMethod(rowClass, "updateBackgroundForGroupState");
    updateClippingMethod = ModuleMain.findMethod(rowClass, "updateClipping");
    getExtClipBottomAmountMethod =
        ModuleMain.findMethod(rowClass, "getExtClipBottomAmount");
    getCollapsedHeightMethod =
        ModuleMain.findMethod(rowClass, "getCollapsedHeight");
    getChildrenContainerMethod =
        ModuleMain.findMethod(rowClass, "getChildrenContainer");
    getPrivateLayoutMethod = ModuleMain.findMethod(rowClass, "getPrivateLayout");
    getRowInjectorMethod = ModuleMain.findMethod(rowClass, "getInjector");
    getParentRowMethod = ModuleMain.findMethod(rowClass, "getParentRow");
    // Falls back to getNotificationParent when getParentRow is absent.
    if (getParentRowMethod == null) {
      getParentRowMethod = ModuleMain.findMethod(rowClass, "getNotificationParent");
    }

    sGetViewSuperTranslationZMethod =
        ModuleMain.findMethod(rowClass, "getSuperTranslationZ");
    sSetViewSuperTranslationZMethod =
        ModuleMain.findMethod(rowClass, "setSuperTranslationZ", float.class);
    sGetViewSuperTranslationXMethod =
        ModuleMain.findMethod(rowClass, "getSuperTranslationX");
    sGetViewSuperScaleXMethod = ModuleMain.findMethod(rowClass, "getSuperScaleX");
    sGetViewSuperScaleYMethod = ModuleMain.findMethod(rowClass, "getSuperScaleY");
    sGetExtTranslationZMethod = ModuleMain.findMethod(rowClass, "getExtTranslationZ");
    if (getRowInjectorMethod != null) {
      try {
        Object injector = getRowInjectorMethod.invoke(row);
        if (injector != null) {
          injectorStackingProgressField =
              ModuleMain.findField(injector.getClass(), "stackingProgress");
        }
      } catch (Throwable ignored) {
      }
    }

    // Static copies for the static background hooks.
    sBackgroundNormalField = backgroundNormalField;
    sIsSummaryWithChildrenMethod = isSummaryWithChildrenMethod;
    sGetAttachedChildrenMethod = getAttachedChildrenMethod;
    if (backgroundNormalField != null) {
      Class<?> nbvClass = backgroundNormalField.getType();
      sNbvClass = nbvClass;
      sSetSuperTranslationYMethod =
          ModuleMain.findMethod(nbvClass, "setSuperTranslationY", float.class);
      sSetSuperTranslationXMethod =
          ModuleMain.findMethod(nbvClass, "setSuperTranslationX", float.class);
      sSetSuperScaleXMethod =
          ModuleMain.findMethod(nbvClass, "setSuperScaleX", float.class);
      sSetSuperScaleYMethod =
          ModuleMain.findMethod(nbvClass, "setSuperScaleY", float.class);
      sSetSuperAlphaMethod =
          ModuleMain.findMethod(nbvClass, "setSuperAlpha", float.class);
      sGetSuperTranslationYMethod =
          ModuleMain.findMethod(nbvClass, "getSuperTranslationY");
      sGetSuperScaleXMethod = ModuleMain.findMethod(nbvClass, "getSuperScaleX");
      sGetSuperScaleYMethod = ModuleMain.findMethod(nbvClass, "getSuperScaleY");
      nbvClipBottomField = ModuleMain.findField(nbvClass, "mClipBottomAmount");
      nbvBottomOverlapField = ModuleMain.findField(nbvClass, "mBottomOverlap");
      nbvInjectorField =
          ModuleMain.findField(nbvClass, "mNotificationBackgroundViewInjector");
      if (nbvInjectorField != null) {
        Class<?> injectorClass = nbvInjectorField.getType();
        nbvUpdateActualHeightMethod =
            ModuleMain.findMethod(injectorClass, "updateActualHeight");
        nbvUpdateBackgroundOutlineMethod = ModuleMain.findMethod(injectorClass,
            "updateBackgroundOutline", boolean.class, boolean.class);
        nbviClipBottomField =
            ModuleMain.findField(injectorClass, "clipBottomAmount");
        nbviExtClipBottomField =
            ModuleMain.findField(injectorClass, "extClipBottomAmount");
        nbviBottomOverlapField =
            ModuleMain.findField(injectorClass, "bottomOverlap");
        nbviOutlineModeField =
            ModuleMain.findField(injectorClass, "outlineMode");
        if (nbviOutlineModeField != null
            && nbviOutlineModeField.getType().isEnum()) {
          Object[] values = nbviOutlineModeField.getType().getEnumConstants();
          if (values != null) {
            for (Object value : values) {
              if ("NORMAL".equals(((Enum<?>) value).name())) {
                nbviOutlineModeNormal = value;
                break;
              }
            }
          }
        }
      }
    }
    // The glass helper is optional; any failure to load it leaves the handle null and the glass
    // sizing step is skipped.
    try {
      Class<?> glassCompat = rowClass.getClassLoader()
          .loadClass("com.miui.systemui.util.MiGlassCompat");
      miGlassSetSdfMaxSizeMethod = ModuleMain.findMethod(glassCompat,
          "setMiGlassSdfMaxSizeCompat", View.class, float.class, float.class);
    } catch (Throwable ignored) {
    }
  }

  private boolean isSummaryWithChildrenRow(View row) {
    if (row == null || isSummaryWithChildrenMethod == null) {
      return false;
    }
    try {
      return Boolean.TRUE.equals(isSummaryWithChildrenMethod.invoke(row));
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Negative results are clamped to 0, and any failure reads as no clip.
   */
  private int getRowExtClipBottomAmount(View row) {
    if (row == null || getExtClipBottomAmountMethod == null) {
      return 0;
    }
    try {
      Object value = getExtClipBottomAmountMethod.invoke(row);
      return value instanceof Integer ? Math.max(0, (Integer) value) : 0;
    } catch (Throwable ignored) {
      return 0;
    }
  }

  private float getRowCollapsedHeight(View row) {
    if (row == null || getCollapsedHeightMethod == null) {
      return 0f;
    }
    try {
      Object value = getCollapsedHeightMethod.invoke(row);
      return value instanceof Integer && (Integer) value > 0 ? (Integer) value : 0f;
    } catch (Throwable ignored) {
      return 0f;
    }
  }

  /** Reads the row injector's stackingProgress, or -1 when it is unavailable. */
  private float getRowStackingProgress(View row) {
    // Resolves the field lazily when the initial lookup found no injector, so progress becomes
    // available once a row has one.
    if (row == null || getRowInjectorMethod == null) {
      return -1f;
    }
    try {
      Object injector = getRowInjectorMethod.invoke(row);
      if (injector == null) {
        return -1f;
      }
      if (injectorStackingProgressField == null) {
        injectorStackingProgressField =
            ModuleMain.findField(injector.getClass(), "stackingProgress");
      }
      return injectorStackingProgressField != null
          ? injectorStackingProgressField.getFloat(injector) : -1f;
    } catch (Throwable ignored) {
      return -1f;
    }
  }

  private View getRowBackground(View row) {
    if (row == null || backgroundNormalField == null) {
      return null;
    }
    try {
      Object value = backgroundNormalField.get(row);
      return value instanceof View ? (View) value : null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Resolves the reflective handles on first use, so pinned rows are excluded even before any
   * other lookup has run.
   */
  private boolean isPinnedRow(View row) {
    if (row == null) {
      return false;
    }
    ensureRowMetaLookup(row);
    if (isPinnedMethod == null) {
      return false;
    }
    try {
      return Boolean.TRUE.equals(isPinnedMethod.invoke(row));
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Only group summaries count, and they count while expanded or while their expansion is
   * changing.
   */
  private boolean isExpandedGroupRow(View row) {
    if (row == null || isSummaryWithChildrenMethod == null || isGroupExpandedMethod == null) {
      return false;
    }
    try {
      if (!Boolean.TRUE.equals(isSummaryWithChildrenMethod.invoke(row))) {
        return false;
      }
      if (Boolean.TRUE.equals(isGroupExpandedMethod.invoke(row))) {
        return true;
      }
      return isGroupExpansionChangingMethod != null
          && Boolean.TRUE.equals(isGroupExpansionChangingMethod.invoke(row));
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Accepts a native radius only between 10dp and 42dp, which is 30 to 126px at density 3;
   * anything else keeps the 25dp default of 75px.
   */
  private void resolveCardRadii(View row, RowSlot slot) {
    float topRadius = DEFAULT_CARD_RADIUS_DP * density;
    float botRadius = DEFAULT_CARD_RADIUS_DP * density;
    try {
      if (getRadiusTopMethod != null) {
        float value = (Float) getRadiusTopMethod.invoke(row);
        if (value >= 10f * density && value <= 42f * density) {
          topRadius = value;
        }
      }
      if (getRadiusBottomMethod != null) {
        float value = (Float) getRadiusBottomMethod.invoke(row);
        if (value >= 10f * density && value <= 42f * density) {
          botRadius = value;
        }
      }
    } catch (Throwable ignored) {
      // Any failure falls back to the default radius for both corners.
      topRadius = DEFAULT_CARD_RADIUS_DP * density;
    }
    slot.topRadius = topRadius;
    slot.botRadius = botRadius;
  }

  /**
   * Multiplies super alpha by super transition alpha, so .8 and .5 give .4.
   */
  private float getDrawnAlpha(View view) throws ReflectiveOperationException {
    return (Float) getSuperAlpha.invoke(view)
        * (Float) getSuperTransitionAlpha.invoke(view);
  }

  /**
   * Computes the view's visible clip rectangle in stack coordinates and returns false for views
   * that are not direct, visible, non-empty children. The top is the larger of clip top and top
   * overlap. With clipBottom set, the sides narrow to the background when it spans 85 to 100
   * percent of the width, so a 960px background in a 1000px row wins. The rectangle is mapped
   * through the view matrix and offset by its position.
   */
  private boolean getVisibleBounds(View view, RectF out, boolean clipBottom)
      throws ReflectiveOperationException {
    if (view == null || view.getParent() != stack
        || view.getVisibility() != View.VISIBLE
        || view.getAlpha() <= 0f
        || view.getWidth() <= 0) {
      return false;
    }
    int height = (Integer) getClipHeight.invoke(view);
    if (height <= 0) {
      return false;
    }
    int top = Math.max(
        Math.max((Integer) getClipTopAmount.invoke(view), (Integer) getTopOverlap.invoke(view)),
        0);
    float left = 0f;
    float right = view.getWidth();
    if (clipBottom && backgroundNormalField != null) {
      try {
        Object bg = backgroundNormalField.get(view);
        if (bg instanceof View) {
          View bgView = (View) bg;
          if (bgView.getParent() == view
              && bgView.getWidth() > view.getWidth() * .85f
              && bgView.getWidth() < view.getWidth()) {
            left = bgView.getLeft();
            right = bgView.getRight();
          }
        }
      } catch (Throwable ignored) {
      }
    }
    out.set(left, top, right, top + height);
    view.getMatrix().mapRect(out);
    out.offset(view.getLeft(), view.getTop());
    return !out.isEmpty();
  }

  /**
   * Restarts the shimmer from zero; when the system disables animators it resets progress instead.
   * Each update pushes progress and envelope to the footer and invalidates the stack, and the end
   * listener zeroes both.
   */
  private void triggerShimmer() {
    if (!ValueAnimator.areAnimatorsEnabled()) {
      shimmerProgress = 0f;
      shimmerBoost = 0f;
      if (footerView != null) {
        footerView.setShimmer(0f, 0f);
      }
      return;
    }
    cancelShimmer();
    shimmerAnimator = ValueAnimator.ofFloat(0f, 1f);
    shimmerAnimator.setDuration(SHIMMER_DURATION_MS);
    shimmerAnimator.setInterpolator(SHIMMER_EASE);
    shimmerAnimator.addUpdateListener(animation -> {
      shimmerProgress = (Float) animation.getAnimatedValue();
      shimmerBoost = computeShimmerEnvelope(shimmerProgress);
      if (footerView != null) {
        footerView.setShimmer(shimmerProgress, shimmerBoost);
      }
      if (stack != null) {
        stack.invalidate();
      }
    });
    shimmerAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        shimmerProgress = 0f;
        shimmerBoost = 0f;
        shimmerAnimator = null;
        if (footerView != null) {
          footerView.setShimmer(0f, 0f);
        }
        if (stack != null) {
          stack.invalidate();
        }
      }
    });
    shimmerAnimator.start();
  }

  /**
   * Resets shimmer progress and boost even when no animator is running, so the next draw shows the
   * resting state.
   */
  private void cancelShimmer() {
    if (shimmerAnimator != null) {
      shimmerAnimator.cancel();
      shimmerAnimator = null;
    }
    shimmerProgress = 0f;
    shimmerBoost = 0f;
    if (footerView != null) {
      footerView.setShimmer(0f, 0f);
    }
  }

  boolean isFooterVisible() {
    return alpha > 0
        && footerDrawnVisible
        && mergedVisible;
  }

  /**
   * Changes the canvas clip and translation without restoring them.
   */
  void positionFooter(Canvas canvas) {
    // Keep the footer inside the merged card and move it below the docked cards.
    canvas.clipRect(mergedBounds);
    canvas.translate(footerOffsetX, footerOffsetY);
  }

  /**
   * Clip path hiding the covered parts of a stacked row's content, or null for the
   * row's backgrounds.
   */
  Path stackedContentOcclusion(View row, Object backgroundDrawable) {
    for (int i = 0; i < stackedSlots.size(); i++) {
      RowSlot recess = stackedSlots.get(i);
      if (recess.row != row || recess.contentOcclusion.isEmpty()) {
        continue;
      }
      if (sNbvClass != null && sNbvClass.isInstance(backgroundDrawable)) {
        return null;
      }
      if (backgroundDrawable == getRowBackground(row)) {
        return null;
      }
      return recess.contentOcclusion;
    }
    return null;
  }

  /**
   * Draws back to front: stacked glows, then the merged halo, then each detached card's halo with
   * its sweep offset by 20 degrees per index.
   */
  void drawBackground(Canvas canvas) {
    if (alpha <= 0) {
      return;
    }
    drawStackedGlows(canvas, false);
    if (mergedVisible && mergedAlpha > .02f) {
      drawPerimeterHalo(canvas, mergedBounds, mergedHaloBounds, mergedPath,
          mergedTopRadius, mergedBotRadius, mergedAlpha, 0f);
    }
    for (int i = 0; i < detachedSlots.size(); i++) {
      RowSlot slot = detachedSlots.get(i);
      if (slot.alpha <= .02f) {
        continue;
      }
      haloDrawRect.set(slot.bounds);
      float inset = (darkAppearance ? 12f : 8.5f) * density + 1f;
      haloDrawRect.inset(-inset, -inset);
      drawPerimeterHalo(canvas, slot.bounds, haloDrawRect, slot.path,
          slot.topRadius, slot.botRadius, slot.alpha, (i + 1) * 20f);
    }
  }

  void drawOutline(Canvas canvas) {
    if (alpha <= 0) {
      return;
    }
    drawStackedGlows(canvas, true);
    if (mergedVisible && !internalDividers.isEmpty()) {
      // Divider alpha scales the base by line and merged alpha: dark base 0x36 is 54, so line .8
      // at merged 1 gives 43, and results of 1 or less are skipped.
      int base = darkAppearance ? 0x36FFFFFF : 0x1E000000;
      int baseAlpha = Color.alpha(base);
      int rgb = base & 0x00FFFFFF;
      for (int i = 0; i < internalDividers.size(); i++) {
        DividerLine line = internalDividers.get(i);
        int a = Math.round(baseAlpha * line.alpha() * mergedAlpha);
        if (a <= 1) {
          continue;
        }
        dividerPaint.setColor((a << 24) | rgb);
        canvas.drawLine(line.left(), line.y(), line.right(), line.y(), dividerPaint);
      }
    }
    if (mergedVisible && mergedAlpha > .02f) {
      drawPerimeterRim(canvas, mergedBounds, mergedRimPath,
          mergedTopRadius, mergedBotRadius, mergedAlpha, 0f);
    }
    for (int i = 0; i < detachedSlots.size(); i++) {
      RowSlot slot = detachedSlots.get(i);
      if (slot.alpha <= .02f) {
        continue;
      }
      drawPerimeterRim(canvas, slot.bounds, slot.rimPath,
          slot.topRadius, slot.botRadius, slot.alpha, (i + 1) * 20f);
    }
  }

  /**
   * Draws from the last stacked card to the first, each clipped to the viewport with the merged
   * card and every earlier stacked card cut out, so glows never paint over a card in front.
   */
  private void drawStackedGlows(Canvas canvas, boolean rim) {
    for (int i = stackedSlots.size() - 1; i >= 0; i--) {
      RowSlot recess = stackedSlots.get(i);
      if (!recess.glowVisible) {
        continue;
      }
      int save = canvas.save();
      canvas.clipRect(stackedGlowViewport);
      if (mergedVisible) {
        canvas.clipOutPath(mergedPath);
      }
      for (int j = 0; j < i; j++) {
        canvas.clipOutPath(stackedSlots.get(j).path);
      }
      if (rim) {
        drawPerimeterRim(canvas, recess.bounds, recess.rimPath, recess.topRadius,
            recess.botRadius, recess.alpha, 0f);
      } else {
        haloDrawRect.set(recess.bounds);
        float inset = (darkAppearance ? 12f : 8.5f) * density + 1f;
        haloDrawRect.inset(-inset, -inset);
        drawPerimeterHalo(canvas, recess.bounds, haloDrawRect, recess.path,
            recess.topRadius, recess.botRadius, recess.alpha, 0f);
      }
      canvas.restoreToCount(save);
    }
  }

  /**
   * Clips out the card so the halo appears only outside it. Without the runtime shader it strokes
   * the path four times with the rotated aura gradient, boosted by up to 38 percent during the
   * shimmer; the dark innermost pass at full intensity uses .23 times 255, about 59.
   */
  private void drawPerimeterHalo(Canvas canvas,
      RectF bounds,
      RectF drawBounds,
      Path outlinePath,
      float topRadius,
      float botRadius,
      float intensity,
      float separationDeg) {
    int save = canvas.save();
    canvas.clipOutPath(outlinePath);
    if (perimeterShader == null) {
      ensureFallbackShaders();
      float angle = REST_ANGLE_DEG + shimmerProgress * 360f + separationDeg;
      positionSweep(fallbackAuraShader, angle, bounds.centerX(), bounds.centerY());
      auraPaint.setShader(fallbackAuraShader);
      float[] baseAlphas = darkAppearance ? FALLBACK_AURA_DARK : FALLBACK_AURA_LIGHT;
      float ignitionGain = 1f + shimmerBoost * .38f;
      for (int i = 0; i < FALLBACK_AURA_WIDTHS_DP.length; i++) {
        int a = Math.min(255,
            Math.round(baseAlphas[i] * ignitionGain * intensity * 255f));
        if (a <= 0) {
          continue;
        }
        auraPaint.setStrokeWidth(FALLBACK_AURA_WIDTHS_DP[i] * density);
        auraPaint.setAlpha(a);
        canvas.drawPath(outlinePath, auraPaint);
      }
      auraPaint.setShader(null);
    } else {
      bindPerimeterShader(bounds, topRadius, botRadius,
          (float) Math.toRadians(shimmerProgress * 360f + separationDeg), intensity, 0f);
      canvas.drawRect(drawBounds, agslPaint);
    }
    canvas.restoreToCount(save);
  }

  /**
   * With the runtime shader, draws in rim mode over the bounds grown by 2.8dp. Otherwise it
   * strokes the rim gradient at .92 dark or .84 light, plus up to .08 during the shimmer, and adds
   * the comet stroke only while the boost exceeds .01, trailing 110 degrees behind.
   */
  private void drawPerimeterRim(Canvas canvas,
      RectF bounds,
      Path outlinePath,
      float topRadius,
      float botRadius,
      float intensity,
      float separationDeg) {
    if (perimeterShader != null) {
      bindPerimeterShader(bounds, topRadius, botRadius,
          (float) Math.toRadians(shimmerProgress * 360f + separationDeg), intensity, 1f);
      outlineDrawRect.set(bounds);
      float inset = 2.8f * density;
      outlineDrawRect.inset(-inset, -inset);
      canvas.drawRect(outlineDrawRect, agslPaint);
      return;
    }
    ensureFallbackShaders();

    float cx = bounds.centerX();
    float cy = bounds.centerY();
    float angle = REST_ANGLE_DEG + shimmerProgress * 360f + separationDeg;
    positionSweep(fallbackRimShader, angle, cx, cy);
    rimPaint.setShader(fallbackRimShader);
    float baseAlpha = darkAppearance ? .92f : .84f;
    int a = Math.min(255, Math.round((baseAlpha + shimmerBoost * .08f) * intensity * 255f));
    rimPaint.setAlpha(a);
    canvas.drawPath(outlinePath, rimPaint);

    if (shimmerBoost > .01f) {
      float cometAngle = shimmerProgress * 360f - 110f + separationDeg;
      positionSweep(fallbackCometShader, cometAngle, cx, cy);
      cometPaint.setShader(fallbackCometShader);
      cometPaint.setAlpha(Math.min(255, Math.round(shimmerBoost * intensity * 220f)));
      canvas.drawPath(outlinePath, cometPaint);
    }
    rimPaint.setShader(null);
    cometPaint.setShader(null);
  }

  /**
   * Uploads every uniform the perimeter shader reads, with the angle already in radians; intensity
   * is passed as a uniform, so the paint alpha stays at 255.
   */
  private void bindPerimeterShader(RectF bounds,
      float topRadius,
      float botRadius,
      float angle,
      float intensity,
      float mode) {
    perimeterShader.setFloatUniform("uBounds", bounds.left, bounds.top,
        bounds.right, bounds.bottom);
    perimeterShader.setFloatUniform("uRadii", topRadius, botRadius);
    perimeterShader.setFloatUniform("uDensity", density);
    perimeterShader.setFloatUniform("uAngle", angle);
    perimeterShader.setFloatUniform("uShimmer", shimmerBoost);
    perimeterShader.setFloatUniform("uAlpha", intensity);
    perimeterShader.setFloatUniform("uDark", darkAppearance ? 1f : 0f);
    perimeterShader.setFloatUniform("uStyle", GlowStyle.paletteBlend());
    perimeterShader.setFloatUniform("uMode", mode);
    agslPaint.setAlpha(255);
  }

  /**
   * Dropping all three gradients makes the next fallback draw rebuild them from the current style
   * and dark flag.
   */
  private void invalidateFallbackShaders() {
    fallbackRimShader = null;
    fallbackAuraShader = null;
    fallbackCometShader = null;
  }

  /**
   * All three gradients are always built together, so checking the rim gradient alone is enough.
   */
  private void ensureFallbackShaders() {
    if (fallbackRimShader != null) {
      return;
    }
    fallbackRimShader = new SweepGradient(0f, 0f,
        xiaoAiStyle
            ? (darkAppearance ? XIAOAI_DARK_RIM : XIAOAI_LIGHT_RIM)
            : (darkAppearance ? NEBULA_DARK_RIM : NEBULA_LIGHT_RIM),
        SWEEP_POSITIONS);
    fallbackAuraShader = new SweepGradient(0f, 0f,
        xiaoAiStyle
            ? (darkAppearance ? XIAOAI_DARK_AURA : XIAOAI_LIGHT_AURA)
            : (darkAppearance ? NEBULA_DARK_AURA : NEBULA_LIGHT_AURA),
        SWEEP_POSITIONS);
    fallbackCometShader = new SweepGradient(0f, 0f,
        xiaoAiStyle ? XIAOAI_COMET : NEBULA_COMET,
        COMET_POSITIONS);
  }

  /**
   * The gradients are centred at the origin, so they are rotated first and then moved to the card
   * centre.
   */
  private void positionSweep(SweepGradient gradient,
      float angleDeg,
      float cx,
      float cy) {
    shaderMatrix.setRotate(angleDeg);
    shaderMatrix.postTranslate(cx, cy);
    gradient.setLocalMatrix(shaderMatrix);
  }

  private RowSlot acquireSlot() {
    if (slotPool.isEmpty()) {
      return new RowSlot();
    }
    return slotPool.remove(slotPool.size() - 1);
  }

  private void releaseSlots() {
    trimSlots(0);
    dockedSlots.clear();
    detachedSlots.clear();
    stackedSlots.clear();
  }

  /**
   * Recycles the slots beyond keepCount, clearing each one's content clip and row, and keeps at
   * most 8 in the pool.
   */
  private void trimSlots(int keepCount) {
    for (int i = visibleSlots.size() - 1; i >= keepCount; i--) {
      RowSlot recycled = visibleSlots.remove(i);
      clearStackedContentClip(recycled);
      recycled.row = null;
      if (slotPool.size() < 8) {
        slotPool.add(recycled);
      }
    }
  }

  /**
   * Smoothstep rise over the first 22 percent of the shimmer and a smoothstep fall over the rest:
   * .11 and .61 both give .5, .22 gives 1, and the ends give 0.
   */
  private static float computeShimmerEnvelope(float progress) {
    if (progress <= 0f || progress >= 1f) {
      return 0f;
    }
    if (progress < .22f) {
      float t = progress / .22f;
      return t * t * (3f - 2f * t);
    }
    float t = (1f - progress) / .78f;
    return t * t * (3f - 2f * t);
  }

  /**
   * Per-frame snapshot of one visible row: its bounds, radii and transforms in stack coordinates,
   * its classification flags, cached outline and rim paths, and the content clip it applies.
   */
  private static final class RowSlot {
    View row;
    boolean swiping;
    boolean expandedGroup;
    boolean stackedBehind;
    boolean glowVisible;
    float alpha;
    float translationX;
    float scaleX = 1f;
    float scaleY = 1f;
    float topRadius;
    float botRadius;
    final RectF bounds = new RectF();
    final RectF rimBounds = new RectF();
    final Path path = new Path();
    final Path rimPath = new Path();
    final Path contentOcclusion = new Path();

    /**
     * The rim path sits .45dp inside the card with radii reduced by the same inset and never below
     * 0.
     */
    void rebuildGeometry(float density) {
      HyperSettingsUi.buildSquirclePath(bounds, topRadius, botRadius, path);
      float rimInset = .45f * density;
      rimBounds.set(
          bounds.left + rimInset,
          bounds.top + rimInset,
          bounds.right - rimInset,
          bounds.bottom - rimInset);
      HyperSettingsUi.buildSquirclePath(rimBounds,
          Math.max(0f, topRadius - rimInset),
          Math.max(0f, botRadius - rimInset),
          rimPath);
    }
  }

  /**
   * Published per host row: the adopted backdrop, its stretched bottom and the content bottom
   * limit, 0 when there is none.
   */
  private record HostRowClip(View backdrop,
                             int backdropBottom,
                             int contentBottom) {
  }

  /**
   * One horizontal divider in stack coordinates with its fade alpha before the merged alpha is
   * applied.
   */
  private record DividerLine(float left, float right, float y, float alpha) {
  }
}
