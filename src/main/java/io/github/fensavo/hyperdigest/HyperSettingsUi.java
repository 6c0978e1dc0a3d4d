/*
 * Settings toolkit shared by the app's screens and the SystemUI priority frame: views are built in
 * code in the HyperOS settings style.
 */
package io.github.fensavo.hyperdigest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Builders and helpers for the settings screens. */
final class HyperSettingsUi {
    /**
     * Content Uri built from Config.AUTHORITY. It is the target of callSetConfig here and of
     * AboutActivity's log-export calls.
     */
    static final Uri PROVIDER = Uri.parse("content://" + Config.AUTHORITY);

    /**
     * Only static builders and nested types, so no instance is ever made.
     */
    private HyperSettingsUi() {
    }

    /** The colours of one theme. */
    static final class Palette {
        /**
         * Kept so configureEdgeToEdge can choose dark system-bar icons for the light theme.
         */
        final boolean dark;
        final int background;
        final int card;
        final int textPrimary;
        final int textSecondary;
        final int textTertiary;
        final int divider;
        final int accent;
        final int statusReady;
        final int statusWarn;

        /**
         * Every colour is a fully opaque ARGB value; the dark flag picks one of two values for
         * each surface and text colour.
         */
        private Palette(boolean dark) {
            this.dark = dark;
            background = dark ? 0xFF000000 : 0xFFF7F7F7;
            card = dark ? 0xFF1C1C1E : 0xFFFFFFFF;
            textPrimary = dark ? 0xFFF2F2F2 : 0xFF1A1A1A;
            textSecondary = dark ? 0xFF9A9A9A : 0xFF666666;
            textTertiary = dark ? 0xFF6E6E6E : 0xFF999999;
            divider = dark ? 0xFF2C2C2E : 0xFFE8E8E8;
            // The same in both themes: used for the primary sheet button, the selected choice and
            // the enabled preview highlight.
            accent = 0xFF3482FF;
            statusReady = 0xFF2FBF71;
            // Starting colour of every status dot that createNavRow builds.
            statusWarn = 0xFFFF9F0A;
        }

        static Palette of(boolean dark) {
            // A new Palette each call, with nothing cached.
            return new Palette(dark);
        }
    }

    /**
     * PRIMARY_BLUE gives white text on the accent colour; the other style gives primary text on
     * the divider colour.
     */
    enum CapsuleStyle { PRIMARY_BLUE, SECONDARY_GRAY }

    /**
     * The views that buildPageShell builds: root goes to setContentView, and pages add their cards
     * to content.
     */
    static final class PageShell {
        final View root;
        final ScrollView scrollView;
        final LinearLayout content;
        /**
         * The large title scrolls with the content, while the collapsed title sits in the fixed
         * bar; both show the same text.
         */
        final TextView largeTitle;
        final TextView collapsedTitle;

        PageShell(View root, ScrollView scrollView, LinearLayout content, TextView largeTitle,
                  TextView collapsedTitle) {
            this.root = root;
            this.scrollView = scrollView;
            this.content = content;
            this.largeTitle = largeTitle;
            this.collapsedTitle = collapsedTitle;
        }
    }

    static final class ChoiceItem {
        /**
         * A null description means the choice menu shows only the title for this item.
         */
        final String title;
        final String description;

        ChoiceItem(String title) {
            this(title, null);
        }

        ChoiceItem(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }

    /** A small round status light. */
    static final class StatusDot extends View {
        /**
         * One drawable is kept as the background, so setColor recolours it in place.
         */
        private final GradientDrawable shape = new GradientDrawable();

        StatusDot(Context context) {
            super(context);
            // An OVAL fills the view's bounds, so the 8dp by 8dp size that createNavRow gives it
            // draws a circle.
            shape.setShape(GradientDrawable.OVAL);
            setBackground(shape);
        }

        void setColor(int color) {
            shape.setColor(color);
            invalidate();
        }
    }

    /** The row's switch; the row takes the taps and flips it. */
    static final class Toggle extends Switch {
        Toggle(Context context) {
            super(context);
            // The switch does not take clicks or focus, so a caller must flip it from the row's
            // click listener; nothing in this class does that.
            setClickable(false);
            setFocusable(false);
        }

