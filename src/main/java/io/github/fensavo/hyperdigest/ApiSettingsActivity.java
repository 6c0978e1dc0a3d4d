/*
 * Shows and edits the settings of the remote summary backend, keeping all values in a content
 * provider rather than in this activity. onCreate builds the rows, then load() fetches the config
 * on a worker thread, and apply()/render() copy the reply into the row labels. Field edits open a
 * bottom sheet; saveField validates the input and saveApi sends a one-key patch. Engine switches
 * go through saveEngine instead. A shared busy flag blocks new dialogs and edits while any
 * provider call is running.
 */
package io.github.fensavo.hyperdigest;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Settings for the optional third-party OpenAI-compatible summary backend.
public final class ApiSettingsActivity extends Activity {

    /**
     * Keys shared with the provider's bundles. K_KEY is only ever sent, never shown; the screen
     * learns whether a key is stored from the boolean under K_KEY_SET.
     */
    private static final String K_ENGINE = "inference_engine";
    private static final String K_URL = "api_url";
    private static final String K_MODEL = "api_model";
    private static final String K_PROMPT = "api_prompt";
    private static final String K_MAX = "api_max_tokens";
    private static final String K_TEMP = "api_temperature";
    private static final String K_NO_THINK = "api_no_think";
    private static final String K_KEY = "api_key";
    private static final String K_KEY_SET = "api_key_set";

    /**
     * Last successful provider reply. apply() replaces it wholesale, and saveEngine updates only
     * the engine key. It starts empty, so render falls back to defaults until a load succeeds.
     */
    private Bundle config = new Bundle();
    private HyperSettingsUi.Palette palette;
    private HyperSettingsUi.NavRowParts engineRow;
    private HyperSettingsUi.NavRowParts urlRow;
    private HyperSettingsUi.NavRowParts modelRow;
    private HyperSettingsUi.NavRowParts promptRow;
    private HyperSettingsUi.NavRowParts maxRow;
    private HyperSettingsUi.NavRowParts tempRow;
    private HyperSettingsUi.NavRowParts keyRow;
    private HyperSettingsUi.SwitchRowParts noThinkRow;
    private HyperSettingsUi.NavRowParts testRow;
    /**
     * True while a provider call is in flight. Dialogs, edits and the switch return early while it
     * is set, so two patches never race.
     */
    private boolean busy;

    @Override protected void onCreate(Bundle state) {
        // The theme is applied before super.onCreate, because the window's theme has to be set
        // before the activity creates its views.
        boolean dark = HyperSettingsUi.applyTheme(this);
        super.onCreate(state);
        palette = HyperSettingsUi.Palette.of(dark);
        HyperSettingsUi.configureEdgeToEdge(this, palette);
        // The view must exist before load(), because load disables noThinkRow straight away.
        setContentView(buildView());
        SummaryProbeUi.attach(this);
        load();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        SummaryProbeUi.onPermissionResult(this, request, results);
    }

    @Override protected void onDestroy() {
        SummaryProbeUi.detach(this);
        super.onDestroy();
    }

    /**
     * Disables taps on the test row while a probe runs and swaps its label between the running and
     * start texts.
     */
    void setProbeBusy(boolean running) {
        testRow.row.setClickable(!running);
        testRow.value.setText(running ? "进行中" : "开始");
    }

