/*
 * Serves plain-text files from an exported_logs folder in the app cache to other apps through
 * read-only content URIs. getUriForFile turns a file into a URI whose only path segment is the
 * file name. getType, query and openFile each map that URI back to a file through resolveFile,
 * which checks the authority, the segment count, the name pattern, that the file stays inside the
 * folder, and that it exists. insert, delete and update always throw, so nothing can be written
 * through this provider.
 */
package io.github.fensavo.hyperdigest;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

public final class LogShareProvider extends ContentProvider {
    static final String EXPORT_DIR_NAME = "exported_logs";
    /**
     * Only ASCII letters, digits, dot, underscore and hyphen, ending in .txt, so a name can never
     * hold a separator or point into a subfolder.
     */
    private static final Pattern SAFE_NAME =
            Pattern.compile("^[A-Za-z0-9._-]+\\.txt$");
    private static final String[] DEFAULT_PROJECTION = {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    };

    /**
     * Files written elsewhere, or in a subfolder of this directory, are never found by
     * resolveFile.
     */
    static File exportDirectory(Context context) {
        return new File(context.getCacheDir(), EXPORT_DIR_NAME);
    }

    static Uri getUriForFile(File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("io.github.fensavo.hyperdigest.logprovider")
                .appendPath(file.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        try {
            // A bad or missing file yields null rather than an exception.
            return resolveFile(uri) != null ? "text/plain" : null;
        } catch (FileNotFoundException | SecurityException e) {
            return null;
        }
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        File file;
        try {
            file = resolveFile(uri);
        } catch (FileNotFoundException | SecurityException e) {
            return null;
        }
        // A null or empty projection falls back to display name plus size.
        if (projection == null || projection.length <= 0) {
            projection = DEFAULT_PROJECTION;
        }
        // Capacity 1 because exactly one row describing the single file is added.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        // Columns other than name and size stay null; projection {size, "x"} gives {file length,
        // null}.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only read-only access is accepted.
        if (!"r".equals(mode)) {
            throw new SecurityException("Read-only log provider rejects mode: " + mode);
        }
        // resolveFile's FileNotFoundException or SecurityException passes straight to the caller.
        return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File resolveFile(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        if (context == null || uri == null
                || !"io.github.fensavo.hyperdigest.logprovider".equals(uri.getAuthority())) {
            throw new FileNotFoundException("Invalid log URI");
        }
        List<String> segments = uri.getPathSegments();
        // Exactly one segment is allowed, so a URI like .../a/b.txt is refused before any file
        // access.
        if (segments == null || segments.size() != 1) {
            throw new FileNotFoundException("Invalid log path");
        }
        String name = segments.get(0);
        if (name == null || !SAFE_NAME.matcher(name).matches()) {
            throw new SecurityException("Unsafe log file name");
        }
        try {
            // The directory is made canonical too, so both sides of the prefix test resolve
            // symlinks the same way.
            File directory = exportDirectory(context).getCanonicalFile();
            File file = new File(directory, name).getCanonicalFile();
            // The trailing separator stops a sibling such as exported_logs2/x.txt from passing as
            // a match for exported_logs.
            String prefix = directory.getPath() + File.separator;
            // Defense-in-depth against symlink/path escape.
            if (!file.getPath().startsWith(prefix)) {
                throw new SecurityException("Log file escapes export directory");
            }
            // Directories and missing paths both fail here.
            if (!file.isFile()) {
                throw new FileNotFoundException("Exported log file not found");
            }
            return file;
        } catch (IOException e) {
            // Canonicalisation IOException is rewrapped with its cause so callers only see the
            // exception type openFile declares.
            FileNotFoundException exception =
                    new FileNotFoundException("Cannot resolve log file");
            exception.initCause(e);
            throw exception;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only log provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only log provider");
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only log provider");
    }
}
