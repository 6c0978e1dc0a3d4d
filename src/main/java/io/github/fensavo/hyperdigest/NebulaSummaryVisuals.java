/*
 * Drawing helpers shared by the group summary and recap overlays: the inline AI badge span placed
 * on the first character of a summary, the wave wash that reveals new text from the start edge,
 * the thinking scan drawn while a summary is pending, and the surface and ink colour rules. Colours
 * come from GlowStyle's Nebula and XiaoAi palettes.
 */
package io.github.fensavo.hyperdigest;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Layout;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;

import java.util.function.Consumer;

/** Badge, wash and colour helpers for summary text drawn in SystemUI. */
final class NebulaSummaryVisuals {

    private NebulaSummaryVisuals() {
    }

    static int clamp255(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Rises smoothly from 0 to 1 over the first {@code edge} of t, holds 1, and falls back to 0
     * over the last {@code edge}; 0 outside 0..1.
     */
    static float smoothEnvelope(float t, float edge) {
        if (t <= 0f || t >= 1f) {
            return 0f;
        }
        float e = Math.max(1e-4f, edge);
        float x = Math.min(1f, Math.min(t, 1f - t) / e);
        return x * x * (3f - 2f * x);
    }

    /** Light ink means a dark surface; fully transparent ink falls back to the night flag. */
    static boolean isDarkSurfaceFromInk(int ink, boolean nightFallback) {
        if (Color.alpha(ink) == 0) {
            return nightFallback;
        }
        return Color.luminance(ink) > 0.5f;
    }

    /** Reads the ink of {@code text} when present, otherwise the night mode of {@code surface}. */
    static boolean isDarkSurface(View surface, TextView text) {
        int uiMode = surface.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        boolean night = uiMode == Configuration.UI_MODE_NIGHT_YES;
        return text == null ? night : isDarkSurfaceFromInk(text.getCurrentTextColor(), night);
    }

    /** Blends a fifth of the palette's lead colour into the body ink, keeping its alpha. */
    static int tintSummaryBodyColor(int base, boolean darkSurface, boolean xiaoAiStyle) {
        int tint = leadColor(darkSurface, xiaoAiStyle);
        float f = 0.2f;
        return Color.argb(Color.alpha(base),
                Math.round(Color.red(base) * (1 - f) + Color.red(tint) * f),
                Math.round(Color.green(base) * (1 - f) + Color.green(tint) * f),
                Math.round(Color.blue(base) * (1 - f) + Color.blue(tint) * f));
    }

    private static int leadColor(boolean dark, boolean xiaoAi) {
        if (xiaoAi) {
            return dark ? GlowStyle.XIAOAI_DARK_ROSE : GlowStyle.XIAOAI_LIGHT_ROSE;
        }
        return dark ? GlowStyle.NEBULA_DARK_AZURE : GlowStyle.NEBULA_LIGHT_AZURE;
    }

    private static int[] gradient(boolean dark, boolean xiaoAi) {
        if (xiaoAi) {
            return dark
                    ? new int[]{GlowStyle.XIAOAI_DARK_ORANGE, GlowStyle.XIAOAI_DARK_ROSE,
                    GlowStyle.XIAOAI_DARK_BLUE}
                    : new int[]{GlowStyle.XIAOAI_LIGHT_ORANGE, GlowStyle.XIAOAI_LIGHT_ROSE,
                    GlowStyle.XIAOAI_LIGHT_BLUE};
        }
        return dark
                ? new int[]{GlowStyle.NEBULA_DARK_CYAN, GlowStyle.NEBULA_DARK_AZURE,
                GlowStyle.NEBULA_DARK_VIOLET}
                : new int[]{GlowStyle.NEBULA_LIGHT_CYAN, GlowStyle.NEBULA_LIGHT_AZURE,
                GlowStyle.NEBULA_LIGHT_VIOLET};
    }

    /** Rounded "AI" badge drawn in place of the object-replacement character. */
    static final class InlineBadgeSpan extends ReplacementSpan {
        private final float density;
        private final float heightDp;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean darkSurface = true;
        private boolean xiaoAiStyle;
        private float alpha = 1f;
        private float bloom;
        private float glintProgress = -1f;
        private float glintIntensity;

        private InlineBadgeSpan(float density, float heightDp) {
            this.density = density;
            this.heightDp = heightDp;
        }

        static InlineBadgeSpan forGroupSummary(float density) {
            return new InlineBadgeSpan(density, 16f);
        }

        static InlineBadgeSpan forRecap(float density) {
            return new InlineBadgeSpan(density, 14f);
        }

        void setDarkSurface(boolean dark) {
            darkSurface = dark;
        }

        void setXiaoAiStyle(boolean xiaoAi) {
            xiaoAiStyle = xiaoAi;
        }

        void syncAnimationState(boolean dark, boolean xiaoAi, float alpha, float bloom,
                                float glintProgress, float glintIntensity) {
            this.darkSurface = dark;
            this.xiaoAiStyle = xiaoAi;
            this.alpha = alpha;
            this.bloom = bloom;
            this.glintProgress = glintProgress;
            this.glintIntensity = glintIntensity;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            return Math.round((heightDp * 1.6f + 4f) * density);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                         int y, int bottom, Paint paint) {
            float h = heightDp * density;
            float w = h * 1.6f;
            float cy = (top + bottom) / 2f;
            float t = cy - h / 2f;
            int[] colors = gradient(darkSurface, xiaoAiStyle);
            fill.setShader(new LinearGradient(x, t, x + w, t + h, colors, null,
                    Shader.TileMode.CLAMP));
            fill.setAlpha(clamp255(Math.round(255f * alpha * (0.85f + 0.15f * bloom))));
            canvas.drawRoundRect(x, t, x + w, t + h, h / 2f, h / 2f, fill);
            if (glintProgress >= 0f && glintIntensity > 0f) {
                Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
                band.setColor(Color.WHITE);
                band.setAlpha(clamp255(Math.round(160f * glintIntensity * alpha)));
                float gx = x + w * glintProgress;
                canvas.drawRect(Math.max(x, gx - h / 3f), t, Math.min(x + w, gx + h / 3f),
                        t + h, band);
            }
            glyph.setColor(Color.WHITE);
            glyph.setAlpha(clamp255(Math.round(255f * alpha)));
            glyph.setTextSize(h * 0.62f);
            glyph.setFakeBoldText(true);
            glyph.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("AI", x + w / 2f, cy + h * 0.22f, glyph);
        }
    }

    /** Draws the thinking scan and the wave that reveals freshly set text. */
    static final class WaveWashRenderer {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int[] colors;
        private boolean styleDark;
        private boolean styleXiaoAi;

        void invalidateStyle() {
            colors = null;
        }

        private int[] colors(boolean dark, boolean xiaoAi) {
            if (colors == null || styleDark != dark || styleXiaoAi != xiaoAi) {
                colors = gradient(dark, xiaoAi);
                styleDark = dark;
                styleXiaoAi = xiaoAi;
            }
            return colors;
        }

        /** A soft band sweeping across left..right at the given phase (0..1, wrapping). */
        void drawThinking(Canvas canvas, float left, float top, float right, float bottom,
                          float density, boolean rtl, float fadeAlpha, float phase,
                          boolean darkSurface, boolean xiaoAiStyle) {
            float width = right - left;
            if (width <= 0f || bottom <= top || fadeAlpha <= 0f) {
                return;
            }
            int[] c = colors(darkSurface, xiaoAiStyle);
            float p = phase - (float) Math.floor(phase);
            float centre = rtl ? right - width * p : left + width * p;
            float half = Math.max(24f * density, width * 0.3f);
            paint.setShader(new LinearGradient(centre - half, 0f, centre + half, 0f,
                    new int[]{Color.TRANSPARENT, c[0], c[1], c[2], Color.TRANSPARENT}, null,
                    Shader.TileMode.CLAMP));
            paint.setAlpha(clamp255(Math.round(90f * fadeAlpha)));
            float radius = 6f * density;
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        }

        /**
         * Draws the text through {@code drawer} clipped to the part the wave has passed, with a
         * coloured front at the edge. The layout, when present, limits the front to the text's
         * height.
         */
        void drawWashReveal(Canvas canvas, float width, float height, Layout layout,
                            float density, boolean rtl, float progress, boolean darkSurface,
                            boolean xiaoAiStyle, float alpha, Consumer<Canvas> drawer) {
            float front = width * Math.max(0f, Math.min(1f, progress)) * 1.15f;
            int save = canvas.save();
            if (rtl) {
                canvas.clipRect(width - front, 0f, width, height);
            } else {
                canvas.clipRect(0f, 0f, front, height);
            }
            drawer.accept(canvas);
            canvas.restoreToCount(save);
            float textBottom = layout == null ? height : Math.min(height, layout.getHeight());
            float band = 28f * density;
            float edge = rtl ? width - front : front;
            int[] c = colors(darkSurface, xiaoAiStyle);
            paint.setShader(new LinearGradient(edge - band, 0f, edge + band, 0f,
                    new int[]{Color.TRANSPARENT, c[0], c[2], Color.TRANSPARENT}, null,
                    Shader.TileMode.CLAMP));
            paint.setAlpha(clamp255(Math.round(200f * alpha * smoothEnvelope(progress, 0.2f))));
            canvas.drawRect(Math.max(0f, edge - band), 0f, Math.min(width, edge + band),
                    textBottom, paint);
        }
    }
}
