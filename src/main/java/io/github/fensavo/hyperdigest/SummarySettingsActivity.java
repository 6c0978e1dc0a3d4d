/*
 * Shows the summarization settings page, one switch and three dropdown rows, and keeps them in
 * step with a configuration held behind a content provider. The rows are first built from the
 * field defaults; loadConfig then reads the stored configuration on a worker thread and applies it
 * on the UI thread. Each user change sends a one-key Bundle through saveConfig, and the returned
 * Bundle, not the local choice, is written back into all four fields and row labels by
 * applyConfig. Dropdown handlers never set their field themselves, so a failed save leaves the
 * shown value unchanged.
 */
package io.github.fensavo.hyperdigest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.List;

/**
 * Notification summarization settings; every change is saved immediately.
 */
public final class SummarySettingsActivity extends Activity {
    /**
     * Allowed wait times in seconds; index i matches the i-th label built in showWaitMenu, so both
     * lists must keep the same length and order.
     */
    private static final int[] WAIT_OPTIONS = {0, 5, 15, 30, 60};
    /**
     * Allowed pending-notification counts, indexed in step with the labels in showThresholdMenu.
     */
    private static final int[] THRESHOLD_OPTIONS = {1, 2, 3, 5};
    /**
     * Allowed minimum lengths, indexed in step with the labels in showMinLengthMenu; 0 is the
     * no-limit entry.
     */
    private static final int[] MIN_LENGTH_OPTIONS = {0, 10, 15, 30, 50};

