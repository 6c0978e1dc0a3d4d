/*
 * Holds the shared string and number constants (provider authorities, broadcast actions,
 * call-method names, preference keys and their defaults) and a few static helpers that turn stored
 * or user-supplied strings into one of a fixed set of values. The sanitize helpers return one of
 * this class's own constants for any input, null included, so callers can switch on the result
 * without a further check. The engine helpers build on each other: sanitizeInferenceEngine
 * consults supportsMimoBackend, which reads Build fields on every call, and runsLocalModel and
 * inferenceEngineLabel both sanitize first. The label helpers turn the sanitized or reported
 * values into display text.
 */
package io.github.fensavo.hyperdigest;

import android.os.Build;

import java.util.Locale;

public final class Config {
    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private Config() {
    }

    public static final String AUTHORITY = "io.github.fensavo.hyperdigest.provider";
    public static final String LOG_PROVIDER_AUTHORITY = "io.github.fensavo.hyperdigest.logprovider";
    public static final String ACTION_CONFIG_CHANGED = "io.github.fensavo.hyperdigest.CONFIG_CHANGED";
    public static final String ACTION_PING_SYSTEM_HOOK = "io.github.fensavo.hyperdigest.PING_SYSTEM_HOOK";
    public static final String ACTION_DUMP_LOGS = "io.github.fensavo.hyperdigest.DUMP_LOGS";
    public static final String ACTION_GLOW_STYLE_CHANGED = "io.github.fensavo.hyperdigest.GLOW_STYLE_CHANGED";
    public static final String PREFS_NAME = "localai_notif_prefs";

