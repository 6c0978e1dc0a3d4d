/*
 * The about page that MainActivity's about row opens: the app's name and version, a row that runs
 * ReleaseUpdate.check off the main thread and shows the result (up to date, a newer version with
 * its notes, or the failure), and a button that hands an update with an asset to
 * ReleaseUpdate.download.
 */
package io.github.fensavo.hyperdigest;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public final class AboutActivity extends Activity {
    private HyperSettingsUi.Palette mPalette;
    private HyperSettingsUi.NavRowParts mCheckRow;
    private LinearLayout mNotes;
    private TextView mDownloadButton;
    private ReleaseUpdate mUpdate;
    private boolean mChecking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean dark = HyperSettingsUi.applyTheme(this);
        super.onCreate(savedInstanceState);
        mPalette = HyperSettingsUi.Palette.of(dark);
        HyperSettingsUi.configureEdgeToEdge(this, mPalette);
        HyperSettingsUi.PageShell page = HyperSettingsUi.buildPageShell(this, mPalette, "关于", true);
        LinearLayout content = page.content;
        LinearLayout card = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        HyperSettingsUi.NavRowParts nameRow = HyperSettingsUi.createNavRow(this, mPalette,
                HyperSettingsUi.resolveAppTitle(this), null, "v" + installedVersion(), false, true,
                false);
        nameRow.chevron.setVisibility(View.GONE);
        nameRow.row.setClickable(false);
        card.addView(nameRow.row);
        card.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mCheckRow = HyperSettingsUi.createNavRow(this, mPalette, "检查更新", null, "检查", false,
                false, true);
        mCheckRow.row.setOnClickListener(v -> checkForUpdate());
        card.addView(mCheckRow.row);
        content.addView(card);
        mNotes = new LinearLayout(this);
        mNotes.setOrientation(LinearLayout.VERTICAL);
        int pad = HyperSettingsUi.dp(this, 12);
        mNotes.setPadding(pad, pad, pad, pad);
        content.addView(mNotes);
        mDownloadButton = HyperSettingsUi.createSheetButton(this, mPalette, "下载更新",
                HyperSettingsUi.CapsuleStyle.PRIMARY_BLUE);
        mDownloadButton.setVisibility(View.GONE);
        mDownloadButton.setOnClickListener(v -> downloadUpdate());
        content.addView(mDownloadButton,
                new LinearLayout.LayoutParams(-1, HyperSettingsUi.dp(this, 46)));
        setContentView(page.root);
    }

    private String installedVersion() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void checkForUpdate() {
        if (mChecking) return;
        mChecking = true;
        mCheckRow.value.setText("检查中…");
        String installed = installedVersion();
        new Thread(() -> {
            ReleaseUpdate update = null;
            String error = null;
            try {
                update = ReleaseUpdate.check(installed);
            } catch (Exception e) {
                error = "检查失败：" + e.getMessage();
            }
            ReleaseUpdate result = update;
            String failure = error;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                mChecking = false;
                mUpdate = result;
                mNotes.removeAllViews();
                if (failure != null) {
                    mCheckRow.value.setText(failure);
                } else if (result == null) {
                    mCheckRow.value.setText("已是最新版本");
                } else {
                    mCheckRow.value.setText("新版本 " + result.tag);
                    for (ReleaseUpdate.NoteBlock block : ReleaseUpdate.parseNotes(result.notes)) {
                        mNotes.addView(noteView(block));
                    }
                }
                mDownloadButton.setVisibility(
                        result != null && result.downloadUrl != null ? View.VISIBLE : View.GONE);
            });
        }, "LocalAiNotif-update-check").start();
    }

    private TextView noteView(ReleaseUpdate.NoteBlock block) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        switch (block.type()) {
            case BULLET -> text.append("  ".repeat(block.level()))
                    .append(block.marker() != null ? block.marker() : "•").append(' ');
            case QUOTE -> text.append("│ ");
            case DIVIDER -> text.append("────────");
            default -> { }
        }
        for (ReleaseUpdate.InlineSpan span : block.spans()) {
            int start = text.length();
            text.append(span.text());
            Object style = switch (span.style()) {
                case BOLD -> new StyleSpan(Typeface.BOLD);
                case CODE -> new TypefaceSpan("monospace");
                default -> null;
            };
            if (style != null) {
                text.setSpan(style, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(block.type() == ReleaseUpdate.NoteBlockType.QUOTE
                ? mPalette.textSecondary : mPalette.textPrimary);
        view.setTextSize(block.type() == ReleaseUpdate.NoteBlockType.HEADING ? 17 : 14);
        return view;
    }

    private void downloadUpdate() {
        ReleaseUpdate update = mUpdate;
        if (update == null || update.downloadUrl == null) return;
        new Thread(() -> {
            String message;
            try {
                message = switch (ReleaseUpdate.download(this, update)) {
                    case QUEUED -> "已开始下载 " + update.apkName;
                    case IN_PROGRESS -> "正在下载 " + update.apkName;
                    case ALREADY_DOWNLOADED -> update.apkName + " 已下载，可在下载目录中安装";
                };
            } catch (IOException | RuntimeException e) {
                message = "下载失败：" + e.getMessage();
            }
            String text = message;
            runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
        }, "LocalAiNotif-update-download").start();
    }
}
