/*
 * Holds the catalog of downloadable models and the static helpers that decide where model folders
 * live, whether a folder is a usable model, and which repository files and URLs a download uses.
 * Every path derives from modelsRoot: modelDir names an installed catalog model and stagingDir its
 * download in progress, and folder imports also work inside this root. A folder counts as a model
 * when it has config.json and at least one .mnn file at any depth, and no .incomplete marker. The
 * URL builders join baseUrl, which prefers the system property override, with each source's API
 * path. The size and formatting helpers produce the byte and speed texts the model page shows.
 */
package io.github.fensavo.hyperdigest;

import android.content.Context;
import android.os.Bundle;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * The on-device models the app can download, and the folder rules shared by the download
 * manager, the provider and the engine. Every model lives in filesDir/models/&lt;id&gt;; a download
 * is staged in filesDir/models/.&lt;id&gt;.downloading until it validates. The download sites'
 * base URLs can be pointed elsewhere with the system property hyperdigest.model_base_url.
 */
final class ModelCatalog {

    static final class ModelSpec {
        final String id;
        final String displayName;
        final long estimatedSizeBytes;
        final String huggingFaceRepo;
        final String modelScopeRepo;

        ModelSpec(String id, String displayName, long estimatedSizeBytes,
                  String huggingFaceRepo, String modelScopeRepo) {
            this.id = id;
            this.displayName = displayName;
            this.estimatedSizeBytes = estimatedSizeBytes;
            this.huggingFaceRepo = huggingFaceRepo;
            this.modelScopeRepo = modelScopeRepo;
        }
    }

    /**
     * 1,650 MiB is 1,730,150,400 bytes, which formatBytes shows as 1.61 GB.
     */
    static final ModelSpec RECOMMENDED = new ModelSpec(Config.RECOMMENDED_MODEL_DIR,
            "Qwen3.5 2B", 1_650L * 1024 * 1024, "taobao-mnn/Qwen3.5-2B-MNN", "MNN/Qwen3.5-2B-MNN");

    static final List<ModelSpec> ALL = List.of(RECOMMENDED);

    /** Set to a local server for runs and tests; each source keeps its own default otherwise. */
    static final String BASE_URL_PROPERTY = "hyperdigest.model_base_url";

    private ModelCatalog() {
    }

    static ModelSpec findById(String id) {
        for (ModelSpec spec : ALL) {
            if (spec.id.equals(id)) return spec;
        }
        return null;
    }

    static ModelSpec findByPath(Context context, String path) {
        if (path == null) return null;
        // Canonical paths are compared so symlinks, ".." segments and other spellings of the same
        // folder match; when canonicalizing fails the absolute path is used instead.
        String wanted = canonicalOrAbsolute(new File(path));
        for (ModelSpec spec : ALL) {
            if (canonicalOrAbsolute(modelDir(context, spec)).equals(wanted)) return spec;
        }
        return null;
    }

    static File modelsRoot(Context context) {
        return new File(context.getFilesDir(), "models");
    }

    static File modelDir(Context context, ModelSpec spec) {
        return new File(modelsRoot(context), spec.id);
    }

    static File defaultModelDir(Context context) {
        return modelDir(context, RECOMMENDED);
    }

    static File stagingDir(Context context, ModelSpec spec) {
        return new File(modelsRoot(context), "." + spec.id + ".downloading");
    }

    static boolean hasPartialStaging(Context context, ModelSpec spec) {
        String[] names = stagingDir(context, spec).list();
        // list returns null for a missing folder, and an empty staging folder does not count as a
        // partial download.
        return names != null && names.length > 0;
    }

    static boolean isInstalled(Context context, ModelSpec spec) {
        return isModelDirValid(modelDir(context, spec));
    }

    /** A model folder holds config.json and at least one .mnn graph, and no unfinished marker. */
    static boolean isModelDirValid(File dir) {
        // The .incomplete marker wins over everything else, even when config.json and graphs are
        // present.
        if (dir == null || !new File(dir, "config.json").isFile()
                || new File(dir, ".incomplete").exists()) {
            return false;
        }
        return containsMnn(dir);
    }

    private static boolean containsMnn(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return false;
        for (File child : children) {
            if (child.isFile() && child.getName().endsWith(".mnn")) return true;
            // The search is depth-first and stops at the first .mnn file found at any depth.
            if (child.isDirectory() && containsMnn(child)) return true;
        }
        return false;
    }

