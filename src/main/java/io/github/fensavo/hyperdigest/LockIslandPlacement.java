/*
 * Maps view rectangles between coordinate spaces on the lockscreen and keeps rows clear of the
 * display island, the floating lockscreen view that the optional music cover extension
 * (com.os4.musiccover) adds to the keyguard window. Results land in bounds, which the next call
 * overwrites. A lift is a translationY offset on one row; the row's own translation before the
 * first lift is restored by clearLift.
 */
package io.github.fensavo.hyperdigest;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;

/** Rectangle mapping and island clearance for lockscreen rows. */
final class LockIslandPlacement {
    private static final String ISLAND_PREFIX = "com.os4.musiccover.";

    final RectF bounds = new RectF();
    private final Matrix matrix = new Matrix();
    private WeakReference<View> lifted;
    private float liftedBase;
    private float liftedBy;

    /** True when a shown island view is in the window that holds {@code view}. */
    static boolean hasIsland(View view) {
        return HyperMusicCoverDate.isModuleLoaded() && findIsland(view.getRootView()) != null;
    }

    private static View findIsland(View view) {
        if (view.isShown() && view.getClass().getName().startsWith(ISLAND_PREFIX)) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findIsland(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Maps the rectangle l,t,r,b of {@code view} into the coordinates of {@code target}. */
    void map(View view, View target, float l, float t, float r, float b) {
        bounds.set(l, t, r, b);
        toWindow(view);
        fromWindow(target);
    }

    /** The row's bounds in {@code parent}, without the lift this placement applied. */
    void mapNativeRow(View row, ViewGroup parent) {
        map(row, parent, 0f, 0f, row.getWidth(), row.getHeight());
        if (lifted != null && lifted.get() == row) {
            bounds.offset(0f, -liftedBy);
        }
    }

    /**
     * Highest top at or above {@code top} where a band of {@code height} between left and right
     * (in parent coordinates) does not overlap the island; {@code top} when nothing overlaps.
     */
    float safeTop(View parent, float left, float right, float top, float height) {
        if (!HyperMusicCoverDate.isModuleLoaded()) {
            return top;
        }
        View island = findIsland(parent.getRootView());
        if (island == null) {
            return top;
        }
        float savedLeft = bounds.left, savedTop = bounds.top;
        float savedRight = bounds.right, savedBottom = bounds.bottom;
        map(island, parent, 0f, 0f, island.getWidth(), island.getHeight());
        float result = top;
        if (left < bounds.right && right > bounds.left
                && top < bounds.bottom && top + height > bounds.top) {
            result = bounds.top - height;
        }
        bounds.set(savedLeft, savedTop, savedRight, savedBottom);
        return result;
    }

    /** Shifts {@code row} vertically by {@code dy} from its unlifted position. */
    void lift(View row, ViewGroup parent, float dy) {
        View current = lifted == null ? null : lifted.get();
        if (current != row) {
            clearLift();
            lifted = new WeakReference<>(row);
            liftedBase = row.getTranslationY();
        }
        liftedBy = dy;
        row.setTranslationY(liftedBase + dy);
    }

    void clearLift() {
        View current = lifted == null ? null : lifted.get();
        if (current != null) {
            current.setTranslationY(liftedBase);
        }
        lifted = null;
        liftedBy = 0f;
    }

    private void toWindow(View view) {
        View v = view;
        while (v != null) {
            if (!v.getMatrix().isIdentity()) {
                v.getMatrix().mapRect(bounds);
            }
            bounds.offset(v.getLeft(), v.getTop());
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
            if (v != null) {
                bounds.offset(-v.getScrollX(), -v.getScrollY());
            }
        }
    }

    private void fromWindow(View view) {
        ViewParent p = view.getParent();
        if (p instanceof View parent) {
            fromWindow(parent);
            bounds.offset(parent.getScrollX(), parent.getScrollY());
        }
        bounds.offset(-view.getLeft(), -view.getTop());
        if (!view.getMatrix().isIdentity() && view.getMatrix().invert(matrix)) {
            matrix.mapRect(bounds);
        }
    }
}
