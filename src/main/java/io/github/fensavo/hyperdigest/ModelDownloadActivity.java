/*
 * The on-device model page that MainActivity's model row opens: each catalog model with its
 * download, pause, resume, cancel and delete actions through ModelDownloadManager (which starts
 * ModelDownloadService for the progress notification), the other model folders installed (imported
 * ones), which can be made the active model or deleted, the download source, the Wi-Fi-only
 * setting, the import of a local folder, and a browser over the installed models. Deleting the
 * active model resets the engine. Progress arrives through the manager's listener, which is
 * registered only between onStart and onStop.
 */
package io.github.fensavo.hyperdigest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ModelDownloadActivity extends Activity
        implements ModelDownloadManager.Listener {
    /**
     * Matched in onActivityResult to recognize the folder picker's result.
     */
    private static final int REQUEST_IMPORT = 1;
    /**
     * SOURCES and SOURCE_LABELS are parallel by index; sourceLabel and showSourceMenu both depend
     * on that pairing.
     */
    private static final String[] SOURCES = {Config.DOWNLOAD_SOURCE_MODELSCOPE,
            Config.DOWNLOAD_SOURCE_HUGGINGFACE, Config.DOWNLOAD_SOURCE_HF_MIRROR};
    private static final String[] SOURCE_LABELS = {"魔搭社区", "Hugging Face", "HF-Mirror"};

    private HyperSettingsUi.Palette mPalette;
    private ModelDownloadManager mManager;
    /**
     * Each catalog model gets one row here and one cancel row in mCancelRows, at the same index as
     * in ModelCatalog.ALL, which is how render finds them.
     */
    private final List<HyperSettingsUi.NavRowParts> mModelRows = new ArrayList<>();
    private final List<HyperSettingsUi.NavRowParts> mCancelRows = new ArrayList<>();
    private HyperSettingsUi.NavRowParts mSourceRow;
    private HyperSettingsUi.NavRowParts mImportRow;
    private HyperSettingsUi.SwitchRowParts mWifiRow;
    private TextView mLocalTitle;
    private LinearLayout mLocalCard;
    /**
     * These defaults stand until the provider's config arrives; until then mActivePath is null, so
     * no folder shows as in use.
     */
    private String mSource = Config.DEFAULT_DOWNLOAD_SOURCE;
    private boolean mWifiOnly = true;
    private String mActivePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window takes it from the start.
        boolean dark = HyperSettingsUi.applyTheme(this);
        super.onCreate(savedInstanceState);
        mPalette = HyperSettingsUi.Palette.of(dark);
        HyperSettingsUi.configureEdgeToEdge(this, mPalette);
        mManager = ModelDownloadManager.getInstance(this);
        setContentView(buildView());
        // The provider call runs off the main thread; any runtime failure becomes null and the
        // defaults stay, and renderAll runs on the UI thread either way.
        new Thread(() -> {
            Bundle config;
            try {
                config = getContentResolver().call(HyperSettingsUi.PROVIDER, "get_config", null, null);
            } catch (RuntimeException e) {
                config = null;
            }
            Bundle loaded = config;
            runOnUiThread(() -> {
                if (loaded != null) {
                    mSource = loaded.getString("download_source", mSource);
                    mWifiOnly = loaded.getBoolean(Config.KEY_WIFI_ONLY_DOWNLOAD, mWifiOnly);
                    mActivePath = loaded.getString("model_path");
                }
                renderAll();
            });
        }, "LocalAiNotif-model-page").start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Progress is received only while the page is visible; the renderAll here picks up
        // whatever changed while it was stopped.
        mManager.addListener(this);
        renderAll();
    }

    @Override
    protected void onStop() {
        mManager.removeListener(this);
        super.onStop();
    }

    @Override
    public void onDownloadStateChanged() {
        // Consuming the notice clears it in the manager, so each completion message is shown once.
        String notice = mManager.consumeLastCompletionNotice();
        // A notice ends an import or a download, which may add a model folder.
        if (notice != null) {
            Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
            renderLocalModels();
        }
        render();
    }

    private View buildView() {
        HyperSettingsUi.PageShell page = HyperSettingsUi.buildPageShell(this, mPalette, "端侧模型", true);
        LinearLayout content = page.content;
        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "模型", 4));
        LinearLayout models = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        for (ModelCatalog.ModelSpec spec : ModelCatalog.ALL) {
            // A divider goes before every row but the first; mModelRows being empty also marks the
            // first row for createNavRow.
            if (!mModelRows.isEmpty()) models.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
            HyperSettingsUi.NavRowParts row = HyperSettingsUi.createNavRow(this, mPalette,
                    spec.displayName, null, null, true, mModelRows.isEmpty(), false);
            row.row.setOnClickListener(v -> onModelTapped(spec, v));
            models.addView(row.row);
            // Each model's cancel row sits right below its row and is hidden by render unless a
            // download is running or paused.
            HyperSettingsUi.NavRowParts cancel = HyperSettingsUi.createNavRow(this, mPalette,
                    "取消下载", "删除已下载的部分", null, false, false, true);
            cancel.row.setOnClickListener(v -> mManager.cancelDownload(spec.id));
            models.addView(cancel.row);
            mModelRows.add(row);
            mCancelRows.add(cancel);
        }
        content.addView(models);
        // The local title and card start empty and are filled, or hidden when there is nothing to
        // show, by renderLocalModels.
        mLocalTitle = HyperSettingsUi.createSmallTitle(this, mPalette, "本地模型", 18);
        content.addView(mLocalTitle);
        mLocalCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        content.addView(mLocalCard);

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "来源", 18));
        LinearLayout sources = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        mSourceRow = HyperSettingsUi.createDropdownRow(this, mPalette, "下载源",
                "下载失败时可切换下载源重试。", sourceLabel(mSource), true, false);
        mSourceRow.row.setOnClickListener(v -> showSourceMenu());
        sources.addView(mSourceRow.row);
        sources.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mWifiRow = HyperSettingsUi.createSwitchRow(this, mPalette, "仅在 Wi-Fi 下下载",
                "未连接 Wi-Fi 时不开始下载。", mWifiOnly, false, false);
        mWifiRow.row.setOnClickListener(v -> toggleWifiOnly());
        sources.addView(mWifiRow.row);
        sources.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mImportRow = HyperSettingsUi.createNavRow(this, mPalette, "导入本地模型",
                "选择包含 config.json 与 .mnn 文件的文件夹。", "选择", false, false, false);
        // The system folder picker returns its tree URI to onActivityResult.
        mImportRow.row.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_IMPORT));
        sources.addView(mImportRow.row);
        sources.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        HyperSettingsUi.NavRowParts browse = HyperSettingsUi.createNavRow(this, mPalette,
                "浏览模型文件夹", null, null, false, false, true);
        browse.row.setOnClickListener(v -> {
            File root = ModelCatalog.modelsRoot(this);
            // The root is created first so the browser has a folder to open even before any model
            // exists.
            root.mkdirs();
            new ModelFolderDialog(this, mPalette, Uri.fromFile(root)).show();
        });
        sources.addView(browse.row);
        content.addView(sources);
        content.addView(HyperSettingsUi.createFooter(this, mPalette,
                "模型保存在模块私有目录，下载完成后若尚无可用模型会自动启用。"));
        return page.root;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a non-OK result and is ignored; the import runs in the
        // manager, and its end arrives as a notice in onDownloadStateChanged.
        if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            mManager.importLocalModel(data.getData());
        }
    }

    private void onModelTapped(ModelCatalog.ModelSpec spec, View row) {
        ModelDownloadManager.Snapshot snap = mManager.getSnapshot(spec.id);
        // Checked in this order: a running download is paused; an installed model is deleted or
        // offered in the menu; otherwise the Wi-Fi rule may block, and only then does a download
        // start.
        if (snap.isActive()) {
            mManager.pauseDownload(spec.id);
        } else if (ModelCatalog.isInstalled(this, spec)) {
            File dir = ModelCatalog.modelDir(this, spec);
            // When the model is already in use only deletion is offered, since making it active
            // again would change nothing.
            if (isActive(dir)) {
                confirmDelete(spec.displayName, dir, "删除后需重新下载才能使用。");
            } else {
                showModelMenu(row, spec.displayName, dir, false, "删除后需重新下载才能使用。");
            }
        } else if (mWifiOnly && !mManager.isOnUnmeteredWifi()) {
            Toast.makeText(this, "未连接 Wi-Fi，已开启仅在 Wi-Fi 下下载", Toast.LENGTH_SHORT).show();
        } else {
            // startDownload returns an error text, or null when the download began.
            String error = mManager.startDownload(spec.id, mSource);
            if (error != null) Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
        // Rendering right away shows the new state without waiting for the manager's next
        // callback.
        render();
    }

    /** Resets the engine when it runs on this folder, then deletes it. */
    private void confirmDelete(String name, File dir, String message) {
        HyperSettingsUi.showConfirmDialog(this, mPalette, "删除 " + name + "？", message, "删除", true,
                () -> new Thread(() -> {
                    mManager.callResetEngineIfNeeded(dir);
                    ModelCatalog.deleteRecursively(dir);
                    runOnUiThread(this::renderAll);
                }, "LocalAiNotif-model-delete").start());
    }

    /** Makes the folder the active model through the provider, or shows why it refused. */
    private void activate(File dir) {
        new Thread(() -> {
            Bundle in = new Bundle();
            in.putString("model_path", dir.getAbsolutePath());
            Bundle out;
            try {
                out = getContentResolver().call(HyperSettingsUi.PROVIDER, "set_model_path", null, in);
            } catch (RuntimeException e) {
                out = null;
            }
            Bundle reply = out;
            runOnUiThread(() -> {
                // Only a reply whose status is the string "0" counts as success; any other reply
                // shows its reason, and a null reply or a failed call shows the no-response text.
                if (reply != null && "0".equals(reply.getString("status"))) {
                    mActivePath = dir.getAbsolutePath();
                } else {
                    Toast.makeText(this, "无法启用：" + (reply == null ? "模型服务无响应"
                            : reply.getString("reason")), Toast.LENGTH_SHORT).show();
                }
                renderAll();
            });
        }, "LocalAiNotif-model-select").start();
    }

    private void toggleWifiOnly() {
        // The switch flips at once; a successful save adopts the value the provider returned, and
        // a failed save restores the previous value.
        boolean next = !mWifiOnly;
        mWifiOnly = next;
        render();
        Bundle values = new Bundle();
        values.putBoolean(Config.KEY_WIFI_ONLY_DOWNLOAD, next);
        HyperSettingsUi.saveConfigAsync(this, null, "LocalAiNotif-wifi-save", values,
                result -> {
                    mWifiOnly = result.getBoolean(Config.KEY_WIFI_ONLY_DOWNLOAD, next);
                    render();
                },
                () -> {
                    mWifiOnly = !next;
                    render();
                },
                "无法保存下载设置");
    }

    private boolean isActive(File dir) {
        // Canonical paths are compared so the saved path matches the folder even when spelled
        // differently.
        return mActivePath != null && ModelCatalog.canonicalOrAbsolute(new File(mActivePath))
                .equals(ModelCatalog.canonicalOrAbsolute(dir));
    }

    /** Progress ticks only render(); this also lists the folders again, after they may change. */
    private void renderAll() {
        renderLocalModels();
        render();
    }

    /** The installed folders that are not catalog models, each to make active or delete. */
    private void renderLocalModels() {
        mLocalCard.removeAllViews();
        File[] dirs = ModelCatalog.modelsRoot(this).listFiles();
        List<File> local = new ArrayList<>();
        // listFiles returns null when the models root does not exist yet, which leaves the list
        // empty.
        for (File dir : dirs == null ? new File[0] : dirs) {
            // Hidden folders such as download and import staging, catalog model folders shown in
            // the section above, and folders that are not valid models are all left out.
            if (!dir.getName().startsWith(".") && ModelCatalog.findByPath(this, dir.getPath()) == null
                    && ModelCatalog.isModelDirValid(dir)) {
                local.add(dir);
            }
        }
        for (int i = 0; i < local.size(); i++) {
            File dir = local.get(i);
            boolean active = isActive(dir);
            if (i > 0) mLocalCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
            HyperSettingsUi.NavRowParts row = HyperSettingsUi.createNavRow(this, mPalette,
                    dir.getName(), (active ? "使用中，" : "") + "占用 " + ModelCatalog.formatBytes(
                            ModelCatalog.directorySizeBytes(dir)), active ? "使用中" : "启用",
                    true, i == 0, i == local.size() - 1);
            row.statusDot.setColor(active ? mPalette.statusReady : mPalette.statusWarn);
            // active is captured at render time, and the menu marks its first item as selected
            // when the folder is in use.
            row.row.setOnClickListener(v -> showModelMenu(row.row, dir.getName(), dir, active,
                    "删除后需重新导入才能使用。"));
            mLocalCard.addView(row.row);
        }
        int visibility = local.isEmpty() ? View.GONE : View.VISIBLE;
        mLocalTitle.setVisibility(visibility);
        mLocalCard.setVisibility(visibility);
    }

    /** Offers to make an installed model the active one, or to delete it. */
    private void showModelMenu(View anchor, String name, File dir, boolean active, String deleteMessage) {
        HyperSettingsUi.showChoiceMenu(this, mPalette, anchor,
                List.of(new HyperSettingsUi.ChoiceItem("设为当前模型"),
                        new HyperSettingsUi.ChoiceItem("删除")), active ? 0 : -1,
                position -> {
                    // Position 0 activates; any other position asks to delete.
                    if (position == 0) {
                        activate(dir);
                    } else {
                        confirmDelete(name, dir, deleteMessage);
                    }
                });
    }

    private void showSourceMenu() {
        List<HyperSettingsUi.ChoiceItem> items = new ArrayList<>();
        // Stays 0 when the current source matches none of SOURCES, in line with sourceLabel's
        // fallback to the first label.
        int selected = 0;
        for (int i = 0; i < SOURCES.length; i++) {
            items.add(new HyperSettingsUi.ChoiceItem(SOURCE_LABELS[i]));
            if (SOURCES[i].equals(mSource)) selected = i;
        }
        HyperSettingsUi.showChoiceMenu(this, mPalette, mSourceRow.row, items, selected, position -> {
            // The previous source is kept so a failed save can restore it.
            String previous = mSource;
            mSource = SOURCES[position];
            render();
            Bundle values = new Bundle();
            values.putString("download_source", mSource);
            HyperSettingsUi.saveConfigAsync(this, null, "LocalAiNotif-source-save", values,
                    result -> {
                        mSource = result.getString("download_source", mSource);
                        render();
                    },
                    () -> {
                        mSource = previous;
                        render();
                    },
                    "无法保存下载源");
        });
    }

    private void render() {
        // Returns until buildView has created the rows.
        if (mSourceRow == null) return;
        mSourceRow.value.setText(sourceLabel(mSource));
        mImportRow.value.setText(mManager.isImporting() ? "导入中…" : "选择");
        // The import row stops taking taps while an import is running.
        mImportRow.row.setClickable(!mManager.isImporting());
        mWifiRow.toggle.setChecked(mWifiOnly, false);
        for (int i = 0; i < ModelCatalog.ALL.size(); i++) {
            ModelCatalog.ModelSpec spec = ModelCatalog.ALL.get(i);
            HyperSettingsUi.NavRowParts row = mModelRows.get(i);
            ModelDownloadManager.Snapshot snap = mManager.getSnapshot(spec.id);
            boolean installed = ModelCatalog.isInstalled(this, spec);
            String summary;
            String action;
            // A running download wins over everything, then a paused one, then an installed
            // folder, then a failed download, else the estimated size is offered.
            if (snap.isActive()) {
                String speed = ModelCatalog.formatSpeed(snap.speedBytesPerSec);
                // With 512 MiB of 1,650 MiB downloaded at 2 MiB/s this reads 512.0 MB / 1.61 GB
                // followed by 2.0 MB/s after two spaces.
                summary = ModelCatalog.formatBytes(snap.downloadedBytes) + " / "
                        + ModelCatalog.formatBytes(snap.totalBytes)
                        + (speed.isEmpty() ? "" : "  " + speed);
                action = "暂停";
            } else if (snap.state == ModelDownloadManager.State.PAUSED) {
                summary = "已暂停，" + ModelCatalog.formatBytes(snap.downloadedBytes) + " / "
                        + ModelCatalog.formatBytes(snap.totalBytes);
                action = "继续";
            } else if (installed) {
                summary = (isActive(ModelCatalog.modelDir(this, spec)) ? "使用中，" : "")
                        + "已安装，占用 " + ModelCatalog.formatBytes(
                        ModelCatalog.directorySizeBytes(ModelCatalog.modelDir(this, spec)));
                action = "删除";
            } else if (snap.state == ModelDownloadManager.State.FAILED) {
                summary = snap.errorMessage != null ? snap.errorMessage : "下载失败";
                action = "重试";
            } else {
                summary = "约 " + ModelCatalog.formatBytes(spec.estimatedSizeBytes);
                action = "下载";
            }
            row.summary.setVisibility(View.VISIBLE);
            row.summary.setText(summary);
            row.value.setVisibility(View.VISIBLE);
            row.value.setText(action);
            row.statusDot.setColor(installed ? mPalette.statusReady : mPalette.statusWarn);
            // Cancelling is offered only while there is a running or paused download whose partial
            // files it would delete.
            boolean cancellable = snap.isActive() || snap.state == ModelDownloadManager.State.PAUSED;
            mCancelRows.get(i).row.setVisibility(cancellable ? View.VISIBLE : View.GONE);
        }
    }

    private static String sourceLabel(String source) {
        for (int i = 0; i < SOURCES.length; i++) {
            if (SOURCES[i].equals(source)) return SOURCE_LABELS[i];
        }
        // An unknown source shows the first label.
        return SOURCE_LABELS[0];
    }
}