    /**
     * Constants declared without public, like this one, are visible only inside this package.
     */
    static final String ACTION_HOOK_STATE_CHANGED = "io.github.fensavo.hyperdigest.HOOK_STATE_CHANGED";
    static final String ACTION_PROMOTION_SETTINGS = "io.github.fensavo.hyperdigest.PROMOTION_SETTINGS";
    static final String ACTION_ENGINE_STATE_CHANGED = "io.github.fensavo.hyperdigest.ENGINE_STATE_CHANGED";
    public static final String METHOD_GET_SUMMARY_TEST = "get_summary_test";
    public static final String METHOD_START_SUMMARY_TEST = "start_summary_test";
    public static final String METHOD_REPORT_SUMMARY_TEST = "report_summary_test";
    public static final String METHOD_GET_API_CONFIG = "get_api_config";
    public static final String METHOD_SET_API_CONFIG = "set_api_config";
    static final String METHOD_SET_CONFIG = "set_config";
    static final String METHOD_REPORT_HOOK_ACTIVE = "report_hook_active";
    static final String METHOD_SET_MODEL_PATH = "set_model_path";
    static final String METHOD_SYNC_REDUCE_STATE = "sync_reduce_state";
    static final String METHOD_SET_REDUCE_VOLUME_SHORTCUT = "set_reduce_volume_shortcut";
    static final String METHOD_RESET_ENGINE = "reset_engine";
    static final String METHOD_BEGIN_LOG_EXPORT = "begin_log_export";
    static final String METHOD_FINISH_LOG_EXPORT = "finish_log_export";
    static final String METHOD_REPORT_PROCESS_LOGS = "report_process_logs";
    public static final String KEY_MODEL_PATH = "model_path";
    public static final String KEY_SUMMARY_REVISION = "summary_revision";
    public static final String KEY_CLASSIFY_ENABLED = "classify_enabled";
    public static final String KEY_GLOW_STYLE = "glow_style";
    public static final String KEY_WAIT_SECONDS = "wait_seconds";
    public static final String KEY_MIN_LENGTH = "min_length";
    public static final String KEY_PROMOTION_FILTER = "promotion_filter";
    public static final String KEY_NOTIFICATION_THRESHOLD = "notification_threshold";
    public static final String KEY_DOWNLOAD_SOURCE = "download_source";
    public static final String KEY_WIFI_ONLY_DOWNLOAD = "wifi_only_download";
    public static final String KEY_SUMMARY_READY = "summary_ready";
    public static final String KEY_PRIORITY_ENABLED = "priority_enabled";
    public static final String KEY_GROUP_SUMMARY = "group_summary";
    public static final String KEY_REDUCE_ENABLED = "reduce_interruptions_enabled";
    public static final String KEY_REDUCE_NORMAL_SOUNDS = "reduce_normal_sounds";
    public static final String KEY_REDUCE_VOLUME_SHORTCUT = "reduce_volume_shortcut";
    public static final String KEY_REDUCE_LOCK_SCREEN_ONLY = "reduce_lock_screen_only";
    public static final String KEY_REDUCE_FILTER_ICONS = "reduce_filter_icons";
    public static final String KEY_INFERENCE_BACKEND = "inference_backend";
    public static final String KEY_INFERENCE_ENGINE = "inference_engine";
    public static final String KEY_API_URL = "api_url";
    public static final String KEY_API_KEY = "api_key";
    public static final String KEY_API_MODEL = "api_model";
    public static final String KEY_API_PROMPT = "api_prompt";
    public static final String KEY_API_NO_THINK = "api_no_think";
    public static final String KEY_API_MAX_TOKENS = "api_max_tokens";
    public static final String KEY_API_TEMPERATURE = "api_temperature";
    public static final String KEY_LOCAL_MODEL_RUNNING = "local_model_running";
    public static final String KEY_ALWAYS_LOAD_MODEL = "always_load_model";
    public static final String KEY_SHOW_IN_SYSTEM_SETTINGS = "show_in_system_settings";
    public static final String KEY_SUMMARIZE_SCREEN_ON = "summarize_screen_on";
    public static final String KEY_RECAP_SCREEN_ON = "recap_screen_on";
    public static final String KEY_RECAP_MIN_LENGTH = "recap_min_length";
    public static final String DEFAULT_GLOW_STYLE = "fusion";
    public static final String GLOW_STYLE_FUSION = "fusion";
    public static final String GLOW_STYLE_XIAOAI = "xiaoai";
    public static final String GLOW_STYLE_NEBULA = "nebula";
    public static final int DEFAULT_WAIT_SECONDS = 0;
    public static final int DEFAULT_MIN_LENGTH = 15;
    public static final boolean DEFAULT_PROMOTION_FILTER = false;
    public static final int DEFAULT_NOTIFICATION_THRESHOLD = 1;
    public static final String DOWNLOAD_SOURCE_MODELSCOPE = "modelscope";
    public static final String DOWNLOAD_SOURCE_HUGGINGFACE = "huggingface";
    public static final String DOWNLOAD_SOURCE_HF_MIRROR = "hf_mirror";
    /**
     * Aliases the modelscope constant, so the default and DOWNLOAD_SOURCE_MODELSCOPE are the same
     * string.
     */
    public static final String DEFAULT_DOWNLOAD_SOURCE = DOWNLOAD_SOURCE_MODELSCOPE;
    public static final boolean DEFAULT_WIFI_ONLY_DOWNLOAD = true;
    public static final long DEFAULT_SUMMARY_REVISION = 0;
    public static final boolean DEFAULT_CLASSIFY_ENABLED = true;
    public static final boolean DEFAULT_PRIORITY_ENABLED = true;
    public static final boolean DEFAULT_GROUP_SUMMARY = true;
    public static final boolean DEFAULT_REDUCE_ENABLED = false;
    public static final boolean DEFAULT_REDUCE_VOLUME_SHORTCUT = true;
    public static final boolean DEFAULT_REDUCE_LOCK_SCREEN_ONLY = false;
    public static final boolean DEFAULT_REDUCE_FILTER_ICONS = false;
    /**
     * Same value as BACKEND_AUTO, which is also what sanitizeInferenceBackend returns for any
     * unrecognized input.
     */
    public static final String DEFAULT_INFERENCE_BACKEND = "auto";
    public static final String BACKEND_AUTO = "auto";
    public static final String BACKEND_HEXAGON = "hexagon";
    public static final String BACKEND_VULKAN = "vulkan";
    public static final String BACKEND_CPU = "cpu";
    /**
     * Engine values use the INFERENCE_ENGINE_* constants below, while the BACKEND_* constants
     * above are a separate set of hardware backends. This default equals INFERENCE_ENGINE_MNN,
     * the fallback of sanitizeInferenceEngine.
     */
    public static final String DEFAULT_INFERENCE_ENGINE = "mnn";
    public static final String INFERENCE_ENGINE_MNN = "mnn";
    public static final String INFERENCE_ENGINE_MIMO = "mimo";
    public static final String INFERENCE_ENGINE_REMOTE = "remote";
    public static final float DEFAULT_API_TEMPERATURE = 0.3F;
    public static final int DEFAULT_API_MAX_TOKENS = 256;
    public static final int API_MAX_TOKENS_LIMIT = 2048;
    public static final boolean DEFAULT_API_NO_THINK = true;
    public static final boolean DEFAULT_ALWAYS_LOAD_MODEL = true;
    public static final boolean DEFAULT_SHOW_IN_SYSTEM_SETTINGS = false;
    public static final boolean DEFAULT_SUMMARIZE_SCREEN_ON = true;
    public static final boolean DEFAULT_RECAP_SCREEN_ON = true;
    public static final int DEFAULT_RECAP_MIN_LENGTH = 80;
    static final int MODULE_VERSION_CODE = 55;
    static final String MODULE_VERSION_NAME = "2.6.0";
    public static final String LAUNCHER_ALIAS_CLASS =
            "io.github.fensavo.hyperdigest.MainActivityLauncher";
    static final String KEY_SYSTEM_HOOK_ACTIVE = "system_hook_active";
    static final String KEY_MODEL_READY = "model_ready";
    static final String KEY_ENGINE_LOADED = "engine_loaded";
    static final String KEY_ENGINE_LOADING = "engine_loading";
    static final String KEY_SYSTEM_HOOK_VERSION_CODE = "system_hook_version_code";
    static final String KEY_SYSTEM_HOOK_FRAMEWORK = "system_hook_framework";
    public static final String KEY_API_URL_SET = "api_url_set";
    public static final String KEY_API_KEY_SET = "api_key_set";
    public static final String KEY_API_PROMPT_SET = "api_prompt_set";
    public static final String KEY_API_MODEL_SET = "api_model_set";
    public static final String EXTRA_FROM_SYSTEM_SETTINGS = "localai_from_system_settings";
    static final String KEY_RESET_PRELOAD = "preload";
    static final String KEY_ACTIVE_BACKEND = "active_backend";
    static final String KEY_BACKEND_FALLBACK_REASON = "backend_fallback_reason";
    static final String KEY_HEXAGON_SUPPORTED = "hexagon_supported";
    static final String KEY_HEXAGON_ARCH = "hexagon_arch";
    static final String KEY_LOG_ENTRIES = "log_entries";
    static final String KEY_LOG_PID = "log_pid";
    static final String KEY_LOG_PROCESS = "log_process";
    static final String KEY_PROCESS_LOG_BUNDLE = "process_log_bundle";
    static final String KEY_LOG_TEXT = "log_text";
    static final String KEY_LOG_DROPPED = "log_dropped";
    static final String KEY_LOG_REQUEST_ID = "log_request_id";
    static final String EXTRA_LOG_REQUEST_ID = "localai_log_request_id";
    static final String KEY_INFERENCE_DIAGNOSTICS = "inference_diagnostics";
    static final String KEY_INFERENCE_FILE_LOGS = "inference_file_logs";
    static final String KEY_INFERENCE_RING_LOGS = "inference_ring_logs";
    static final String KEY_INFERENCE_PID = "inference_pid";
    static final String KEY_CLEAR_TRIPPED_BACKENDS = "clear_tripped_backends";
    static final String KEY_INCLUDE_ITEM_SUMMARIES = "include_item_summaries";
    static final String STATUS_RESTARTING = "2";
    static final boolean DEFAULT_NOTIFICATION_RECAP = false;
    static final String KEY_NOTIFICATION_RECAP = "notification_recap";
    /**
     * 117 is 0x75, so formatActiveBackendLabel's two-digit hex formatting prints it as "v75".
     */
    static final int HEXAGON_ARCH_V75 = 117;
    /**
     * 0x79 is 121. Any architecture value at or above this passes isHexagonAutoVerified.
     */
    static final int MIN_AUTO_HEXAGON_ARCH = 0x79;
    /**
     * sanitizeRecapMinLength accepts only exact members of this list. The default of 80 is one of
     * them.
     */
    static final int[] RECAP_MIN_LENGTH_OPTIONS = {20, 30, 50, 80, 120, 200};
    static final String[] INFERENCE_BACKEND_OPTIONS = {
            BACKEND_AUTO, BACKEND_HEXAGON, BACKEND_VULKAN, BACKEND_CPU};