    private View buildView() {
        HyperSettingsUi.PageShell page = HyperSettingsUi.buildPageShell(this, palette, "第三方 API", true);
        LinearLayout content = page.content;

        content.addView(HyperSettingsUi.createSmallTitle(this, palette, "推理引擎", 4));
        LinearLayout engineGroup = HyperSettingsUi.createGroupCard(this, palette, 0);
        engineRow = HyperSettingsUi.createNavRow(this, palette, "摘要引擎",
                "第三方 API 同时承担摘要、概括与重要通知分类。通知内容会发送给所配置的服务商。",
                "本地模型", false, true, true);
        // The engine dialog refuses to switch to the remote engine until isApiConfigured() passes.
        engineRow.row.setOnClickListener(v -> showEngineDialog());
        engineGroup.addView(engineRow.row);
        content.addView(engineGroup);

        content.addView(HyperSettingsUi.createSmallTitle(this, palette, "服务参数", 18));
        LinearLayout paramsGroup = HyperSettingsUi.createGroupCard(this, palette, 0);
        urlRow = nav(paramsGroup, "HTTPS 地址",
                "仅接受 HTTPS；填写服务根地址或完整的 /v1/chat/completions。", "输入");
        modelRow = nav(paramsGroup, "模型名称",
                "必填，例如 deepseek-chat，由所选服务商决定。", "未填写");
        promptRow = nav(paramsGroup, "模型提示词",
                "留空恢复内置提示词；对本地模型与第三方 API 都生效。", "内置");
        maxRow = nav(paramsGroup, "最大输出 tokens", "64–2048，默认 256。", "256");
        tempRow = nav(paramsGroup, "温度", "0–2，默认 0.3；越低越稳定。", "0.3");
        keyRow = nav(paramsGroup, "API 密钥",
                "密钥加密保存，输入 clear 可清除。更换服务主机或端口后需重新填写。",
                "未设置");
        content.addView(paramsGroup);

        content.addView(HyperSettingsUi.createSmallTitle(this, palette, "输出行为", 18));
        LinearLayout behaviorGroup = HyperSettingsUi.createGroupCard(this, palette, 0);
        noThinkRow = HyperSettingsUi.createSwitchRow(this, palette, "关闭思考",
                "向支持的服务发送非思考参数，摘要更快、更省 Token。", true, true, true);
        noThinkRow.row.setOnClickListener(v -> toggleNoThink());
        behaviorGroup.addView(noThinkRow.row);
        content.addView(behaviorGroup);

        content.addView(HyperSettingsUi.createSmallTitle(this, palette, "自检", 18));
        LinearLayout checkGroup = HyperSettingsUi.createGroupCard(this, palette, 0);
        testRow = HyperSettingsUi.createNavRow(this, palette, "发送测试通知",
                "发一条真实通知并验证摘要链路，区分成功、失败与超时未生效。", "开始",
                false, true, true);
        testRow.row.setOnClickListener(v -> SummaryProbeUi.run(this));
        checkGroup.addView(testRow.row);
        content.addView(checkGroup);

        content.addView(HyperSettingsUi.createFooter(this, palette,
                "开启第三方 API 后，通知正文会发送给你配置的服务商，可能产生费用；密钥仅保存在本机。"));
        return page.root;
    }

    /**
     * Adds an inset divider before every row except the first in the group. The first-row flag is
     * passed on to createNavRow. Taps call edit() with the title, which edit maps back to a config
     * key.
     */
    private HyperSettingsUi.NavRowParts nav(LinearLayout group, String title, String subtitle, String value) {
        boolean first = group.getChildCount() == 0;
        if (!first) group.addView(HyperSettingsUi.createInsetDivider(this, palette));
        HyperSettingsUi.NavRowParts row = HyperSettingsUi.createNavRow(this, palette, title, subtitle, value,
                false, first, false);
        row.row.setOnClickListener(v -> edit(title));
        group.addView(row.row);
        return row;
    }

