/*
 * The about page that MainActivity's about row opens: the app's name and version, a row that runs
 * ReleaseUpdate.check off the main thread and shows the result (up to date, a newer version with
 * its notes, or the failure), a button that hands an update with an asset to
 * ReleaseUpdate.download, and the log export shared through LogShareProvider.
 */
package io.github.fensavo.hyperdigest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

public final class AboutActivity extends Activity {
    /** How long the hooked processes get to report their logs. */
    private static final long LOG_COLLECT_MS = 1_500L;
    /**
     * Built in onCreate from the night-mode flag; noteView reads its text colours when it builds
     * each release-note line.
     */
    private HyperSettingsUi.Palette mPalette;
    /**
     * The value text of this row is also the status display for the update check: the idle label,
     * the in-progress text, the result or the failure message.
     */
    private HyperSettingsUi.NavRowParts mCheckRow;
    /**
     * The clickable flag of this row doubles as the lock against starting a second export:
     * exportLogs clears it before its thread starts and the UI callback sets it again.
     */
    private HyperSettingsUi.NavRowParts mExportRow;
    /**
     * Emptied and refilled with one TextView per parsed note block each time a check finishes.
     */
    private LinearLayout mNotes;
    /**
     * Visible only while the last finished check returned an update that has a download URL.
     */
    private TextView mDownloadButton;
    /**
     * Result of the last finished check, null when up to date or when the check failed. It is
     * written in the UI callback and read by downloadUpdate, both on the main thread.
     */
    private ReleaseUpdate mUpdate;
    /**
     * Set on the main thread before the check thread starts and cleared in its UI callback, so
     * taps during a running check are ignored.
     */
    private boolean mChecking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // applyTheme calls setTheme, so it has to run before super.onCreate; its dark flag then
        // picks the palette.
        boolean dark = HyperSettingsUi.applyTheme(this);
        super.onCreate(savedInstanceState);
        mPalette = HyperSettingsUi.Palette.of(dark);
        HyperSettingsUi.configureEdgeToEdge(this, mPalette);
        HyperSettingsUi.PageShell page = HyperSettingsUi.buildPageShell(this, mPalette, "关于", true);
        LinearLayout content = page.content;
        LinearLayout card = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        // The version value is "v" plus installedVersion, so a missing version name shows just
        // "v". The row is built as the first row, so it gets the larger top padding.
        HyperSettingsUi.NavRowParts nameRow = HyperSettingsUi.createNavRow(this, mPalette,
                HyperSettingsUi.resolveAppTitle(this), null, "v" + installedVersion(), false, true,
                false);
        // baseRow makes every row clickable; this row has no action, so its chevron is hidden and
        // it stops taking clicks.
        nameRow.chevron.setVisibility(View.GONE);
        nameRow.row.setClickable(false);
        card.addView(nameRow.row);
        card.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mCheckRow = HyperSettingsUi.createNavRow(this, mPalette, "检查更新", null, "检查", false,
                false, false);
        mCheckRow.row.setOnClickListener(v -> checkForUpdate());
        card.addView(mCheckRow.row);
        card.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mExportRow = HyperSettingsUi.createNavRow(this, mPalette, "导出日志",
                "收集应用、系统界面与系统服务的诊断日志并分享。", "导出", false, false, true);
        mExportRow.row.setOnClickListener(v -> exportLogs());
        card.addView(mExportRow.row);
        content.addView(card);
        mNotes = new LinearLayout(this);
        mNotes.setOrientation(LinearLayout.VERTICAL);
        // dp rounds to whole pixels, for example 12dp at density 2.75 gives 33 px on every side.
        int pad = HyperSettingsUi.dp(this, 12);
        mNotes.setPadding(pad, pad, pad, pad);
        content.addView(mNotes);
        mDownloadButton = HyperSettingsUi.createSheetButton(this, mPalette, "下载更新",
                HyperSettingsUi.CapsuleStyle.PRIMARY_BLUE);
        mDownloadButton.setVisibility(View.GONE);
        mDownloadButton.setOnClickListener(v -> downloadUpdate());
        // The width of -1 is MATCH_PARENT. A height of 46dp is twice the 23dp corner radius of
        // createSheetButton, so the button's ends are fully round.
        content.addView(mDownloadButton,
                new LinearLayout.LayoutParams(-1, HyperSettingsUi.dp(this, 46)));
        setContentView(page.root);
    }

    /**
     * Returns "" when the package has no version name or cannot be found. The value is used both
     * for display and as the version that the update check compares against.
     */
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
        // The version is read here on the main thread and captured by the worker thread.
        String installed = installedVersion();
        new Thread(() -> {
            ReleaseUpdate update = null;
            String error = null;
            try {
                update = ReleaseUpdate.check(installed);
            } catch (Exception e) {
                error = "检查失败：" + e.getMessage();
            }
            // update and error are reassigned above, so the lambda below gets copies it can
            // capture.
            ReleaseUpdate result = update;
            String failure = error;
            runOnUiThread(() -> {
                // A result that arrives after the activity is finishing or destroyed is dropped
                // without touching its views.
                if (isFinishing() || isDestroyed()) return;
                mChecking = false;
                mUpdate = result;
                // Old notes are cleared on every outcome, including a failure.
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
                // A newer release without a download URL still shows its notes, but no download
                // button.
                mDownloadButton.setVisibility(
                        result != null && result.downloadUrl != null ? View.VISIBLE : View.GONE);
            });
        }, "LocalAiNotif-update-check").start();
    }

    /**
     * Builds a prefix chosen by the block type, then appends each inline span and styles the text
     * it just added.
     */
    private TextView noteView(ReleaseUpdate.NoteBlock block) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        switch (block.type()) {
            // Bullets indent two spaces per level, so level 2 gives four spaces, then the block's
            // own marker or "•" and a space.
            case BULLET -> text.append("  ".repeat(block.level()))
                    .append(block.marker() != null ? block.marker() : "•").append(' ');
            case QUOTE -> text.append("│ ");
            case DIVIDER -> text.append("────────");
            // Every other block type gets no prefix.
            default -> { }
        }
        for (ReleaseUpdate.InlineSpan span : block.spans()) {
            // The start is taken before the append, so the style covers exactly this span's text.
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
        // Quotes use the secondary colour and every other block the primary one; headings are
        // drawn at 17sp and every other block at 14sp.
        view.setTextColor(block.type() == ReleaseUpdate.NoteBlockType.QUOTE
                ? mPalette.textSecondary : mPalette.textPrimary);
        view.setTextSize(block.type() == ReleaseUpdate.NoteBlockType.HEADING ? 17 : 14);
        return view;
    }

    /**
     * Opens a log export in the provider, asks every hooked process to report its logs, collects
     * them after a short wait, and shares the text file through LogShareProvider.
     */
    private void exportLogs() {
        // The row starts clickable, because baseRow makes it so; a cleared flag means an export is
        // already running.
        if (!mExportRow.row.isClickable()) return;
        mExportRow.row.setClickable(false);
        mExportRow.value.setText("导出中…");
        new Thread(() -> {
            String failure = null;
            Uri shared = null;
            try {
                // A null reply throws on getString, and the catch below turns that into the
                // failure toast.
                Bundle begun = getContentResolver().call(HyperSettingsUi.PROVIDER,
                        Config.METHOD_BEGIN_LOG_EXPORT, null, null);
                String requestId = begun.getString("log_request_id");
                // The broadcast carries the id handed out by the begin call, and the same id is
                // passed to the finish call below.
                sendBroadcast(new Intent(Config.ACTION_DUMP_LOGS)
                        .putExtra("localai_log_request_id", requestId));
                // The export waits a fixed time and does not count replies before it asks the
                // provider to finish.
                Thread.sleep(LOG_COLLECT_MS);
                Bundle logs = getContentResolver().call(HyperSettingsUi.PROVIDER,
                        Config.METHOD_FINISH_LOG_EXPORT, requestId, null);
                // The text starts with the diagnostics, then a "== inference (pid N)" header, the
                // file logs and the ring logs. A missing pid reads as 0.
                StringBuilder text = new StringBuilder(logs.getString("inference_diagnostics", ""))
                        .append("\n== inference (pid ").append(logs.getInt("inference_pid"))
                        .append(")\n").append(logs.getString("inference_file_logs", ""))
                        .append('\n').append(logs.getString("inference_ring_logs", ""));
                // A missing bundle is treated as an empty set, so the loop is skipped. Each key is
                // a process name mapped to a bundle with its pid and log text.
                Bundle processes = logs.getBundle("process_log_bundle");
                for (String process : processes == null ? Set.<String>of() : processes.keySet()) {
                    Bundle report = processes.getBundle(process);
                    text.append("\n== ").append(process).append(" (pid ")
                            .append(report.getInt("log_pid")).append(")\n")
                            .append(report.getString("log_text", ""));
                }
                // The result of mkdirs is not checked; if the directory cannot be made,
                // Files.write throws and the export fails with a toast.
                File dir = LogShareProvider.exportDirectory(this);
                dir.mkdirs();
                // The millisecond timestamp in the name keeps successive exports from overwriting
                // one another.
                File file = new File(dir, "hyperdigest-logs-" + System.currentTimeMillis() + ".txt");
                Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
                shared = LogShareProvider.getUriForFile(file);
            } catch (Exception e) {
                failure = "导出失败：" + e.getMessage();
            }
            Uri uri = shared;
            String error = failure;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // The row is enabled again and its label restored after both success and failure.
                mExportRow.row.setClickable(true);
                mExportRow.value.setText("导出");
                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The read grant on the intent lets the app picked in the chooser open the content
                // Uri.
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, "分享日志"));
            });
        }, "LocalAiNotif-log-export").start();
    }

    /**
     * Runs only when the last check left an update with a download URL, the same condition that
     * shows the button.
     */
    private void downloadUpdate() {
        ReleaseUpdate update = mUpdate;
        if (update == null || update.downloadUrl == null) return;
        new Thread(() -> {
            String message;
            try {
                // The switch expression covers all three results, so each one yields a message.
                message = switch (ReleaseUpdate.download(this, update)) {
                    case QUEUED -> "已开始下载 " + update.apkName;
                    case IN_PROGRESS -> "正在下载 " + update.apkName;
                    case ALREADY_DOWNLOADED -> update.apkName + " 已下载，可在下载目录中安装";
                };
            } catch (IOException | RuntimeException e) {
                message = "下载失败：" + e.getMessage();
            }
            String text = message;
            // The toast has to be shown on the main thread, so the message is posted back to it.
            runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
        }, "LocalAiNotif-update-download").start();
    }
}
