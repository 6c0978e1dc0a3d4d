/*
 * Bottom-sheet browser that lists a folder's contents, from either a file URI or a document tree
 * URI, and lets the user step into subfolders and back out. The parents deque holds the current
 * folder at its head and the root at its tail. Pushing or popping an entry and then calling load
 * redraws the breadcrumb and lists the children on a background thread. Each load increments
 * generation, and results from an older load, or ones that arrive after the dialog or activity is
 * gone, are thrown away. Files show their sizes but do nothing when tapped.
 */
package io.github.fensavo.hyperdigest;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class ModelFolderDialog {
    private final Activity activity;
    private final HyperSettingsUi.Palette palette;
    private final Uri tree;
    private final Dialog dialog;
    private final LinearLayout content;
    private final TextView path;
    /**
     * Never empty. The root pushed in the constructor is never popped, because back is reached
     * only when at least two entries are present.
     */
    private final ArrayDeque<Entry> parents = new ArrayDeque<>();
    /**
     * Read and changed only on the UI thread: load runs there, and its result callback compares
     * against it there.
     */
    private int generation;

    ModelFolderDialog(Activity activity, HyperSettingsUi.Palette palette, Uri tree) {
        this.activity = activity;
        this.palette = palette;
        this.tree = tree;
        dialog = HyperSettingsUi.createBottomSheetDialog(activity, palette);
        LinearLayout root = HyperSettingsUi.createDialogCard(activity, palette);
        root.setPadding(dp(16), dp(16), dp(16), dp(12));
        path = new TextView(activity);
        path.setTextSize(16);
        path.setTextColor(palette.textPrimary);
        path.setPadding(0, 0, 0, dp(8));
        root.addView(path, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(activity);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(
                -1, Math.min(dp(320), activity.getResources().getDisplayMetrics().heightPixels / 2)));
        TextView close = HyperSettingsUi.createSheetButton(
                activity, palette, "关闭", HyperSettingsUi.CapsuleStyle.SECONDARY_GRAY);
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close, new LinearLayout.LayoutParams(-1, dp(46)));
        HyperSettingsUi.attachBottomSheetContent(activity, dialog, root);
        // Back navigates up one folder while not at the top level.
        dialog.setOnKeyListener((dialogInterface, key, event) -> {
            // At the top level this returns false, so the dialog's default back handling closes
            // it. Deeper in, both key events are consumed but only the key-up pops, so one press
            // moves up exactly one level.
            if (key != KeyEvent.KEYCODE_BACK || parents.size() < 2) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) back();
            return true;
        });
        // File URIs are used as they are. A tree URI is turned into the document URI of its root
        // so that getDocumentId works on it during load.
        Uri top = "file".equals(tree.getScheme()) ? tree
                : DocumentsContract.buildDocumentUriUsingTree(tree,
                        DocumentsContract.getTreeDocumentId(tree));
        parents.push(new Entry(top, LocalModels.sourceLabel(tree), true, 0));
    }

    void show() {
        dialog.show();
        load();
    }

    private void back() {
        parents.pop();
        load();
    }

    private void load() {
        Entry folder = parents.element();
        int batch = ++generation;
        StringBuilder text = new StringBuilder();
        // The descending iterator walks from the root down to the current folder. A slash is added
        // only when the text does not already end in one. For example, a root label "A/" followed
        // by "b" gives "A/b".
        for (Iterator<Entry> i = parents.descendingIterator(); i.hasNext(); ) {
            if (text.length() > 0 && text.charAt(text.length() - 1) != '/') {
                text.append('/');
            }
            text.append(i.next().name);
        }
        HyperSettingsUi.setPathText(path, text.toString());
        content.removeAllViews();
        if (parents.size() > 1) {
            addRow("上一级", null, v -> back());
        }
        new Thread(() -> {
            List<Entry> entries = new ArrayList<>();
            String error = "无法读取此文件夹，请检查文件夹位置和访问权限";
            try {
                // listFiles returns null when the path cannot be listed, and that is treated as an
                // error. An entry named ".import-source" is hidden.
                if ("file".equals(folder.uri().getScheme())) {
                    File[] children = new File(folder.uri().getPath()).listFiles();
                    if (children == null) throw new IOException();
                    for (File child : children) {
                        if (!".import-source".equals(child.getName())) {
                            entries.add(new Entry(Uri.fromFile(child), child.getName(),
                                    child.isDirectory(), child.length()));
                        }
                    }
                } else {
                    // Children are queried through the tree URI plus the current folder's document
                    // id. A null cursor counts as an error, and a null size becomes -1.
                    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                            tree, DocumentsContract.getDocumentId(folder.uri()));
                    try (Cursor cursor = activity.getContentResolver().query(children, new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
                        if (cursor == null) throw new IOException();
                        while (cursor.moveToNext()) {
                            entries.add(new Entry(
                                    DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)),
                                    cursor.getString(1),
                                    DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)),
                                    cursor.isNull(3) ? -1 : cursor.getLong(3)));
                        }
                    }
                }
                // Reversing the boolean ordering puts folders before files. Within each group,
                // names sort case-insensitively.
                entries.sort(Comparator.comparing(Entry::folder).reversed()
                        .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
                // The error is cleared only after listing and sorting both finish. Any
                // RuntimeException or IOException leaves the default message in place.
                error = null;
            } catch (RuntimeException | IOException ignored) {
            }
            String result = error;
            activity.runOnUiThread(() -> {
                // Results are dropped if the dialog closed, the activity is ending, or a newer
                // load has started since this one.
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()
                        || batch != generation) {
                    return;
                }
                // An error or an empty folder becomes a single row that cannot be tapped.
                if (result != null || entries.isEmpty()) {
                    addRow(result == null ? "文件夹为空" : result, null, null);
                    return;
                }
                for (Entry entry : entries) {
                    addRow(entry.name(), entry.folder() ? "文件夹"
                                    : ModelCatalog.formatBytes(entry.bytes()),
                            entry.folder() ? v -> {
                                // Entering a folder pushes its entry, so the breadcrumb and the up
                                // row follow from the stack.
                                parents.push(entry);
                                load();
                            } : null);
                }
            });
        }, "LocalAiNotif-view-folder").start();
    }

    private void addRow(String title, String description, View.OnClickListener click) {
        HyperSettingsUi.NavRowParts row = HyperSettingsUi.createNavRow(
                activity, palette, title, null, description, false, false, false);
        // Rows without an action lose their chevron and cannot be clicked or focused.
        if (click == null) {
            row.chevron.setVisibility(View.GONE);
            row.row.setClickable(false);
            row.row.setFocusable(false);
        } else {
            row.row.setOnClickListener(click);
        }
        content.addView(row.row);
    }

    private int dp(int value) {
        return HyperSettingsUi.dp(activity, value);
    }

    /**
     * bytes is -1 when the document provider reports no size.
     */
    private record Entry(
            Uri uri,
            String name,
            boolean folder,
            long bytes) {
    }
}