        void setChecked(boolean checked, boolean animate) {
            setChecked(checked);
            // Without animation the thumb jumps straight to its new state; createSwitchRow uses
            // this for the first value.
            if (!animate) jumpDrawablesToCurrentState();
        }
    }

    /**
     * Handles to the built views, so callers can later change the value text, dot colour or
     * chevron, as AboutActivity does.
     */
    static final class NavRowParts {
        final LinearLayout row;
        final TextView title;
        final TextView summary;
        final TextView value;
        final StatusDot statusDot;
        final TextView chevron;

        NavRowParts(LinearLayout row, TextView title, TextView summary, TextView value,
                    StatusDot statusDot, TextView chevron) {
            this.row = row;
            this.title = title;
            this.summary = summary;
            this.value = value;
            this.statusDot = statusDot;
            this.chevron = chevron;
        }
    }

    /**
     * Handles to a switch row's views; the row is the view to listen on and the toggle shows the
     * state.
     */
    static final class SwitchRowParts {
        final LinearLayout row;
        final TextView title;
        final TextView summary;
        final Toggle toggle;

        SwitchRowParts(LinearLayout row, TextView title, TextView summary, Toggle toggle) {
            this.row = row;
            this.title = title;
            this.summary = summary;
            this.toggle = toggle;
        }
    }