    /**
     * The order of the choice list must match engineValueAt. The current engine's index is
     * pre-checked, and index 0 is used if nothing matches. For example, without MiMo the list is
     * local, remote, so a stored "remote" checks index 1.
     */
    private void showEngineDialog() {
        if (busy) return;
        List<HyperSettingsUi.ChoiceItem> items = new ArrayList<>();
        items.add(new HyperSettingsUi.ChoiceItem("本地模型", "端侧 MNN 离线推理，不联网"));
        if (Config.supportsMimoBackend()) {
            items.add(new HyperSettingsUi.ChoiceItem("系统 MiMo", "调用小爱 AI 服务，不占用本机内存"));
        }
        items.add(new HyperSettingsUi.ChoiceItem("第三方 API", "OpenAI 兼容接口，本地模型停止运行"));
        String current = config.getString(K_ENGINE, "mnn");
        int check = 0;
        for (int index = 0; index < items.size(); index++) {
            if (engineValueAt(index).equals(current)) check = index;
        }
        HyperSettingsUi.showChoiceMenu(this, palette, engineRow.row, items, check, which -> {
            String value = engineValueAt(which);
            // Picking the engine that is already active does nothing and sends no request.
            if (value.equals(current)) return;
            if (Config.isRemoteBackend(value) && !isApiConfigured()) {
                toast("请先填写 HTTPS 地址、模型名称与 API 密钥");
                return;
            }
            // busy is set here and cleared by saveEngine's reply handler on the UI thread.
            busy = true;
            Bundle patch = new Bundle();
            patch.putString(K_ENGINE, value);
            saveEngine(patch);
        });
    }

    /**
     * Turns a menu position into an engine value. With MiMo supported, 0→mnn, 1→mimo, 2→remote;
     * without it, 0→mnn, 1→remote.
     */
    private String engineValueAt(int index) {
        if (index == 0) return "mnn";
        if (Config.supportsMimoBackend() && index == 1) return "mimo";
        return "remote";
    }

    /**
     * The config key is chosen by comparing the title with the labels passed to nav(). Any title
     * that doesn't match falls through to K_KEY, so renaming a row label here or in buildView
     * changes which key gets saved.
     */
    private void edit(String title) {
        if (busy) return;
        String key = title.equals("HTTPS 地址") ? K_URL
                : title.equals("模型名称") ? K_MODEL
                : title.equals("模型提示词") ? K_PROMPT
                : title.equals("最大输出 tokens") ? K_MAX
                : title.equals("温度") ? K_TEMP : K_KEY;
        Dialog dialog = HyperSettingsUi.createBottomSheetDialog(this, palette);
        LinearLayout sheet = HyperSettingsUi.createDialogCard(this, palette);
        sheet.setPadding(dp(16), dp(16), dp(16), dp(12));
        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setGravity(Gravity.CENTER);
        heading.setTextColor(palette.textPrimary);
        heading.setTextSize(17);
        sheet.addView(heading, new LinearLayout.LayoutParams(-1, -2));

        EditText input = new EditText(this);
        input.setTextColor(palette.textPrimary);
        input.setHintTextColor(palette.textTertiary);
        if (key.equals(K_PROMPT)) {
            input.setSingleLine(false);
            input.setMinLines(4);
            input.setMaxLines(8);
            input.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            input.setSingleLine(true);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // These input types replace the ones set above. The key field becomes a masked password
        // field, and its hint shows whether a key is already stored.
        if (key.equals(K_KEY)) {
            input.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setHint(config.getBoolean(K_KEY_SET, false)
                    ? "已设置，输入以替换；clear 清除" : "粘贴 API 密钥");
        } else if (key.equals(K_MAX)) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (key.equals(K_TEMP)) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (key.equals(K_PROMPT)) {
            input.setHint("留空使用内置提示词");
        } else {
            // Only the URL and model fields are prefilled with their current values. The key,
            // token, temperature and prompt fields open empty.
            input.setText(config.getString(key, ""));
            input.setSelection(input.getText().length());
        }
        LinearLayout.LayoutParams inputParams =
                new LinearLayout.LayoutParams(-1, -2);
        inputParams.topMargin = dp(12);
        sheet.addView(input, inputParams);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = HyperSettingsUi.createSheetButton(this, palette, "取消",
                HyperSettingsUi.CapsuleStyle.SECONDARY_GRAY);
        TextView confirm = HyperSettingsUi.createSheetButton(this, palette, "保存",
                HyperSettingsUi.CapsuleStyle.PRIMARY_BLUE);
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(46), 1));
        LinearLayout.LayoutParams confirmParams =
                new LinearLayout.LayoutParams(0, dp(46), 1);
        confirmParams.leftMargin = dp(10);
        actions.addView(confirm, confirmParams);
        LinearLayout.LayoutParams actionsParams =
                new LinearLayout.LayoutParams(-1, -2);
        actionsParams.topMargin = dp(12);
        sheet.addView(actions, actionsParams);