    static String sanitizeGlowStyle(String ignored) {
        return GLOW_STYLE_FUSION;
    }

    static boolean isXiaoAiGlow(String ignored) {
        return true;
    }

    /**
     * A linear scan for an exact match. For example, 50 returns 50, but 60, 0 or a negative value
     * all fall through to DEFAULT_RECAP_MIN_LENGTH (80).
     */
    static int sanitizeRecapMinLength(int minLength) {
        for (int option : RECAP_MIN_LENGTH_OPTIONS) {
            if (option == minLength) return option;
        }
        return DEFAULT_RECAP_MIN_LENGTH;
    }

    /**
     * The order matters. "remote" is accepted on any device, "mimo" only when supportsMimoBackend
     * confirms the hardware, and everything else becomes "mnn", including null, "auto", different
     * casing and "mimo" on an unsupported device.
     */
    static String sanitizeInferenceEngine(String engine) {
        if (isRemoteBackend(engine)) {
            return INFERENCE_ENGINE_REMOTE;
        }
        if (isMimoBackend(engine) && supportsMimoBackend()) {
            return INFERENCE_ENGINE_MIMO;
        }
        return INFERENCE_ENGINE_MNN;
    }

    static boolean isRemoteBackend(String engine) {
        return INFERENCE_ENGINE_REMOTE.equals(engine);
    }