    private HyperSettingsUi.Palette mPalette;
    private HyperSettingsUi.SwitchRowParts mScreenOnRow;
    private HyperSettingsUi.NavRowParts mWaitRow;
    private HyperSettingsUi.NavRowParts mThresholdRow;
    private HyperSettingsUi.NavRowParts mMinLengthRow;
    /**
     * Initial values match the fallbacks in applyConfig, so the rows show the same thing whether
     * or not the stored configuration ever arrives.
     */
    private boolean mScreenOn = true;
    /**
     * Set while a screen-on save is in flight; both save callbacks clear it, and the click handler
     * ignores taps until then.
     */
    private boolean mScreenOnBusy;
    private int mWaitSeconds = Config.DEFAULT_WAIT_SECONDS;
    private int mThreshold = Config.DEFAULT_NOTIFICATION_THRESHOLD;
    private int mMinLength = Config.DEFAULT_MIN_LENGTH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs ahead of super.onCreate; its result picks the dark or light palette used by every
        // row built below.
        boolean isDarkTheme = HyperSettingsUi.applyTheme(this);
        super.onCreate(savedInstanceState);
        mPalette = HyperSettingsUi.Palette.of(isDarkTheme);
        HyperSettingsUi.configureEdgeToEdge(this, mPalette);
        // Views must exist before loadConfig, whose result is written into the row views;
        // applyConfig also null-checks them.
        setContentView(buildContentView());
        loadConfig();
    }

    private View buildContentView() {
        HyperSettingsUi.PageShell page = HyperSettingsUi.buildPageShell(
                this,
                mPalette,
                "摘要设置",
                true);
        LinearLayout root = page.content;

        root.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "触发时机", 4));
        LinearLayout triggerCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);

        mScreenOnRow = HyperSettingsUi.createSwitchRow(
                this,
                mPalette,
                "亮屏时生成摘要",
                "关闭后仅在息屏时生成摘要，亮屏期间保持原文。",
                mScreenOn,
                true,
                false);
        // The switch flips optimistically: next is the inverse of what the toggle shows now, and
        // it is drawn at once. If the toggle shows on, next is false and the row shows off; if the
        // save fails, the error callback sets it back to on.
        mScreenOnRow.row.setOnClickListener(v -> {
            if (mScreenOnBusy) {
                return;
            }
            boolean next = !mScreenOnRow.toggle.isChecked();
            v.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
            mScreenOnRow.toggle.setChecked(next, true);
            mScreenOnBusy = true;
            // The row stays unclickable until one of the two callbacks below runs, so a second tap
            // cannot send a competing save.
            mScreenOnRow.row.setClickable(false);
            Bundle update = new Bundle();
            update.putBoolean("summarize_screen_on", next);
            saveConfig(update,
                    () -> {
                        // By this point saveConfig has already applied the returned state, so the
                        // toggle shows what the provider stored.
                        mScreenOnBusy = false;
                        mScreenOnRow.row.setClickable(true);
                    },
                    () -> {
                        mScreenOnRow.toggle.setChecked(!next, true);
                        mScreenOnBusy = false;
                        mScreenOnRow.row.setClickable(true);
                    });
        });
        triggerCard.addView(mScreenOnRow.row);
        triggerCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        mWaitRow = HyperSettingsUi.createDropdownRow(
                this,
                mPalette,
                "合并等待时间",
                "收到通知后延迟汇总，减少短时间内重复推理。",
                formatWait(mWaitSeconds),
                false,
                false);
        mWaitRow.row.setOnClickListener(v -> showWaitMenu());
        triggerCard.addView(mWaitRow.row);
        triggerCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        mThresholdRow = HyperSettingsUi.createDropdownRow(
                this,
                mPalette,
                "最小触发数量",
                "待处理通知达到设定数量后再启动调度。",
                formatThreshold(mThreshold),
                false,
                true);
        mThresholdRow.row.setOnClickListener(v -> showThresholdMenu());
        triggerCard.addView(mThresholdRow.row);

        root.addView(triggerCard);
        root.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "内容门槛", 18));
        LinearLayout contentCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        mMinLengthRow = HyperSettingsUi.createDropdownRow(
                this,
                mPalette,
                "最小字数门槛",
                "普通折叠通知总正文超过此字数才生成摘要，重要通知不受限制。",
                formatMinLength(mMinLength),
                true,
                true);
        mMinLengthRow.row.setOnClickListener(v -> showMinLengthMenu());
        contentCard.addView(mMinLengthRow.row);
        root.addView(contentCard);

        root.addView(HyperSettingsUi.createFooter(this, mPalette, "修改后会立即同步至系统通知服务，无需重启设备。"));
        return page.root;
    }

    private void showWaitMenu() {
        if (mWaitRow == null) {
            return;
        }
        List<HyperSettingsUi.ChoiceItem> choices = Arrays.asList(
                new HyperSettingsUi.ChoiceItem("立即触发（0 秒）"),
                new HyperSettingsUi.ChoiceItem("5 秒"),
                new HyperSettingsUi.ChoiceItem("15 秒"),
                new HyperSettingsUi.ChoiceItem("30 秒"),
                new HyperSettingsUi.ChoiceItem("60 秒"));
        // If the stored value is not one of the options, for example 10 seconds, indexOf returns
        // -1 and that is passed as the selection.
        int selected = indexOf(WAIT_OPTIONS, mWaitSeconds);
        HyperSettingsUi.showChoiceMenu(this, mPalette, mWaitRow.row, choices, selected,
                index -> {
                    int value = WAIT_OPTIONS[index];
                    // Picking the value already in effect sends nothing.
                    if (value == mWaitSeconds) {
                        return;
                    }
                    Bundle update = new Bundle();
                    update.putInt("wait_seconds", value);
                    // No callbacks: the field and row text change only when the returned state is
                    // applied on success.
                    saveConfig(update, null, null);
                });
    }

    private void showThresholdMenu() {
        if (mThresholdRow == null) {
            return;
        }
        List<HyperSettingsUi.ChoiceItem> choices = Arrays.asList(
                new HyperSettingsUi.ChoiceItem("1 条（默认）"),
                new HyperSettingsUi.ChoiceItem("2 条"),
                new HyperSettingsUi.ChoiceItem("3 条"),
                new HyperSettingsUi.ChoiceItem("5 条"));
        int selected = indexOf(THRESHOLD_OPTIONS, mThreshold);
        HyperSettingsUi.showChoiceMenu(this, mPalette, mThresholdRow.row, choices, selected,
                index -> {
                    int value = THRESHOLD_OPTIONS[index];
                    if (value == mThreshold) {
                        return;
                    }
                    Bundle update = new Bundle();
                    update.putInt("notification_threshold", value);
                    saveConfig(update, null, null);
                });
    }

    private void showMinLengthMenu() {
        if (mMinLengthRow == null) {
            return;
        }
        List<HyperSettingsUi.ChoiceItem> choices = Arrays.asList(
                new HyperSettingsUi.ChoiceItem("不限制（0 字）"),
                new HyperSettingsUi.ChoiceItem("10 字"),
                new HyperSettingsUi.ChoiceItem("15 字（默认）"),
                new HyperSettingsUi.ChoiceItem("30 字"),
                new HyperSettingsUi.ChoiceItem("50 字"));
        int selected = indexOf(MIN_LENGTH_OPTIONS, mMinLength);
        HyperSettingsUi.showChoiceMenu(this, mPalette, mMinLengthRow.row, choices, selected,
                index -> {
                    int value = MIN_LENGTH_OPTIONS[index];
                    if (value == mMinLength) {
                        return;
                    }
                    Bundle update = new Bundle();
                    update.putInt("min_length", value);
                    saveConfig(update, null, null);
                });
    }

    private void loadConfig() {
        // The provider call runs off the UI thread, and its result is handed back through
        // runOnUiThread.
        new Thread(() -> {
            Bundle state = null;
            try {
                state = getContentResolver().call(HyperSettingsUi.PROVIDER, "get_config", null, null);
            } catch (RuntimeException ignored) {
                // Keep the defaults when the provider is unavailable.
            }
            Bundle finalState = state;
            runOnUiThread(() -> {
                // The activity may have finished while the call ran; in that case, or when no
                // Bundle came back, nothing is touched. animate is false so the first load does
                // not play toggle animations.
                if (!isFinishing() && !isDestroyed() && finalState != null) {
                    applyConfig(finalState, false);
                }
            });
        }, "LocalAiNotif-summary-load").start();
    }

    /**
     * Wraps the shared async save. On success the returned Bundle is applied with animation before
     * the caller's onSuccess runs. onError is passed straight through and may be null, as the
     * dropdown menus pass it.
     */
    private void saveConfig(Bundle update, Runnable onSuccess, Runnable onError) {
        HyperSettingsUi.saveConfigAsync(
                this,
                null,
                "LocalAiNotif-summary-save",
                update,
                result -> {
                    applyConfig(result, true);
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                },
                onError,
                "无法保存摘要设置");
    }

    /**
     * Rewrites all four settings from the Bundle, so a partial reply still resets every field. A
     * missing key falls back to the same default as the field initializers; for example, a Bundle
     * with no min_length key gives 15. Each row is null-checked, so this is harmless if called
     * before buildContentView.
     */
    private void applyConfig(Bundle state, boolean animate) {
        mScreenOn = state.getBoolean("summarize_screen_on", true);
        mWaitSeconds = state.getInt("wait_seconds", Config.DEFAULT_WAIT_SECONDS);
        mThreshold = state.getInt("notification_threshold", Config.DEFAULT_NOTIFICATION_THRESHOLD);
        mMinLength = state.getInt("min_length", Config.DEFAULT_MIN_LENGTH);
        if (mScreenOnRow != null) {
            mScreenOnRow.toggle.setChecked(mScreenOn, animate);
        }
        if (mWaitRow != null) {
            mWaitRow.value.setText(formatWait(mWaitSeconds));
        }
        if (mThresholdRow != null) {
            mThresholdRow.value.setText(formatThreshold(mThreshold));
        }
        if (mMinLengthRow != null) {
            mMinLengthRow.value.setText(formatMinLength(mMinLength));
        }
    }

    /**
     * Linear scan returning the first matching index, or -1 when the value is absent.
     */
    private static int indexOf(int[] values, int target) {
        for (int index = 0; index < values.length; index++) {
            if (values[index] == target) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Zero or negative shows the immediate-trigger label; 30 becomes "30 秒".
     */
    private static String formatWait(int seconds) {
        return seconds <= 0 ? "立即触发" : seconds + " 秒";
    }

    /**
     * No special case, unlike the other two formatters; the default marker shown in the menu label
     * is not added here.
     */
    private static String formatThreshold(int count) {
        return count + " 条";
    }

    /**
     * Zero or negative shows the no-limit label; 50 becomes "50 字".
     */
    private static String formatMinLength(int length) {
        return length <= 0 ? "不限制" : length + " 字";
    }
}
