/*
 * Computes the rectangle and corner radii for a glow ring around a card using plain floats.
 * nativeBounds turns measured sizes and vertical insets into the raw ring area, and inside shrinks
 * that area so a stroke of the given width fits, clamping both radii to half the shorter side.
 * inside returns null whenever the area or stroke width is unusable, so callers must check for
 * null before drawing.
 */
package io.github.fensavo.hyperdigest;

/**
 * Pure rectangle math for the card glow ring.
 *
 * <p>This geometry intentionally does not depend on Android classes.</p>
 */
final class CardGlowGeometry {
    private CardGlowGeometry() {}

    static Bounds nativeBounds(
            int measuredWidth,
            int measuredSelectedWidth,
            int measuredHeight,
            boolean paired,
            int glowInsetTop,
            int glowInsetBottom
    ) {
        // When paired, the ring covers only the rightmost measuredSelectedWidth; for example,
        // width 300 and selected 200 give left 100 and right 300.
        int left = paired ? measuredWidth - measuredSelectedWidth : 0;
        // Negative insets are treated as zero so they can never push the ring outside the measured
        // height.
        return new Bounds(
                left,
                Math.max(0, glowInsetTop),
                left + measuredSelectedWidth,
                measuredHeight - Math.max(0, glowInsetBottom)
        );
    }

    /** Insets the bounds by half the stroke width plus half a pixel so the stroke stays inside them. */
    static Stroke inside(
            Bounds nativeBounds,
            float topRadius,
            float bottomRadius,
            float strokeWidth
    ) {
        if (!nativeBounds.hasArea() || strokeWidth <= 0f || !Float.isFinite(strokeWidth)) {
            return null;
        }
        // A stroke of 4 gives an inset of 2.5, so bounds 0..100 become 2.5..97.5.
        float inset = strokeWidth / 2f + 0.5f;
        Bounds bounds = new Bounds(
                nativeBounds.left + inset,
                nativeBounds.top + inset,
                nativeBounds.right - inset,
                nativeBounds.bottom - inset
        );
        // A stroke as wide as the box leaves no area after insetting.
        if (!bounds.hasArea()) return null;
        // Half the shorter side keeps opposite rounded corners from overlapping; a 95 by 40 box
        // caps radii at 20.
        float maxRadius = Math.min(bounds.right - bounds.left, bounds.bottom - bounds.top) / 2f;
        return new Stroke(
                bounds,
                insetRadius(topRadius, inset, maxRadius),
                insetRadius(bottomRadius, inset, maxRadius)
        );
    }

    private static float insetRadius(float radius, float inset, float maxRadius) {
        if (!Float.isFinite(radius)) return 0f;
        // The radius shrinks by the inset so the inner curve follows the outer corner, so radius
        // 12 with inset 2.5 gives 9.5 and negative results become 0.
        return Math.min(maxRadius, Math.max(0f, radius - inset));
    }

    record Bounds(float left, float top, float right, float bottom) {
        /**
         * Disjoint rectangles give right below left or bottom above top, which hasArea rejects.
         */
        Bounds intersect(Bounds other) {
            return new Bounds(
                    Math.max(left, other.left),
                    Math.max(top, other.top),
                    Math.min(right, other.right),
                    Math.min(bottom, other.bottom)
            );
        }

        boolean hasArea() {
            return Float.isFinite(left)
                    && Float.isFinite(top)
                    && Float.isFinite(right)
                    && Float.isFinite(bottom)
                    && right > left
                    && bottom > top;
        }
    }

    record Stroke(Bounds bounds, float topRadius, float bottomRadius) {}

    /** A card counts as stacked behind another once its offset passes a small threshold while the pager moves. */
    static boolean isRearStacked(float largestOffset, boolean pagerSettled) {
        // The comparison is strict, so an offset of exactly 0.015 is not stacked.
        return largestOffset > 0.015f && !pagerSettled;
    }
}
