/*
 * Renders the app's settings page and keeps it in step with configuration held by a content
 * provider. Rows are first built from saved instance state or defaults, then
 * refreshConfigFromProvider calls "get_config" on the single-thread OPTION_IO executor and
 * applyConfigBundle repaints every row on the main thread. A tap changes the row's visuals at
 * once, marks that row busy or unclickable, and saves through HyperSettingsUi.saveConfigAsync. A
 * successful save applies the bundle the save returns; a failed one restores the previous visuals.
 * Two broadcast receivers and the download-manager listener are live only between onStart and
 * onStop, and they trigger refreshes or direct updates. The volume-panel shortcut is a separate
 * ordered-broadcast exchange guarded by a sequence number and a 10-second timeout.
 */
package io.github.fensavo.hyperdigest;

import android.app.Activity;
import android.app.BroadcastOptions;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Implements ModelDownloadManager.Listener so that download progress can redraw the model row. The
 * listener is added in onStart and removed in onStop, so no callbacks arrive while the activity is
 * stopped.
 */
public final class MainActivity extends Activity implements ModelDownloadManager.Listener {
    private static final String SYSTEM_SETTINGS_TITLE = "端侧AI通知总结";
    /**
     * Keys for the instance-state Bundle, read back in onCreate. Several other state keys are
     * written as literals ("promotion_filter", "notification_recap", "inference_engine",
     * "reduce_filter_icons", ...). Those are the same strings used as provider preference names.
     */
    private static final String STATE_PRIORITY_ENABLED = "state_priority_enabled";
    private static final String STATE_REDUCE_ENABLED = "state_reduce_enabled";
    private static final String STATE_REDUCE_LOCK_ONLY = "state_reduce_lock_only";
    private static final String STATE_ALWAYS_LOAD_MODEL = "state_always_load_model";
    private static final String STATE_GROUP_SUMMARY = "state_group_summary";
    private static final String STATE_GLOW_STYLE = "state_glow_style";
    private static final String STATE_RECAP_SCREEN_ON = "state_recap_screen_on";
    private static final String STATE_RECAP_MIN_LENGTH = "state_recap_min_length";
    /**
     * Static and shared by every instance of this activity. It has one thread, so the provider
     * reads that refreshConfigFromProvider submits run one at a time, in submission order. It is
     * also the executor handed to every saveConfigAsync call.
     */
    private static final Executor OPTION_IO = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper. Volume-request timeouts are posted here, and the ordered
     * broadcast's final result receiver is delivered on it. As a result, every piece of state
     * touched by that exchange is only changed on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private HyperSettingsUi.Palette mPalette;
    private HyperSettingsUi.PageShell mPage;
    private HyperSettingsUi.PriorityPreviewView mPriorityPreview;
    private HyperSettingsUi.ReducePreviewView mReducePreview;
    private HyperSettingsUi.NavRowParts mSummaryAdvancedRow;
    private HyperSettingsUi.SummaryPreviewView mSummaryPreview;
    private HyperSettingsUi.SwitchRowParts mPriorityRow;
    private HyperSettingsUi.SwitchRowParts mSummaryRow;
    private HyperSettingsUi.RecapPreviewView mRecapPreview;
    private HyperSettingsUi.SwitchRowParts mRecapRow;
    private HyperSettingsUi.SwitchRowParts mRecapScreenOnRow;
    private HyperSettingsUi.NavRowParts mRecapMinLengthRow;
    private HyperSettingsUi.SwitchRowParts mReduceRow;
    private HyperSettingsUi.SwitchRowParts mReduceLockOnlyRow;
    private HyperSettingsUi.SwitchRowParts mAlwaysLoadRow;
    private HyperSettingsUi.SwitchRowParts mPromotionRow;
    private HyperSettingsUi.PromotionPreviewView mPromotionPreview;
    private HyperSettingsUi.NavRowParts mBackendRow;
    private HyperSettingsUi.NavRowParts mMnnBackendRow;
    private HyperSettingsUi.NavRowParts mModelRow;
    /**
     * The busy flags are true while that row's save is in flight. Click handlers ignore taps while
     * busy. applyConfigBundle skips that row, so a refresh arriving mid-save does not overwrite
     * the optimistic state with the old stored value.
     */
    private boolean mPriorityBusy;
    private boolean mSummaryBusy;
    private boolean mRecapBusy;
    private boolean mRecapMinLengthBusy;
    private boolean mReduceBusy;
    private boolean mAlwaysLoadBusy;
    private boolean mBackendBusy;
    private boolean mMnnBackendBusy;
    private View mMnnBackendDivider;
    private HyperSettingsUi.SwitchRowParts mReduceIconsRow;
    private HyperSettingsUi.SwitchRowParts mReduceSoundsRow;
    private HyperSettingsUi.SwitchRowParts mReduceVolumeRow;
    private boolean mReduceVolumeBusy;
    private HyperSettingsUi.NavRowParts mReduceTileRow;
    /**
     * Holds the most recent bundle from the provider or from a save result. It is null until the
     * first one arrives. The render methods read it with null checks and treat a missing bundle as
     * "not ready / not loaded".
     */
    private Bundle mLastConfig;
    /**
     * Updated only when a provider read succeeded. renderModelEntry shows its byte count only when
     * its path matches the current model path.
     */
    private ModelCatalog.ActiveSize mActiveSize;
    /**
     * These initial values match the defaults onCreate uses when there is no saved state: "auto",
     * 80, "mnn" and "fusion".
     */
    private String mMnnBackend = "auto";
    private int mRecapMinLength = Config.DEFAULT_RECAP_MIN_LENGTH;
    private ModelDownloadManager mDownloadManager;
    /**
     * These flags make registration idempotent across onStart/onStop pairs. As a result,
     * unregisterReceiver is only called for a receiver that is actually registered; unregistering
     * an unknown receiver throws IllegalArgumentException.
     */
    private boolean mEngineReceiverRegistered;
    private boolean mReduceReceiverRegistered;
    private String mInferenceEngine = "mnn";
    private HyperSettingsUi.NavRowParts mGlowStyleRow;
    private boolean mGlowStyleBusy;
    private String mGlowStyle = "fusion";