    /**
     * True only when sanitizing yields "mnn". So null, unknown strings and "mimo" on an
     * unsupported device all count as running the local model.
     */
    static boolean runsLocalModel(String engine) {
        return INFERENCE_ENGINE_MNN.equals(sanitizeInferenceEngine(engine));
    }

    /**
     * Works on the sanitized value, so a stored "mimo" on an unsupported device gets the
     * local-model label rather than the MiMo one.
     */
    static String inferenceEngineLabel(String engine) {
        String value = sanitizeInferenceEngine(engine);
        if (isRemoteBackend(value)) return "第三方 API";
        if (isMimoBackend(value)) return "系统 MiMo";
        return "本地模型";
    }

    /**
     * Build.SOC_MODEL, HARDWARE and BOARD are all passed as candidate hardware names; any one of
     * them matching is enough.
     */
    static boolean supportsMimoBackend() {
        return isXringDevice(
                Build.MANUFACTURER,
                Build.DEVICE,
                Build.SOC_MODEL,
                Build.HARDWARE,
                Build.BOARD);
    }

    /**
     * Requires the manufacturer to be "Xiaomi" in any letter case, then checks the hardware names
     * before the device codename. Null hardware names are skipped.
     */
    static boolean isXringDevice(String manufacturer, String device, String... hardwareNames) {
        if (!"Xiaomi".equalsIgnoreCase(manufacturer)) {
            return false;
        }
        for (String name : hardwareNames) {
            if (name == null) continue;
            // Trims each name and lowercases it with Locale.ROOT so the comparison does not depend
            // on the device locale. For example, " XRING_O1 " becomes "xring_o1", which matches
            // the "xring_" prefix.
            String normalized = name.trim().toLowerCase(Locale.ROOT);
            // Prefixes include a trailing space, underscore or hyphen, so a name such as "xringx"
            // does not match. Only the bare forms "xring", "o3" and "o1_asic" match exactly.
            if (normalized.equals("o1_asic")
                    || normalized.equals("o3")
                    || normalized.equals("xring")
                    || normalized.startsWith("xring ")
                    || normalized.startsWith("xring_")
                    || normalized.startsWith("xring-")
                    || normalized.startsWith("xiaomi xring ")
                    || normalized.startsWith("玄戒")) {
                return true;
            }
        }
        // The codename fallback is case-sensitive and untrimmed, unlike the hardware-name checks
        // above, so "Dijun" does not match "dijun".
        if (device == null) return false;
        switch (device) {
            case "dijun":
            case "lhasa":
            case "yingtian":
            case "jinghu":
            case "violin":
                return true;
            default:
                return false;
        }
    }