    static int dp(Context context, float value) {
        // Rounds to the nearest pixel: 46dp at density 2.75 is 126.5, which Math.round makes 127
        // px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Picks the light or dark theme from the system night mode; call before super.onCreate. */
    static boolean applyTheme(Activity activity) {
        // Only the night bits of uiMode are compared, so an undefined night mode counts as light.
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Both themes have no action bar, so only the bar built by buildPageShell appears at the
        // top.
        activity.setTheme(dark ? android.R.style.Theme_DeviceDefault_NoActionBar
                : android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        return dark;
    }

    static void configureEdgeToEdge(Activity activity, Palette palette) {
        Window window = activity.getWindow();
        // Both system bars and the decor view take the page background, so the page colour runs to
        // the screen edges.
        window.setStatusBarColor(palette.background);
        window.setNavigationBarColor(palette.background);
        window.getDecorView().setBackgroundColor(palette.background);
        // Only the light theme sets the light-bar flags, which ask for dark icons.
        // setSystemUiVisibility replaces the whole flag set, so the dark theme keeps the default
        // icons.
        if (!palette.dark) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    static String resolveAppTitle(Activity activity) {
        // The application's label as the package manager resolves it.
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /** A page with a back row when asked, a large title and a scrolling column of content. */
    static PageShell buildPageShell(Activity activity, Palette palette, String title,
                                    boolean showBack) {
        // Vertical root: the fixed top bar first, then a scroll view that takes the rest of the
        // height.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(palette.background);
        // The root is padded for the system bars, so the bar and content stay clear of them while
        // the window background still fills the edges.
        root.setFitsSystemWindows(true);
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
        if (showBack) {
            // The back glyph finishes the activity when tapped.
            TextView back = text(activity, "‹", 28, palette.textPrimary);
            back.setContentDescription("返回");
            back.setPadding(dp(activity, 8), 0, dp(activity, 16), 0);
            back.setOnClickListener(v -> activity.finish());
            bar.addView(back);
        }
        TextView collapsedTitle = text(activity, title, 17, palette.textPrimary);
        bar.addView(collapsedTitle);
        // The bar spans the width and is 52dp tall.
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(activity, 52)));
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // The content has 16dp on each side and 24dp at the bottom, with nothing on top because
        // the large title brings its own padding.
        content.setPadding(dp(activity, 16), 0, dp(activity, 16), dp(activity, 24));
        TextView largeTitle = text(activity, title, 30, palette.textPrimary);
        largeTitle.setPadding(dp(activity, 8), dp(activity, 8), 0, dp(activity, 8));
        content.addView(largeTitle);
        scroll.addView(content);
        // A height of 0 with weight 1 makes the scroll view fill all the space below the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return new PageShell(root, scroll, content, largeTitle, collapsedTitle);
    }

    static TextView createSmallTitle(Context context, Palette palette, String text, int topDp) {
        TextView view = text(context, text, 13, palette.textSecondary);
        // The top padding is topDp plus 8, so topDp 16 gives 24dp above the caption.
        view.setPadding(dp(context, 12), dp(context, topDp + 8), 0, dp(context, 8));
        return view;
    }

    static LinearLayout createGroupCard(Context context, Palette palette, int topMarginDp) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // A card with 16dp round corners in the card colour, full width and wrapping its rows.
        card.setBackground(rounded(palette.card, dp(context, 16)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(context, topMarginDp);
        // The params are set on the card itself, so a caller's addView without params keeps the
        // top margin.
        card.setLayoutParams(params);
        return card;
    }

    static View createInsetDivider(Context context, Palette palette) {
        View divider = new View(context);
        divider.setBackgroundColor(palette.divider);
        // One pixel tall, not one dp, and inset 16dp each side to line up with the row padding.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 1);
        params.leftMargin = dp(context, 16);
        params.rightMargin = dp(context, 16);
        divider.setLayoutParams(params);
        return divider;
    }

    static TextView createFooter(Context context, Palette palette, String text) {
        TextView footer = text(context, text, 12, palette.textTertiary);
        // Tertiary-coloured small text, padded 12dp on the sides, 16dp above and 8dp below.
        footer.setPadding(dp(context, 12), dp(context, 16), dp(context, 12), dp(context, 8));
        return footer;
    }

    /** A row that opens something: title, optional subtitle, value text and chevron. */
    static NavRowParts createNavRow(Context context, Palette palette, String title, String subtitle,
                                    String value, boolean withStatusDot, boolean first,
                                    boolean last) {
        // Children in order: the weighted title column, the status dot, the value text and the
        // chevron, so the end views keep their width and the title column takes what is left.
        LinearLayout row = baseRow(context, first, last);
        TextView[] texts = addTitleAndSummary(context, palette, row, title, subtitle);
        TextView titleView = texts[0];
        TextView summary = texts[1];
        StatusDot dot = new StatusDot(context);
        dot.setColor(palette.statusWarn);
        // The dot is always created but stays GONE unless asked for, so callers can show it later
        // through NavRowParts.
        dot.setVisibility(withStatusDot ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams dotParams =
                new LinearLayout.LayoutParams(dp(context, 8), dp(context, 8));
        dotParams.leftMargin = dp(context, 8);
        row.addView(dot, dotParams);
        TextView valueView = text(context, value, 14, palette.textSecondary);
        valueView.setPadding(dp(context, 6), 0, 0, 0);
        // A null value hides the value view, and the row shows only its title and chevron.
        valueView.setVisibility(value == null ? View.GONE : View.VISIBLE);
        row.addView(valueView);
        TextView chevron = text(context, "›", 20, palette.textTertiary);
        chevron.setPadding(dp(context, 6), 0, 0, 0);
        row.addView(chevron);
        return new NavRowParts(row, titleView, summary, valueView, dot, chevron);
    }

    /** A nav row whose chevron reads as a dropdown. */
    static NavRowParts createDropdownRow(Context context, Palette palette, String title,
                                         String subtitle, String value, boolean first,
                                         boolean last) {
        // The same as a nav row without a status dot, with the chevron glyph swapped for a down
        // mark.
        NavRowParts parts = createNavRow(context, palette, title, subtitle, value, false, first,
                last);
        parts.chevron.setText("⌄");
        return parts;
    }

    static SwitchRowParts createSwitchRow(Context context, Palette palette, String title,
                                          String subtitle, boolean checked, boolean first,
                                          boolean last) {
        // A base row with the title column and a toggle at the end, set to its first state without
        // animation.
        LinearLayout row = baseRow(context, first, last);
        TextView[] texts = addTitleAndSummary(context, palette, row, title, subtitle);
        TextView titleView = texts[0];
        TextView summary = texts[1];
        Toggle toggle = new Toggle(context);
        toggle.setChecked(checked, false);
        row.addView(toggle);
        return new SwitchRowParts(row, titleView, summary, toggle);
    }

    static TextView createSheetButton(Context context, Palette palette, String text,
                                      CapsuleStyle style) {
        boolean primary = style == CapsuleStyle.PRIMARY_BLUE;
        TextView button = text(context, text, 16, primary ? Color.WHITE : palette.textPrimary);
        button.setGravity(Gravity.CENTER);
        // The 23dp corner radius makes a 46dp-tall button a full pill.
        button.setBackground(rounded(primary ? palette.accent : palette.divider,
                dp(context, 23)));
        return button;
    }

    static LinearLayout createDialogCard(Context context, Palette palette) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // The same card colour as group cards, with larger 24dp corners for dialogs.
        card.setBackground(rounded(palette.card, dp(context, 24)));
        return card;
    }

    static Dialog createBottomSheetDialog(Context context, Palette palette) {
        Dialog dialog = new Dialog(context);
        // A plain Dialog with its title feature removed, so only the content set later shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /** Sets the sheet as the dialog's content, pinned to the bottom at full width. */
    static void attachBottomSheetContent(Activity activity, Dialog dialog, View content) {
        FrameLayout frame = new FrameLayout(activity);
        int margin = dp(activity, 12);
        // The 12dp frame padding keeps the sheet off the screen edges.
        frame.setPadding(margin, margin, margin, margin);
        frame.addView(content, new FrameLayout.LayoutParams(-1, -2));
        dialog.setContentView(frame);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the card's own rounded drawable visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full width, wrapped height and bottom gravity put the sheet at the bottom of the
            // screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    static void showConfirmDialog(Activity activity, Palette palette, String title, String message,
                                  String confirmText, boolean cancelable, Runnable onConfirm) {
        // A platform AlertDialog: the negative button only dismisses, the positive one runs
        // onConfirm, and cancelable controls whether back or an outside tap can close it.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton("取消", null)
                .setPositiveButton(confirmText, (d, w) -> onConfirm.run())
                .show();
    }

    /** A single-choice list; the picked position goes to onPick. */
    static void showChoiceMenu(Activity activity, Palette palette, View anchor,
                               List<ChoiceItem> items, int selected, IntConsumer onPick) {
        Dialog dialog = createBottomSheetDialog(activity, palette);
        LinearLayout card = createDialogCard(activity, palette);
        card.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        for (int i = 0; i < items.size(); i++) {
            ChoiceItem item = items.get(i);
            // The loop variable is reassigned each pass, so the click lambda captures this copy
            // instead.
            int position = i;
            LinearLayout row = baseRow(activity, i == 0, i == items.size() - 1);
            // The base row is switched to vertical with start gravity, so the description sits
            // under the title.
            row.setOrientation(LinearLayout.VERTICAL);
            row.setGravity(Gravity.START);
            // Only the row at the selected index is tinted; an index outside the list, such as -1,
            // tints none.
            int color = i == selected ? palette.accent : palette.textPrimary;
            row.addView(text(activity, item.title, 16, color));
            if (item.description != null) {
                row.addView(text(activity, item.description, 13, palette.textSecondary));
            }
            row.setOnClickListener(v -> {
                // The sheet closes before onPick runs.
                dialog.dismiss();
                onPick.accept(position);
            });
            card.addView(row);
        }
        attachBottomSheetContent(activity, dialog, card);
        dialog.show();
    }

    /** Sends set_config with these values; the reply, or null when the save failed. */
    static Bundle callSetConfig(Context context, Bundle values) {
        try {
            Bundle reply = context.getContentResolver().call(PROVIDER, "set_config", null, values);
            // A save counts only when the reply carries status "0"; a null reply, any other status
            // or a RuntimeException all give null.
            return reply != null && "0".equals(reply.getString("status")) ? reply : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Saves off the main thread (on the executor, or a new thread with this name) and answers on
     * the main thread: onSaved with the provider's config, or onFailed after a toast.
     */
    static void saveConfigAsync(Activity activity, Executor executor, String threadName,
                                Bundle values, Consumer<Bundle> onSaved, Runnable onFailed,
                                String failureMessage) {
        // The provider call runs on the worker, and the outcome is handed back to the main thread.
        Runnable task = () -> {
            Bundle reply = callSetConfig(activity, values);
            activity.runOnUiThread(() -> {
                // Neither callback runs once the activity is finishing or destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (reply != null) {
                    onSaved.accept(reply);
                } else {
                    Toast.makeText(activity, failureMessage, Toast.LENGTH_SHORT).show();
                    // onFailed may be null; the toast is shown either way.
                    if (onFailed != null) onFailed.run();
                }
            });
        };
        if (executor != null) {
            executor.execute(task);
        } else {
            // With no executor, each save gets a new thread named threadName.
            new Thread(task, threadName).start();
        }
    }

    /** Shows a path on one line, cut in the middle when it is too long. */
    static void setPathText(TextView view, String path) {
        // Single line with middle ellipsis, so both the start and the end of a long path stay
        // visible.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        view.setText(path);
    }

    static View createPreviewWrapper(Context context, View preview) {
        FrameLayout wrapper = new FrameLayout(context);
        int pad = dp(context, 16);
        // 16dp padding on top and both sides, but only half of it at the bottom; the preview fills
        // the width at 96dp tall.
        wrapper.setPadding(pad, pad, pad, pad / 2);
        wrapper.addView(preview, new FrameLayout.LayoutParams(-1, dp(context, 96)));
        return wrapper;
    }

    /**
     * A feature preview: a notification card sketch whose highlight shows whether the feature is
     * on, and whose accent follows the glow style.
     */
    static class PreviewView extends View {
        private final Palette palette;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private boolean enabled;
        /**
         * Chooses the highlight colour only while the feature is enabled.
         */
        private boolean xiaoAi;

        PreviewView(Context context, Palette palette) {
            super(context);
            this.palette = palette;
        }

        void setFeatureEnabled(boolean enabled) {
            this.enabled = enabled;
            invalidate();
        }

        void setGlowStyle(boolean xiaoAi, boolean playDemo) {
            // Records the style and redraws.
            this.xiaoAi = xiaoAi;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws three round rectangles: the full card in the divider colour, a highlight bar
            // and a grey line. At density 1 on a 300 px wide view, the highlight runs from (12,12)
            // to (180,22) and the line from (12,32) to (288,42).
            float radius = dp(getContext(), 12);
            paint.setColor(palette.divider);
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(bounds, radius, radius, paint);
            // Disabled draws the tertiary colour; enabled draws either the accent or the fixed
            // colour chosen by the xiaoAi flag.
            paint.setColor(enabled ? (xiaoAi ? 0xFF8A5CFF : palette.accent) : palette.textTertiary);
            float inset = dp(getContext(), 12);
            float line = dp(getContext(), 10);
            bounds.set(inset, inset, getWidth() * 0.6f, inset + line);
            canvas.drawRoundRect(bounds, line / 2, line / 2, paint);
            paint.setColor(palette.textTertiary);
            bounds.set(inset, inset + 2 * line, getWidth() - inset, inset + 3 * line);
            canvas.drawRoundRect(bounds, line / 2, line / 2, paint);
        }
    }

    /**
     * Like each preview subclass below, it forwards the flag to setFeatureEnabled and shares the
     * base drawing.
     */
    static final class SummaryPreviewView extends PreviewView {
        SummaryPreviewView(Context context, Palette palette) {
            super(context, palette);
        }

        void setSummaryEnabled(boolean enabled, boolean animate) {
            setFeatureEnabled(enabled);
        }
    }

    static final class RecapPreviewView extends PreviewView {
        RecapPreviewView(Context context, Palette palette) {
            super(context, palette);
        }

        void setRecapEnabled(boolean enabled, boolean animate) {
            setFeatureEnabled(enabled);
        }
    }

    static final class PriorityPreviewView extends PreviewView {
        PriorityPreviewView(Context context, Palette palette) {
            super(context, palette);
        }

        void setPriorityEnabled(boolean enabled, boolean animate) {
            setFeatureEnabled(enabled);
        }
    }

    static final class PromotionPreviewView extends PreviewView {
        PromotionPreviewView(Context context, Palette palette) {
            super(context, palette);
        }

        void setPromotionEnabled(boolean enabled, boolean animate) {
            setFeatureEnabled(enabled);
        }
    }

    static final class ReducePreviewView extends PreviewView {
        ReducePreviewView(Context context, Palette palette) {
            super(context, palette);
        }

        void setReduceEnabled(boolean enabled, boolean animate) {
            setFeatureEnabled(enabled);
        }
    }

    private static TextView text(Context context, String text, float sizeSp, int color) {
        // A TextView with its size in sp and a colour; a null text shows empty.
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    /** The row's title and optional subtitle, stacked in the space left of its end views. */
    private static TextView[] addTitleAndSummary(Context context, Palette palette, LinearLayout row,
                                                 String title, String subtitle) {
        // The column has a width of 0 and weight 1, so it takes only the width the views added
        // after it leave.
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = text(context, title, 16, palette.textPrimary);
        TextView summary = text(context, subtitle, 13, palette.textSecondary);
        // The summary view is always created and only hidden when there is no subtitle, so callers
        // can fill it later.
        summary.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        texts.addView(titleView);
        texts.addView(summary);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        return new TextView[]{titleView, summary};
    }

    private static LinearLayout baseRow(Context context, boolean first, boolean last) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Every row is at least 56dp tall. The first and last rows get 14dp vertical padding at
        // their outer edge and 12dp elsewhere.
        row.setMinimumHeight(dp(context, 56));
        row.setPadding(dp(context, 16), dp(context, first ? 14 : 12), dp(context, 16),
                dp(context, last ? 14 : 12));
        // Every row starts clickable; rows without an action, such as the about page's name row,
        // turn this off.
        row.setClickable(true);
        return row;
    }

    private static GradientDrawable rounded(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // A solid fill with one radius on all four corners.
        shape.setCornerRadius(radius);
        return shape;
    }

    /**
     * Writes into {@code out} a rounded rectangle whose corners are continuous-curvature
     * (squircle) arcs: the top two with {@code topRadius}, the bottom two with {@code botRadius},
     * each limited to half the shorter side.
     */
    static void buildSquirclePath(RectF bounds, float topRadius, float botRadius, Path out) {
        // The path is cleared first, so a Path reused across draws holds only this shape.
        out.reset();
        // Radii are clamped to the range from 0 to half the shorter side. For 200 by 100 bounds,
        // top 40 and bottom 80 become 40 and 50.
        float limit = Math.min(bounds.width(), bounds.height()) / 2f;
        float top = Math.max(0f, Math.min(topRadius, limit));
        float bot = Math.max(0f, Math.min(botRadius, limit));
        // Each corner starts 1.28 radii from the vertex and bends through two cubic controls,
        // which gives the smoother shoulder of a squircle than a circular arc.
        float topRun = Math.min(top * 1.28f, bounds.width() / 2f);
        // The runs are also capped at half the width so opposite corners cannot cross. In the
        // example the top run is 51.2 and the bottom run is 64.
        float botRun = Math.min(bot * 1.28f, bounds.width() / 2f);
        float l = bounds.left, t = bounds.top, r = bounds.right, b = bounds.bottom;
        // The path starts on the top edge just past the top-left corner's run and goes clockwise.
        out.moveTo(l + topRun, t);
        out.lineTo(r - topRun, t);
        // Each curve's controls sit 0.36 radius from the corner along both edges. Its end on the
        // side edge is capped at half the height, so in the example the right edge between the
        // corners has zero length.
        out.cubicTo(r - top * 0.36f, t, r, t + top * 0.36f, r, t + Math.min(topRun, bounds.height() / 2f));
        out.lineTo(r, b - Math.min(botRun, bounds.height() / 2f));
        out.cubicTo(r, b - bot * 0.36f, r - bot * 0.36f, b, r - botRun, b);
        out.lineTo(l + botRun, b);
        out.cubicTo(l + bot * 0.36f, b, l, b - bot * 0.36f, l, b - Math.min(botRun, bounds.height() / 2f));
        out.lineTo(l, t + Math.min(topRun, bounds.height() / 2f));
        // The last curve returns to the starting point before close.
        out.cubicTo(l, t + top * 0.36f, l + top * 0.36f, t, l + topRun, t);
        out.close();
    }
}