    /**
     * Ignores the intent's extras entirely. Any engine-state broadcast simply triggers a full
     * provider refresh, which re-renders the model, backend and always-load rows.
     */
    private final BroadcastReceiver mEngineStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast may still be delivered while the activity is finishing. The guard keeps
            // it from touching views or starting a refresh then.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            refreshConfigFromProvider();
        }
    };
    /**
     * Applies the state carried in the broadcast's extras directly, without a provider round trip.
     * A missing "active" or "lock_screen_only" extra reads as false.
     */
    private final BroadcastReceiver mReduceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            boolean active = intent.getBooleanExtra("active", false);
            boolean lockScreenOnly = intent.getBooleanExtra("lock_screen_only", false);
            // Skipped while this page's own reduce save is pending, so the broadcast cannot fight
            // the toggle the user just flipped.
            if (!mReduceBusy) {
                setReduceVisual(active, true);
            }
            // The lock-only row has no busy flag. saveSwitchOption makes the row unclickable
            // during its save, so clickability stands in for "no save pending".
            if (mReduceLockOnlyRow != null && mReduceLockOnlyRow.row.isClickable()) {
                mReduceLockOnlyRow.toggle.setChecked(lockScreenOnly, true);
            }
            // Touches the toggle only when the extra is present. A broadcast without it would
            // otherwise reset the toggle to the default of true.
            if (mReduceVolumeRow != null
                    && !mReduceVolumeBusy
                    && intent.hasExtra("reduce_volume_shortcut")) {
                mReduceVolumeRow.toggle.setChecked(
                        intent.getBooleanExtra("reduce_volume_shortcut", true), true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that whatever theme it applies is in place before the
        // window is set up. Its boolean result selects the dark or light palette used by every row
        // built below.
        boolean dark = HyperSettingsUi.applyTheme(this);
        super.onCreate(savedInstanceState);
        DiagnosticLog.initProcess("app");
        DiagnosticLog.enableFileSink(this, "app.log");
        mPalette = HyperSettingsUi.Palette.of(dark);
        HyperSettingsUi.configureEdgeToEdge(this, mPalette);
        // Restores each switch from saved state. On a fresh launch (null bundle), priority, group
        // summary, always-load, recap-while-screen-on and volume shortcut start true; the rest
        // start false. These are placeholders until the provider refresh at the end of onCreate
        // replaces them.
        boolean promotionFilter = savedInstanceState != null
                && savedInstanceState.getBoolean("promotion_filter", false);
        mDownloadManager = ModelDownloadManager.getInstance(this);
        boolean priorityEnabled = savedInstanceState == null
                || savedInstanceState.getBoolean(STATE_PRIORITY_ENABLED, true);
        boolean groupSummary = savedInstanceState == null
                || savedInstanceState.getBoolean(STATE_GROUP_SUMMARY, true);
        boolean reduceEnabled = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_REDUCE_ENABLED, false);
        boolean reduceLockOnly = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_REDUCE_LOCK_ONLY, false);
        boolean alwaysLoadModel = savedInstanceState == null
                || savedInstanceState.getBoolean(STATE_ALWAYS_LOAD_MODEL, true);
        boolean recapEnabled = savedInstanceState != null
                && savedInstanceState.getBoolean("notification_recap", false);
        boolean recapScreenOn = savedInstanceState == null
                || savedInstanceState.getBoolean(STATE_RECAP_SCREEN_ON, true);
        // Saved values pass through the Config sanitizers, so an out-of-range int or an unknown
        // engine or glow string is normalised before any row displays it.
        mRecapMinLength = savedInstanceState == null
                ? Config.DEFAULT_RECAP_MIN_LENGTH
                : Config.sanitizeRecapMinLength(savedInstanceState.getInt(STATE_RECAP_MIN_LENGTH, Config.DEFAULT_RECAP_MIN_LENGTH));
        mInferenceEngine = savedInstanceState == null
                ? "mnn"
                : Config.sanitizeInferenceEngine(savedInstanceState.getString(
                        "inference_engine", "mnn"));
        mGlowStyle = savedInstanceState == null
                ? "fusion"
                : Config.sanitizeGlowStyle(savedInstanceState.getString(
                        STATE_GLOW_STYLE, "fusion"));
        // Sets the global glow style before buildContentView creates the previews, so they are
        // constructed under the restored style.
        GlowStyle.setCurrent(mGlowStyle);
        boolean reduceFilterIcons = savedInstanceState != null
                && savedInstanceState.getBoolean("reduce_filter_icons", false);
        boolean reduceNormalSounds = savedInstanceState != null
                && savedInstanceState.getBoolean("reduce_normal_sounds", false);
        boolean reduceVolumeShortcut = savedInstanceState == null
                || savedInstanceState.getBoolean("reduce_volume_shortcut", true);
        // Order matters here. buildContentView creates mPromotionHeading, which
        // showRequestedSection needs. The provider refresh then runs asynchronously and repaints
        // rows that already exist.
        setContentView(buildContentView(priorityEnabled, groupSummary, recapEnabled, recapScreenOn,
                reduceEnabled, reduceLockOnly, reduceFilterIcons, reduceNormalSounds,
                reduceVolumeShortcut, alwaysLoadModel, promotionFilter));
        showRequestedSection(getIntent());
        refreshConfigFromProvider();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent. The page is not rebuilt; only
        // the two title views are updated and the requested section is scrolled to.
        setIntent(intent);
        String title = resolvePageTitle(intent);
        setTitle(title);
        if (mPage != null) {
            mPage.largeTitle.setText(title);
            mPage.collapsedTitle.setText(title);
        }
        showRequestedSection(intent);
    }

    private View mPromotionHeading;

    /** 由推广设置入口打开时，滚动到「噪音过滤」分组。 */
    private void showRequestedSection(Intent intent) {
        if (intent == null
                || !"io.github.fensavo.hyperdigest.PROMOTION_SETTINGS".equals(intent.getAction())) {
            return;
        }
        // If the heading already has a positive top, the activity is laid out and can scroll now.
        // The scroll is posted so it runs after any pending layout pass. Example: top 1200 px at
        // density 3 gives dp(72) = 216, so it scrolls to 984; Math.max keeps the target at or
        // above 0.
        if (mPromotionHeading.getTop() > 0) {
            mPage.scrollView.post(() -> mPage.scrollView.scrollTo(
                    0, Math.max(0, mPromotionHeading.getTop() - dp(72))));
            return;
        }
        // Before layout the top is still 0, so the code waits for a layout pass that yields a
        // positive top. The listener removes itself on that pass, so the scroll happens once.
        mPromotionHeading.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (top <= 0) {
                    return;
                }
                view.removeOnLayoutChangeListener(this);
                mPage.scrollView.post(() -> mPage.scrollView.scrollTo(
                        0, Math.max(0, top - dp(72))));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mDownloadManager != null) {
            mDownloadManager.addListener(this);
        }
        if (!mEngineReceiverRegistered) {
            // The engine-state receiver is not exported, so only broadcasts from this app's own
            // package reach it.
            registerReceiver(mEngineStateReceiver,
                    new IntentFilter("io.github.fensavo.hyperdigest.ENGINE_STATE_CHANGED"),
                    Context.RECEIVER_NOT_EXPORTED);
            mEngineReceiverRegistered = true;
        }
        if (!mReduceReceiverRegistered) {
            // The reduce-state receiver is registered exported, so broadcasts sent from other
            // processes with this action can be delivered to it.
            registerReceiver(mReduceStateReceiver,
                    new IntentFilter("io.github.fensavo.hyperdigest.REDUCE_STATE_CHANGED"),
                    Context.RECEIVER_EXPORTED);
            mReduceReceiverRegistered = true;
        }
        renderModelEntry(); // 先按上次状态渲染，IPC 异步刷新即可
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshConfigFromProvider(); // 从下载页/子页返回时刷新开关真态
    }

    @Override
    protected void onStop() {
        // Mirrors onStart in reverse, before super.onStop. This is why the receivers never run
        // against a stopped activity.
        if (mEngineReceiverRegistered) {
            unregisterReceiver(mEngineStateReceiver);
            mEngineReceiverRegistered = false;
        }
        if (mReduceReceiverRegistered) {
            unregisterReceiver(mReduceStateReceiver);
            mReduceReceiverRegistered = false;
        }
        if (mDownloadManager != null) {
            mDownloadManager.removeListener(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // 让在途音量请求的回调失效，并撤掉未触发的超时 runnable。
        mVolumeRequestSequence++;
        if (mVolumeRequestTimeout != null) {
            mMainHandler.removeCallbacks(mVolumeRequestTimeout);
            mVolumeRequestTimeout = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each row's current toggle state is stored under the key onCreate reads back. The
        // promotion, icons, sounds and volume rows are read without null checks because
        // buildContentView always creates them.
        outState.putBoolean("promotion_filter", mPromotionRow.toggle.isChecked());
        if (mPriorityRow != null) {
            outState.putBoolean(STATE_PRIORITY_ENABLED, mPriorityRow.toggle.isChecked());
        }
        if (mSummaryRow != null) {
            outState.putBoolean(STATE_GROUP_SUMMARY, mSummaryRow.toggle.isChecked());
        }
        if (mRecapRow != null) {
            outState.putBoolean("notification_recap", mRecapRow.toggle.isChecked());
        }
        if (mRecapScreenOnRow != null) {
            outState.putBoolean(STATE_RECAP_SCREEN_ON, mRecapScreenOnRow.toggle.isChecked());
        }
        outState.putInt(STATE_RECAP_MIN_LENGTH, mRecapMinLength);
        if (mReduceRow != null) {
            outState.putBoolean(STATE_REDUCE_ENABLED, mReduceRow.toggle.isChecked());
        }
        if (mReduceLockOnlyRow != null) {
            outState.putBoolean(STATE_REDUCE_LOCK_ONLY, mReduceLockOnlyRow.toggle.isChecked());
        }
        if (mAlwaysLoadRow != null) {
            outState.putBoolean(STATE_ALWAYS_LOAD_MODEL, mAlwaysLoadRow.toggle.isChecked());
        }
        outState.putString("inference_engine", mInferenceEngine);
        outState.putBoolean("reduce_filter_icons", mReduceIconsRow.toggle.isChecked());
        outState.putBoolean("reduce_normal_sounds", mReduceSoundsRow.toggle.isChecked());
        outState.putBoolean("reduce_volume_shortcut", mReduceVolumeRow.toggle.isChecked());
        outState.putString(STATE_GLOW_STYLE, mGlowStyle);
    }

    @Override
    public void onDownloadStateChanged() {
        if (mDownloadManager == null || isFinishing() || isDestroyed()) {
            return;
        }
        renderModelEntry();
        // 没有进行中的下载时刷新一次配置。
        if (mDownloadManager.getActiveSnapshot() == null) {
            refreshConfigFromProvider();
        }
    }

    /**
     * Builds the whole page top to bottom: summary, recap, priority, noise filter, reduce
     * interruptions, local model, then other rows. Every switch row follows one pattern: ignore
     * taps while busy, flip, give haptic feedback, update visuals optimistically, then save. The
     * boolean parameters only seed the initial visuals.
     */
    private View buildContentView(boolean priorityEnabled, boolean groupSummary, boolean recapEnabled,
                                  boolean recapScreenOn, boolean reduceEnabled, boolean reduceLockOnly,
                                  boolean reduceFilterIcons, boolean reduceNormalSounds,
                                  boolean reduceVolumeShortcut, boolean alwaysLoadModel,
                                  boolean promotionFilter) {
        Intent intent = getIntent();
        // Launched from system settings or via the promotion-settings action, the page shell is
        // built in its proxy form.
        boolean systemSettingsProxy = isFromSystemSettings(intent) ||
                (intent != null && "io.github.fensavo.hyperdigest.PROMOTION_SETTINGS".equals(intent.getAction()));
        String title = resolvePageTitle(intent);
        setTitle(title);
        mPage = HyperSettingsUi.buildPageShell(this, mPalette, title, systemSettingsProxy);
        LinearLayout content = mPage.content;

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "AI 摘要", 2));
        LinearLayout summaryCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        mSummaryPreview = new HyperSettingsUi.SummaryPreviewView(this, mPalette);
        mSummaryPreview.setSummaryEnabled(groupSummary, false);
        summaryCard.addView(HyperSettingsUi.createPreviewWrapper(this, mSummaryPreview));
        mSummaryRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "AI 摘要", "将同一应用的多条折叠通知汇总为简明摘要。", groupSummary, false, false);
        mSummaryRow.row.setOnClickListener(v -> {
            if (mSummaryBusy) {
                return;
            }
            // The new value is the inverse of what the toggle shows now, read before
            // setSummaryVisual changes it.
            boolean enabled = !mSummaryRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setSummaryVisual(enabled, true);
            saveSummaryEnabled(enabled);
        });
        summaryCard.addView(mSummaryRow.row);
        summaryCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        // The subtitle text here is a placeholder. renderSummaryAdvancedSubtitle replaces it with
        // values from the config once the provider answers.
        mSummaryAdvancedRow = HyperSettingsUi.createNavRow(this, mPalette,
                "摘要触发设置", "亮屏时生效，超过 15 字", null, false, false, true);
        mSummaryAdvancedRow.row.setOnClickListener(v -> startActivity(new Intent(this, SummarySettingsActivity.class)));
        summaryCard.addView(mSummaryAdvancedRow.row);
        content.addView(summaryCard);

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "AI 概括", 20));
        content.addView(buildRecapCard(recapEnabled, recapScreenOn));

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "重要通知", 20));
        LinearLayout priorityCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        mPriorityPreview = new HyperSettingsUi.PriorityPreviewView(this, mPalette);
        mPriorityPreview.setPriorityEnabled(priorityEnabled, false);
        priorityCard.addView(HyperSettingsUi.createPreviewWrapper(this, mPriorityPreview));
        mPriorityRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "重要通知", "在锁屏和通知中心置顶显示重要通知。", priorityEnabled,
                false, true);
        mPriorityRow.row.setOnClickListener(v -> {
            if (mPriorityBusy) {
                return;
            }
            boolean enabled = !mPriorityRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setPriorityVisual(enabled, true);
            savePriorityEnabled(enabled);
        });
        priorityCard.addView(mPriorityRow.row);
        content.addView(priorityCard);

        mPromotionHeading = HyperSettingsUi.createSmallTitle(this, mPalette, "噪音过滤", 20);
        content.addView(mPromotionHeading);
        content.addView(buildPromotionCard(promotionFilter));

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "减少干扰", 20));
        LinearLayout reduceCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        mReducePreview = new HyperSettingsUi.ReducePreviewView(this, mPalette);
        mReducePreview.setReduceEnabled(reduceEnabled, false);
        reduceCard.addView(HyperSettingsUi.createPreviewWrapper(this, mReducePreview));
        mReduceRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "减少干扰", "开启系统勿扰，由 AI 放行重要通知。", reduceEnabled,
                false, false);
        mReduceRow.row.setOnClickListener(v -> {
            if (mReduceBusy) {
                return;
            }
            boolean enabled = !mReduceRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setReduceVisual(enabled, true);
            saveReduceEnabled(enabled);
        });
        reduceCard.addView(mReduceRow.row);
        reduceCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mReduceLockOnlyRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "仅锁屏时生效", "亮屏解锁使用手机时保持正常提醒，息屏或锁屏时拦截打扰。",
                reduceLockOnly, false, false);
        mReduceLockOnlyRow.row.setOnClickListener(v -> {
            // This row has no busy flag. saveSwitchOption disables the row while saving, so
            // further taps do not reach this listener until the save resolves.
            boolean enabled = !mReduceLockOnlyRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            mReduceLockOnlyRow.toggle.setChecked(enabled, true);
            saveSwitchOption("reduce_lock_screen_only", enabled, mReduceLockOnlyRow);
        });
        reduceCard.addView(mReduceLockOnlyRow.row);
        reduceCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mReduceIconsRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "仅显示已放行通知的图标", "隐藏未放行的通知图标。模式图标在解锁时移到左侧首位，锁屏时显示在右侧。",
                reduceFilterIcons, false, false);
        mReduceIconsRow.row.setOnClickListener(v -> {
            boolean enabled = !mReduceIconsRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            mReduceIconsRow.toggle.setChecked(enabled, true);
            saveSwitchOption("reduce_filter_icons", enabled, mReduceIconsRow);
        });
        reduceCard.addView(mReduceIconsRow.row);
        reduceCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mReduceSoundsRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "保留应用内声音和系统音效", "音乐、游戏和触摸音效按原设置播放。普通通知静音，重要通知放行后可响铃。",
                reduceNormalSounds, false, false);
        mReduceSoundsRow.row.setOnClickListener(v -> {
            boolean enabled = !mReduceSoundsRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            mReduceSoundsRow.toggle.setChecked(enabled, true);
            saveSwitchOption("reduce_normal_sounds", enabled, mReduceSoundsRow);
        });
        reduceCard.addView(mReduceSoundsRow.row);
        reduceCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mReduceVolumeRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "侧边音量面板显示快捷开关", "在音量面板中显示减少干扰开关和定时。",
                reduceVolumeShortcut, false, false);
        // Unlike the other switches, the volume row does not flip its toggle here.
        // requestVolumeShortcut changes it only after the system side replies with success.
        mReduceVolumeRow.row.setOnClickListener(v -> {
            if (mReduceVolumeBusy) {
                return;
            }
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            requestVolumeShortcut(!mReduceVolumeRow.toggle.isChecked(), false);
        });
        reduceCard.addView(mReduceVolumeRow.row);
        reduceCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mReduceTileRow = HyperSettingsUi.createNavRow(this, mPalette, "添加到控制中心",
                "在下拉控制中心快速切换，与系统勿扰互斥。", "添加", false, false, true);
        mReduceTileRow.row.setOnClickListener(v -> requestAddReduceTile());
        reduceCard.addView(mReduceTileRow.row);
        content.addView(reduceCard);

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "本地模型", 20));
        LinearLayout modelCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        // Without mimo support the backend row is inert: no listener, not focusable, chevron
        // hidden. Only its subtitle explains why.
        boolean mimoSupported = Config.supportsMimoBackend();
        mBackendRow = HyperSettingsUi.createNavRow(this, mPalette, "推理后端",
                mimoSupported ? "每次请求都使用所选的本地模型。" : "小米系统模型仅支持玄戒芯片设备。",
                inferenceEngineLabel(mInferenceEngine), false, true, false);
        if (mimoSupported) {
            mBackendRow.row.setOnClickListener(v -> showInferenceEngineDialog());
        } else {
            mBackendRow.row.setClickable(false);
            mBackendRow.row.setFocusable(false);
            mBackendRow.chevron.setVisibility(View.GONE);
        }
        modelCard.addView(mBackendRow.row);
        modelCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        // Shows a "checking" placeholder until renderModelEntry (called from
        // setInferenceEngineVisual at the end of this method) fills in the state.
        mModelRow = HyperSettingsUi.createNavRow(this, mPalette, "端侧模型", "正在检测本地模型状态…",
                "检查中", true, false, false);
        // 点击事件由 renderModelEntry() 按当前推理后端绑定
        modelCard.addView(mModelRow.row);
        // The divider is kept in a field so setInferenceEngineVisual can hide it together with the
        // MNN hardware-backend row.
        modelCard.addView(mMnnBackendDivider = HyperSettingsUi.createInsetDivider(this, mPalette));
        mMnnBackendRow = HyperSettingsUi.createDropdownRow(this, mPalette, "MNN 硬件后端",
                "自动按 Hexagon NPU、Vulkan GPU、CPU 顺序选择。", Config.backendShortLabel(mMnnBackend),
                false, false);
        mMnnBackendRow.row.setOnClickListener(v -> showMnnBackendMenu());
        modelCard.addView(mMnnBackendRow.row);
        modelCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        // The subtitle chosen here covers only the initial paint. renderAlwaysLoadSubtitle later
        // replaces it based on engine, readiness and load state.
        mAlwaysLoadRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "始终加载 AI 模型", alwaysLoadModel
                        ? "保持模型常驻内存，通知到达时免冷启动。"
                        : "关闭时按需加载，空闲 3 分钟无推理后自动释放内存。",
                alwaysLoadModel, false, true);
        mAlwaysLoadRow.row.setOnClickListener(v -> {
            // Also ignored while an engine change is being saved, and under the "mimo" engine.
            // This repeats the clickability rule that renderAlwaysLoadSubtitle applies to the row.
            if (mAlwaysLoadBusy || mBackendBusy || Config.isMimoBackend(mInferenceEngine)) {
                return;
            }
            boolean enabled = !mAlwaysLoadRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setAlwaysLoadVisual(enabled, true);
            saveAlwaysLoadModel(enabled);
        });
        modelCard.addView(mAlwaysLoadRow.row);
        content.addView(modelCard);

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "其他", 20));
        LinearLayout otherCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        mGlowStyleRow = HyperSettingsUi.createNavRow(this, mPalette, "融合光效",
                "小爱流光与星云极光的统一渐变，摘要、卡片与超级岛同步",
                GlowStyle.displayLabel(mGlowStyle), false, false, false);
        // This row opens no picker. A tap replays the glow demo through replayGlowDemo; nothing is
        // saved.
        mGlowStyleRow.row.setOnClickListener(v -> {
            if (mGlowStyleBusy) {
                return;
            }
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            replayGlowDemo();
        });
        otherCard.addView(mGlowStyleRow.row);
        otherCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        // The "in use" versus "configure" label is computed once from mInferenceEngine at build
        // time, which is the restored or default engine.
        HyperSettingsUi.NavRowParts apiRow = HyperSettingsUi.createNavRow(this, mPalette, "第三方 API",
                "接入 OpenAI 兼容接口，自定义提示词、Token 与温度。",
                Config.isRemoteBackend(mInferenceEngine) ? "使用中" : "配置", false, false, false);
        apiRow.row.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            startActivity(new Intent(this, ApiSettingsActivity.class));
        });
        otherCard.addView(apiRow.row);
        otherCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        HyperSettingsUi.NavRowParts aboutRow = HyperSettingsUi.createNavRow(this, mPalette, "关于", null,
                resolveVersionDisplay(), false, false, true);
        aboutRow.row.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
        otherCard.addView(aboutRow.row);
        content.addView(otherCard);

        content.addView(HyperSettingsUi.createFooter(this, mPalette,
                "请在 LSPosed 中启用本模块并重启设备。所有通知识别与摘要均在本地完成，不上传任何数据。"));
        // Final sync after all views exist. Applies the summary-dependent dimming, shows or hides
        // the MNN rows for the current engine (which also renders the model entry), and applies
        // the glow style without playing the demo.
        applySummaryDependentAlpha(groupSummary);
        setInferenceEngineVisual(mInferenceEngine);
        setGlowStyleVisual(mGlowStyle, false);
        return mPage.root;
    }

    private LinearLayout buildRecapCard(boolean recapEnabled, boolean recapScreenOn) {
        LinearLayout card = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        mRecapPreview = new HyperSettingsUi.RecapPreviewView(this, mPalette);
        mRecapPreview.setRecapEnabled(recapEnabled, false);
        card.addView(HyperSettingsUi.createPreviewWrapper(this, mRecapPreview));

        mRecapRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "AI 概括", "自动提炼单条长通知要点，展开后可查看完整原文。", recapEnabled, false, false);
        mRecapRow.row.setOnClickListener(v -> {
            if (mRecapBusy) {
                return;
            }
            boolean enabled = !mRecapRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setRecapVisual(enabled, true);
            saveRecapEnabled(enabled);
        });
        card.addView(mRecapRow.row);
        card.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mRecapScreenOnRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "亮屏时概括", "关闭后仅在息屏时生成新概括，亮屏期间保持原文。", recapScreenOn, false, false);
        mRecapScreenOnRow.row.setOnClickListener(v -> {
            // The row is unclickable while its save runs. The explicit check keeps a programmatic
            // click from starting a second save.
            if (!mRecapScreenOnRow.row.isClickable()) {
                return;
            }
            boolean enabled = !mRecapScreenOnRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            mRecapScreenOnRow.toggle.setChecked(enabled, true);
            saveSwitchOption("recap_screen_on", enabled, mRecapScreenOnRow);
        });
        card.addView(mRecapScreenOnRow.row);
        card.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mRecapMinLengthRow = HyperSettingsUi.createDropdownRow(this, mPalette,
                "触发字数门槛", "正文超过此字数时自动概括，英文按约 2 字母折 1 字。",
                formatRecapMinLength(mRecapMinLength), false, true);
        // The dropdown shows formatRecapMinLength of the current value; the menu itself is built
        // in showRecapMinLengthMenu.
        mRecapMinLengthRow.row.setOnClickListener(v -> showRecapMinLengthMenu());
        card.addView(mRecapMinLengthRow.row);
        return card;
    }

    private LinearLayout buildPromotionCard(boolean promotionFilter) {
        LinearLayout card = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        mPromotionPreview = new HyperSettingsUi.PromotionPreviewView(this, mPalette);
        mPromotionPreview.setPromotionEnabled(promotionFilter, false);
        card.addView(HyperSettingsUi.createPreviewWrapper(this, mPromotionPreview));
        mPromotionRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "噪音过滤", "将识别出的广告收进「推广通知」，锁屏时隐藏。", promotionFilter, false, true);
        mPromotionRow.row.setOnClickListener(v -> {
            // Same guard as the recap-screen-on row. The promotion row has no busy flag, so
            // clickability marks a pending save.
            if (!mPromotionRow.row.isClickable()) {
                return;
            }
            boolean enabled = !mPromotionRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setPromotionVisual(enabled, true);
            saveSwitchOption("promotion_filter", enabled, mPromotionRow);
        });
        card.addView(mPromotionRow.row);
        return card;
    }

    /**
     * The set*Visual methods only touch views and never save. The same method therefore serves the
     * optimistic update, the revert after a failed save, and the repaint from applyConfigBundle.
     */
    private void setPromotionVisual(boolean enabled, boolean animate) {
        if (mPromotionRow != null) {
            mPromotionRow.toggle.setChecked(enabled, animate);
        }
        if (mPromotionPreview != null) {
            mPromotionPreview.setPromotionEnabled(enabled, animate);
        }
    }

    private void setSummaryVisual(boolean enabled, boolean animate) {
        if (mSummaryRow != null) {
            mSummaryRow.toggle.setChecked(enabled, animate);
        }
        if (mSummaryPreview != null) {
            mSummaryPreview.setSummaryEnabled(enabled, animate);
        }
        // The advanced row's dimming follows the summary switch, so every path that changes that
        // switch also re-dims the row.
        applySummaryDependentAlpha(enabled);
    }

    private void setRecapVisual(boolean enabled, boolean animate) {
        if (mRecapRow != null) {
            mRecapRow.toggle.setChecked(enabled, animate);
        }
        if (mRecapPreview != null) {
            mRecapPreview.setRecapEnabled(enabled, animate);
        }
    }

    private void showRecapMinLengthMenu() {
        if (mRecapMinLengthBusy || mRecapMinLengthRow == null) {
            return;
        }
        int selected = 1; // 当前值不在选项中时选中第 2 项
        // Finds the index of the current value in Config.RECAP_MIN_LENGTH_OPTIONS. Example: if the
        // value is 80 and 80 sits at index i, i is preselected. A value not present leaves index 1
        // selected.
        for (int i = 0; i < Config.RECAP_MIN_LENGTH_OPTIONS.length; i++) {
            if (Config.RECAP_MIN_LENGTH_OPTIONS[i] == mRecapMinLength) {
                selected = i;
                break;
            }
        }
        List<HyperSettingsUi.ChoiceItem> items = new ArrayList<>();
        for (int option : Config.RECAP_MIN_LENGTH_OPTIONS) {
            // Only the option equal to 80 gets the "(default)" suffix, matching the fallback of 80
            // used in onCreate and applyConfigBundle.
            String title = option == Config.DEFAULT_RECAP_MIN_LENGTH
                    ? option + " 字（默认）"
                    : option + " 字";
            items.add(new HyperSettingsUi.ChoiceItem(title));
        }
        HyperSettingsUi.showChoiceMenu(this, mPalette, mRecapMinLengthRow.row, items, selected, position -> {
            // Rejects positions outside the options array before indexing it.
            if (position < 0 || position >= Config.RECAP_MIN_LENGTH_OPTIONS.length) {
                return;
            }
            int next = Config.RECAP_MIN_LENGTH_OPTIONS[position];
            // Choosing the current value again saves nothing.
            if (next == mRecapMinLength) {
                return;
            }
            // The old value is captured before setRecapMinLengthVisual overwrites mRecapMinLength,
            // so the failure callback can restore it.
            int previous = mRecapMinLength;
            setRecapMinLengthVisual(next);
            saveRecapMinLength(next, previous);
        });
    }

    private void setRecapMinLengthVisual(int minLength) {
        // Stores the sanitized value, which can differ from the argument. The row and the saved
        // instance state both show the sanitized number.
        mRecapMinLength = Config.sanitizeRecapMinLength(minLength);
        if (mRecapMinLengthRow != null) {
            mRecapMinLengthRow.value.setText(formatRecapMinLength(mRecapMinLength));
            mRecapMinLengthRow.value.setVisibility(View.VISIBLE);
        }
    }

    private static String formatRecapMinLength(int minLength) {
        return Config.sanitizeRecapMinLength(minLength) + " 字";
    }

    private void setPriorityVisual(boolean enabled, boolean animate) {
        if (mPriorityRow != null) {
            mPriorityRow.toggle.setChecked(enabled, animate);
        }
        if (mPriorityPreview != null) {
            mPriorityPreview.setPriorityEnabled(enabled, animate);
        }
    }

    /**
     * The reduce subtitle depends on engine and model readiness, not on the switch. It is still
     * re-rendered here so each toggle repaint leaves the text current.
     */
    private void setReduceVisual(boolean enabled, boolean animate) {
        if (mReduceRow != null) {
            mReduceRow.toggle.setChecked(enabled, animate);
        }
        if (mReducePreview != null) {
            mReducePreview.setReduceEnabled(enabled, animate);
        }
        renderReduceSubtitle();
    }

    private void renderReduceSubtitle() {
        if (mReduceRow == null) {
            return;
        }
        boolean modelReady = mLastConfig != null && mLastConfig.getBoolean("model_ready");
        // Checks run in priority order. The remote engine wins regardless of readiness. Then a
        // missing model_ready (including no config yet) picks the mimo or local wording. Only a
        // ready local or mimo model gets the default text.
        if (Config.isRemoteBackend(mInferenceEngine)) {
            mReduceRow.summary.setText("使用系统勿扰规则，由第三方 API 分类后放行重要通知。");
        } else if (!modelReady) {
            mReduceRow.summary.setText(Config.isMimoBackend(mInferenceEngine)
                    ? "使用系统勿扰规则。系统模型就绪后可智能放行重要通知。"
                    : "使用系统勿扰规则。下载模型后可智能放行重要通知。");
        } else {
            mReduceRow.summary.setText("开启系统勿扰，由 AI 放行重要通知。");
        }
    }

    private void requestAddReduceTile() {
        StatusBarManager statusBarManager = getSystemService(StatusBarManager.class);
        ComponentName component = new ComponentName(this, ReduceInterruptionsTileService.class);
        // Without a StatusBarManager the tile cannot be requested, and the user is told to add it
        // manually instead.
        if (statusBarManager == null) {
            Toast.makeText(this, "请在控制中心编辑页面手动添加「减少干扰」", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Asks the system to prompt the user to add the tile. The result callback runs on the
            // main executor, so it can show toasts directly.
            statusBarManager.requestAddTileService(
                    component,
                    "减少干扰",
                    ReduceInterruptions.createTileIcon(this),
                    getMainExecutor(),
                    result -> {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) {
                            Toast.makeText(this, "已添加到控制中心", Toast.LENGTH_SHORT).show();
                        } else if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED) {
                            Toast.makeText(this, "控制中心已包含「减少干扰」开关", Toast.LENGTH_SHORT).show();
                        } else if (result != StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED) {
                            Toast.makeText(this, "请在控制中心编辑页面手动添加「减少干扰」", Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (RuntimeException e) {
            Toast.makeText(this, "请在控制中心编辑页面手动添加「减少干扰」", Toast.LENGTH_SHORT).show();
        }
    }

    private void setAlwaysLoadVisual(boolean enabled, boolean animate) {
        if (mAlwaysLoadRow != null) {
            mAlwaysLoadRow.toggle.setChecked(enabled, animate);
        }
        renderAlwaysLoadSubtitle(enabled);
    }

    private void showInferenceEngineDialog() {
        if (mBackendBusy) {
            return;
        }
        // The item order must match engineValueAt. MNN is item 0, mimo is item 1 only when
        // supported, and remote is always last.
        List<HyperSettingsUi.ChoiceItem> items = new ArrayList<>();
        items.add(new HyperSettingsUi.ChoiceItem("MNN 本地模型", "使用模块私有目录中下载的本地模型"));
        if (Config.supportsMimoBackend()) {
            items.add(new HyperSettingsUi.ChoiceItem("小米系统模型", "使用 HyperOS 内置模型，无需另行下载模型"));
        }
        items.add(new HyperSettingsUi.ChoiceItem("第三方 API", "OpenAI 兼容接口，本地模型停止运行"));
        int selected = 0;
        // The loop has no break. Engine values are distinct, though, so at most one index matches;
        // with no match, item 0 stays selected.
        for (int i = 0; i < items.size(); i++) {
            if (engineValueAt(i).equals(mInferenceEngine)) {
                selected = i;
            }
        }
        HyperSettingsUi.showChoiceMenu(this, mPalette, mBackendRow.row, items, selected, position -> {
            String next = engineValueAt(position);
            if (next.equals(mInferenceEngine)) {
                return;
            }
            // The engine is captured before setInferenceEngineVisual replaces it, so a failed save
            // can restore it.
            String previous = mInferenceEngine;
            setInferenceEngineVisual(next);
            saveInferenceEngine(next, previous);
        });
    }

    /**
     * Maps a menu position back to an engine value using the same support check as the menu.
     * Example: without mimo support, position 1 returns "remote"; with it, position 2 does. Any
     * position that is neither 0 nor the mimo slot yields "remote".
     */
    private String engineValueAt(int position) {
        if (position == 0) {
            return "mnn";
        }
        if (Config.supportsMimoBackend() && position == 1) {
            return "mimo";
        }
        return "remote";
    }

    private void setInferenceEngineVisual(String engine) {
        // Sanitizes and stores the engine first. The MNN-row visibility, model entry, always-load
        // subtitle and reduce subtitle that follow all read mInferenceEngine.
        mInferenceEngine = Config.sanitizeInferenceEngine(engine);
        if (mMnnBackendRow != null) {
            // The MNN hardware row and its divider are visible only when Config.runsLocalModel
            // accepts the engine; otherwise both are GONE.
            boolean mnn = Config.runsLocalModel(mInferenceEngine);
            mMnnBackendRow.row.setVisibility(mnn ? View.VISIBLE : View.GONE);
            mMnnBackendDivider.setVisibility(mnn ? View.VISIBLE : View.GONE);
        }
        if (mBackendRow != null) {
            mBackendRow.value.setText(inferenceEngineLabel(mInferenceEngine));
            mBackendRow.value.setVisibility(View.VISIBLE);
        }
        renderModelEntry();
        renderAlwaysLoadSubtitle(mAlwaysLoadRow != null && mAlwaysLoadRow.toggle.isChecked());
        renderReduceSubtitle();
    }

    private static String inferenceEngineLabel(String engine) {
        if (Config.isRemoteBackend(engine)) {
            return Config.inferenceEngineLabel(engine);
        }
        if (Config.isMimoBackend(engine)) {
            return "小米系统模型";
        }
        return "MNN 本地模型";
    }

    /**
     * Marks the engine save busy and disables the row. It then re-renders the always-load row so
     * that row also becomes unclickable, because renderAlwaysLoadSubtitle checks mBackendBusy.
     */
    private void saveInferenceEngine(String targetEngine, String previousEngine) {
        mBackendBusy = true;
        if (mBackendRow != null) {
            mBackendRow.row.setClickable(false);
        }
        renderAlwaysLoadSubtitle(mAlwaysLoadRow != null && mAlwaysLoadRow.toggle.isChecked());
        Bundle values = new Bundle();
        values.putString("inference_engine", targetEngine);
        HyperSettingsUi.saveConfigAsync(this, OPTION_IO, null, values,
                result -> {
                    // The busy flag is cleared before applyConfigBundle, so the engine value
                    // returned by the save is not skipped by the !mBackendBusy check.
                    mBackendBusy = false;
                    if (mBackendRow != null) {
                        mBackendRow.row.setClickable(true);
                    }
                    applyConfigBundle(result, true);
                },
                () -> {
                    mBackendBusy = false;
                    if (mBackendRow != null) {
                        mBackendRow.row.setClickable(true);
                    }
                    // Reverting through setInferenceEngineVisual restores the row label, the
                    // MNN-row visibility and the dependent subtitles in one call.
                    setInferenceEngineVisual(previousEngine);
                },
                "无法保存推理后端设置");
    }

    // MNN 硬件后端的四档选项；说明文字按 hexagon_supported / hexagon_arch 生成。
    private void showMnnBackendMenu() {
        if (mMnnBackendBusy || mMnnBackendRow == null) {
            return;
        }
        // Index 0 ("auto") stays selected if the stored backend matches none of the options.
        int selected = 0;
        for (int i = 0; i < Config.INFERENCE_BACKEND_OPTIONS.length; i++) {
            if (Config.INFERENCE_BACKEND_OPTIONS[i].equals(mMnnBackend)) {
                selected = i;
                break;
            }
        }
        int arch = mLastConfig != null ? mLastConfig.getInt("hexagon_arch", 0) : 0;
        boolean probeSupported = mLastConfig != null
                && mLastConfig.getBoolean("hexagon_supported", false);
        // skippedByDefault means the probe reported support, the architecture number is known, and
        // Config does not list it as verified for automatic use. It changes the wording of the
        // auto and hexagon entries.
        boolean skippedByDefault = probeSupported && arch > 0 && !Config.isHexagonAutoVerified(arch);

        String autoDescription = skippedByDefault
                ? String.format(java.util.Locale.ROOT,
                "当前 Hexagon v%02x 默认跳过 NPU，优先使用 Vulkan GPU 和 CPU", arch)
                : "在已验证平台优先使用 Hexagon NPU，否则依次使用 Vulkan GPU 和 CPU";
        String hexagonTitle = probeSupported && arch > 0
                ? String.format(java.util.Locale.ROOT, "Hexagon NPU (v%02x)", arch)
                : "Hexagon NPU";
        // Three cases: supported but skipped by default (manual, experimental), supported and
        // verified, or not supported (choosing it falls back).
        String hexagonDescription = skippedByDefault
                ? "手动启用高通 NPU 加速（实验性支持，异常或超时自动回退）"
                : probeSupported
                ? "优先使用高通 NPU 加速，异常或超时自动回退"
                : "当前设备不支持，选择后将自动回退 Vulkan GPU 或 CPU";

        // These four items are matched index for index with Config.INFERENCE_BACKEND_OPTIONS in
        // the callback below.
        List<HyperSettingsUi.ChoiceItem> items = Arrays.asList(
                new HyperSettingsUi.ChoiceItem("自动（推荐）", autoDescription),
                new HyperSettingsUi.ChoiceItem(hexagonTitle, hexagonDescription),
                new HyperSettingsUi.ChoiceItem("Vulkan GPU", "使用 GPU 计算加速，不可用或异常时自动回退 CPU"),
                new HyperSettingsUi.ChoiceItem("CPU", "仅使用处理器推理，兼容全部设备")
        );
        HyperSettingsUi.showChoiceMenu(this, mPalette, mMnnBackendRow.row, items, selected,
                position -> {
                    if (position < 0 || position >= Config.INFERENCE_BACKEND_OPTIONS.length) {
                        return;
                    }
                    String targetBackend = Config.INFERENCE_BACKEND_OPTIONS[position];
                    // 选中当前后端时，只有存在回退原因才重新保存。
                    String fallbackReason = mLastConfig == null
                            ? "" : mLastConfig.getString("backend_fallback_reason", "");
                    // Choosing the current backend with no fallback reason saves nothing. When a
                    // reason is present, the same value is saved again, and the returned bundle
                    // refreshes the subtitle.
                    if (targetBackend.equals(mMnnBackend) && fallbackReason.isEmpty()) {
                        return;
                    }
                    // The old mode is captured before setMnnBackendVisual replaces it, so a failed
                    // save can restore it.
                    String previous = mMnnBackend;
                    setMnnBackendVisual(targetBackend);
                    saveMnnBackend(targetBackend, previous);
                });
    }

    private void setMnnBackendVisual(String mode) {
        // Sanitized before display, so an unknown stored mode shows and behaves as whatever
        // Config.sanitizeInferenceBackend maps it to.
        mMnnBackend = Config.sanitizeInferenceBackend(mode);
        if (mMnnBackendRow != null) {
            mMnnBackendRow.value.setText(Config.backendShortLabel(mMnnBackend));
            mMnnBackendRow.value.setVisibility(View.VISIBLE);
        }
        renderMnnBackendSubtitle();
    }

    /**
     * Same busy, disable and save shape as saveInferenceEngine, but only this row is locked. The
     * failure toast reuses the inference-backend message.
     */
    private void saveMnnBackend(String targetBackend, String previousBackend) {
        mMnnBackendBusy = true;
        if (mMnnBackendRow != null) {
            mMnnBackendRow.row.setClickable(false);
        }
        Bundle values = new Bundle();
        values.putString("inference_backend", targetBackend);
        HyperSettingsUi.saveConfigAsync(this, OPTION_IO, null, values,
                result -> {
                    mMnnBackendBusy = false;
                    if (mMnnBackendRow != null) {
                        mMnnBackendRow.row.setClickable(true);
                    }
                    applyConfigBundle(result, true);
                },
                () -> {
                    mMnnBackendBusy = false;
                    if (mMnnBackendRow != null) {
                        mMnnBackendRow.row.setClickable(true);
                    }
                    setMnnBackendVisual(previousBackend);
                },
                "无法保存推理后端设置");
    }

    private void renderMnnBackendSubtitle() {
        if (mMnnBackendRow == null) {
            return;
        }
        boolean loaded = mLastConfig != null && mLastConfig.getBoolean("engine_loaded", false);
        boolean loading = mLastConfig != null && mLastConfig.getBoolean("engine_loading", false);
        String activeBackend = mLastConfig != null ? mLastConfig.getString("active_backend", "") : "";
        int arch = mLastConfig != null ? mLastConfig.getInt("hexagon_arch", 0) : 0;
        String fallbackReason = mLastConfig != null
                ? mLastConfig.getString("backend_fallback_reason", "") : "";
        String subtitle;
        // Priority order: loading, then loaded with a known active backend, then a bare fallback
        // reason, then the selected mode. Example: loaded, active "vulkan" and a non-empty reason
        // R gives "current: <label>（R）"; the same state with an empty reason drops the
        // parentheses.
        if (loading) {
            subtitle = "正在初始化推理后端…";
        } else if (loaded && !activeBackend.isEmpty()) {
            String activeLabel = Config.formatActiveBackendLabel(activeBackend, arch);
            subtitle = fallbackReason.isEmpty()
                    ? "当前使用 " + activeLabel
                    : "当前使用 " + activeLabel + "（" + fallbackReason + "）";
        } else if (!fallbackReason.isEmpty()) {
            subtitle = fallbackReason + "，下次推理将自动回退。";
        } else {
            // The default branch covers "auto" and any other value. The "hexagon" case adds the
            // two-digit hex architecture only when the last config reports support and a positive
            // arch.
            switch (mMnnBackend) {
                case "vulkan":
                    subtitle = "使用 Vulkan GPU 加速，不可用时自动回退 CPU。";
                    break;
                case "cpu":
                    subtitle = "仅使用 CPU 推理，兼容全部设备。";
                    break;
                case "hexagon":
                    if (mLastConfig != null && mLastConfig.getBoolean("hexagon_supported", false) && arch > 0) {
                        subtitle = String.format(java.util.Locale.ROOT,
                                "已选择 Hexagon NPU (v%02x)，异常或超时自动回退。", arch);
                    } else {
                        subtitle = "优先尝试高通 Hexagon NPU，不可用或超时自动回退。";
                    }
                    break;
                default:
                    subtitle = "自动按 Hexagon NPU、Vulkan GPU、CPU 顺序选择。";
                    break;
            }
        }
        mMnnBackendRow.summary.setText(subtitle);
        mMnnBackendRow.summary.setVisibility(View.VISIBLE);
    }

    private void replayGlowDemo() {
        // 以动画重新应用 fusion，让各预览重播光效演示。
        setGlowStyleVisual("fusion", true);
        Toast.makeText(this, "已重播融合光效预览", Toast.LENGTH_SHORT).show();
    }

    private void setGlowStyleVisual(String style, boolean playDemo) {
        // Sanitized first. GlowStyle.setCurrent therefore always receives a normalised style, and
        // the displayed label matches what is stored.
        mGlowStyle = Config.sanitizeGlowStyle(style);
        // 先切全局光效，再驱动各预览。
        GlowStyle.setCurrent(mGlowStyle);
        if (mGlowStyleRow != null) {
            mGlowStyleRow.value.setText(GlowStyle.displayLabel(mGlowStyle));
            mGlowStyleRow.value.setVisibility(View.VISIBLE);
        }
        // Each preview receives only the boolean from Config.isXiaoAiGlow plus the playDemo flag,
        // so all five previews switch together.
        boolean active = Config.isXiaoAiGlow(mGlowStyle);
        if (mSummaryPreview != null) {
            mSummaryPreview.setGlowStyle(active, playDemo);
        }
        if (mRecapPreview != null) {
            mRecapPreview.setGlowStyle(active, playDemo);
        }
        if (mPriorityPreview != null) {
            mPriorityPreview.setGlowStyle(active, playDemo);
        }
        if (mReducePreview != null) {
            mReducePreview.setGlowStyle(active, playDemo);
        }
        if (mPromotionPreview != null) {
            mPromotionPreview.setGlowStyle(active, playDemo);
        }
    }

    private void saveGlowStyle(String targetStyle, String previousStyle) {
        // Locks the glow row during the save. On success it only stores the bundle and re-applies
        // the style if the confirmed value differs from what is shown, so an unchanged style does
        // not replay the previews.
        mGlowStyleBusy = true;
        if (mGlowStyleRow != null) {
            mGlowStyleRow.row.setClickable(false);
        }
        Bundle values = new Bundle();
        values.putString("glow_style", targetStyle);
        HyperSettingsUi.saveConfigAsync(this, OPTION_IO, null, values,
                result -> {
                    mGlowStyleBusy = false;
                    if (mGlowStyleRow != null) {
                        mGlowStyleRow.row.setClickable(true);
                    }
                    mLastConfig = result;
                    String confirmed = Config.sanitizeGlowStyle(
                            result.getString("glow_style", targetStyle));
                    if (!confirmed.equals(mGlowStyle)) {
                        setGlowStyleVisual(confirmed, false);
                    }
                },
                () -> {
                    mGlowStyleBusy = false;
                    if (mGlowStyleRow != null) {
                        mGlowStyleRow.row.setClickable(true);
                    }
                    // On failure the previous style is restored without a demo, which also
                    // restores the global GlowStyle.
                    setGlowStyleVisual(previousStyle, false);
                },
                "无法保存光效风格设置");
    }

    private void applySummaryDependentAlpha(boolean summaryEnabled) {
        if (mSummaryAdvancedRow == null) {
            return;
        }
        // When summaries are off, the advanced row's title and subtitle are dimmed to 0.62 alpha.
        // The row itself stays clickable.
        float alpha = summaryEnabled ? 1f : 0.62f;
        mSummaryAdvancedRow.title.setAlpha(alpha);
        mSummaryAdvancedRow.summary.setAlpha(alpha);
    }

    /**
     * Incremented for each volume request, when a timeout fires, and in onDestroy. Each callback
     * compares its captured value with this one, so replies or timeouts from an older request are
     * ignored. Example: request 1 times out, the counter becomes 2, and a late reply carrying 1 is
     * dropped.
     */
    private int mVolumeRequestSequence;
    private Runnable mVolumeRequestTimeout;

    private void refreshConfigFromProvider() {
        refreshConfigFromProvider(/*animateIfChanged=*/false);
    }

    // animateIfChanged：为 true 时开关以动画过渡到新状态。
    private void refreshConfigFromProvider(boolean animateIfChanged) {
        // The provider call runs on OPTION_IO, off the main thread. A RuntimeException from the
        // call becomes a null result instead of propagating.
        OPTION_IO.execute(() -> {
            Bundle result;
            try {
                result = getContentResolver().call(HyperSettingsUi.PROVIDER,
                        "get_config", null, null);
            } catch (RuntimeException e) {
                result = null;
            }
            // ActiveSize.read runs on the background thread and may receive null. Its value is
            // kept only when the config itself was read.
            ModelCatalog.ActiveSize size = ModelCatalog.ActiveSize.read(result);
            final Bundle configResult = result;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // On a failed read, mLastConfig and the toggles keep their previous values. Only
                // the model row is redrawn, so it does not stay on the "checking" placeholder.
                if (configResult != null) {
                    mActiveSize = size;
                    applyConfigBundle(configResult, animateIfChanged);
                } else {
                    renderModelEntry(); // provider 不可用也不留空占位
                }
            });
        });
    }

    /**
     * 保存布尔开关：保存期间禁用该行，成功后应用返回的配置，失败时恢复旧状态。
     */
    private void saveBooleanToggle(String pref, boolean targetEnabled,
                                   HyperSettingsUi.SwitchRowParts row,
                                   Runnable clearBusyFlag, Runnable replayOldState,
                                   String failureMessage) {
        // The row may be null; only its clickability is guarded here. The caller has already set
        // the busy flag that the two callbacks clear.
        if (row != null) {
            row.row.setClickable(false);
        }
        Bundle values = new Bundle();
        values.putBoolean(pref, targetEnabled);
        HyperSettingsUi.saveConfigAsync(this, OPTION_IO, null, values,
                result -> {
                    // The busy flag is cleared before applyConfigBundle. Otherwise
                    // applyConfigBundle would skip this row and leave the confirmed value
                    // unapplied.
                    clearBusyFlag.run();
                    if (row != null) {
                        row.row.setClickable(true);
                    }
                    applyConfigBundle(result, true);
                },
                () -> {
                    clearBusyFlag.run();
                    if (row != null) {
                        row.row.setClickable(true);
                    }
                    replayOldState.run();
                },
                failureMessage);
    }

    private void saveRecapEnabled(boolean enabled) {
        mRecapBusy = true;
        // On failure the recap visuals are replayed with the opposite of the requested value,
        // which is the state before the tap.
        saveBooleanToggle("notification_recap", enabled, mRecapRow,
                () -> mRecapBusy = false, () -> setRecapVisual(!enabled, true),
                "无法保存 AI 概括设置");
    }

    private void saveRecapMinLength(int minLength, int previousValue) {
        mRecapMinLengthBusy = true;
        if (mRecapMinLengthRow != null) {
            mRecapMinLengthRow.row.setClickable(false);
        }
        Bundle values = new Bundle();
        values.putInt("recap_min_length", minLength);
        HyperSettingsUi.saveConfigAsync(this, OPTION_IO, null, values,
                result -> {
                    mRecapMinLengthBusy = false;
                    if (mRecapMinLengthRow != null) {
                        mRecapMinLengthRow.row.setClickable(true);
                    }
                    // Applied without animation. Only the dropdown's text changes for this
                    // setting, and the other rows repaint silently.
                    applyConfigBundle(result, false);
                },
                () -> {
                    mRecapMinLengthBusy = false;
                    if (mRecapMinLengthRow != null) {
                        mRecapMinLengthRow.row.setClickable(true);
                    }
                    setRecapMinLengthVisual(previousValue);
                },
                "无法保存触发字数门槛设置");
    }

    private void saveSummaryEnabled(boolean summaryEnabled) {
        mSummaryBusy = true;
        saveBooleanToggle("group_summary", summaryEnabled, mSummaryRow,
                () -> mSummaryBusy = false, () -> setSummaryVisual(!summaryEnabled, true),
                "无法保存 AI 摘要设置");
    }

    private void savePriorityEnabled(boolean priorityEnabled) {
        mPriorityBusy = true;
        saveBooleanToggle("priority_enabled", priorityEnabled, mPriorityRow,
                () -> mPriorityBusy = false, () -> setPriorityVisual(!priorityEnabled, true),
                "无法保存重要通知设置");
    }

    private void saveAlwaysLoadModel(boolean alwaysLoadModel) {
        mAlwaysLoadBusy = true;
        saveBooleanToggle("always_load_model", alwaysLoadModel, mAlwaysLoadRow,
                () -> mAlwaysLoadBusy = false, () -> setAlwaysLoadVisual(!alwaysLoadModel, true),
                "无法保存模型常驻设置");
    }

    private void saveReduceEnabled(boolean reduceEnabled) {
        mReduceBusy = true;
        saveBooleanToggle("reduce_interruptions_enabled", reduceEnabled, mReduceRow,
                () -> mReduceBusy = false, () -> setReduceVisual(!reduceEnabled, true),
                "无法保存减少干扰设置");
    }

    /**
     * Sets busy and locks the row, then claims a new sequence number and cancels any older timeout
     * before scheduling a fresh 10-second one. The timeout clears busy, bumps the sequence so a
     * late reply is ignored, shows an error and refreshes from the provider.
     */
    private void requestVolumeShortcut(boolean enabled, boolean confirmedHide) {
        mReduceVolumeBusy = true;
        mReduceVolumeRow.row.setClickable(false);
        final int sequence = ++mVolumeRequestSequence;
        if (mVolumeRequestTimeout != null) {
            mMainHandler.removeCallbacks(mVolumeRequestTimeout);
        }
        final Runnable timeout = () -> {
            if (sequence != mVolumeRequestSequence || isFinishing() || isDestroyed()) {
                return;
            }
            mVolumeRequestSequence++;
            mVolumeRequestTimeout = null;
            mReduceVolumeBusy = false;
            mReduceVolumeRow.row.setClickable(true);
            Toast.makeText(this, "无法连接系统服务，请稍后重试", Toast.LENGTH_SHORT).show();
            refreshConfigFromProvider(true);
        };
        mVolumeRequestTimeout = timeout;
        mMainHandler.postDelayed(timeout, 10_000L);
        // 定向发给系统进程（package "android"），只投递给动态注册的接收者。
        final boolean shortcutVisible = enabled;
        sendOrderedBroadcast(new Intent("io.github.fensavo.hyperdigest.REDUCE_VOLUME_SHORTCUT")
                        .setPackage("android")
                        .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                        .putExtra("reduce_volume_shortcut", enabled)
                        .putExtra("volume_confirmed", confirmedHide),
                null,
                BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle(),
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context unused, Intent resultIntent) {
                        // Stale replies (an older sequence) or replies after finishing are
                        // dropped. Otherwise the pending timeout is cancelled, and the field is
                        // cleared only if it still refers to this request's runnable.
                        if (sequence != mVolumeRequestSequence || isFinishing() || isDestroyed()) {
                            return;
                        }
                        mMainHandler.removeCallbacks(timeout);
                        if (mVolumeRequestTimeout == timeout) {
                            mVolumeRequestTimeout = null;
                        }
                        mReduceVolumeBusy = false;
                        mReduceVolumeRow.row.setClickable(true);
                        // The initial result code passed below is 0. If no receiver sets a code,
                        // the result stays 0 and lands in the final "service not ready" branch.
                        int result = getResultCode();
                        // Code 2 asks for confirmation first. Accepting the dialog re-sends the
                        // request with confirmedHide true, which starts a new sequence and
                        // timeout.
                        if (result == 2) {
                            HyperSettingsUi.showConfirmDialog(MainActivity.this, mPalette,
                                    "隐藏侧边音量面板快捷开关？",
                                    "当前减少干扰正在定时运行。隐藏后将取消定时，模式会持续开启，直到手动关闭。",
                                    "隐藏并取消定时", false,
                                    () -> requestVolumeShortcut(false, true));
                            return;
                        }
                        // Code 1 is success: the toggle takes the requested value. Code 3 reports
                        // a save failure. Every other code path also refreshes from the provider
                        // so the toggle shows the stored state.
                        if (result == 1) {
                            mReduceVolumeRow.toggle.setChecked(shortcutVisible, true);
                            refreshConfigFromProvider(true);
                        } else if (result == 3) {
                            Toast.makeText(MainActivity.this, "无法保存音量面板设置",
                                    Toast.LENGTH_SHORT).show();
                            refreshConfigFromProvider(true);
                        } else {
                            Toast.makeText(MainActivity.this, "系统服务未就绪，请重启手机后重试",
                                    Toast.LENGTH_SHORT).show();
                            refreshConfigFromProvider(true);
                        }
                    }
                }, mMainHandler, 0, null, null);
    }

    // 保存单个布尔选项：保存期间禁用该行，成功后按返回值更新开关，失败时恢复旧状态。
    private void saveSwitchOption(final String pref, final boolean enabled,
                                  final HyperSettingsUi.SwitchRowParts part) {
        // part must be non-null, since part.row is used without a check. While the row is
        // unclickable, applyConfigBundle leaves its toggle alone.
        part.row.setClickable(false);
        Bundle values = new Bundle();
        values.putBoolean(pref, enabled);
        HyperSettingsUi.saveConfigAsync(this, OPTION_IO, null, values,
                result -> {
                    part.row.setClickable(true);
                    // Stores the returned bundle without calling applyConfigBundle, so only this
                    // row is updated. If the bundle lacks the key, the requested value is assumed.
                    mLastConfig = result;
                    boolean confirmed = result.getBoolean(pref, enabled);
                    // The promotion row also drives its preview, so it goes through
                    // setPromotionVisual instead of setting the toggle directly.
                    if (part == mPromotionRow) {
                        setPromotionVisual(confirmed, true);
                    } else {
                        part.toggle.setChecked(confirmed, true);
                    }
                },
                () -> {
                    part.row.setClickable(true);
                    if (part == mPromotionRow) {
                        setPromotionVisual(!enabled, true);
                    } else {
                        part.toggle.setChecked(!enabled, true);
                    }
                }, part == mPromotionRow ? "无法保存噪音过滤设置" : "无法保存设置");
    }

    private void applyConfigBundle(Bundle config, boolean animateIfChanged) {
        // Stored first, because the subtitle and model-entry renderers called below read
        // mLastConfig.
        mLastConfig = config;
        // The engine is applied before the other rows because the reduce, always-load and model
        // subtitles all depend on mInferenceEngine. Each later block is skipped while its row's
        // save is pending (busy flag or unclickable), and missing keys fall back to the same
        // defaults onCreate uses.
        if (!mBackendBusy) {
            setInferenceEngineVisual(config.getString("inference_engine",
                    mInferenceEngine));
        }
        if (mPromotionRow != null && mPromotionRow.row.isClickable()) {
            setPromotionVisual(config.getBoolean("promotion_filter", false),
                    animateIfChanged);
        }
        if (!mRecapBusy) {
            setRecapVisual(config.getBoolean("notification_recap", false),
                    animateIfChanged);
        }
        if (mRecapScreenOnRow != null && mRecapScreenOnRow.row.isClickable()) {
            mRecapScreenOnRow.toggle.setChecked(
                    config.getBoolean("recap_screen_on", true), animateIfChanged);
        }
        if (!mRecapMinLengthBusy) {
            setRecapMinLengthVisual(config.getInt("recap_min_length", Config.DEFAULT_RECAP_MIN_LENGTH));
        }
        boolean priorityEnabled = config.getBoolean("priority_enabled", true);
        boolean groupSummary = config.getBoolean("group_summary", true);
        boolean reduceEnabled = config.getBoolean("reduce_interruptions_enabled", false);
        boolean reduceLockOnly = config.getBoolean("reduce_lock_screen_only", false);
        boolean alwaysLoadModel = config.getBoolean("always_load_model", true);
        if (!mPriorityBusy) {
            setPriorityVisual(priorityEnabled, animateIfChanged);
        }
        if (!mSummaryBusy) {
            setSummaryVisual(groupSummary, animateIfChanged);
        }
        if (!mReduceBusy) {
            setReduceVisual(reduceEnabled, animateIfChanged);
        } else {
            renderReduceSubtitle();
        }
        if (mReduceLockOnlyRow != null && mReduceLockOnlyRow.row.isClickable()) {
            mReduceLockOnlyRow.toggle.setChecked(reduceLockOnly, animateIfChanged);
        }
        // These two rows are read without null checks because buildContentView creates them before
        // any config can be applied.
        if (mReduceIconsRow.row.isClickable()) {
            mReduceIconsRow.toggle.setChecked(config.getBoolean("reduce_filter_icons", false),
                    animateIfChanged);
        }
        if (mReduceSoundsRow.row.isClickable()) {
            mReduceSoundsRow.toggle.setChecked(
                    config.getBoolean("reduce_normal_sounds", false), animateIfChanged);
        }
        if (!mReduceVolumeBusy) {
            mReduceVolumeRow.toggle.setChecked(
                    config.getBoolean("reduce_volume_shortcut", true), animateIfChanged);
        }
        if (!mAlwaysLoadBusy) {
            setAlwaysLoadVisual(alwaysLoadModel, animateIfChanged);
        }
        if (!mMnnBackendBusy) {
            setMnnBackendVisual(config.getString("inference_backend", "auto"));
        } else {
            renderMnnBackendSubtitle();
        }
        if (!mGlowStyleBusy) {
            // Applied without the demo, so routine refreshes never replay the glow animation.
            setGlowStyleVisual(Config.sanitizeGlowStyle(config.getString(
                    "glow_style", "fusion")), false);
        }
        renderSummaryAdvancedSubtitle(config);
        renderModelEntry();
    }

    private void renderAlwaysLoadSubtitle(boolean alwaysLoadModel) {
        if (mAlwaysLoadRow == null) {
            return;
        }
        // Besides the text, this sets the row's clickability and alpha. The row is clickable only
        // for a local engine with no always-load or engine save pending, and it is dimmed to 0.62
        // when the engine is not local.
        boolean applicable = Config.runsLocalModel(mInferenceEngine);
        mAlwaysLoadRow.row.setClickable(applicable && !mAlwaysLoadBusy && !mBackendBusy);
        mAlwaysLoadRow.row.setAlpha(applicable ? 1f : 0.62f);
        if (!applicable) {
            mAlwaysLoadRow.summary.setText(Config.isRemoteBackend(mInferenceEngine)
                    ? "第三方 API 模式不加载本地模型。"
                    : "系统模型由 HyperOS 管理，无需模块保持模型常驻。");
            return;
        }
        boolean ready = mLastConfig != null && mLastConfig.getBoolean("model_ready");
        boolean loaded = mLastConfig != null && mLastConfig.getBoolean("engine_loaded", false);
        boolean loading = mLastConfig != null && mLastConfig.getBoolean("engine_loading", false);
        String text;
        // With always-load on, the text goes through not ready, loading, loaded and idle in that
        // order. With it off, readiness is ignored. Example: on, ready, not loading, loaded gives
        // the "already resident in memory" text.
        if (alwaysLoadModel) {
            if (!ready) {
                text = "已开启，下载或启用模型后将自动常驻内存。";
            } else if (loading) {
                text = "正在将模型加载至内存…";
            } else if (loaded) {
                text = "模型已常驻内存，通知到达时免冷启动。";
            } else {
                text = "保持模型常驻内存，通知到达时免冷启动。";
            }
        } else {
            if (loading) {
                text = "按需加载中，空闲 3 分钟无推理后自动释放内存。";
            } else if (loaded) {
                text = "当前已按需加载，空闲 3 分钟无推理后自动释放内存。";
            } else {
                text = "关闭时按需加载，空闲 3 分钟无推理后自动释放内存。";
            }
        }
        mAlwaysLoadRow.summary.setText(text);
    }

    private void renderSummaryAdvancedSubtitle(Bundle config) {
        if (mSummaryAdvancedRow == null) {
            return;
        }
        // Defaults true, 15 and 0 give the same text as the placeholder in buildContentView.
        // Example: false, 0 and 5 give "screen-off only, any length, wait 5 seconds". A zero wait
        // is omitted.
        boolean summarizeScreenOn = config.getBoolean("summarize_screen_on", true);
        int minLength = config.getInt("min_length", Config.DEFAULT_MIN_LENGTH);
        int waitSeconds = config.getInt("wait_seconds", Config.DEFAULT_WAIT_SECONDS);
        StringBuilder subtitle = new StringBuilder();
        subtitle.append(summarizeScreenOn ? "亮屏时生效" : "仅息屏生效");
        if (minLength > 0) {
            subtitle.append("，超过 ").append(minLength).append(" 字");
        } else {
            subtitle.append("，不限字数");
        }
        if (waitSeconds > 0) {
            subtitle.append("，等待 ").append(waitSeconds).append(" 秒");
        }
        mSummaryAdvancedRow.summary.setText(subtitle.toString());
        mSummaryAdvancedRow.summary.setVisibility(View.VISIBLE);
    }

    private void renderModelEntry() {
        if (mModelRow == null) {
            return;
        }
        // Three modes. The remote engine links to API settings. The mimo engine is read-only
        // status. Otherwise the row shows the local model and links to the download page.
        if (Config.isRemoteBackend(mInferenceEngine)) {
            // Ready only if the last config also names a remote engine and reports summary_ready.
            // A config from before the engine switch therefore still shows "to configure".
            boolean ready = mLastConfig != null
                    && Config.isRemoteBackend(mLastConfig.getString("inference_engine"))
                    && mLastConfig.getBoolean("summary_ready");
            // Setting a listener also makes the row clickable again after the mimo branch disabled
            // it.
            mModelRow.row.setOnClickListener(v ->
                    startActivity(new Intent(this, ApiSettingsActivity.class)));
            mModelRow.row.setFocusable(true);
            mModelRow.chevron.setVisibility(View.VISIBLE);
            mModelRow.title.setText("API 状态");
            mModelRow.statusDot.setVisibility(View.VISIBLE);
            mModelRow.statusDot.setColor(ready ? mPalette.statusReady : mPalette.statusWarn);
            mModelRow.value.setVisibility(View.VISIBLE);
            mModelRow.value.setTextColor(ready ? mPalette.textSecondary : mPalette.accent);
            mModelRow.value.setText(ready ? "已配置" : "待配置");
            mModelRow.summary.setVisibility(View.VISIBLE);
            mModelRow.summary.setText("管理服务地址、模型和密钥。");
            return;
        }
        if (Config.isMimoBackend(mInferenceEngine)) {
            // Without a config the status reads "disconnected", which MiMoProtocol maps to its
            // label, description and readiness.
            String status = mLastConfig != null
                    ? mLastConfig.getString("mimoModelStatus", "disconnected")
                    : "disconnected";
            boolean ready = MiMoProtocol.isReady(status);
            mModelRow.row.setOnClickListener(null);
            mModelRow.row.setClickable(false);
            mModelRow.row.setFocusable(false);
            mModelRow.chevron.setVisibility(View.GONE);
            mModelRow.title.setText("模型状态");
            mModelRow.statusDot.setVisibility(View.VISIBLE);
            mModelRow.statusDot.setColor(ready ? mPalette.statusReady : mPalette.statusWarn);
            mModelRow.value.setVisibility(View.VISIBLE);
            mModelRow.value.setTextColor(ready ? mPalette.textSecondary : mPalette.accent);
            mModelRow.value.setText(MiMoProtocol.modelLabel(status));
            mModelRow.summary.setVisibility(View.VISIBLE);
            mModelRow.summary.setText(MiMoProtocol.modelDescription(status));
            return;
        }
        // 本地模型：点击进入下载页。
        mModelRow.row.setOnClickListener(v ->
                startActivity(new Intent(this, ModelDownloadActivity.class)));
        mModelRow.row.setClickable(true);
        mModelRow.row.setFocusable(true);
        mModelRow.chevron.setVisibility(View.VISIBLE);
        mModelRow.title.setText("端侧模型");

        ModelDownloadManager.Snapshot active = mDownloadManager != null
                ? mDownloadManager.getActiveSnapshot() : null;
        // An active download takes precedence over readiness. The dot and value use the accent
        // colour, and the text depends on the snapshot state.
        if (active != null) {
            ModelCatalog.ModelSpec spec = ModelCatalog.findById(active.modelId);
            String name = spec != null ? spec.displayName : "端侧模型";
            mModelRow.statusDot.setVisibility(View.VISIBLE);
            mModelRow.statusDot.setColor(mPalette.accent);
            mModelRow.value.setVisibility(View.VISIBLE);
            mModelRow.value.setTextColor(mPalette.accent);
            if (active.state == ModelDownloadManager.State.VERIFYING) {
                mModelRow.value.setText("校验中");
                mModelRow.summary.setText("正在校验 " + name);
            } else if (active.state == ModelDownloadManager.State.FETCHING_META) {
                mModelRow.value.setText("准备中");
                mModelRow.summary.setText("正在准备下载 " + name);
            } else {
                mModelRow.value.setText(active.progressPercent() + "%");
                String speed = ModelCatalog.formatSpeed(active.speedBytesPerSec);
                // The speed is appended in parentheses only when formatSpeed returns a non-empty
                // string.
                mModelRow.summary.setText("正在下载 " + name
                        + (speed.isEmpty() ? "" : "（" + speed + "）"));
            }
            mModelRow.summary.setVisibility(View.VISIBLE);
            return;
        }

        // Falls back to the built-in default path when there is no config or the key is absent.
        String modelPath = mLastConfig != null
                ? mLastConfig.getString("model_path",
                        "/data/user/0/io.github.fensavo.hyperdigest/files/models/qwen3.5-2b-mnn")
                : "/data/user/0/io.github.fensavo.hyperdigest/files/models/qwen3.5-2b-mnn";
        File modelDirectory = new File(modelPath);
        boolean modelReady = mLastConfig != null && mLastConfig.getBoolean("model_ready");
        ModelCatalog.ModelSpec spec = ModelCatalog.findByPath(this, modelPath);
        mModelRow.statusDot.setVisibility(View.VISIBLE);
        mModelRow.value.setVisibility(View.VISIBLE);
        mModelRow.summary.setVisibility(View.VISIBLE);
        if (modelReady) {
            // The display name comes from the catalog entry for the path. An unknown path shows
            // the directory's last path segment instead.
            String name = spec != null ? spec.displayName : modelDirectory.getName();
            mModelRow.statusDot.setColor(mPalette.statusReady);
            mModelRow.value.setTextColor(mPalette.textSecondary);
            mModelRow.value.setText(name);
            // The size is shown only when mActiveSize describes this same path, so a size measured
            // for another model never appears.
            mModelRow.summary.setText(mActiveSize != null && modelPath.equals(mActiveSize.path())
                    ? "已就绪，占用 " + ModelCatalog.formatBytes(mActiveSize.bytes())
                    : "已就绪");
        } else {
            mModelRow.statusDot.setColor(mPalette.statusWarn);
            mModelRow.value.setTextColor(mPalette.accent);
            mModelRow.value.setText("去下载");
            mModelRow.summary.setText("未下载模型，下载后启用端侧 AI 识别与摘要。");
        }
    }

    private String resolvePageTitle(Intent intent) {
        // A launch flagged as coming from system settings gets the fixed settings title; all
        // others use the app title.
        if (isFromSystemSettings(intent)) {
            return SYSTEM_SETTINGS_TITLE;
        }
        return HyperSettingsUi.resolveAppTitle(this);
    }

    private static boolean isFromSystemSettings(Intent intent) {
        return intent != null && intent.getBooleanExtra("localai_from_system_settings", false);
    }

    private String resolveVersionDisplay() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Returns "v" plus the installed versionName. A null or empty name, or a package
            // lookup failure, falls through to the fixed string below.
            if (info.versionName != null && !info.versionName.isEmpty()) {
                return "v" + info.versionName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "v2.6.0";
    }

    private int dp(float value) {
        return HyperSettingsUi.dp(this, value);
    }
}
