/*
 * Shared vocabulary for a content-provider protocol: the provider authority and URIs, call method
 * names, Bundle key strings, request states, and numeric limits for leases, waits, tokens and text
 * sizes. Helpers check whether a method name is one of the worker calls, whether a request state
 * is terminal, and whether an ID uses only allowed characters. Lease and wait values are forced
 * into range by the clamp methods. A separate set of model status strings, with parallel F1
 * variants, is mapped to Chinese UI labels and descriptions and grouped by isReady and
 * isWorkerStatus.
 */
package io.github.fensavo.hyperdigest;

public final class MiMoProtocol {
    public static final String AUTHORITY = "io.github.fensavo.hyperdigest.provider";
    public static final String URI = "content://" + AUTHORITY;
    /**
     * Control URI is a fixed path under the provider URI.
     */
    static final String CONTROL_URI = URI + "/_mimo_visibility";

    public static final String AI_SERVICE_PACKAGE = "com.xiaomi.aiservice";

    /**
     * Package-private, yet isWorkerMethod still counts it as a worker method.
     */
    static final String METHOD_STATUS = "mimoWorkerStatus";
    public static final String METHOD_CLAIM = "claim";
    public static final String METHOD_RENEW = "renew";
    public static final String METHOD_COMPLETE = "complete";
    public static final String METHOD_FAIL = "fail";
    public static final String METHOD_RELEASE = "release";

    static final String KEY_ENABLED = "mimoEnabled";
    static final String KEY_MODEL_STATUS = "mimoModelStatus";
    static final String KEY_REVISION = "mimoRevision";
    /**
     * Key strings shared by both sides of each call; a mismatch makes the other side read a
     * missing value.
     */
    public static final String KEY_OK = "ok";
    public static final String KEY_ERROR = "error";
    public static final String KEY_WORKER = "worker";
    public static final String KEY_ID = "requestId";
    public static final String KEY_TOKEN = "leaseToken";
    public static final String KEY_STATE = "state";
    public static final String KEY_TEXT = "text";
    public static final String KEY_JSON = "json";
    public static final String KEY_LEASE_MS = "leaseMs";
    public static final String KEY_CLIENT_REQUEST_ID = "mimoClientRequestId";
    public static final String KEY_FOUND = "found";
    public static final String KEY_RESULT = "result";
    public static final String KEY_ATTEMPTS = "attempts";
    public static final String KEY_CREATED_AT = "createdAt";
    public static final String KEY_UPDATED_AT = "updatedAt";
    public static final String KEY_DEADLINE_AT = "deadlineAt";

    /**
     * Request lifecycle values; only done and failed count as terminal in isTerminalState.
     */
    public static final String STATE_PENDING = "pending";
    public static final String STATE_RUNNING = "running";
    public static final String STATE_DONE = "done";

    /**
     * Same text as the model status FAILED below, so a bare value cannot tell the two sets apart
     * without knowing its key.
     */
    public static final String STATE_FAILED = "failed";

    /**
     * The default lies inside the 10 s to 600 s range enforced by clampLeaseMs.
     */
    public static final long DEFAULT_LEASE_MS = 120_000L;

    public static final long MIN_LEASE_MS = 10_000L;

    public static final long MAX_LEASE_MS = 600_000L;

    /**
     * Bounds applied by clampWaitMs.
     */
    public static final long MIN_WAIT_MS = 1_000L;

    public static final long MAX_WAIT_MS = 120_000L;

    public static final int MAX_MAX_TOKENS = 512;

    public static final int MIN_MAX_TOKENS = 16;

    public static final int MAX_USER_PROMPT_CHARS = 65_536;

    public static final int MAX_SYSTEM_PROMPT_CHARS = 16_384;

    /**
     * 64 * 1024 = 65,536 characters, the same as MAX_USER_PROMPT_CHARS.
     */
    public static final int MAX_REQUEST_JSON_CHARS = 64 * 1024;

    /**
     * 1024 * 1024 = 1,048,576 characters.
     */
    public static final int MAX_RESULT_CHARS = 1024 * 1024;