    /** The split body graph built for the NPU names its QNN/NPU ops near the start of the file. */
    static boolean isNpuBodyGraph(File llmMnn) {
        if (!llmMnn.isFile()) return false;
        // Only the first 64 KiB is examined; readNBytes returns fewer bytes for a shorter file and
        // read bounds the text to what was read.
        byte[] head = new byte[64 * 1024];
        int read;
        try (InputStream in = new FileInputStream(llmMnn)) {
            read = in.readNBytes(head, 0, head.length);
        } catch (IOException e) {
            return false;
        }
        // ISO-8859-1 maps each byte to exactly one character, so binary content cannot break
        // decoding, and lowercasing makes the match case-insensitive.
        String text = new String(head, 0, read, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        return text.contains("qnn") || text.contains("npu");
    }

    /** Skips hidden paths and repository documents that the engine never reads. */
    static boolean shouldDownloadFile(String path) {
        if (path == null || path.isEmpty()) return false;
        // Any dotted segment excludes the path, so both .gitattributes and a/.cache/b are skipped.
        for (String segment : path.split("/")) {
            if (segment.startsWith(".")) return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        // The extension test runs on the lowercased path, so README.MD is skipped as well.
        return !lower.endsWith(".md") && !lower.endsWith(".png") && !lower.endsWith(".jpg");
    }

    static long directorySizeBytes(File dir) {
        if (dir == null) return 0L;
        // A plain file reports its own length; a missing path is neither a file nor listable and
        // adds 0.
        if (dir.isFile()) return dir.length();
        File[] children = dir.listFiles();
        long total = 0L;
        if (children != null) {
            for (File child : children) total += directorySizeBytes(child);
        }
        return total;
    }

    static void deleteRecursively(File file) {
        if (file == null) return;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        // The delete result is ignored; on a missing path this does nothing.
        file.delete();
    }

    static long availableStorageBytes(Context context) {
        try {
            return new StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes();
        } catch (RuntimeException e) {
            // -1 means the free space could not be read.
            return -1L;
        }
    }

    static String canonicalOrAbsolute(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Each unit starts at the next power of 1024: 1,536 bytes gives 1.5 KB and 1,048,575 bytes
        // still falls in KB as 1024.0 KB.
        if (bytes < 1024L * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** Empty when no speed is known yet. */
    static String formatSpeed(long bytesPerSecond) {
        // Zero or a negative rate yields an empty string, which callers test to leave the speed
        // out.
        return bytesPerSecond <= 0 ? "" : formatBytes(bytesPerSecond) + "/s";
    }

    private static String baseUrl(String source) {
        String override = System.getProperty(BASE_URL_PROPERTY);
        // An override replaces the base for every source, ModelScope included, and is joined as
        // is, so a trailing slash there doubles the slash in each URL.
        if (override != null && !override.isEmpty()) return override;
        if (Config.DOWNLOAD_SOURCE_HUGGINGFACE.equals(source)) return "https://huggingface.co";
        if (Config.DOWNLOAD_SOURCE_HF_MIRROR.equals(source)) return "https://hf-mirror.com";
        // Any other source value, null included, falls back to ModelScope.
        return "https://modelscope.cn";
    }

    static String huggingFaceTreeUrl(String source, ModelSpec spec, String relativeDir) {
        String url = baseUrl(source) + "/api/models/" + spec.huggingFaceRepo + "/tree/main";
        // A subfolder is appended after /tree/main to list that folder's entries.
        return relativeDir == null || relativeDir.isEmpty() ? url : url + "/" + relativeDir;
    }

    static String huggingFaceFileUrl(String source, ModelSpec spec, String path) {
        return baseUrl(source) + "/" + spec.huggingFaceRepo + "/resolve/main/" + path;
    }

    static String modelScopeTreeUrl(ModelSpec spec) {
        return baseUrl(Config.DOWNLOAD_SOURCE_MODELSCOPE) + "/api/v1/models/" + spec.modelScopeRepo
                + "/repo/files?Recursive=true";
    }

    static String modelScopeFileUrl(ModelSpec spec, String path) {
        // The file path is appended without URL encoding.
        return baseUrl(Config.DOWNLOAD_SOURCE_MODELSCOPE) + "/api/v1/models/" + spec.modelScopeRepo
                + "/repo?Revision=master&FilePath=" + path;
    }

    /** The size on disk of the model that get_config names; null when there was no config. */
    record ActiveSize(String path, long bytes) {
        static ActiveSize read(Bundle config) {
            // Null when there is no config or it names no model path; the size walks the whole
            // folder tree on the caller's thread.
            if (config == null) return null;
            String path = config.getString("model_path");
            if (path == null) return null;
            return new ActiveSize(path, directorySizeBytes(new File(path)));
        }
    }
}
