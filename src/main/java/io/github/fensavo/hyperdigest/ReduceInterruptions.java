/*
 * Holds the mode and result codes, extra keys and action strings that the feature's parts
 * exchange, marks notifications that may break through, and draws the feature's glyph. A
 * breakthrough marker is the string from GroupSummaryData.versionPart, stored in the notification
 * extras together with an alert sequence number. isBreakthrough returns true only while the stored
 * string still equals what versionPart returns for that notification now. The glyph is one closed
 * path in a 24-unit box, built by buildAppleIntelPath. A monochrome drawable, the tile bitmap and
 * an iridescent painter for the island icon each reuse that path and scale the box to their own
 * pixel size.
 */
package io.github.fensavo.hyperdigest;

import android.app.Notification;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

/** Constants, notification markers and glyph drawing for reducing interruptions. */
final class ReduceInterruptions {
    static final int MODE_OFF = 0;
    static final int MODE_REDUCE = 1;
    static final int MODE_STRICT_DND = 2;
    static final int MODE_QUERY = 3;

    static final int VOLUME_RESULT_OK = 1;
    static final int VOLUME_RESULT_CONFIRM = 2;
    static final int VOLUME_RESULT_ERROR = 3;

    static final String EXTRA_MODE = "mode";
    static final String EXTRA_ZEN_MODE = "zen_mode";
    static final String EXTRA_DEADLINE = "localai.reduce_deadline";
    static final String EXTRA_DURATION_MINUTES = "localai.reduce_duration_minutes";
    static final String EXTRA_ALLOWED_VERSIONS = "allowed_versions";
    static final String EXTRA_SUPPRESS_DND_EXIT = "localai.reduce_suppress_dnd_exit";
    static final String EXTRA_VOLUME_CONFIRMED = "volume_confirmed";
    static final String EXTRA_ACTIVE = "active";
    static final String EXTRA_LOCK_SCREEN_ONLY = "lock_screen_only";
    static final String EXTRA_ALERT_SEQ = "localai.reduce_alert_seq";
    static final String EXTRA_BREAKTHROUGH_FP = "localai.reduce_breakthrough_fp";
    static final String EXTRA_ANNOUNCE = "localai.reduce_announce";

    static final String ACTION_REQUEST_MODE = "io.github.fensavo.hyperdigest.REDUCE_REQUEST_MODE";
    static final String ACTION_STATE_CHANGED = "io.github.fensavo.hyperdigest.REDUCE_STATE_CHANGED";
    static final String ACTION_ICON_FILTER = "io.github.fensavo.hyperdigest.REDUCE_ICON_FILTER";
    static final String ACTION_VOLUME_SHORTCUT = "io.github.fensavo.hyperdigest.REDUCE_VOLUME_SHORTCUT";

    // Full-screen intent, lights, peek and ambient suppression flags.
    static final int SUPPRESSED_VISUAL_EFFECTS = 156;

    /**
     * Holds only static members, so construction is blocked.
     */
    private ReduceInterruptions() {}

