/*
 * Loads an MNN language model through JNI and serves text generation from it, walking an ordered
 * chain of backends (Hexagon NPU, Vulkan, CPU, or whatever the model config names) and falling
 * through the chain when a load, smoke probe or generation fails. create builds the chain from the
 * stored preference, the model config JSON and the catalog entry, then loadNextBackend tries each
 * entry in turn, guarding GPU and NPU loads with a persisted crash counter and a one-time smoke
 * probe. Every native call runs through runNativeTimed on one shared daemon worker, and any
 * timeout latches a process-wide wedged state that stops all later native work. Circuit-breaker
 * state in the "localai_notif_prefs" file decides which backends are tried and feeds the fallback
 * reason and the diagnostics text: trip markers and reasons, timeout and crash counters, and a
 * boot-scoped auto-mode cooldown ladder for the NPU.
 */
package io.github.fensavo.hyperdigest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Each instance holds at most one open native handle at a time. create returns null rather than an
 * engine that has nothing loaded. generate, generateJsonItems and close are synchronized on the
 * instance, while the Hexagon arch cache and the DSP environment setup are guarded by the class
 * monitor.
 */
public final class LlmEngine implements AutoCloseable, TextGenerator {

    private static final String TAG = "LocalAiNotif";
    // Wall-clock budgets for the individual native MNN calls.
    static final long LOAD_TIMEOUT_MS = 45_000;
    static final long GENERATE_TIMEOUT_MS = 25_000;
    private static final long DESTROY_TIMEOUT_MS = 5_000;
    /**
     * Used only for the probe generate. create gets its own LOAD_TIMEOUT_MS, so a probed load can
     * take up to 45 s + 15 s = 60 s of wall time before it succeeds or wedges.
     */
    static final long SMOKE_PROBE_TIMEOUT_MS = 15_000;
    /**
     * Without allowRetry, detectHexagonArch answers 0 without asking the native side again within
     * 1 s of the last zero result.
     */
    private static final long ZERO_ARCH_THROTTLE_MS = 1_000;
    /**
     * A zero result counts toward MAX_ZERO_ARCH_PROBES only if it comes at least 2 s after the
     * last counted one. The first zero counts at t, and the fourth cannot count before t + 6 s, so
     * settling on "no NPU" takes at least about 6 s.
     */
    private static final long ZERO_ARCH_PROBE_MIN_GAP_MS = 2_000;
    private static final int MAX_ZERO_ARCH_PROBES = 4;
    /**
     * The first counted timeout on a backend only logs. The second trips the breaker, or enters
     * the cooldown ladder for auto-mode Hexagon.
     */
    private static final int MAX_CONSECUTIVE_GEN_TIMEOUTS = 2;
    /**
     * beginProbeGuard refuses once the stored count reaches 2. Two probes that never finished (the
     * process died during load or probe) therefore trip the backend on the third attempt.
     */
    private static final int MAX_PROBE_CRASHES = 2;
    static final int MIN_AUTO_HEXAGON_ARCH = 0x79;
    /**
     * With 3 attempts, attempt 2 waits 250 ms and attempt 3 waits 600 ms. The index is clamped, so
     * any further attempt would reuse 600 ms.
     */
    private static final int MAX_HEXAGON_LOAD_ATTEMPTS = 3;
    private static final int MAX_AUTO_NPU_RECOVERY_CYCLES = 3;
    private static final long HEXAGON_REGEN_RETRY_DELAY_MS = 200;
    private static final long[] HEXAGON_LOAD_RETRY_BACKOFF_MS = {250, 600};
    /**
     * Indexed by the number of earlier cycles this boot, clamped to the last entry. Cycle 1 waits
     * 60 s, cycle 2 waits 180 s, cycle 3 waits 600 s, and cycle 4 and later wait 900 s, unless the
     * NPU never worked, in which case cycle 4 pauses the NPU for the rest of the boot instead.
     */
    private static final long[] AUTO_NPU_COOLDOWN_MS = {60_000, 180_000, 600_000, 900_000};
    /**
     * Each key is followed by a backend name. Only the module's version code counts as tripped,
     * and any other value or a missing key counts as clear.
     */
    private static final String PREF_TRIPPED_PREFIX = "tripped_backend_ver_";
    private static final String PREF_TRIPPED_REASON_PREFIX = "tripped_backend_reason_";
    private static final String TRIPPED_REASON_INVALID_OUTPUT = "invalid_output";
    private static final String PREF_PROBE_CRASH_PREFIX = "probe_crash_";
    // Per (backend, model) marker that the smoke probe has passed; later
    // loads of the same pair skip the probe.
    private static final String PREF_PROBE_OK_PREFIX = "probe_ok_";
    /**
     * Stores the module's version code once a Hexagon probe or Hexagon generation has succeeded.
     * While it is set, the cooldown ladder never escalates to the per-boot pause.
     * clearAllTrippedBackends keeps this key.
     */
    private static final String PREF_HEXAGON_EVER_OK = "hexagon_ever_ok_ver";
    /**
     * Followed by the backend name and "_55", which gives one counter per backend shared by all
     * models.
     */
    private static final String PREF_GEN_TIMEOUT_PREFIX = "gen_timeout_count_";
    /**
     * Holds the APK sourceDir at the time Hexagon failed its output check. The invalid-output trip
     * only blocks while the installed APK still has that path.
     */
    private static final String PREF_HEXAGON_INVALID_OUTPUT_APK = "hexagon_invalid_output_apk";
    /**
     * An elapsedRealtime deadline, so it only means something within the boot recorded under
     * PREF_AUTO_NPU_COOLDOWN_BOOT.
     */
    private static final String PREF_AUTO_NPU_COOLDOWN_UNTIL = "auto_npu_cooldown_until";
    private static final String PREF_AUTO_NPU_COOLDOWN_BOOT = "auto_npu_cooldown_boot";
    private static final String PREF_AUTO_NPU_RECOVERY_CYCLES = "auto_npu_recovery_cycles";
    private static final String PREF_AUTO_NPU_EXHAUSTED_BOOT = "auto_npu_exhausted_boot";