    /**
     * Model status values; F1_ entries parallel the plain ones, and DISCONNECTED has no branch of
     * its own in the label helpers.
     */
    static final String DISCONNECTED = "disconnected";
    static final String CHECKING = "checking";
    static final String F1_CHECKING = "f1_checking";
    static final String READY = "ready";
    static final String F1_READY = "f1_ready";
    static final String FAILED = "failed";
    static final String F1_FAILED = "f1_failed";
    static final String UNAVAILABLE = "unavailable";

    /**
     * Private constructor because the class holds only constants and static helpers.
     */
    private MiMoProtocol() {
    }

    public static boolean isWorkerMethod(String method) {
        // True for the five lease methods plus the status method; null gives false because equals
        // is called on the constants.
        return METHOD_CLAIM.equals(method)
                || METHOD_RENEW.equals(method)
                || METHOD_COMPLETE.equals(method)
                || METHOD_FAIL.equals(method)
                || METHOD_RELEASE.equals(method)
                || METHOD_STATUS.equals(method);
    }

    /**
     * Any unknown value, including DISCONNECTED and null, gets the final default label, which
     * reads as waiting to connect.
     */
    static String modelLabel(String status) {
        if (F1_READY.equals(status)) return "F1 可用";
        if (F1_FAILED.equals(status)) return "F1 验证失败";
        if (F1_CHECKING.equals(status)) return "F1 验证中";
        if (READY.equals(status)) return "可用";
        if (UNAVAILABLE.equals(status)) return "未下发";
        if (FAILED.equals(status)) return "验证失败";
        if (CHECKING.equals(status)) return "验证中";
        return "待连接";
    }

    /**
     * Same branch order as modelLabel; the default text gives setup and restart instructions.
     */
    static String modelDescription(String status) {
        if (F1_READY.equals(status))
            return "玄戒 O1 的端侧 F1 模型已通过验证。";
        if (F1_FAILED.equals(status))
            return "端侧 F1 验证失败，将自动重试。可导出诊断日志查看原因。";
        if (F1_CHECKING.equals(status))
            return "正在验证玄戒 O1 的端侧 F1 模型。";
        if (READY.equals(status))
            return "系统 MiMo 已通过端侧推理验证。";
        if (UNAVAILABLE.equals(status))
            return "当前设备未下发系统 MiMo 模型。可切换至 MNN 本地模型。";
        if (FAILED.equals(status))
            return "端侧推理失败，将自动重试。请确认设备已安装兼容的系统模型。";
        if (CHECKING.equals(status))
            return "小米 AI 服务已连接，正在验证端侧推理。";
        return "请确认已在 LSPosed 中启用小米 AI 服务作用域，并重启设备。";
    }

    static boolean isReady(String status) {
        return READY.equals(status) || F1_READY.equals(status);
    }

    /**
     * Covers seven of the eight status strings, leaving out only DISCONNECTED; null or unknown
     * values return false.
     */
    static boolean isWorkerStatus(String status) {
        return isReady(status)
                || FAILED.equals(status)
                || UNAVAILABLE.equals(status)
                || CHECKING.equals(status)
                || F1_CHECKING.equals(status)
                || F1_FAILED.equals(status);
    }

    /**
     * Pending and running return false, so they are still in progress.
     */
    public static boolean isTerminalState(String state) {
        return STATE_DONE.equals(state) || STATE_FAILED.equals(state);
    }

    public static boolean validId(String id) {
        // Valid IDs are 1 to 128 characters; "req:42" passes, while "req 42" fails on the space,
        // and non-ASCII letters fail because the ranges are ASCII only.
        if (id == null || id.isEmpty() || id.length() > 128) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '_'
                    || c == ':' || c == '-';
            if (!safe) return false;
        }
        return true;
    }

    static boolean validClientId(String id) {
        // A client ID must also be at most 80 characters, so an 81-character ID valid for validId
        // fails here.
        return validId(id) && id.length() <= 80;
    }

    public static long clampLeaseMs(long value) {
        // For example, 5,000 gives 10,000, 900,000 gives 600,000, and a negative value gives
        // 10,000.
        return Math.max(MIN_LEASE_MS, Math.min(MAX_LEASE_MS, value));
    }

    public static long clampWaitMs(long value) {
        // For example, 0 gives 1,000 and 300,000 gives 120,000.
        return Math.max(MIN_WAIT_MS, Math.min(MAX_WAIT_MS, value));
    }
}