    /**
     * Returns false for a null notification, null extras, or a missing or empty fingerprint.
     * Otherwise it compares the stored fingerprint with the value versionPart computes for sbn
     * now, so a marker written by markBreakthrough stops matching once that value differs.
     */
    static boolean isBreakthrough(StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null) return false;
        Bundle extras = sbn.getNotification().extras;
        if (extras == null) return false;
        String fingerprint = extras.getString(EXTRA_BREAKTHROUGH_FP);
        return fingerprint != null
                && !fingerprint.isEmpty()
                && fingerprint.equals(GroupSummaryData.versionPart(sbn));
    }

    /**
     * Returns 0 when there is no notification or extras, and also when the key is absent, so a
     * caller cannot tell an unmarked notification from one marked with sequence 0.
     */
    static long alertSeq(StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null || sbn.getNotification().extras == null) {
            return 0L;
        }
        return sbn.getNotification().extras.getLong(EXTRA_ALERT_SEQ, 0L);
    }

    /**
     * Requires a non-null sbn and notification. Writes both keys into the notification's own
     * extras, creating the bundle if it is null, so later isBreakthrough and alertSeq calls on the
     * same object see them.
     */
    static void markBreakthrough(StatusBarNotification sbn, long alertSeq) {
        Notification notification = sbn.getNotification();
        if (notification.extras == null) notification.extras = new Bundle();
        notification.extras.putString(EXTRA_BREAKTHROUGH_FP, GroupSummaryData.versionPart(sbn));
        notification.extras.putLong(EXTRA_ALERT_SEQ, alertSeq);
    }

    /**
     * A notification passes only if PriorityNotification.isEligible accepts it and its category is
     * neither call nor alarm; a null category passes the category test.
     */
    static boolean isEligibleForClassification(Notification notification) {
        if (notification == null) return false;
        if (!PriorityNotification.isEligible(notification)) return false;
        return !Notification.CATEGORY_CALL.equals(notification.category)
                && !Notification.CATEGORY_ALARM.equals(notification.category);
    }

    /** Glyph outline in a 24-unit box: a start point followed by 14 closing cubics. */
    private static final float APPLE_INTEL_START_X = 11.01f;
    private static final float APPLE_INTEL_START_Y = 4.08f;
    /**
     * Each row holds six floats for one cubicTo: first control point, second control point, end
     * point. The last end point equals the start (11.01, 4.08), so the segment added by close has
     * zero length.
     */
    private static final float[] APPLE_INTEL_CUBICS = {
            11.63f, 2.99f, 12.37f, 2.99f, 12.99f, 4.08f,
            14.96f, 7.52f, 17.4f, 10.58f, 20.31f, 13.26f,
            21.24f, 14.11f, 21.08f, 14.83f, 19.87f, 15.19f,
            16.08f, 16.34f, 12.55f, 18.04f, 9.29f, 20.29f,
            8.25f, 21.0f, 7.59f, 20.68f, 7.5f, 19.43f,
            7.23f, 15.48f, 6.36f, 11.66f, 4.89f, 7.98f,
            4.43f, 6.81f, 4.88f, 6.24f, 6.13f, 6.43f,
            10.04f, 7.04f, 13.96f, 7.04f, 17.87f, 6.43f,
            19.12f, 6.24f, 19.57f, 6.81f, 19.11f, 7.98f,
            17.64f, 11.66f, 16.77f, 15.48f, 16.5f, 19.43f,
            16.41f, 20.68f, 15.75f, 21.0f, 14.71f, 20.29f,
            11.45f, 18.04f, 7.92f, 16.34f, 4.13f, 15.19f,
            2.92f, 14.83f, 2.76f, 14.11f, 3.69f, 13.26f,
            6.6f, 10.58f, 9.04f, 7.52f, 11.01f, 4.08f,
    };

    /**
     * Resets the given path first, so a path can be refilled. It steps through the array six
     * floats at a time, so the array length must stay a multiple of six (84 now); otherwise the
     * last call reads past the end.
     */
    static void buildAppleIntelPath(Path path) {
        path.reset();
        path.moveTo(APPLE_INTEL_START_X, APPLE_INTEL_START_Y);
        for (int i = 0; i < APPLE_INTEL_CUBICS.length; i += 6) {
            path.cubicTo(
                    APPLE_INTEL_CUBICS[i], APPLE_INTEL_CUBICS[i + 1],
                    APPLE_INTEL_CUBICS[i + 2], APPLE_INTEL_CUBICS[i + 3],
                    APPLE_INTEL_CUBICS[i + 4], APPLE_INTEL_CUBICS[i + 5]);
        }
        path.close();
    }

    /** Fits the 24-unit glyph into its bounds; a non-positive bounds size paints nothing. */
    static void drawAppleIntelMono(Canvas canvas, float x, float y, float size, Paint paint,
            float strokeWidth24, Path reusablePath) {
        if (size <= 0f) return;
        // A null or empty reusable path gets the glyph built into it. A non-empty path is drawn as
        // it is, so any path passed here must already hold the glyph.
        Path path = reusablePath != null ? reusablePath : new Path();
        if (path.isEmpty()) buildAppleIntelPath(path);
        // Example: size 48 gives scale 2, so the 24-unit box fills 48 px from (x, y). The stroke
        // width, given in 24-unit space, doubles too.
        float scale = size / 24f;
        // save and restore keep the translate and scale from leaking into the caller's canvas.
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        // Changes the caller's paint: its style, cap, join and width stay set after return.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth24);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Draws the glyph as a square monochrome stroke of intrinsicSize pixels. Tint and alpha are
     * folded into one paint color by applyPaintColor, so each setter that changes either one must
     * call it.
     */
    private static final class AppleIntelMonoDrawable extends Drawable {
        private final int intrinsicSize;
        private final float strokeWidth24;
        private final Path cachedPath = new Path();
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int tintColor = Color.WHITE;
        private int drawableAlpha = 255;

        AppleIntelMonoDrawable(int intrinsicSize, float strokeWidth24) {
            this.intrinsicSize = intrinsicSize;
            this.strokeWidth24 = strokeWidth24;
            // The path is built once here and never reset, so drawAppleIntelMono skips rebuilding
            // it on each draw.
            buildAppleIntelPath(cachedPath);
            applyPaintColor();
        }

        private void applyPaintColor() {
            // Multiplies the tint alpha by the drawable alpha. An opaque tint with setAlpha(128)
            // gives 128. A tint alpha of 128 with drawable alpha 128 gives 16384 / 255 = 64 after
            // integer division.
            int color = Color.argb(Color.alpha(tintColor) * drawableAlpha / 255,
                    Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor));
            strokePaint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Draws in the largest centered square that fits. Bounds of 100x60 give size 60, a
            // left offset of 20 and a top offset of 0.
            float size = Math.min(bounds.width(), bounds.height());
            if (size <= 0f) return;
            float left = bounds.left + (bounds.width() - size) * 0.5f;
            float top = bounds.top + (bounds.height() - size) * 0.5f;
            drawAppleIntelMono(canvas, left, top, size, strokePaint, strokeWidth24, cachedPath);
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicSize;
        }

        @Override
        public void setAlpha(int alpha) {
            // Clamps out-of-range values to 0..255 before folding them into the paint color.
            drawableAlpha = Math.max(0, Math.min(255, alpha));
            applyPaintColor();
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            strokePaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public void setTint(int color) {
            tintColor = color;
            applyPaintColor();
            invalidateSelf();
        }

        @Override
        public void setTintList(ColorStateList tintList) {
            // Uses only the list's default color, so tints that depend on state are not followed.
            // A null list returns the glyph to white.
            tintColor = tintList != null ? tintList.getDefaultColor() : Color.WHITE;
            applyPaintColor();
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Sweep gradient stops around the glyph center. The painter rotates this gradient through its local
     * matrix instead of building a new shader for each angle.
     */
    private static final float[] APPLE_SWEEP_POSITIONS = {
            0.00f, 0.16f, 0.31f, 0.45f, 0.57f, 0.71f, 0.83f, 0.92f, 1.00f
    };

    /**
     * Nine colors for the nine positions. The first and last colors are equal, so the sweep has no
     * seam where 1.00 wraps back to 0.00.
     */
    private static final int[] APPLE_SWEEP_COLORS_DARK = {
            0xFFFF667C, 0xFFFFB868, 0xFFFF7AAE, 0xFF8C92FF,
            0xFF4EC8FF, 0xFF8290FF, 0xFFBA7AF8, 0xFFF586D6, 0xFFFF667C
    };

    /**
     * Used instead of the dark set when the painter is built for a light background.
     */
    private static final int[] APPLE_SWEEP_COLORS_LIGHT = {
            0xFFF2486A, 0xFFF69434, 0xFFEC5698, 0xFF6C72F8,
            0xFF20A6F6, 0xFF566EF8, 0xFF9E52EE, 0xFFE258BE, 0xFFF2486A
    };

    /**
     * Draws the glyph with a sweep-gradient stroke, glow passes underneath and a white sheen on
     * top. draw changes the shared paints and the shader matrix, so calls on one instance must not
     * overlap.
     */
    static final class AppleIntelIridescentPainter {
        private final boolean darkBg;
        private final Path path = new Path();
        private final Matrix shaderMatrix = new Matrix();
        private final SweepGradient sweepGradient;
        private final Paint ribbonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        AppleIntelIridescentPainter(boolean darkBg) {
            this.darkBg = darkBg;
            buildAppleIntelPath(path);
            // The gradient is centered at (12, 12), the middle of the 24-unit box, so rotating
            // about that point spins the colors around the glyph.
            sweepGradient = new SweepGradient(
                    12f, 12f,
                    darkBg ? APPLE_SWEEP_COLORS_DARK : APPLE_SWEEP_COLORS_LIGHT,
                    APPLE_SWEEP_POSITIONS);
            ribbonPaint.setStyle(Paint.Style.STROKE);
            ribbonPaint.setStrokeCap(Paint.Cap.ROUND);
            ribbonPaint.setStrokeJoin(Paint.Join.ROUND);
            ribbonPaint.setShader(sweepGradient);
            sheenPaint.setStyle(Paint.Style.STROKE);
            sheenPaint.setStrokeCap(Paint.Cap.ROUND);
            sheenPaint.setStrokeJoin(Paint.Join.ROUND);
            sheenPaint.setColor(Color.WHITE);
        }

        void draw(Canvas canvas, float x, float y, float size, float strokeWidth24,
                float contentInsetRatio, float gradientAngleDegrees, float opacity) {
            // Opacity at or below 0.004 draws nothing. Larger values are clamped to at most 1
            // before they scale the alphas.
            if (size <= 0f || opacity <= 0.004f) return;
            float clampedOpacity = Math.max(0f, Math.min(1f, opacity));
            // The inset is a fraction of size, taken on each side. Size 72 with ratio 0.06 gives
            // an inset of 4.32, a 63.36 px box and scale 2.64.
            float contentInset = size * contentInsetRatio;
            float bounds = size - contentInset * 2f;
            if (bounds <= 0f) return;
            float scale = bounds / 24f;
            // setRotate replaces the previous angle instead of adding to it, so the angle argument
            // is absolute.
            shaderMatrix.setRotate(gradientAngleDegrees, 12f, 12f);
            sweepGradient.setLocalMatrix(shaderMatrix);

            canvas.save();
            canvas.translate(x + contentInset, y + contentInset);
            canvas.scale(scale, scale);
            // Glow passes run widest and faintest first, so each narrower, brighter stroke paints
            // over the one before. Dark backgrounds get three passes and light backgrounds get
            // two, each alpha scaled by opacity.
            if (darkBg) {
                drawGlowPass(canvas, strokeWidth24 * 2.75f, Math.round(28f * clampedOpacity));
                drawGlowPass(canvas, strokeWidth24 * 2.05f, Math.round(50f * clampedOpacity));
                drawGlowPass(canvas, strokeWidth24 * 1.50f, Math.round(76f * clampedOpacity));
            } else {
                drawGlowPass(canvas, strokeWidth24 * 2.15f, Math.round(22f * clampedOpacity));
                drawGlowPass(canvas, strokeWidth24 * 1.55f, Math.round(40f * clampedOpacity));
            }
            // drawGlowPass left its width and alpha on ribbonPaint, so both are reset here before
            // the main stroke.
            ribbonPaint.setStrokeWidth(strokeWidth24);
            ribbonPaint.setAlpha(Math.round(255f * clampedOpacity));
            canvas.drawPath(path, ribbonPaint);
            // Sheen alpha is 128 on dark and 80 on light, times opacity. At opacity 0.005 on
            // light, 80 × 0.005 = 0.4 rounds to 0, and the sheen is skipped.
            int edgeAlpha = Math.round((darkBg ? 128 : 80) * clampedOpacity);
            if (edgeAlpha > 0) {
                sheenPaint.setStrokeWidth(strokeWidth24 * 0.34f);
                sheenPaint.setAlpha(edgeAlpha);
                canvas.drawPath(path, sheenPaint);
            }
            canvas.restore();
        }

        private void drawGlowPass(Canvas canvas, float width, int alpha) {
            // Passes whose alpha rounds to 0 are skipped. At opacity 0.005, the light-background
            // alphas 22 and 40 both round to 0.
            if (alpha <= 0) return;
            ribbonPaint.setStrokeWidth(width);
            ribbonPaint.setAlpha(alpha);
            canvas.drawPath(path, ribbonPaint);
        }
    }

    static Drawable createStatusBarDrawable(Context context) {
        // A null context falls back to density 3.
        float density = context != null ? context.getResources().getDisplayMetrics().density : 3f;
        // 17 dp rounded, with a minimum of 18 px. Density 1 gives 18 and density 3 gives 51. The
        // stroke of 1.78 is in 24-unit space.
        int pixel = Math.max(18, Math.round(17f * density));
        return new AppleIntelMonoDrawable(pixel, 1.78f);
    }

    static Icon createTileIcon(Context context) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 3f;
        // 24 dp with a minimum of 48 px: density 2.75 gives 66. The white glyph fills the whole
        // bitmap, and each call allocates a new bitmap.
        int pixel = Math.max(48, Math.round(24f * density));
        Bitmap bitmap = Bitmap.createBitmap(pixel, pixel, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        drawAppleIntelMono(canvas, 0f, 0f, pixel, paint, 1.72f, null);
        return Icon.createWithBitmap(bitmap);
    }

    static Icon createIslandIcon(Context context, boolean darkBg) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 3f;
        // 32 dp with a minimum of 72 px: density 3 gives 96.
        int pixel = Math.max(72, Math.round(32f * density));
        Bitmap bitmap = Bitmap.createBitmap(pixel, pixel, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A dark background uses the iridescent painter at angle 0 and full opacity with a 6%
        // inset.
        if (darkBg) {
            AppleIntelIridescentPainter painter = new AppleIntelIridescentPainter(true);
            painter.draw(canvas, 0f, 0f, pixel, 1.68f, 0.060f, 0f, 1f);
        } else {
            // A light background uses a flat translucent stroke with an 8% inset. Pixel 96 gives
            // an inset of 7.68 and a glyph box of 80.64 px.
            float inset = pixel * 0.08f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xD8C2C8D4);
            drawAppleIntelMono(canvas, inset, inset, pixel - 2f * inset, paint, 1.72f, null);
        }
        return Icon.createWithBitmap(bitmap);
    }
}
