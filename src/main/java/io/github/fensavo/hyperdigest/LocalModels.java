/*
 * Import of a model folder the user picks: a file URI or a document tree URI is copied into a
 * hidden folder under the models root, checked with ModelCatalog.isModelDirValid, and then
 * renamed to models/<folder name>. The imported folder keeps the source label in .import-source.
 */
package io.github.fensavo.hyperdigest;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class LocalModels {
    private LocalModels() {
    }

    /** The folder as a user reads it: a file path, or the tree's volume path. */
    static String sourceLabel(Uri tree) {
        // A file URI carries its path directly; for a tree URI the document id is used, with
        // everything up to and including the first colon dropped, so an id such as vol:Models/x
        // yields Models/x, and an id without a colon is returned whole.
        if ("file".equals(tree.getScheme())) return tree.getPath();
        String id = DocumentsContract.getTreeDocumentId(tree);
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(colon + 1);
    }

    /** Copies the folder into the models root and returns the installed folder's name. */
    static String importTree(Context context, Uri tree) throws IOException {
        String label = sourceLabel(tree);
        // Only one trailing slash is removed, so lastIndexOf finds the folder's own name:
        // Models/x/ becomes Models/x and then x.
        String trimmed = label.endsWith("/") ? label.substring(0, label.length() - 1) : label;
        String name = trimmed.substring(trimmed.lastIndexOf('/') + 1);
        // An empty name, such as from a label of just a slash, is rejected, and so is any name
        // starting with a dot, which would share the hidden namespace of staging folders and is
        // skipped when the model page lists folders.
        if (name.isEmpty() || name.startsWith(".")) throw new IOException("无法识别所选文件夹");
        File root = ModelCatalog.modelsRoot(context);
        File target = new File(root, name);
        // An existing model folder of the same name is refused, never overwritten or merged.
        if (target.exists()) throw new IOException("已存在同名模型：" + name);
        // Staging lives in the same root as the target, so the final install step is a rename
        // rather than a second copy.
        File staging = new File(root, ".import-" + name);
        // A leftover staging folder from an earlier failed attempt is removed first, so mkdirs
        // starts from an empty folder.
        ModelCatalog.deleteRecursively(staging);
        if (!staging.mkdirs()) throw new IOException("无法创建本地模型目录");
        try {
            if ("file".equals(tree.getScheme())) {
                copyFolder(new File(tree.getPath()), staging);
            } else {
                copyDocuments(context.getContentResolver(), tree,
                        DocumentsContract.getTreeDocumentId(tree), staging);
            }
            // Validation runs on the finished copy, before the source marker is written or the
            // folder is moved into place.
            if (!ModelCatalog.isModelDirValid(staging)) {
                throw new IOException("所选文件夹缺少有效的 config.json 或模型图文件");
            }
            Files.write(new File(staging, ".import-source").toPath(),
                    label.getBytes(StandardCharsets.UTF_8));
            if (!staging.renameTo(target)) throw new IOException("安装模型到私有目录失败");
            return name;
        } finally {
            // After a successful rename the staging path no longer exists and this does nothing;
            // after any failure it removes the partial copy.
            ModelCatalog.deleteRecursively(staging);
        }
    }

    private static void copyFolder(File from, File to) throws IOException {
        File[] children = from.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (children == null) throw new IOException("无法读取所选文件夹");
        for (File child : children) {
            File out = new File(to, child.getName());
            if (child.isDirectory()) {
                if (!out.mkdirs()) throw new IOException("无法创建目录：" + out.getName());
                copyFolder(child, out);
            } else {
                try (InputStream in = new FileInputStream(child)) {
                    copy(in, out);
                }
            }
        }
    }

    private static void copyDocuments(ContentResolver resolver, Uri tree, String parentId, File to)
            throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        try (Cursor cursor = resolver.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // A provider may return a null cursor instead of throwing.
            if (cursor == null) throw new IOException("无法读取所选文件夹");
            while (cursor.moveToNext()) {
                String childName = cursor.getString(1);
                // Display names come from the document provider and become file names, so a slash,
                // "." or ".." is refused to keep every output file a direct child of the current
                // folder.
                if (childName == null || childName.isEmpty() || childName.contains("/")
                        || childName.equals(".") || childName.equals("..")) {
                    throw new IOException("无法识别文件名：" + childName);
                }
                File out = new File(to, childName);
                // Column indexes follow the projection order: 0 is the document id, 1 the display
                // name, 2 the MIME type.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    if (!out.mkdirs()) throw new IOException("无法创建目录：" + out.getName());
                    // Each subfolder is listed through its own document id under the same tree
                    // URI.
                    copyDocuments(resolver, tree, cursor.getString(0), out);
                } else {
                    try (InputStream in = resolver.openInputStream(
                            DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)))) {
                        // openInputStream may return null instead of throwing.
                        if (in == null) throw new IOException("无法读取：" + out.getName());
                        copy(in, out);
                    }
                }
            }
        }
    }

    private static void copy(InputStream in, File out) throws IOException {
        try (OutputStream os = new FileOutputStream(out)) {
            // transferTo copies until end of stream; FileOutputStream creates the file or
            // truncates an existing one.
            in.transferTo(os);
        }
    }
}