        cancel.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            // Text is trimmed before validation. The sheet closes before saving, so a rejected
            // value is reported by toast with the dialog already gone.
            String value = input.getText() == null ? "" : input.getText().toString().trim();
            dialog.dismiss();
            saveField(key, value);
        });
        HyperSettingsUi.attachBottomSheetContent(this, dialog, sheet);
        dialog.show();
    }

    private void saveField(String key, String value) {
        if (busy) return;
        Bundle patch = new Bundle();
        if (key.equals(K_MAX)) {
            int number;
            try { number = Integer.parseInt(value); }
            catch (RuntimeException e) {
                toast("请输入 64–2048 之间的数值");
                return;
            }
            if (number < 64 || number > Config.API_MAX_TOKENS_LIMIT) {
                toast("请输入 64–2048 之间的数值");
                return;
            }
            patch.putInt(key, number);
        } else if (key.equals(K_TEMP)) {
            float number;
            try { number = Float.parseFloat(value); }
            catch (RuntimeException e) {
                toast("请输入 0–2 之间的温度");
                return;
            }
            // Negated comparisons also reject NaN, because every comparison with NaN is false;
            // Float.parseFloat("NaN") parses without throwing.
            if (!(number >= 0f) || !(number <= 2f)) {
                toast("请输入 0–2 之间的温度");
                return;
            }
            patch.putFloat(key, number);
        } else if (key.equals(K_KEY)) {
            if ("clear".equalsIgnoreCase(value)) patch.putString(key, "");
            else if (value.isEmpty()) return;
            else patch.putString(key, value);
        } else if (key.equals(K_MODEL) && value.isEmpty()) {
            toast("请填写模型名称");
            return;
        } else if (key.equals(K_URL) && !value.isEmpty() && !value.startsWith("https://")) {
            toast("地址必须使用 HTTPS");
            return;
        } else {
            patch.putString(key, value);
        }
        saveApi(patch);
    }

    /**
     * Flips the switch at once with animation, before the save completes. If saveApi fails, it
     * resets the switch from config.
     */
    private void toggleNoThink() {
        if (busy) return;
        boolean next = !noThinkRow.toggle.isChecked();
        noThinkRow.row.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        noThinkRow.toggle.setChecked(next, true);
        Bundle patch = new Bundle();
        patch.putBoolean(K_NO_THINK, next);
        saveApi(patch);
    }

    /**
     * Disables the switch for the duration of the fetch. The reply is applied only when its status
     * is "0". On an exception or a null reply, the defaults set at build time stay on screen.
     */
    private void load() {
        busy = true;
        noThinkRow.row.setClickable(false);
        new Thread(() -> {
            Bundle loaded = null;
            try {
                loaded = getContentResolver().call(HyperSettingsUi.PROVIDER,
                        "get_api_config", null, null);
            } catch (RuntimeException ignored) {}
            Bundle result = loaded;
            runOnUiThread(() -> {
                // The activity may have finished while the worker thread ran, so its views are
                // left alone in that case.
                if (isFinishing() || isDestroyed()) return;
                busy = false;
                noThinkRow.row.setClickable(true);
                if (result != null && "0".equals(result.getString("status"))) {
                    apply(result);
                }
            });
        }, "LocalAiNotif-api-load").start();
    }

    /**
     * On success the provider's reply replaces the whole config through apply(). On failure the
     * toggle reverts, and the provider's reason is shown when it gives one.
     */
    private void saveApi(Bundle patch) {
        busy = true;
        noThinkRow.row.setClickable(false);
        new Thread(() -> {
            Bundle reply = null;
            try {
                reply = getContentResolver().call(HyperSettingsUi.PROVIDER,
                        "set_api_config", null, patch);
            } catch (RuntimeException ignored) {}
            Bundle result = reply;
            runOnUiThread(() -> {
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                noThinkRow.row.setClickable(true);
                if (result != null && "0".equals(result.getString("status"))) {
                    apply(result);
                } else {
                    noThinkRow.toggle.setChecked(config.getBoolean(K_NO_THINK, true), true);
                    String reason = result == null ? null
                            : result.getString("reason");
                    toast(reason == null ? "保存失败，请检查输入" : "保存失败：" + reason);
                }
            });
        }, "LocalAiNotif-api-save").start();
    }

    /**
     * Uses the general "set_config" call rather than the API one. On success only the engine key
     * is merged into config, because this reply is not applied. The switch's clickability is not
     * changed here.
     */
    private void saveEngine(Bundle patch) {
        new Thread(() -> {
            Bundle reply = null;
            try {
                reply = getContentResolver().call(HyperSettingsUi.PROVIDER,
                        "set_config", null, patch);
            } catch (RuntimeException ignored) {}
            Bundle result = reply;
            runOnUiThread(() -> {
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                if (result != null && "0".equals(result.getString("status"))) {
                    config.putString(K_ENGINE, patch.getString(K_ENGINE));
                    render();
                } else {
                    toast("切换引擎失败");
                }
            });
        }, "LocalAiNotif-engine-save").start();
    }

    /**
     * apply() swaps in the provider's bundle as the new config and redraws every row from it.
     */
    private void apply(Bundle next) {
        config = next;
        render();
    }

    /**
     * Each row is null-checked. The URL is shown only as filled or not, the model verbatim, and a
     * prompt that is blank after trimming as built-in. Temperature is formatted with one decimal
     * under Locale.ROOT, so 1 shows as "1.0" with a dot whatever the device locale.
     */
    private void render() {
        String engine = config.getString(K_ENGINE, "mnn");
        if (engineRow != null) engineRow.value.setText(Config.inferenceEngineLabel(engine));
        if (urlRow != null) {
            String url = config.getString(K_URL, "");
            urlRow.value.setText(url.isEmpty() ? "未填写" : "已填写");
        }
        if (modelRow != null) {
            String model = config.getString(K_MODEL, "");
            modelRow.value.setText(model.isEmpty() ? "未填写" : model);
        }
        if (promptRow != null) {
            String prompt = config.getString(K_PROMPT, "");
            promptRow.value.setText(prompt.trim().isEmpty() ? "内置" : "已自定义");
        }
        if (maxRow != null) maxRow.value.setText(String.valueOf(config.getInt(K_MAX, Config.DEFAULT_API_MAX_TOKENS)));
        if (tempRow != null) {
            tempRow.value.setText(String.format(Locale.ROOT, "%.1f",
                    config.getFloat(K_TEMP, Config.DEFAULT_API_TEMPERATURE)));
        }
        if (keyRow != null) {
            keyRow.value.setText(config.getBoolean(K_KEY_SET, false) ? "已设置" : "未设置");
        }
        // The switch is skipped while busy, so an optimistic toggle isn't overwritten mid-save. It
        // is set without animation.
        if (noThinkRow != null && !busy) {
            noThinkRow.toggle.setChecked(config.getBoolean(K_NO_THINK, true), false);
        }
    }

    /**
     * The remote engine needs a URL, a model name and the provider's key-stored flag. The raw key
     * itself is never held here.
     */
    private boolean isApiConfigured() {
        return !config.getString(K_URL, "").isEmpty() &&
                !config.getString(K_MODEL, "").isEmpty() &&
                config.getBoolean(K_KEY_SET, false);
    }

    private int dp(int value) { return HyperSettingsUi.dp(this, value); }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
}