    static boolean isMimoBackend(String engine) {
        return INFERENCE_ENGINE_MIMO.equals(engine);
    }

    /**
     * Case-sensitive exact matching. "Vulkan", null or an empty string all fall back to
     * BACKEND_AUTO.
     */
    static String sanitizeInferenceBackend(String backend) {
        if (BACKEND_HEXAGON.equals(backend)) return BACKEND_HEXAGON;
        if (BACKEND_VULKAN.equals(backend)) return BACKEND_VULKAN;
        if (BACKEND_CPU.equals(backend)) return BACKEND_CPU;
        return BACKEND_AUTO;
    }

    // Automatic backend selection trusts Hexagon only on v75 or on v79 and newer.
    static boolean isHexagonAutoVerified(int archValue) {
        // For example, 117 (0x75) and 121 (0x79) or higher pass, while 118 to 120 and anything
        // below 117 do not.
        return archValue == HEXAGON_ARCH_V75
                || archValue >= MIN_AUTO_HEXAGON_ARCH;
    }

    /**
     * Sanitizes first, so an unknown or null backend shows the same label as "auto".
     */
    static String backendShortLabel(String backend) {
        switch (sanitizeInferenceBackend(backend)) {
            case BACKEND_HEXAGON: return "Hexagon NPU";
            case BACKEND_VULKAN: return "Vulkan GPU";
            case BACKEND_CPU: return "CPU";
            case BACKEND_AUTO:
            default: return "自动";
        }
    }

    /**
     * Unlike backendShortLabel, this does not sanitize. Null or empty gives an empty string, and
     * any unrecognized value, "auto" included, is returned as-is. This suits reporting the backend
     * that is actually active.
     */
    static String formatActiveBackendLabel(String activeBackend, int hexagonArch) {
        if (activeBackend == null || activeBackend.isEmpty()) return "";
        switch (activeBackend) {
            case BACKEND_HEXAGON:
                // Only positive architecture values are shown: 117 formats as "Hexagon NPU (v75)"
                // and 121 as "Hexagon NPU (v79)". A value of 0 or below gives the plain label.
                if (hexagonArch > 0) {
                    return String.format(Locale.ROOT, "Hexagon NPU (v%02x)", hexagonArch);
                }
                return "Hexagon NPU";
            case BACKEND_VULKAN:
                return "Vulkan GPU";
            case BACKEND_CPU:
                return "CPU";
            default:
                return activeBackend;
        }
    }

    static final String RECOMMENDED_MODEL_DIR = "qwen3.5-2b-mnn";
    /**
     * Built by concatenation, so changing RECOMMENDED_MODEL_DIR also changes the last path segment
     * of this default.
     */
    public static final String DEFAULT_MODEL_PATH =
            "/data/user/0/io.github.fensavo.hyperdigest/files/models/"
                    + RECOMMENDED_MODEL_DIR;
}
