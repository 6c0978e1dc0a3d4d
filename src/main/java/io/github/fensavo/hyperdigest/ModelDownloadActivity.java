/*
 * The on-device model page that MainActivity's model row opens: each catalog model with its
 * download, pause, resume, cancel and delete actions through ModelDownloadManager (which starts
 * ModelDownloadService for the progress notification), the download source, the import of a local
 * folder, and a browser over the installed models. Progress arrives through the manager's
 * listener, which is registered only between onStart and onStop.
 */
package io.github.fensavo.hyperdigest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ModelDownloadActivity extends Activity
        implements ModelDownloadManager.Listener {
    private static final int REQUEST_IMPORT = 1;
    private static final String[] SOURCES = {Config.DOWNLOAD_SOURCE_MODELSCOPE,
            Config.DOWNLOAD_SOURCE_HUGGINGFACE, Config.DOWNLOAD_SOURCE_HF_MIRROR};
    private static final String[] SOURCE_LABELS = {"魔搭社区", "Hugging Face", "HF-Mirror"};

    private HyperSettingsUi.Palette mPalette;
    private ModelDownloadManager mManager;
    private final List<HyperSettingsUi.NavRowParts> mModelRows = new ArrayList<>();
    private final List<HyperSettingsUi.NavRowParts> mCancelRows = new ArrayList<>();
    private HyperSettingsUi.NavRowParts mSourceRow;
    private HyperSettingsUi.NavRowParts mImportRow;
    private String mSource = Config.DEFAULT_DOWNLOAD_SOURCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean dark = HyperSettingsUi.applyTheme(this);
        super.onCreate(savedInstanceState);
        mPalette = HyperSettingsUi.Palette.of(dark);
        HyperSettingsUi.configureEdgeToEdge(this, mPalette);
        mManager = ModelDownloadManager.getInstance(this);
        setContentView(buildView());
        new Thread(() -> {
            Bundle config;
            try {
                config = getContentResolver().call(HyperSettingsUi.PROVIDER, "get_config", null, null);
            } catch (RuntimeException e) {
                config = null;
            }
            String source = config == null ? null : config.getString("download_source");
            runOnUiThread(() -> {
                if (source != null) mSource = source;
                render();
            });
        }, "LocalAiNotif-model-page").start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mManager.addListener(this);
        render();
    }

    @Override
    protected void onStop() {
        mManager.removeListener(this);
        super.onStop();
    }

    @Override
    public void onDownloadStateChanged() {
        String notice = mManager.consumeLastCompletionNotice();
        if (notice != null) Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
        render();
    }

    private View buildView() {
        HyperSettingsUi.PageShell page = HyperSettingsUi.buildPageShell(this, mPalette, "端侧模型", true);
        LinearLayout content = page.content;
        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "模型", 4));
        LinearLayout models = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        for (ModelCatalog.ModelSpec spec : ModelCatalog.ALL) {
            if (!mModelRows.isEmpty()) models.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
            HyperSettingsUi.NavRowParts row = HyperSettingsUi.createNavRow(this, mPalette,
                    spec.displayName, null, null, true, mModelRows.isEmpty(), false);
            row.row.setOnClickListener(v -> onModelTapped(spec));
            models.addView(row.row);
            HyperSettingsUi.NavRowParts cancel = HyperSettingsUi.createNavRow(this, mPalette,
                    "取消下载", "删除已下载的部分", null, false, false, true);
            cancel.row.setOnClickListener(v -> mManager.cancelDownload(spec.id));
            models.addView(cancel.row);
            mModelRows.add(row);
            mCancelRows.add(cancel);
        }
        content.addView(models);

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "来源", 18));
        LinearLayout sources = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        mSourceRow = HyperSettingsUi.createDropdownRow(this, mPalette, "下载源",
                "下载失败时可切换下载源重试。", sourceLabel(mSource), true, false);
        mSourceRow.row.setOnClickListener(v -> showSourceMenu());
        sources.addView(mSourceRow.row);
        sources.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mImportRow = HyperSettingsUi.createNavRow(this, mPalette, "导入本地模型",
                "选择包含 config.json 与 .mnn 文件的文件夹。", "选择", false, false, false);
        mImportRow.row.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_IMPORT));
        sources.addView(mImportRow.row);
        sources.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        HyperSettingsUi.NavRowParts browse = HyperSettingsUi.createNavRow(this, mPalette,
                "浏览模型文件夹", null, null, false, false, true);
        browse.row.setOnClickListener(v -> {
            File root = ModelCatalog.modelsRoot(this);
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
        if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            mManager.importLocalModel(data.getData());
        }
    }

    private void onModelTapped(ModelCatalog.ModelSpec spec) {
        ModelDownloadManager.Snapshot snap = mManager.getSnapshot(spec.id);
        if (snap.isActive()) {
            mManager.pauseDownload(spec.id);
        } else if (ModelCatalog.isInstalled(this, spec)) {
            HyperSettingsUi.showConfirmDialog(this, mPalette, "删除 " + spec.displayName + "？",
                    "删除后需重新下载才能使用。", "删除", true, () -> new Thread(() -> {
                        ModelCatalog.deleteRecursively(ModelCatalog.modelDir(this, spec));
                        runOnUiThread(this::render);
                    }, "LocalAiNotif-model-delete").start());
        } else {
            String error = mManager.startDownload(spec.id, mSource);
            if (error != null) Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
        render();
    }

    private void showSourceMenu() {
        List<HyperSettingsUi.ChoiceItem> items = new ArrayList<>();
        int selected = 0;
        for (int i = 0; i < SOURCES.length; i++) {
            items.add(new HyperSettingsUi.ChoiceItem(SOURCE_LABELS[i]));
            if (SOURCES[i].equals(mSource)) selected = i;
        }
        HyperSettingsUi.showChoiceMenu(this, mPalette, mSourceRow.row, items, selected, position -> {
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
        if (mSourceRow == null) return;
        mSourceRow.value.setText(sourceLabel(mSource));
        mImportRow.value.setText(mManager.isImporting() ? "导入中…" : "选择");
        mImportRow.row.setClickable(!mManager.isImporting());
        for (int i = 0; i < ModelCatalog.ALL.size(); i++) {
            ModelCatalog.ModelSpec spec = ModelCatalog.ALL.get(i);
            HyperSettingsUi.NavRowParts row = mModelRows.get(i);
            ModelDownloadManager.Snapshot snap = mManager.getSnapshot(spec.id);
            boolean installed = ModelCatalog.isInstalled(this, spec);
            String summary;
            String action;
            if (snap.isActive()) {
                String speed = ModelCatalog.formatSpeed(snap.speedBytesPerSec);
                summary = ModelCatalog.formatBytes(snap.downloadedBytes) + " / "
                        + ModelCatalog.formatBytes(snap.totalBytes)
                        + (speed.isEmpty() ? "" : "  " + speed);
                action = "暂停";
            } else if (snap.state == ModelDownloadManager.State.PAUSED) {
                summary = "已暂停，" + ModelCatalog.formatBytes(snap.downloadedBytes) + " / "
                        + ModelCatalog.formatBytes(snap.totalBytes);
                action = "继续";
            } else if (installed) {
                summary = "已安装，占用 " + ModelCatalog.formatBytes(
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
            boolean cancellable = snap.isActive() || snap.state == ModelDownloadManager.State.PAUSED;
            mCancelRows.get(i).row.setVisibility(cancellable ? View.VISIBLE : View.GONE);
        }
    }

    private static String sourceLabel(String source) {
        for (int i = 0; i < SOURCES.length; i++) {
            if (SOURCES[i].equals(source)) return SOURCE_LABELS[i];
        }
        return SOURCE_LABELS[0];
    }
}