    /**
     * Because there is a single thread, native calls from every engine in the process run one at a
     * time in submission order. The thread is a daemon, so a worker stuck in native code does not
     * keep the JVM from exiting.
     */
    private static final ExecutorService NATIVE_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LocalAiNotif-mnn-native");
        thread.setDaemon(true);
        return thread;
    });

    // All MNN calls are queued into one daemon native worker. A timeout marks
    // the native engine wedged and leaves that worker busy, so callers cannot
    // stack more native work on top of it or wait indefinitely.
    private static volatile boolean sNativeWedged;
    /**
     * Name of the backend whose call timed out, kept for log and diagnostics text. It is empty
     * until the first wedge.
     */
    private static volatile String sWedgedBackend = "";

    /**
     * Written under the class lock in create. It is volatile so the unsynchronized first check
     * also sees writes from other threads.
     */
    private static volatile boolean sNativesLoaded;
    /**
     * -1 means never queried and 0 means settled as absent. A positive value is the cached arch
     * and is returned without further native queries. Every write happens inside the
     * class-synchronized detectHexagonArch.
     */
    private static int sHexagonArch = -1;
    /**
     * Set when the htpops library fails to load. From then on detection returns 0 for the rest of
     * the process.
     */
    private static boolean sHtpOpsLoadFailed;
    // A zero arch result is retried a bounded number of times, throttled,
    // before the NPU is treated as absent.
    private static long sLastZeroArchProbeMs;
    /**
     * Time of the last zero result that was counted. It is spaced at least
     * ZERO_ARCH_PROBE_MIN_GAP_MS from the previous one, while sLastZeroArchProbeMs moves on every
     * zero result.
     */
    private static long sLastCountedZeroArchProbeMs;
    private static int sZeroArchProbeCount;
    /**
     * Once set, detectHexagonArch and isHexagonArchPending treat the NPU as absent for the life of
     * the process.
     */
    private static boolean sHexagonArchSettledZero;

    /**
     * The model config path as UTF-8 bytes, passed unchanged to every nativeCreate.
     */
    private final byte[] mConfigPath;
    /**
     * The ordered chain from resolveBackendChain. CPU is always its last entry, so the chain is
     * never empty.
     */
    private final String[] mBackends;
    /**
     * The backend_type read from the config file. It is reported as the active backend when the
     * "configured" entry is the one that loads.
     */
    private final String mConfiguredFromFile;
    // Application context; null for callers without one.
    private final Context mContext;
    // Hex hash of the absolute model config path; scopes the per-model probe
    // markers and the MNN cache directory.
    private final String mModelKey;
    // Private app-cache directory passed via the MNN config JSON as "tmp_path".
    private final File mCacheDir;
    // True when the model directory holds the split-graph NPU body build.
    private final boolean mNpuBody;
    // True when the requested backend preference was auto.
    private final boolean mAutoMode;
    // True when auto mode can attempt Hexagon for this model.
    private final boolean mAutoTargetHexagon;
    // True only when the user explicitly selected Hexagon NPU. Forced mode
    // can test arches outside the verified auto-mode set.
    private final boolean mForceHexagon;
    /**
     * The native handle, where 0 means none is open. It is volatile so isOpen and activeBackend
     * can read it without taking the instance lock.
     */
    private volatile long mPtr;
    private volatile String mActiveBackend = "";
    /**
     * Index of the next chain entry to try. Only loadNextBackend advances it, and only the Hexagon
     * in-place retry in generateJsonItems resets it to 0.
     */
    private int mNextBackend;
    // A generate timeout was already counted for the active backend; the next
    // successful generate clears that count.
    private boolean mHadPriorGenTimeout;
    // Set when this engine started on Hexagon and ended up serving from
    // another backend.
    private volatile boolean mDemotedFromHexagon;

    /**
     * Same as the three-argument form with the "auto" preference.
     */
    static LlmEngine create(Context context, String modelPath) {
        return create(context, modelPath, "auto");
    }

    /**
     * Returns null at once when the native worker is already wedged. It also returns null when no
     * entry of the resolved chain loads.
     */
    static LlmEngine create(Context context, String modelPath, String inferenceBackend) {
        if (sNativeWedged) {
            DiagnosticLog.w(TAG, "Cannot create LlmEngine: native worker wedged on " + sWedgedBackend);
            return null;
        }
        File config = new File(modelPath);
        // Load the native libraries once per process.
        synchronized (LlmEngine.class) {
            if (!sNativesLoaded) {
                System.loadLibrary("MNN");
                System.loadLibrary("localai_llm");
                sNativesLoaded = true;
            }
        }
        // The catalog entry is looked up by the model's directory. It is null without a context or
        // when the directory matches no catalog model.
        ModelCatalog.ModelSpec spec = context == null
                ? null : ModelCatalog.findByPath(context, config.getParent());
        String backendPref = Config.sanitizeInferenceBackend(inferenceBackend);
        boolean autoMode = "auto".equals(backendPref);
        boolean wantsHexagon = autoMode || "hexagon".equals(backendPref);
        String backendType = "auto";
        boolean npuBody = false;
        // The body-graph check only runs when Hexagon is wanted, the model is unknown or is the
        // recommended catalog entry, the config has no base_dir, and its llm_model is llm.mnn (or
        // missing, which defaults to llm.mnn).
        try {
            JSONObject json = new JSONObject(new String(
                    Files.readAllBytes(config.toPath()),
                    StandardCharsets.UTF_8));
            backendType = json.optString("backend_type", "auto");
            if (wantsHexagon
                    && (spec == null || spec == ModelCatalog.RECOMMENDED)
                    && !json.has("base_dir")
                    && "llm.mnn".equals(json.optString("llm_model", "llm.mnn"))) {
                npuBody = ModelCatalog.isNpuBodyGraph(new File(config.getParentFile(), "llm.mnn"));
            }
        } catch (Exception exception) {
            DiagnosticLog.w(TAG, "Cannot read model backend", exception);
        }
        // In auto mode the model config's backend_type wins, unless it pins a
        // catalog model or an NPU body build to CPU.
        String effectiveBackend = backendPref;
        // Worked cases in auto mode. An unknown model whose config says "cpu" becomes cpu, since
        // spec is null and there is no body graph. A catalog model whose config says "cpu" stays
        // "auto". A config of "vulkan" becomes vulkan in either case.
        if (autoMode && ((spec == null && !npuBody) || !"cpu".equals(backendType))) {
            effectiveBackend = backendType;
        }
        // Any chain that could start with Hexagon is replaced by vulkan for the recommended model
        // unless its body graph was found.
        if (spec == ModelCatalog.RECOMMENDED && !npuBody
                && ("auto".equals(effectiveBackend)
                || "hexagon".equals(effectiveBackend))) {
            // The recommended model only takes the Hexagon path with its
            // split-graph body.
            DiagnosticLog.w(TAG, "Unrecognized 2B graph, skipping the Hexagon body path");
            effectiveBackend = "vulkan";
        }
        // Auto mode targets Hexagon only while the effective backend allows it.
        boolean autoTargetHexagon = autoMode
                && ("auto".equals(effectiveBackend)
                || "hexagon".equals(effectiveBackend));
        // Forced mode is an explicit hexagon preference. It is the only case in which
        // resolveBackendChain and isHexagonBlocked skip the auto-verified arch list.
        boolean forceHexagon = !autoMode
                && "hexagon".equals(effectiveBackend);
        // Resolving the chain may also prepend the APK library dir to the DSP search variables,
        // through prepareHexagonEnv.
        String[] backends = resolveBackendChain(context, effectiveBackend, forceHexagon);
        // The key is the hex form of String.hashCode of the absolute path, so the same path always
        // maps to the same probe markers and cache directory.
        String modelKey = Integer.toHexString(config.getAbsolutePath().hashCode());
        File cacheDir = null;
        if (context != null) {
            // Without a context there is no cache dir, and probed loads then get no tmp_path.
            cacheDir = new File(context.getCacheDir(), "mnn/" + modelKey);
        }
        LlmEngine engine = new LlmEngine(context, modelKey, utf8(modelPath), backends, backendType, cacheDir,
                npuBody, autoMode, autoTargetHexagon, forceHexagon);
        // loadNextBackend consumes the chain. On failure the engine is dropped, and its mPtr is
        // still 0 at that point.
        if (!engine.loadNextBackend()) {
            return null;
        }
        return engine;
    }

    /**
     * A preference of exactly "hexagon" is treated as forced, the same rule create applies.
     */
    static String[] resolveBackendChain(Context appContext, String inferenceBackend) {
        return resolveBackendChain(appContext, inferenceBackend,
                "hexagon".equals(inferenceBackend));
    }

    /**
     * Worked cases. "auto" with a usable NPU and an untripped Vulkan gives [hexagon, vulkan, cpu].
     * "opencl" gives [vulkan, cpu]. "cpu" gives [cpu]. Any other value gives [configured, cpu]. A
     * tripped Vulkan is dropped from the chain, but cpu is always appended.
     */
    private static String[] resolveBackendChain(Context appContext,
                                                String inferenceBackend,
                                                boolean forceHexagon) {
        List<String> backends = new ArrayList<>(3);
        if ("auto".equals(inferenceBackend)
                || "hexagon".equals(inferenceBackend)) {
            // Without a context Hexagon is never added. The environment is only prepared once the
            // arch, skel and breaker checks have passed.
            if (appContext != null
                    && shouldAttemptHexagon(appContext, forceHexagon)
                    && prepareHexagonEnv(appContext)) {
                backends.add("hexagon");
            }
            // Without a context the trip state cannot be read, so Vulkan is kept.
            if (appContext == null || !isBackendTripped(appContext, "vulkan")) {
                backends.add("vulkan");
            }
            backends.add("cpu");
        } else if ("vulkan".equals(inferenceBackend)
                || "opencl".equals(inferenceBackend)) {
            if (appContext == null || !isBackendTripped(appContext, "vulkan")) {
                backends.add("vulkan");
            }
            backends.add("cpu");
        } else if ("cpu".equals(inferenceBackend)) {
            backends.add("cpu");
        } else {
            // "configured" loads with no backend_type override, so the model config file decides.
            backends.add("configured");
            backends.add("cpu");
        }
        return backends.toArray(new String[0]);
    }

    /**
     * Checks run in order: skel present, arch verified (unless forced), then not blocked.
     * Detection passes allowRetry, so a throttled zero result does not hide a newly reported NPU.
     */
    private static boolean shouldAttemptHexagon(Context appContext, boolean forceHexagon) {
        int arch = detectHexagonArch(appContext, true);
        if (!hasHexagonSkel(appContext, arch)) {
            return false;
        }
        if (!forceHexagon && !isHexagonAutoVerified(arch)) {
            DiagnosticLog.i(TAG, String.format(Locale.ROOT,
                    "Skipping unverified Hexagon v%02x in auto mode; select Hexagon NPU explicitly to test",
                    arch));
            return false;
        }
        if (isHexagonBlocked(appContext, forceHexagon, arch)) {
            // The cooldown figure is only meaningful for the non-forced, verified case, and -1
            // selects the breaker wording. The logged seconds round up, so 1500 ms shows as (1500
            // + 999) / 1000 = 2 s, and the minimum shown is 1 s.
            long cooldownMs = (!forceHexagon && isHexagonAutoVerified(arch))
                    ? remainingAutoNpuCooldownMs(appContext) : -1;
            if (cooldownMs > 0) {
                DiagnosticLog.w(TAG, String.format(Locale.ROOT,
                        "Deferring Hexagon v%02x for %ds cooldown (%s); will auto-retry NPU",
                        arch,
                        Math.max(1L, (cooldownMs + 999) / 1000),
                        getTrippedReason(appContext, "hexagon")));
            } else {
                DiagnosticLog.w(TAG, String.format(Locale.ROOT,
                        "Skipping Hexagon v%02x: circuit breaker tripped (%s)", arch,
                        getTrippedReason(appContext, "hexagon")));
            }
            return false;
        }
        return true;
    }

    // Whether an auto-mode attempt on a qualifying, unblocked NPU may run now.
    static boolean canAttemptAutoHexagonNow(Context appContext) {
        // Unlike shouldAttemptHexagon, this ignores forced mode, logs nothing and also reports
        // false while the worker is wedged. The environment is prepared only when every other
        // check passes.
        if (appContext == null || sNativeWedged) {
            return false;
        }
        int arch = detectHexagonArch(appContext, true);
        if (!hasHexagonSkel(appContext, arch) || !isHexagonAutoVerified(arch)) {
            return false;
        }
        if (isHexagonBlocked(appContext, false, arch)) {
            return false;
        }
        return prepareHexagonEnv(appContext);
    }

    // True when the device has a Hexagon skel for an arch verified for auto mode.
    static boolean hasQualifyingAutoNpu(Context appContext) {
        // Uses the throttled detection, so it can report false within ZERO_ARCH_THROTTLE_MS of a
        // zero result even if a retried query would succeed.
        if (appContext == null) {
            return false;
        }
        int arch = detectHexagonArch(appContext);
        return hasHexagonSkel(appContext, arch) && isHexagonAutoVerified(arch);
    }

    /**
     * True while no positive arch is cached and detection has not given up. This covers both the
     * never-queried -1 and a zero result that has not yet settled.
     */
    static synchronized boolean isHexagonArchPending(Context appContext) {
        return appContext != null
                && !sHtpOpsLoadFailed
                && !sHexagonArchSettledZero
                && sHexagonArch <= 0;
    }

    boolean autoTargetsHexagon() {
        return mAutoTargetHexagon;
    }

    // True when an auto-mode engine targeting Hexagon runs on another backend
    // while the NPU is usable, in cooldown, or still pending arch detection.
    boolean needsAutoNpuUpgrade(Context appContext) {
        // Returns false when this engine does not target Hexagon in auto mode or the worker is
        // wedged.
        if (!mAutoTargetHexagon || sNativeWedged) return false;
        String active = activeBackend();
        if (active.isEmpty()
                || "hexagon".equals(active)) return false;
        if (appContext == null) return false;
        int arch = detectHexagonArch(appContext);
        // With no arch yet, an upgrade is wanted only while detection is still pending.
        if (arch <= 0) return isHexagonArchPending(appContext);
        if (!hasHexagonSkel(appContext, arch) || !isHexagonAutoVerified(arch)) return false;
        // A cooldown that is still running (> 0) or finished (0) both count as upgradeable. Only
        // -1, blocked for this APK or for the boot, rules the NPU out. This call can also clear an
        // expired or stale trip.
        return remainingAutoNpuCooldownMs(appContext) >= 0;
    }

    // True exactly once after a failure demoted this engine off Hexagon NPU.
    boolean consumeDemotedFromHexagon() {
        // The flag is set by generateJsonItems after a Hexagon-started engine served, or ended up
        // loaded, on another backend.
        if (!mDemotedFromHexagon) {
            return false;
        }
        mDemotedFromHexagon = false;
        return true;
    }

    // Auto mode on a verified arch retries a failed Hexagon load in place a
    // bounded number of times before falling back.
    private boolean shouldRetryHexagonLoadInPlace(String backend) {
        // Forced mode and unverified arches get a single load attempt.
        if (!"hexagon".equals(backend) || mContext == null) {
            return false;
        }
        int arch = detectHexagonArch(mContext);
        // Uses the throttled detection, which is normally cached by this point because resolving
        // the chain already queried the arch.
        return mAutoMode && hasHexagonSkel(mContext, arch)
                && isHexagonAutoVerified(arch);
    }

    private LlmEngine(Context context, String modelKey, byte[] configPath, String[] backends,
                      String configuredFromFile, File cacheDir, boolean npuBody, boolean autoMode,
                      boolean autoTargetHexagon, boolean forceHexagon) {
        // Only the application context is kept, so the engine does not hold on to an activity or
        // service context.
        mContext = context == null ? null : context.getApplicationContext();
        mModelKey = modelKey;
        mConfigPath = configPath;
        mBackends = backends;
        mConfiguredFromFile = configuredFromFile;
        mCacheDir = cacheDir;
        mNpuBody = npuBody;
        mAutoMode = autoMode;
        mAutoTargetHexagon = autoTargetHexagon;
        mForceHexagon = forceHexagon;
    }

    /**
     * Returns true once a backend is loaded and mPtr is set. Each chain entry gets up to
     * maxLoadAttempts tries. Inside the attempt loop, continue moves to the next attempt (or the
     * next entry after the last one), break skips straight to the next entry, and return false
     * stops the whole chain on a wedge or an interrupt.
     */
    private boolean loadNextBackend() {
        while (mNextBackend < mBackends.length) {
            if (sNativeWedged) {
                return false;
            }
            // The post-increment means an entry that failed is not tried again by later calls
            // unless generateJsonItems resets mNextBackend.
            String backend = mBackends[mNextBackend++];
            boolean isHexagon = "hexagon".equals(backend);
            // Hexagon and Vulkan loads run behind the crash guard and the
            // smoke probe; CPU and configured loads skip both.
            boolean runProbe = isHexagon || "vulkan".equals(backend);
            // The body graph applies only to the Hexagon entry. Its probe markers and crash counts
            // use a "_body" cache key, so they are kept apart from the hybrid load of the same
            // model.
            boolean npuBodyHere = mNpuBody && isHexagon;
            String cacheKey = npuBodyHere ? mModelKey + "_body" : mModelKey;
            // The arch is queried only for the Hexagon entry. Everywhere else it is 0, so
            // checkOutput can only be true on Hexagon.
            int hexagonArch = isHexagon && mContext != null
                    ? detectHexagonArch(mContext) : 0;
            // The output check applies when the arch is 0x75, or when a body-graph load runs on an
            // arch outside the auto-verified set, which only forced mode reaches.
            boolean checkOutput = hexagonArch == Config.HEXAGON_ARCH_V75
                    || (npuBodyHere && mContext != null && !isHexagonAutoVerified(hexagonArch));
            if (checkOutput) {
                // Output-checked builds scope the probe marker to this APK
                // path, so a reinstall validates the output again.
                cacheKey += "_output_v3_"
                        + Integer.toHexString(mContext.getApplicationInfo().sourceDir.hashCode());
            }
            // Only auto-mode Hexagon on a verified arch with a skel gets 3 attempts.
            int maxLoadAttempts = shouldRetryHexagonLoadInPlace(backend)
                    ? MAX_HEXAGON_LOAD_ATTEMPTS : 1;

            for (int attempt = 0; attempt < maxLoadAttempts; attempt++) {
                if (sNativeWedged) {
                    return false;
                }
                // Re-checked on every attempt, because a crash guard or an output check on an
                // earlier attempt may have tripped the backend, which ends the remaining retries.
                if (runProbe && mContext != null
                        && (isHexagon ? isHexagonBlocked(mContext, mForceHexagon, hexagonArch)
                        : isBackendTripped(mContext, backend))) {
                    break;
                }
                // Before each retry it sleeps the backoff. An interrupted sleep aborts the whole
                // chain. The DSP search variables are then re-applied for Hexagon.
                if (attempt > 0) {
                    long backoffMs = HEXAGON_LOAD_RETRY_BACKOFF_MS[
                            Math.min(attempt - 1, HEXAGON_LOAD_RETRY_BACKOFF_MS.length - 1)];
                    if (!sleepQuietly(backoffMs)) {
                        return false;
                    }
                    if (isHexagon && mContext != null) {
                        prepareHexagonEnv(mContext);
                    }
                }
                // Without a context no marker can be stored, so every GPU or NPU load probes. The
                // crash guard below is skipped in that case.
                boolean probePending = runProbe && (mContext == null
                        || !hasPassedSmokeProbe(mContext, backend, cacheKey));
                // beginProbeGuard records the attempt before any native work. It refuses, and
                // trips the backend, once two earlier probes never finished.
                if (probePending && mContext != null
                        && !beginProbeGuard(mContext, backend, cacheKey)) {
                    DiagnosticLog.w(TAG, "Skipping MNN backend=" + backend
                            + " after repeated native probe crashes");
                    break;
                }
                try {
                    JSONObject config = new JSONObject();
                    // "configured" leaves backend_type out, so the value from the model file
                    // applies.
                    if (!"configured".equals(backend)) {
                        config.put("backend_type", backend);
                    }
                    if (npuBodyHere) {
                        config.put("llm_model", "llm.mnn");
                    }
                    // Probed GPU and NPU loads run at low precision with one thread. They get a
                    // tmp_path only when the cache directory exists or can be created.
                    if (runProbe) {
                        config.put("precision", "low").put("thread_num", 1);
                        if (mCacheDir != null) {
                            // Per-backend cache directory; the NPU body gets its own.
                            File tmp = new File(mCacheDir, npuBodyHere ? "hexagon-body" : backend);
                            if (tmp.isDirectory() || tmp.mkdirs()) {
                                config.put("tmp_path", tmp.getAbsolutePath());
                            }
                        }
                    }

                    // The byte arrays are built outside the lambda, which needs effectively final
                    // captures.
                    final byte[] nativeBackend = utf8(backend);
                    final byte[] nativeConfig = utf8(config.toString());
                    long startedMs = SystemClock.elapsedRealtime();
                    // A load timeout wedges the worker and throws NativeWedgedException, which
                    // ends the chain. If the worker thread is interrupted, the null result unboxes
                    // into a NullPointerException that the generic catch counts as a failed
                    // attempt.
                    long handle = runNativeTimed(() -> nativeCreate(
                            mConfigPath, nativeBackend, nativeConfig, npuBodyHere),
                            LOAD_TIMEOUT_MS, backend, "create");
                    long createEndedMs = SystemClock.elapsedRealtime();
                    // A 0 handle means the native side refused the load without crashing.
                    if (handle == 0) {
                        if (probePending && mContext != null) {
                            // A clean load failure is not a native crash.
                            clearProbeCrashCount(mContext, backend, cacheKey);
                        }
                        // The retry wording mentions Hexagon because only Hexagon gets more than
                        // one attempt.
                        boolean moreAttempts = attempt + 1 < maxLoadAttempts;
                        if (moreAttempts) {
                            DiagnosticLog.w(TAG, "Hexagon NPU load failed (attempt "
                                    + (attempt + 1) + "/" + maxLoadAttempts + "), retrying NPU");
                        } else {
                            DiagnosticLog.w(TAG, "Cannot load MNN backend=" + backend);
                        }
                        // Retries the same entry if attempts remain, otherwise leaves the attempt
                        // loop and moves on to the next chain entry.
                        continue;
                    }
                    String probeLatency = "skipped";
                    if (probePending) {
                        // Output-checked builds must answer "5"; others only
                        // need a non-empty reply.
                        final byte[] probePrompt = utf8(checkOutput
                                ? "What is 2 plus 3? Reply with just the digit 5.\n/no_think"
                                : "1\n/no_think");
                        final int probeTokens = checkOutput ? 12 : (npuBodyHere ? 2 : 1);
                        long probeStartedMs = SystemClock.elapsedRealtime();
                        // A null response, from an interrupted wait, is treated like an empty
                        // reply.
                        byte[] response;
                        try {
                            response = runNativeTimed(
                                    () -> nativeGenerate(handle, utf8(""), probePrompt, probeTokens, 0),
                                    SMOKE_PROBE_TIMEOUT_MS, backend, "smoke_probe");
                        } catch (Exception | LinkageError | OutOfMemoryError probeFailure) {
                            destroyPtrQuietly(handle, backend);
                            throw probeFailure;
                        }
                        probeLatency = (SystemClock.elapsedRealtime() - probeStartedMs) + "ms";
                        boolean empty = response == null || response.length == 0;
                        // The reply is stripped of surrounding whitespace and must be exactly "5",
                        // so " 5\n" passes and "5." fails.
                        boolean invalidOutput = checkOutput && !empty
                                && !"5".equals(new String(response, StandardCharsets.UTF_8).strip());
                        // The probe finished without a native crash, so the crash count is cleared
                        // before the handle is destroyed.
                        if (empty || invalidOutput) {
                            if (mContext != null) {
                                clearProbeCrashCount(mContext, backend, cacheKey);
                            }
                            destroyPtrQuietly(handle, backend);
                            if (invalidOutput) {
                                // A wrong answer trips Hexagon with the invalid_output reason,
                                // tied to this APK path, and is not retried.
                                tripBackend(mContext, backend, TRIPPED_REASON_INVALID_OUTPUT);
                                DiagnosticLog.w(TAG, "Hexagon NPU output check failed ("
                                        + probeLatency + "); falling back");
                                // Leaves the attempt loop, so the next chain entry is tried.
                                break;
                            }
                            boolean moreProbeAttempts = attempt + 1 < maxLoadAttempts;
                            if (moreProbeAttempts) {
                                DiagnosticLog.w(TAG, "Hexagon NPU smoke probe failed (attempt "
                                        + (attempt + 1) + "/" + maxLoadAttempts + "), retrying NPU");
                            } else {
                                DiagnosticLog.w(TAG, "MNN smoke probe failed on backend=" + backend
                                        + ", falling back");
                            }
                            continue;
                        }
                        if (mContext != null) {
                            // Also clears the crash count. Later loads of the same backend and
                            // cache key skip both the probe and the crash guard.
                            markSmokeProbePassed(mContext, backend, cacheKey);
                        }
                    }

                    // The handle becomes the engine's only after the probe passes, so a rejected
                    // probe never leaves mPtr pointing at a destroyed handle.
                    mPtr = handle;
                    mActiveBackend = "configured".equals(backend)
                            ? mConfiguredFromFile
                            : backend;
                    // A Hexagon load clears every Hexagon trip, cooldown and counter, and marks
                    // the NPU as having worked.
                    if (isHexagon && mContext != null) {
                        markHexagonHealthy(mContext);
                        mHadPriorGenTimeout = false;
                    } else {
                        // Remember earlier counted timeouts so the next
                        // successful generate can clear them.
                        mHadPriorGenTimeout = mContext != null
                                && getGenTimeoutCount(mContext, mActiveBackend) > 0;
                    }
                    String hexagonBody = isHexagon
                            ? (npuBodyHere ? ", body=NPU" : ", body=hybrid") : "";
                    String recovered = attempt > 0
                            ? " (recovered on attempt " + (attempt + 1) + ")" : "";
                    DiagnosticLog.i(TAG, "MNN backend=" + mActiveBackend + hexagonBody + ", model loaded"
                            + recovered + " (create=" + (createEndedMs - startedMs) + "ms, smoke_probe="
                            + probeLatency + ")");
                    return true;
                } catch (NativeWedgedException exception) {
                    return false;
                } catch (Exception | LinkageError | OutOfMemoryError exception) {
                    if (probePending && mContext != null) {
                        // A Java-side failure is not a native crash; reset the
                        // probe guard so a later load can probe again.
                        clearProbeCrashCount(mContext, backend, cacheKey);
                    }
                    boolean moreAttempts = attempt + 1 < maxLoadAttempts;
                    if (moreAttempts) {
                        DiagnosticLog.w(TAG, "Hexagon NPU load threw (attempt " + (attempt + 1)
                                + "/" + maxLoadAttempts + "), retrying NPU", exception);
                    } else {
                        DiagnosticLog.w(TAG, "Cannot load MNN backend=" + backend, exception);
                    }
                }
            }
        }
        // Every entry has been tried or skipped and nothing loaded.
        return false;
    }

    /**
     * Returns false when interrupted, after restoring the interrupt flag, and callers abort their
     * retries in that case. A delay of zero or less returns true at once.
     */
    private static boolean sleepQuietly(long milliseconds) {
        if (milliseconds <= 0) {
            return true;
        }
        try {
            Thread.sleep(milliseconds);
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    static int detectHexagonArch(Context appContext) {
        return detectHexagonArch(appContext, false);
    }

    /**
     * A positive arch is cached for the life of the process. A zero result is retried until four
     * spaced zero results, or a failed query, settle it as absent for good.
     */
    static synchronized int detectHexagonArch(Context appContext, boolean allowRetry) {
        // Cached positive result, with no native call and no throttle.
        if (sHexagonArch > 0) {
            return sHexagonArch;
        }
        if (appContext == null || sHtpOpsLoadFailed || sHexagonArchSettledZero) {
            return 0;
        }
        long nowMs = SystemClock.elapsedRealtime();
        // Callers that allow a retry bypass the zero-result throttle.
        if (!allowRetry && sLastZeroArchProbeMs > 0
                && nowMs - sLastZeroArchProbeMs < ZERO_ARCH_THROTTLE_MS) {
            return 0;
        }
        try {
            // Loading a library that is already loaded does nothing, so repeated detection only
            // pays for the arch query.
            System.loadLibrary("MNN_htpops");
        } catch (UnsatisfiedLinkError | RuntimeException exception) {
            // Treated as permanent for this process.
            DiagnosticLog.i(TAG, "Hexagon unavailable: " + exception.getMessage());
            sHtpOpsLoadFailed = true;
            sHexagonArch = 0;
            return 0;
        }
        try {
            // Called on the caller's thread under the class lock, not on the native worker, and
            // without a timeout.
            int arch = nativeHexagonArch();
            if (arch > 0) {
                sHexagonArch = arch;
                return arch;
            }
            // Every zero result restarts the throttle window, but only zero results spaced at
            // least 2 s apart are counted. Four zero results within one second therefore count as
            // 1.
            sLastZeroArchProbeMs = nowMs;
            if (sLastCountedZeroArchProbeMs == 0
                    || nowMs - sLastCountedZeroArchProbeMs
                            >= ZERO_ARCH_PROBE_MIN_GAP_MS) {
                sLastCountedZeroArchProbeMs = nowMs;
                sZeroArchProbeCount++;
            }
            // The fourth counted zero result settles the NPU as absent.
            if (sZeroArchProbeCount >= MAX_ZERO_ARCH_PROBES) {
                // Stop probing and report no NPU from now on.
                sHexagonArchSettledZero = true;
                sHexagonArch = 0;
            }
            return 0;
        } catch (UnsatisfiedLinkError | RuntimeException exception) {
            // A failing query settles the arch as absent at once, without the retry budget a zero
            // result gets.
            DiagnosticLog.i(TAG, "Hexagon arch query failed: " + exception.getMessage());
            sHexagonArchSettledZero = true;
            sHexagonArch = 0;
            return 0;
        }
    }

    // Hexagon needs the per-arch skeleton library shipped in the APK's
    // nativeLibraryDir.
    static boolean hasHexagonSkel(Context appContext, int archVersion) {
        // A zero or unknown arch never has a skel.
        if (appContext == null || archVersion <= 0) {
            return false;
        }
        File nativeLibDir = new File(appContext.getApplicationInfo().nativeLibraryDir);
        // Uses upper-case hex with two digits, so arch 0x75 looks for "libMNN_htpops_skelV75.so".
        String expected = String.format(Locale.ROOT, "libMNN_htpops_skelV%02X.so", archVersion);
        return new File(nativeLibDir, expected).isFile();
    }

    /**
     * The list of verified arches is kept in Config.
     */
    static boolean isHexagonAutoVerified(int arch) {
        return Config.isHexagonAutoVerified(arch);
    }

    /**
     * Returns false only if setenv fails. The change affects this process's environment only.
     */
    private static synchronized boolean prepareHexagonEnv(Context appContext) {
        // Prepend the APK's native-lib dir to the DSP loader search paths so
        // the bundled skel libraries are found; already-prefixed values are
        // left alone.
        File nativeLibDir = new File(appContext.getApplicationInfo().nativeLibraryDir);
        try {
            String nativeLibPath = nativeLibDir.getAbsolutePath();
            // Both variables are set the same way because the code does not rely on which of them
            // the loader reads.
            String[] dspVariables = {"DSP_LIBRARY_PATH", "ADSP_LIBRARY_PATH"};
            for (String name : dspVariables) {
                String currentValue = Os.getenv(name);
                // An unset or empty variable is replaced by a default list of vendor and system
                // DSP directories before the library dir is prepended.
                if (currentValue == null || currentValue.isEmpty()) {
                    currentValue = "/vendor/lib/rfsa/adsp;/system/lib/rfsa/adsp;/dsp";
                }
                // Idempotent. A value that already starts with the library dir, or equals it, is
                // left unchanged, so repeated calls do not grow the path.
                if (currentValue.startsWith(nativeLibPath + ";")
                        || currentValue.equals(nativeLibPath)) {
                    continue;
                }
                // Entries are joined with ';'. With the variable unset, the result is the library
                // dir, then ';', then the default list.
                Os.setenv(name, nativeLibPath + ";" + currentValue, true);
            }
            return true;
        } catch (ErrnoException exception) {
            DiagnosticLog.i(TAG, "Hexagon env setup failed: " + exception.getMessage());
            return false;
        }
    }

    // Identifies the current boot: the global boot count when readable,
    // otherwise the boot time in 10 s units.
    private static int currentBootId(Context appContext) {
        // Any failure reading the setting, or a negative value, falls back to the estimate below.
        if (appContext != null) {
            try {
                int bootId = Settings.Global.getInt(appContext.getContentResolver(),
                        "boot_count", -1);
                if (bootId >= 0) return bootId;
            } catch (Throwable ignored) {
                // Fall back to the boot-time estimate below.
            }
        }
        // Wall-clock time minus uptime gives the boot moment, counted in 10 s units. For example,
        // 100,000,000 ms wall and 40,000,000 ms uptime give 6,000.
        return (int) ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 10000L);
    }

    /**
     * Reads the stored preference, not this engine's mode. A null context counts as auto.
     */
    private static boolean isAutoBackendConfigured(Context appContext) {
        if (appContext == null) {
            return true;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        return "auto".equals(Config.sanitizeInferenceBackend(
                preferences.getString("inference_backend", "auto")));
    }

    // Returns milliseconds remaining in an auto-mode Hexagon cooldown,
    // 0 when no cooldown is active, or -1 when NPU stays blocked (invalid
    // output on this APK, or recovery cycles exhausted this boot).
    static long remainingAutoNpuCooldownMs(Context appContext) {
        // Has side effects. A trip from another boot is cleared together with its cycle counters,
        // and an expired deadline has its trip and strikes cleared. Callers that only look
        // therefore still change stored state.
        if (appContext == null) {
            return 0;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        // Only an active Hexagon trip can produce a cooldown.
        if (preferences.getInt(PREF_TRIPPED_PREFIX + "hexagon", 0) != Config.MODULE_VERSION_CODE) {
            return 0;
        }
        // An invalid-output trip gives -1 only while the same APK is installed. After a reinstall
        // it gives 0, but the stored trip stays.
        if (TRIPPED_REASON_INVALID_OUTPUT.equals(preferences.getString(
                PREF_TRIPPED_REASON_PREFIX + "hexagon", ""))) {
            return isBackendTripped(appContext, "hexagon") ? -1 : 0;
        }
        // The boot id is compared against the boot that started the current ladder.
        int currentBootId = currentBootId(appContext);
        if (preferences.getInt(PREF_AUTO_NPU_COOLDOWN_BOOT, Integer.MIN_VALUE)
                != currentBootId) {
            // A trip from an earlier boot is dropped together with its counters.
            clearBackendTripAndStrikes(preferences, "hexagon", true);
            return 0;
        }
        // Recovery cycles ran out earlier in this boot.
        if (preferences.getInt(PREF_AUTO_NPU_EXHAUSTED_BOOT, Integer.MIN_VALUE)
                == currentBootId) {
            return -1;
        }
        // The deadline is elapsedRealtime-based, which only works because the boot check above
        // already passed.
        long until = preferences.getLong(PREF_AUTO_NPU_COOLDOWN_UNTIL, 0);
        long nowMs = SystemClock.elapsedRealtime();
        long maxCooldownMs = AUTO_NPU_COOLDOWN_MS[AUTO_NPU_COOLDOWN_MS.length - 1];
        // A remainder above 900,000 + 5,000 ms cannot have come from the ladder. For example,
        // 950,000 ms left is treated as stale and cleared, the same as a deadline that has passed.
        if (until <= 0 || nowMs >= until || until - nowMs > maxCooldownMs + 5000) {
            // Expired or implausible deadline: re-enable the NPU for a retry.
            clearBackendTripAndStrikes(preferences, "hexagon",
                    false);
            DiagnosticLog.i(TAG, "Auto mode Hexagon NPU cooldown expired; re-enabling NPU for retry");
            return 0;
        }
        // Example: a trip written with a 60 s cooldown and checked 15 s later returns 45,000.
        return until - nowMs;
    }

    /**
     * Without a context nothing is blocked.
     */
    private static boolean isHexagonBlocked(Context appContext, boolean forceHexagon, int arch) {
        if (appContext == null) {
            return false;
        }
        // A non-forced, verified NPU with a skel follows the cooldown rules, where both -1 and a
        // running cooldown block.
        if (!forceHexagon && hasHexagonSkel(appContext, arch) && isHexagonAutoVerified(arch)) {
            return remainingAutoNpuCooldownMs(appContext) != 0;
        }
        // Forced or unverified Hexagon follows the plain trip marker, with no boot scoping or
        // expiry.
        return isBackendTripped(appContext, "hexagon");
    }

    /**
     * Only hexagon and vulkan can be tripped. Every other name reports false.
     */
    static boolean isBackendTripped(Context appContext, String backend) {
        if (appContext == null
                || (!"hexagon".equals(backend)
                && !"vulkan".equals(backend))) {
            return false;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        if (preferences.getInt(PREF_TRIPPED_PREFIX + backend, 0) != Config.MODULE_VERSION_CODE) {
            return false;
        }
        // The invalid-output reason is scoped to the APK path recorded when it tripped.
        if ("hexagon".equals(backend)
                && TRIPPED_REASON_INVALID_OUTPUT.equals(preferences.getString(
                PREF_TRIPPED_REASON_PREFIX + backend, ""))) {
            return appContext.getApplicationInfo().sourceDir.equals(preferences.getString(
                    PREF_HEXAGON_INVALID_OUTPUT_APK, ""));
        }
        return true;
    }

    /**
     * For auto, it is enough that either Hexagon or Vulkan is tripped.
     */
    static boolean isBackendTrippedForPreference(
            Context appContext, String inferenceBackend) {
        if (appContext == null) return false;
        String sanitized = Config.sanitizeInferenceBackend(inferenceBackend);
        if ("auto".equals(sanitized)) {
            return isBackendTripped(appContext, "hexagon")
                    || isBackendTripped(appContext, "vulkan");
        }
        return isBackendTripped(appContext, sanitized);
    }

    /**
     * When a trip stored no reason, it reads as "timeout".
     */
    private static String getTrippedReason(Context appContext, String backend) {
        if (appContext == null) {
            return "";
        }
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        // The key is read even when the backend is not tripped, so callers check isBackendTripped
        // first.
        return preferences.getString(PREF_TRIPPED_REASON_PREFIX + backend, "timeout");
    }

    /**
     * Names other than hexagon and vulkan are ignored. A null reason is stored as "timeout".
     */
    static void tripBackend(Context appContext, String backend, String reason) {
        if (appContext == null
                || (!"hexagon".equals(backend)
                && !"vulkan".equals(backend))) {
            return;
        }
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt(PREF_TRIPPED_PREFIX + backend, Config.MODULE_VERSION_CODE)
                .putString(PREF_TRIPPED_REASON_PREFIX + backend, reason != null ? reason : "timeout");
        // The current APK path is recorded so the trip can lapse after a reinstall.
        if ("hexagon".equals(backend)
                && TRIPPED_REASON_INVALID_OUTPUT.equals(reason)) {
            editor.putString(PREF_HEXAGON_INVALID_OUTPUT_APK,
                    appContext.getApplicationInfo().sourceDir);
        }
        // commit writes synchronously, so the trip is on disk before the caller goes on to any
        // further native work.
        editor.commit();
    }

    // Trips Hexagon into the auto-mode cooldown ladder. Without any earlier
    // success, too many cycles in one boot pause the NPU until reboot.
    private static void tripAutoQualifyingHexagon(Context appContext, String reason) {
        // Writes the trip, the reason, the boot id and the next cycle number in one commit, with
        // either a new deadline or the exhausted marker.
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        int bootId = currentBootId(appContext);
        // Cycles only carry over within the same boot. A trip after a reboot starts again at cycle
        // 1.
        int prior = preferences.getInt(PREF_AUTO_NPU_COOLDOWN_BOOT, Integer.MIN_VALUE)
                == bootId
                ? preferences.getInt(PREF_AUTO_NPU_RECOVERY_CYCLES, 0) : 0;
        int recoveryCycle = prior + 1;
        // An NPU that has worked before is never paused for the boot. It keeps cycling at the
        // longest cooldown.
        boolean everWorked = preferences.getInt(PREF_HEXAGON_EVER_OK, 0)
                == Config.MODULE_VERSION_CODE;
        String tripReason = reason != null ? reason : "timeout";
        SharedPreferences.Editor editor = preferences.edit();
        // The per-backend timeout and crash counters are dropped so the next timeout starts
        // counting from 1 again.
        removeBackendStrikeKeys(preferences, editor, "hexagon");
        editor.putInt(PREF_TRIPPED_PREFIX + "hexagon",
                        Config.MODULE_VERSION_CODE)
                .putString(PREF_TRIPPED_REASON_PREFIX + "hexagon",
                        tripReason)
                .putInt(PREF_AUTO_NPU_COOLDOWN_BOOT, bootId)
                .putInt(PREF_AUTO_NPU_RECOVERY_CYCLES, recoveryCycle);
        // Example without a prior success: trips 1 to 3 get cooldowns, and trip 4 (cycle 4 > 3) is
        // marked exhausted with no deadline, so remainingAutoNpuCooldownMs returns -1 until the
        // next boot.
        if (!everWorked && recoveryCycle > MAX_AUTO_NPU_RECOVERY_CYCLES) {
            editor.putInt(PREF_AUTO_NPU_EXHAUSTED_BOOT, bootId)
                    .remove(PREF_AUTO_NPU_COOLDOWN_UNTIL)
                    .commit();
            DiagnosticLog.e(TAG, "Hexagon NPU failed across " + recoveryCycle
                    + " auto-recovery cycles without prior success; pausing NPU until reboot"
                    + " or manual reset");
            return;
        }
        // The ladder index is the earlier cycle count, so cycle 1 uses 60 s and cycle 5 of an NPU
        // that has worked uses the clamped 900 s.
        long cooldownMs = AUTO_NPU_COOLDOWN_MS[
                Math.min(prior, AUTO_NPU_COOLDOWN_MS.length - 1)];
        editor.putLong(PREF_AUTO_NPU_COOLDOWN_UNTIL,
                        SystemClock.elapsedRealtime() + cooldownMs)
                .remove(PREF_AUTO_NPU_EXHAUSTED_BOOT)
                .commit();
        DiagnosticLog.w(TAG, "Hexagon NPU entering temporary " + (cooldownMs / 1000)
                + "s cooldown in auto mode (cycle " + recoveryCycle
                + ", reason=" + tripReason
                + "); will auto-retry NPU");
    }

    /**
     * Called after every Hexagon load and every successful Hexagon generation. A write happens
     * only when the success marker is missing or some Hexagon trip, cooldown or counter state
     * exists, so a healthy NPU does not commit on every generation.
     */
    private static void markHexagonHealthy(Context appContext) {
        if (appContext == null) {
            return;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        // The invalid-output APK key and the cooldown boot key are not part of this check. When
        // they exist on their own they are not cleared here.
        boolean neverRecorded = preferences.getInt(PREF_HEXAGON_EVER_OK, 0)
                != Config.MODULE_VERSION_CODE;
        boolean noState = !preferences.contains(PREF_TRIPPED_PREFIX + "hexagon")
                && !preferences.contains(PREF_AUTO_NPU_COOLDOWN_UNTIL)
                && !preferences.contains(PREF_AUTO_NPU_RECOVERY_CYCLES)
                && !preferences.contains(PREF_AUTO_NPU_EXHAUSTED_BOOT)
                && !preferences.contains(genTimeoutKey("hexagon"));
        // Clears every Hexagon trip, cooldown, cycle and counter key, and sets the success marker.
        if (neverRecorded || !noState) {
            SharedPreferences.Editor editor = preferences.edit()
                    .putInt(PREF_HEXAGON_EVER_OK, Config.MODULE_VERSION_CODE)
                    .remove(PREF_TRIPPED_PREFIX + "hexagon")
                    .remove(PREF_TRIPPED_REASON_PREFIX + "hexagon");
            editor.remove(PREF_HEXAGON_INVALID_OUTPUT_APK)
                    .remove(PREF_AUTO_NPU_COOLDOWN_UNTIL)
                    .remove(PREF_AUTO_NPU_COOLDOWN_BOOT)
                    .remove(PREF_AUTO_NPU_RECOVERY_CYCLES)
                    .remove(PREF_AUTO_NPU_EXHAUSTED_BOOT);
            removeBackendStrikeKeys(preferences, editor, "hexagon");
            editor.commit();
        }
    }

    // Clears a backend's trip and strike counters. The caller selects whether
    // the boot-scoped recovery counters are cleared too.
    private static void clearBackendTripAndStrikes(
            SharedPreferences preferences, String backend, boolean clearExhaustion) {
        // Removes the trip marker, the reason, and for Hexagon the deadline and the exhausted
        // marker, plus all strike keys. The cycle and boot counters are removed only when
        // clearExhaustion is true, which keeps the ladder position when a cooldown merely expires.
        SharedPreferences.Editor editor = preferences.edit()
                .remove(PREF_TRIPPED_PREFIX + backend)
                .remove(PREF_TRIPPED_REASON_PREFIX + backend);
        if ("hexagon".equals(backend)) {
            editor.remove(PREF_AUTO_NPU_COOLDOWN_UNTIL)
                    .remove(PREF_AUTO_NPU_EXHAUSTED_BOOT);
            if (clearExhaustion) {
                editor.remove(PREF_AUTO_NPU_COOLDOWN_BOOT)
                        .remove(PREF_AUTO_NPU_RECOVERY_CYCLES);
            }
        }
        // The strike keys are removed in the same commit as the trip itself.
        removeBackendStrikeKeys(preferences, editor, backend);
        editor.commit();
    }

    /**
     * Removes keys by prefix with a trailing underscore, such as "gen_timeout_count_hexagon_55"
     * and "probe_crash_hexagon_55_" followed by the model key. Probe-ok markers are kept. It does
     * not commit; the caller does.
     */
    private static void removeBackendStrikeKeys(
            SharedPreferences preferences, SharedPreferences.Editor editor,
            String backend) {
        String timeoutPrefix = PREF_GEN_TIMEOUT_PREFIX + backend + "_";
        String crashPrefix = PREF_PROBE_CRASH_PREFIX + backend + "_";
        // The key set comes from a snapshot, so queuing removals on the editor while looping over
        // it is fine.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(timeoutPrefix) || key.startsWith(crashPrefix)) {
                editor.remove(key);
            }
        }
    }

    /**
     * Resets breaker state for the backends the new preference can use. Auto covers both hexagon
     * and vulkan, while cpu and other values change nothing.
     */
    static void onBackendPreferenceChanged(Context appContext, String backendPreference) {
        if (appContext == null) {
            return;
        }
        String backend = Config.sanitizeInferenceBackend(backendPreference);
        String[] targets;
        // Auto covers both breaker-managed backends.
        if ("auto".equals(backend)) {
            targets = new String[] {
                    "hexagon", "vulkan"};
        } else if ("hexagon".equals(backend)
                || "vulkan".equals(backend)) {
            targets = new String[] {backend};
        } else {
            return;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (String target : targets) {
            editor.remove(PREF_TRIPPED_PREFIX + target)
                    .remove(PREF_TRIPPED_REASON_PREFIX + target);
            if ("hexagon".equals(target)) {
                editor.remove(PREF_AUTO_NPU_COOLDOWN_UNTIL)
                        .remove(PREF_AUTO_NPU_COOLDOWN_BOOT)
                        .remove(PREF_AUTO_NPU_RECOVERY_CYCLES)
                        .remove(PREF_AUTO_NPU_EXHAUSTED_BOOT);
            }
            String timeoutPrefix = PREF_GEN_TIMEOUT_PREFIX + target + "_";
            String crashPrefix = PREF_PROBE_CRASH_PREFIX + target + "_";
            // Probe-ok markers are only removed for an explicit hexagon or vulkan selection.
            String okPrefix = PREF_PROBE_OK_PREFIX + target + "_";
            for (String key : preferences.getAll().keySet()) {
                // A manual selection also forgets passed probes so they run again.
                if (key.startsWith(timeoutPrefix) || key.startsWith(crashPrefix)
                        || (!"auto".equals(backend)
                        && key.startsWith(okPrefix))) {
                    editor.remove(key);
                }
            }
        }
        editor.commit();
    }

    /**
     * Resets every breaker, counter, probe marker and cooldown key for all backends and models.
     */
    static void clearAllTrippedBackends(Context appContext) {
        if (appContext == null) {
            return;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Retain hexagon_ever_ok_ver: it records a working NPU, not a trip.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            // Removes keys by prefix, so per-model probe crash counts and probe-ok markers go as
            // well.
            if (key.startsWith(PREF_TRIPPED_PREFIX)
                    || key.startsWith(PREF_TRIPPED_REASON_PREFIX)
                    || key.startsWith(PREF_GEN_TIMEOUT_PREFIX)
                    || key.startsWith(PREF_PROBE_CRASH_PREFIX)
                    || key.startsWith(PREF_PROBE_OK_PREFIX)
                    || PREF_AUTO_NPU_COOLDOWN_UNTIL.equals(key)
                    || PREF_AUTO_NPU_COOLDOWN_BOOT.equals(key)
                    || PREF_AUTO_NPU_RECOVERY_CYCLES.equals(key)
                    || PREF_AUTO_NPU_EXHAUSTED_BOOT.equals(key)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    // Why the effective backend is not what the preference requested, as a
    // short user-facing phrase; empty when there is no fallback. canRetry
    // selects the cooldown wording used when an automatic retry can follow.
    static String resolveFallbackReason(
            Context appContext, String backendPreference, String activeBackend) {
        // canRetry defaults to true, which selects the cooldown wording.
        return resolveFallbackReason(appContext, backendPreference,
                activeBackend, true);
    }

    /**
     * Checks run in priority order: forced Hexagon without a skel, the Hexagon invalid-output
     * trip, the auto cooldown or exhaustion state, a plain Hexagon trip, an unverified arch in
     * auto, forced Hexagon unavailable, then the Vulkan trip, and finally Vulkan having fallen
     * back to CPU. The first match wins. Because it may call remainingAutoNpuCooldownMs, reading
     * the reason can also clear expired cooldown state.
     */
    static String resolveFallbackReason(
            Context appContext, String backendPreference,
            String activeBackend, boolean canRetry) {
        if (appContext == null) {
            return "";
        }
        String backend = Config.sanitizeInferenceBackend(backendPreference);
        // A CPU preference never counts as a fallback.
        if ("cpu".equals(backend)) {
            return "";
        }
        boolean hasBackend = activeBackend != null && !activeBackend.isEmpty();
        // The Hexagon branch only applies while Hexagon is not the active backend.
        if (("auto".equals(backend)
                || "hexagon".equals(backend))
                && !"hexagon".equals(activeBackend)) {
            int arch = detectHexagonArch(appContext);
            boolean skelPresent = hasHexagonSkel(appContext, arch);
            boolean autoVerified = skelPresent && isHexagonAutoVerified(arch);
            // The arch is shown in lower-case hex, for example "Hexagon v75". When no arch is
            // known, the generic NPU name is used.
            String archName = arch > 0
                    ? String.format(Locale.ROOT, "Hexagon v%02x", arch)
                    : "Hexagon NPU";
            // Forced Hexagon on a device without a matching skel gets the unsupported-device
            // phrase.
            if ("hexagon".equals(backend) && !skelPresent) {
                return "当前设备不支持 Hexagon NPU";
            }
            // The invalid-output wording only appears while the trip applies to the installed APK.
            if (isBackendTripped(appContext, "hexagon")
                    && TRIPPED_REASON_INVALID_OUTPUT.equals(getTrippedReason(
                    appContext, "hexagon"))) {
                return archName + " 输出校验失败，已回退";
            }
            // With canRetry false, a verified NPU falls through to the plain trip wording below.
            if ("auto".equals(backend) && autoVerified && canRetry) {
                long cooldownMs = remainingAutoNpuCooldownMs(appContext);
                // -1 means the NPU is exhausted for this boot (the invalid-output case was handled
                // above), worded by the stored crash or timeout reason.
                if (cooldownMs < 0) {
                    return "crash".equals(getTrippedReason(appContext, "hexagon"))
                            ? archName + " 异常已熔断"
                            : archName + " 超时已熔断";
                }
                if (cooldownMs > 0) {
                    return hasBackend
                            ? archName + " 暂不可用，自动重试中"
                            : archName + " 临时冷却（稍后自动重试）";
                }
                // Even with no cooldown left, an active fallback backend is reported with the
                // retry phrase, since an upgrade attempt can follow.
                if (hasBackend) {
                    return archName + " 暂不可用，自动重试中";
                }
            } else if (isBackendTripped(appContext, "hexagon")) {
                if ("crash".equals(getTrippedReason(appContext, "hexagon"))) {
                    return archName + " 异常已熔断";
                }
                return archName + " 超时已熔断";
            }
            // The skel exists but the arch is not auto-verified, so auto skipped it.
            if ("auto".equals(backend) && skelPresent && !autoVerified) {
                return archName + " 未验证已跳过";
            }
            // Forced Hexagon with some other backend serving, and no trip recorded.
            if ("hexagon".equals(backend) && hasBackend) {
                return archName + " 不可用";
            }
        }
        // The Vulkan reasons apply only when neither the GPU nor the NPU is serving, which
        // includes an empty active backend.
        if (!"vulkan".equals(activeBackend)
                && !"hexagon".equals(activeBackend)) {
            if (isBackendTripped(appContext, "vulkan")) {
                if ("crash".equals(getTrippedReason(appContext, "vulkan"))) {
                    return "Vulkan GPU 异常已熔断";
                }
                return "Vulkan GPU 超时已熔断";
            }
            // A Vulkan preference now served by CPU, with no Vulkan trip recorded.
            if ("vulkan".equals(backend)
                    && "cpu".equals(activeBackend)) {
                return "Vulkan GPU 不可用";
            }
        }
        return "";
    }

    /**
     * The key is "probe_ok_" plus the backend, an underscore and the cache key. Only the module's
     * version code counts as passed.
     */
    private static boolean hasPassedSmokeProbe(Context appContext, String backend, String modelKey) {
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        String key = PREF_PROBE_OK_PREFIX + backend + "_" + modelKey;
        return preferences.getInt(key, 0) == Config.MODULE_VERSION_CODE;
    }

    // Returns true when the probe for this (backend, model) may be run.
    // After repeated native crashes the backend is tripped instead.
    private static boolean beginProbeGuard(Context appContext, String backend, String modelKey) {
        // Bumps the crash count before each probed load. A run that finishes cleanly clears it
        // again, so only runs that never return leave it raised.
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        // The crash key includes "_55_" between the backend and the cache key.
        // buildDiagnosticsSummary filters on that same segment.
        String countKey = PREF_PROBE_CRASH_PREFIX + backend + "_55_" + modelKey;
        int count = preferences.getInt(countKey, 0);
        // Example: count 0 is written as 1 and the load runs; the process dies during the probe.
        // The next run writes 2 and dies again. On the third run the count is 2, so the backend is
        // tripped and skipped.
        if (count >= MAX_PROBE_CRASHES) {
            // Auto-mode Hexagon on a qualifying NPU goes into the cooldown ladder, while
            // everything else gets a plain trip.
            if ("hexagon".equals(backend)
                    && isAutoBackendConfigured(appContext)
                    && hasQualifyingAutoNpu(appContext)) {
                tripAutoQualifyingHexagon(appContext, "crash");
            } else {
                tripBackend(appContext, backend, "crash");
            }
            return false;
        }
        // Bump the counter before the load so a native crash during load or
        // probe still leaves a trace the next process can promote into
        // a circuit-breaker trip.
        preferences.edit().putInt(countKey, count + 1).commit();
        return true;
    }

    /**
     * Called whenever a probed load ends without a native crash, whether it failed or threw in
     * Java.
     */
    private static void clearProbeCrashCount(Context appContext, String backend, String modelKey) {
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        String key = PREF_PROBE_CRASH_PREFIX + backend + "_55_" + modelKey;
        preferences.edit().remove(key).commit();
    }

    /**
     * Clears the crash count and records the pass in one commit. For Hexagon it also records that
     * the NPU has worked.
     */
    private static void markSmokeProbePassed(Context appContext, String backend, String modelKey) {
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        String crashCountKey = PREF_PROBE_CRASH_PREFIX + backend + "_55_" + modelKey;
        String key = PREF_PROBE_OK_PREFIX + backend + "_" + modelKey;
        SharedPreferences.Editor editor = preferences.edit().remove(crashCountKey).putInt(key, Config.MODULE_VERSION_CODE);
        if ("hexagon".equals(backend)) {
            editor.putInt(PREF_HEXAGON_EVER_OK, Config.MODULE_VERSION_CODE);
        }
        editor.commit();
    }

    /**
     * The counter is per backend, not per model, so timeouts on different models add up.
     */
    private static String genTimeoutKey(String backend) {
        return PREF_GEN_TIMEOUT_PREFIX + backend + "_55";
    }

    /**
     * Missing context or backend reads as 0.
     */
    static int getGenTimeoutCount(Context appContext, String backend) {
        if (appContext == null || backend == null || backend.isEmpty()) return 0;
        return appContext.getSharedPreferences("localai_notif_prefs", Context.MODE_PRIVATE)
                .getInt(genTimeoutKey(backend), 0);
    }

    /**
     * Read, add one and commit. The new count is returned so the caller can compare it to the
     * limit.
     */
    private static int incrementGenTimeoutCount(Context appContext, String backend) {
        SharedPreferences preferences = appContext.getSharedPreferences(
                "localai_notif_prefs", Context.MODE_PRIVATE);
        String key = genTimeoutKey(backend);
        int next = preferences.getInt(key, 0) + 1;
        preferences.edit().putInt(key, next).commit();
        return next;
    }

    /**
     * Does nothing without a context or a backend name.
     */
    static void clearGenTimeoutCount(Context appContext, String backend) {
        if (appContext == null || backend == null || backend.isEmpty()) return;
        appContext.getSharedPreferences("localai_notif_prefs", Context.MODE_PRIVATE).edit()
                .remove(genTimeoutKey(backend)).commit();
    }

    // Classify a native timeout. Hexagon in auto mode on a qualifying NPU
    // counts timeouts of any op and enters the cooldown ladder on the second.
    // Otherwise a generate timeout trips only on repetition, and any other
    // op trips the backend at once.
    static void recordNativeTimeout(Context appContext, String backend, String op) {
        // Called by runNativeTimed right after a timeout has wedged the worker. CPU and
        // "configured" timeouts wedge the worker but never trip anything.
        if (appContext == null
                || (!"hexagon".equals(backend)
                    && !"vulkan".equals(backend))) {
            return;
        }
        // Auto-mode Hexagon on a qualifying NPU counts timeouts of every op, so a create timeout
        // also gets one transient pass before the ladder.
        if ("hexagon".equals(backend)
                && isAutoBackendConfigured(appContext)
                && hasQualifyingAutoNpu(appContext)) {
            int count = incrementGenTimeoutCount(appContext, backend);
            if (count < MAX_CONSECUTIVE_GEN_TIMEOUTS) {
                DiagnosticLog.w(TAG, "Transient " + op + " timeout ("
                        + count + "/" + MAX_CONSECUTIVE_GEN_TIMEOUTS + ") on hexagon in auto mode;"
                        + " restarting to retry Hexagon NPU");
                return;
            }
            tripAutoQualifyingHexagon(appContext, "timeout");
            return;
        }
        // Example on Vulkan: the first generate timeout stores 1 and returns, and the second
        // stores 2 and trips. A create, probe or destroy timeout skips counting and trips at once.
        if ("generate".equals(op)) {
            int count = incrementGenTimeoutCount(appContext, backend);
            if (count < MAX_CONSECUTIVE_GEN_TIMEOUTS) {
                DiagnosticLog.w(TAG, "Transient generate timeout (" + count + "/"
                        + MAX_CONSECUTIVE_GEN_TIMEOUTS + ") on " + backend
                        + "; restarting to retry before tripping circuit breaker");
                return;
            }
            DiagnosticLog.e(TAG, "Repeated generate timeouts (" + count + ") on " + backend
                    + "; tripping circuit breaker to fall back");
        }
        // Reached by any non-generate op, or by the second counted generate timeout.
        tripBackend(appContext, backend, "timeout");
    }

    // Snapshot of the per-backend circuit-breaker and probe-crash state.
    // Plain text, one group of facts per line.
    static String buildDiagnosticsSummary(Context appContext) {
        // Reading this summary can change state. The arch query may probe the native side, and the
        // cooldown check may clear an expired or stale trip.
        StringBuilder summary = new StringBuilder();
        summary.append("native_wedged=").append(sNativeWedged);
        if (sNativeWedged && sWedgedBackend != null && !sWedgedBackend.isEmpty()) {
            summary.append(" (").append(sWedgedBackend).append(')');
        }
        summary.append('\n');
        // Without a context the cached arch is used, with the -1 never-queried state shown as 0.
        int arch = appContext != null ? detectHexagonArch(appContext) : Math.max(0, sHexagonArch);
        boolean skelPresent = appContext != null && hasHexagonSkel(appContext, arch);
        summary.append("hexagon_arch=")
                .append(arch > 0 ? String.format(Locale.ROOT, "v%02x", arch) : "none")
                .append(", skel_present=").append(skelPresent)
                .append(", auto_verified=").append(isHexagonAutoVerified(arch))
                .append(", htp_ops_load_failed=").append(sHtpOpsLoadFailed).append('\n');
        if (appContext != null) {
            try {
                SharedPreferences preferences = appContext.getSharedPreferences(
                        "localai_notif_prefs", Context.MODE_PRIVATE);
                // Every value is read before any text is written, so the line order does not
                // affect what is read.
                boolean everOk = preferences.getInt(PREF_HEXAGON_EVER_OK, 0)
                        == Config.MODULE_VERSION_CODE;
                boolean hexTripped = isBackendTripped(appContext, "hexagon");
                String hexReason = hexTripped
                        ? getTrippedReason(appContext, "hexagon") : "";
                boolean vkTripped = isBackendTripped(appContext, "vulkan");
                // -1 is shown as blocked_invalid_output or exhausted_this_boot depending on the
                // stored reason. A positive remainder is rounded up to whole seconds, so 1 ms
                // shows as 1s.
                long autoNpuCooldownRemainingMs = remainingAutoNpuCooldownMs(appContext);
                int autoNpuRecoveryCycle = preferences.getInt(PREF_AUTO_NPU_RECOVERY_CYCLES, 0);
                summary.append("hexagon_ever_ok=").append(everOk)
                        .append(", hexagon_tripped=").append(hexTripped);
                if (hexTripped) {
                    summary.append(" (reason=").append(hexReason).append(')');
                }
                summary.append(", auto_npu_cooldown=");
                if (autoNpuCooldownRemainingMs < 0) {
                    summary.append(TRIPPED_REASON_INVALID_OUTPUT.equals(hexReason)
                            ? "blocked_invalid_output" : "exhausted_this_boot");
                } else if (autoNpuCooldownRemainingMs > 0) {
                    summary.append((autoNpuCooldownRemainingMs + 999) / 1000).append('s');
                } else {
                    summary.append("none");
                }
                summary.append(", recovery_cycles=").append(autoNpuRecoveryCycle)
                        .append(", gen_timeouts=")
                        .append(getGenTimeoutCount(appContext, "hexagon"))
                        .append('\n');
                summary.append("vulkan_tripped=").append(vkTripped);
                if (vkTripped) {
                    summary.append(" (reason=")
                            .append(getTrippedReason(appContext, "vulkan"))
                            .append(')');
                }
                summary.append(", gen_timeouts=")
                        .append(getGenTimeoutCount(appContext, "vulkan"))
                        .append('\n');

                // List this build's probe-crash counters.
                StringBuilder crashes = new StringBuilder();
                // Prints each matching counter as key=value, separated by commas.
                for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                    String key = entry.getKey();
                    // Only counters whose key has the "_55_" segment are listed.
                    if (!key.startsWith(PREF_PROBE_CRASH_PREFIX)
                            || !key.contains("_55_")) {
                        continue;
                    }
                    if (crashes.length() > 0) crashes.append(", ");
                    crashes.append(key).append('=').append(entry.getValue());
                }
                if (crashes.length() > 0) {
                    summary.append("probe_crashes=").append(crashes).append('\n');
                }
            } catch (Throwable ignored) {
                // Any failure reading the preferences ends the breaker lines with a single error
                // line.
                summary.append("backend_prefs_error=").append(ignored.getMessage()).append('\n');
            }
        }
        // trim drops the final newline.
        return summary.toString().trim();
    }

    /**
     * Once set, the wedge stays in place for the life of the process.
     */
    static boolean isNativeWedged() {
        return sNativeWedged;
    }

    static String wedgedBackend() {
        return sWedgedBackend;
    }

    /**
     * Empty while closed or wedged, so callers never see a backend that cannot serve.
     */
    String activeBackend() {
        return mPtr != 0 && !sNativeWedged ? mActiveBackend : "";
    }

    // True while a native handle is open and the native worker is not wedged.
    public boolean isOpen() {
        return mPtr != 0 && !sNativeWedged;
    }

    /**
     * Passes itemCount 0 to the native side, and shares the fallback and retry logic of
     * generateJsonItems.
     */
    @Override
    public synchronized String generate(String systemPrompt, String userPrompt, int maxTokens) {
        return generateJsonItems(systemPrompt, userPrompt, maxTokens, 0);
    }

    // Generates on the active backend. On failure, an auto-mode Hexagon
    // engine reloads Hexagon once; otherwise the next backend in the chain
    // is loaded and the generation retried.
    @Override
    public synchronized String generateJsonItems(String systemPrompt, String userPrompt, int maxTokens,
                                                 int itemCount) {
        // A closed or wedged engine returns an empty string and does no native work.
        if (mPtr == 0 || sNativeWedged) {
            return "";
        }
        byte[] systemBytes = utf8(systemPrompt);
        byte[] userBytes = utf8(userPrompt);
        // Remembered so a fallback can be reported through the demotion flag.
        boolean startedOnHexagon = "hexagon".equals(mActiveBackend);
        boolean retriedHexagon = false;
        // In a do-while, continue jumps to the loadNextBackend() condition. Example with chain
        // [hexagon, vulkan, cpu]: Hexagon fails, the engine closes, sleeps 200 ms, resets to index
        // 0 and reloads Hexagon. When that generation fails too, Vulkan loads and runs; if Vulkan
        // succeeds, the demotion flag is set.
        do {
            // The handle and backend are snapshotted for the lambda and the log, since close and
            // loadNextBackend replace the fields during the loop.
            long ptr = mPtr;
            String backend = mActiveBackend;
            try {
                byte[] output = runNativeTimed(
                        () -> nativeGenerate(ptr, systemBytes, userBytes, maxTokens, itemCount),
                        GENERATE_TIMEOUT_MS, backend, "generate");
                // An empty or null reply is treated as a failure and goes down the fallback path.
                if (output != null && output.length > 0) {
                    if ("hexagon".equals(backend) && mContext != null) {
                        markHexagonHealthy(mContext);
                        mHadPriorGenTimeout = false;
                    } else if (mHadPriorGenTimeout && mContext != null) {
                        clearGenTimeoutCount(mContext, backend);
                        mHadPriorGenTimeout = false;
                    }
                    // The caller is served by a fallback backend after starting on Hexagon.
                    if (startedOnHexagon && !"hexagon".equals(backend)) {
                        mDemotedFromHexagon = true;
                    }
                    return new String(output, StandardCharsets.UTF_8);
                }
            } catch (NativeWedgedException exception) {
                // The handle is dropped without nativeDestroy because the worker is stuck. Later
                // calls return empty.
                mPtr = 0;
                mActiveBackend = "";
                return "";
            } catch (Exception | LinkageError | OutOfMemoryError exception) {
                DiagnosticLog.w(TAG, "MNN generation failed on " + backend, exception);
            }
            // Another engine sharing the worker may have wedged it. Retrying is then pointless.
            if (sNativeWedged) {
                break;
            }
            // The Hexagon reload happens once per call, only in auto mode and only when Hexagon
            // heads the chain. With a context it also requires that Hexagon still passes the skel,
            // verification and breaker checks.
            if ("hexagon".equals(backend) && !retriedHexagon && mAutoMode
                    && mBackends.length > 0 && "hexagon".equals(mBackends[0])
                    && (mContext == null || shouldAttemptHexagon(mContext, mForceHexagon))) {
                DiagnosticLog.w(TAG,
                        "Generation failed on hexagon; reloading Hexagon NPU to retry before falling back");
                // close destroys the failed handle before reloading, so there is only ever one
                // open handle.
                close();
                if (!sleepQuietly(HEXAGON_REGEN_RETRY_DELAY_MS)) {
                    break;
                }
                // Resetting the index makes loadNextBackend start again from Hexagon.
                mNextBackend = 0;
                retriedHexagon = true;
                continue;
            }
            // With the chain used up, the failed backend's handle stays open and a later call
            // tries it again.
            if (mNextBackend >= mBackends.length) {
                break;
            }
            DiagnosticLog.w(TAG, "Generation failed on " + backend + ", retrying next backend");
            close();
        } while (loadNextBackend());
        // Also covers the case where the loop stopped with a fallback backend loaded but still
        // failing.
        if (startedOnHexagon && mPtr != 0 && !"hexagon".equals(mActiveBackend)) {
            mDemotedFromHexagon = true;
        }
        return "";
    }

    @Override
    public synchronized void close() {
        // The fields are cleared before the destroy, so isOpen is already false while it runs.
        long ptr = mPtr;
        String backend = mActiveBackend;
        mPtr = 0;
        mActiveBackend = "";
        // When wedged, the handle is abandoned, because any further native call would only queue
        // behind the stuck job.
        if (ptr != 0 && !sNativeWedged) {
            destroyPtrQuietly(ptr, backend);
        }
    }

    /**
     * Destroy failures are swallowed. A destroy timeout still wedges the worker and is recorded as
     * the "destroy" op.
     */
    private void destroyPtrQuietly(long ptr, String backend) {
        if (ptr == 0 || sNativeWedged) {
            return;
        }
        try {
            // The Callable returns a value only to fit runNativeTimed.
            runNativeTimed(() -> {
                nativeDestroy(ptr);
                return Boolean.TRUE;
            }, DESTROY_TIMEOUT_MS, backend, "destroy");
        } catch (Throwable ignored) {
            // Close is best-effort.
        }
    }

    // Run a single MNN job on the dedicated native worker with a wall-clock
    // timeout. A timeout latches the wedge flag, records the timeout, and
    // throws instead of waiting on the stuck job.
    private <T> T runNativeTimed(Callable<T> task, long timeoutMs, String backend, String op) throws Exception {
        // Fails fast once wedged, and the task is not queued.
        if (sNativeWedged) {
            throw new NativeWedgedException(sWedgedBackend);
        }
        // Jobs run one at a time in submission order on the shared worker, so the wait can include
        // time spent behind other engines' jobs.
        Future<T> future = NATIVE_EXECUTOR.submit(task);
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            // The backend is recorded before the flag, so a reader that sees the flag also finds
            // the backend name.
            sWedgedBackend = backend != null ? backend : "";
            sNativeWedged = true;
            // cancel(true) only requests an interrupt. The worker stays occupied for as long as
            // the native call keeps running.
            future.cancel(true);
            DiagnosticLog.e(TAG, "MNN native " + op + " timed out after " + timeoutMs
                    + "ms on backend=" + backend + "; marking native thread wedged");
            recordNativeTimeout(mContext, backend, op);
            throw new NativeWedgedException(backend);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // An interrupted caller gets null with its interrupt flag restored, and the native job
            // keeps running.
            return null;
        } catch (ExecutionException wrapped) {
            // The cause is unwrapped so callers see the native call's own exception or error. Any
            // other kind of throwable is wrapped in a RuntimeException.
            Throwable cause = wrapped.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * A null string encodes as an empty array.
     */
    private static byte[] utf8(String value) {
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }

    // Cut text to at most maxLength chars without splitting a UTF-16
    // surrogate pair.
    static String clip(String text, int maxLength) {
        // Text that already fits is returned as is.
        if (text.length() <= maxLength) return text;
        // A negative limit becomes 0, which gives an empty string.
        int cut = Math.max(0, maxLength);
        // Example: for "ab" + emoji + "c" (chars a, b, high, low, c) and maxLength 3, char 2 is a
        // high surrogate and char 3 a low one, so the cut moves to 2 and the result is "ab".
        if (cut > 0
                && Character.isHighSurrogate(text.charAt(cut - 1))
                && Character.isLowSurrogate(text.charAt(cut))) {
            cut--;
        }
        // The cut is either maxLength or one less, so the result is never longer than maxLength.
        return text.substring(0, cut);
    }

    /**
     * Each native* wrapper forwards to the static method of the same name on the LlmEngine class
     * in package io.github.nortera.localainotif. All but this one are called only from jobs
     * on NATIVE_EXECUTOR.
     */
    private static int nativeHexagonArch() {
        return io.github.nortera.localainotif.LlmEngine.nativeHexagonArch();
    }

    /**
     * Returns the native handle, with 0 meaning the load was refused.
     */
    private static long nativeCreate(byte[] configPath, byte[] backend, byte[] config, boolean npuBody) {
        return io.github.nortera.localainotif.LlmEngine.nativeCreate(configPath, backend, config, npuBody);
    }

    /**
     * The reply comes back as UTF-8 bytes. An empty array counts as a failure everywhere in this
     * class.
     */
    private static byte[] nativeGenerate(long ptr, byte[] systemPrompt, byte[] userPrompt, int maxTokens,
                                         int itemCount) {
        return io.github.nortera.localainotif.LlmEngine.nativeGenerate(ptr, systemPrompt, userPrompt,
                maxTokens, itemCount);
    }

    /**
     * Only reached through destroyPtrQuietly on the native worker.
     */
    private static void nativeDestroy(long ptr) {
        io.github.nortera.localainotif.LlmEngine.nativeDestroy(ptr);
    }

    /**
     * A checked exception, which lets callers tell a stuck worker apart from an ordinary failure.
     * They stop the chain instead of falling back.
     */
    private static final class NativeWedgedException extends Exception {
        NativeWedgedException(String backend) {
            super("Native MNN worker wedged on " + backend);
        }
    }
}
