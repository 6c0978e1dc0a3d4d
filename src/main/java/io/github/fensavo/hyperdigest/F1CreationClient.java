/*
 * Binds to the vendor AI creation service, loads its creation_f1 ability through host classes
 * reached by reflection, and sends one request tagged with GENERATE_METHOD, returning the text
 * found under KEY_RESULT. Every host type comes from hostLoader, so generate needs a loader that
 * can see the host SDK classes. The deadline is an elapsedRealtime timestamp, checked before
 * binding, while waiting for the binder, before executing and after executing, and the service is
 * unbound in a finally block. RequestBody and the KEY_ constants define the bundle layout that
 * F1CreationHook reads on the service side before it writes back a result or a failure code.
 */
package io.github.fensavo.hyperdigest;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Client proxy for HyperOS `creation_f1` request/response AIDL calls. */
final class F1CreationClient {
    /**
     * F1CreationHook compares the current process name with this value and installs nothing in any
     * other process.
     */
    static final String PROCESS = "com.xiaomi.aiservice:creation";
    static final String REQUEST_TYPE = "com.xiaomi.taiyi.sdk.transfer.data.AIRequest";
    static final String RESPONSE_TYPE = "com.xiaomi.taiyi.sdk.transfer.data.AIResponse";
    /**
     * This header value marks a request as belonging to this module, and the hook passes calls
     * with any other method through unchanged.
     */
    static final String GENERATE_METHOD = "io.github.fensavo.hyperdigest.generateF1";
    /**
     * The hook writes exactly one of these two keys, so a blank result together with a non-empty
     * failure value means generation failed.
     */
    static final String KEY_RESULT = "localainotif_f1_result";
    static final String KEY_FAILURE = "localainotif_f1_failure";
    /**
     * These limits are enforced by validRequest in both processes, so a prompt of 4097 characters
     * is rejected before anything is sent.
     */
    static final int MAX_PROMPT_CHARS = 4096;
    static final int MAX_INSTRUCTION_CHARS = 2048;

    static final String TAG = "LocalAiNotif-F1";
    private static final String ACTION = "com.xiaomi.aiservice.multiprocess.CREATION";
    private static final String SERVICE = "com.xiaomi.aiservice.multiprocess.CreationService";
    /**
     * supportsDevice accepts only this exact version code, and any other installed version makes
     * isAvailable return false.
     */
    private static final long SERVICE_VERSION = 402017L;
    private static final String F1_API = "creation";
    private static final String F1_ABILITY = "creation_f1";
    private static final String KEY_PROMPT = "localainotif_prompt";
    private static final String KEY_INSTRUCTION = "localainotif_instruction";
    private static final String KEY_MAX_STEPS = "localainotif_max_steps";
    /**
     * The deadline is sent as an elapsedRealtime value because that boot-based clock reads the
     * same in both processes.
     */
    private static final String KEY_DEADLINE = "localainotif_elapsed_deadline";
    private static final long BIND_TIMEOUT_MS = 5_000;
    /**
     * validRequest rejects a deadline more than 90 s away instead of clamping it.
     */
    private static final long MAX_REQUEST_MS = 90_000;
    private static final String CORE = "com.xiaomi.taiyi.sdk.transfer.core.";

    private F1CreationClient() {}

    /**
     * Returns true only when the device, the installed package version and three model or plugin
     * files all match; a missing package or denied access returns false instead of throwing.
     */
    static boolean isAvailable(Context context) {
        if (!"dijun".equals(Build.DEVICE)) return false;
        try {
            PackageInfo package_ = context.getPackageManager()
                .getPackageInfo("com.xiaomi.aiservice", 0);
            // The files are looked up under "taiyi" inside the device-protected data dir of the
            // context that is passed in, so the answer depends on whose context this is.
            File data = new File(context.createDeviceProtectedStorageContext().getDataDir(), "taiyi");
            return supportsDevice(Build.DEVICE, package_.getLongVersionCode())
                && new File(data, "model/llm_f1/4/LLMModelConfig").isFile()
                && new File(data, "model/llm_f1/4/MILM/utils/cot.json").isFile()
                && new File(data, "plugin/creation_f1/1/plugin-creation-creation_f1-1.apk").isFile();
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    static boolean supportsDevice(String device, long serviceVersion) {
        return "dijun".equals(device) && serviceVersion == SERVICE_VERSION;
    }

    /**
     * The accepted ranges are maxSteps 16 to 512 and remainingMs 1 to 90000; for example, a
     * deadline 100 s away gives 100000 and fails.
     */
    static boolean validRequest(String prompt, String instruction, int maxSteps, long remainingMs) {
        return prompt != null && !prompt.isBlank() && prompt.length() <= MAX_PROMPT_CHARS
            && instruction != null && !instruction.isBlank()
            && instruction.length() <= MAX_INSTRUCTION_CHARS
            && maxSteps >= 16 && maxSteps <= 512
            && remainingMs > 0 && remainingMs <= MAX_REQUEST_MS;
    }

    static String generate(
        Context context,
        ClassLoader hostLoader,
        String prompt,
        String instruction,
        int maxSteps,
        long deadline
    ) throws Exception {
        // requireTime runs before validation, so a deadline that has already passed surfaces as a
        // TimeoutException rather than invalid_request.
        if (!validRequest(prompt, instruction, maxSteps, requireTime(deadline))) {
            throw new Failure("invalid_request");
        }
        Class<?> requestType = hostLoader.loadClass(REQUEST_TYPE);
        Parcelable request = (Parcelable) requestType.getMethod("createServiceRequest", Context.class)
            .invoke(null, context);
        // The future turns the asynchronous connection callbacks into a blocking wait, and only
        // the first completion counts because later completions are ignored.
        var connected = new CompletableFuture<IBinder>();
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                connected.complete(binder);
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                connected.completeExceptionally(new Failure("service_disconnected"));
            }
            @Override public void onNullBinding(ComponentName name) {
                connected.completeExceptionally(new Failure("service_null_binding"));
            }
            @Override public void onBindingDied(ComponentName name) {
                connected.completeExceptionally(new Failure("service_binding_died"));
            }
        };
        Intent intent = new Intent(ACTION)
            .setClassName("com.xiaomi.aiservice", SERVICE)
            .setIdentifier(UUID.randomUUID().toString())
            .putExtra("request", request);
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw new Failure("service_bind_failed");
            }
            // The wait is min(5000, remaining); with 2 s left it waits 2000 ms, and a timeout
            // propagates while the finally block still unbinds.
            IBinder binder = connected.get(
                Math.min(BIND_TIMEOUT_MS, requireTime(deadline)), TimeUnit.MILLISECONDS);
            Class<?> managerType = hostLoader.loadClass(CORE + "IAIManager");
            Object manager = hostLoader.loadClass(CORE + "IAIManager$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);

            // Loading and executing use two separately built requests; this one only names the
            // ability and its API level.
            Object loadRequest = requestType.getMethod("createAbilityRequest", Context.class, String.class)
                .invoke(null, context, F1_API);
            Object loadHeaders = invoke(loadRequest, "getHeaders");
            invoke(loadHeaders, "setAbilityName", String.class, F1_ABILITY);
            invoke(loadHeaders, "setApiLevel", int.class, 1);
            Object loadResponse = managerType.getMethod("loadSync", requestType).invoke(manager, loadRequest);
            requireSuccess(loadResponse, "load");
            Object ability = invoke(loadResponse, "getAbility");
            Class<?> abilityType = hostLoader.loadClass(CORE + "IAIAbility");
            // Guards against the service returning a null ability or one with a different name.
            if (ability == null || !F1_ABILITY.equals(abilityType.getMethod("name").invoke(ability))) {
                throw new Failure("unexpected_ability");
            }

            // Loading may have used up the budget, so time is checked again before the execute
            // request is built.
            requireTime(deadline);
            Object executeRequest = requestType.getMethod("createAbilityRequest", Context.class, String.class)
                .invoke(null, context, F1_API);
            invoke(invoke(executeRequest, "getHeaders"), "setMethod", String.class, GENERATE_METHOD);
            new RequestBody(prompt, instruction, maxSteps, deadline).writeTo(invoke(executeRequest, "getBody"));
            Object response = abilityType.getMethod("execute", requestType).invoke(ability, executeRequest);
            requireTime(deadline);
            requireSuccess(response, "execute");
            Object body = invoke(response, "getBody");
            String result = getString(body, KEY_RESULT);
            // A blank result with no failure code means the hook never wrote to the body, which is
            // reported as no_module_response.
            if (result.isBlank()) {
                String failure = getString(body, KEY_FAILURE);
                throw new Failure(failure.isEmpty() ? "no_module_response" : failure);
            }
            return result;
        } finally {
            // IllegalArgumentException is ignored because unbinding can throw it when the
            // connection is not registered.
            try { context.unbindService(connection); } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * A null response counts as code -1; a load that returns code 3 produces the failure
     * "load_code_3".
     */
    private static void requireSuccess(Object response, String operation) throws Exception {
        int code = response == null ? -1 : (int) invoke(response, "getCode");
        if (code != 0) throw new Failure(operation + "_code_" + code);
    }

    /**
     * Returns the remaining milliseconds, so callers use it both as a check and as their wait
     * budget.
     */
    static long requireTime(long deadline) throws TimeoutException {
        long remaining = deadline - SystemClock.elapsedRealtime();
        if (remaining <= 0) throw new TimeoutException();
        return remaining;
    }

    static Object invoke(Object target, String method) throws ReflectiveOperationException {
        return target.getClass().getMethod(method).invoke(target);
    }

    private static void invoke(Object target, String method, Class<?> type, Object value)
        throws ReflectiveOperationException {
        target.getClass().getMethod(method, type).invoke(target, value);
    }

    /**
     * Bundle-like objects are handled by reflection, and getMethod needs a public method whose
     * parameter types match exactly, such as int.class for putInt.
     */
    static void put(
        Object bundle, String method, Class<?> valueType, String key, Object value
    ) throws ReflectiveOperationException {
        bundle.getClass().getMethod(method, String.class, valueType).invoke(bundle, key, value);
    }

    static Object get(
        Object bundle, String method, Class<?> valueType, String key, Object fallback
    ) throws ReflectiveOperationException {
        return bundle.getClass().getMethod(method, String.class, valueType)
            .invoke(bundle, key, fallback);
    }

    /**
     * A null or non-String value becomes "", so callers never have to check for null.
     */
    static String getString(Object bundle, String key) throws ReflectiveOperationException {
        Object value = get(bundle, "getString", String.class, key, "");
        return value instanceof String s ? s : "";
    }

    static final class Failure extends Exception {
        /**
         * Codes that fail the pattern, such as text with spaces, capitals or more than 64
         * characters, are replaced by vendor_failure, so "init_3_7" is kept but "Init failed" is
         * not.
         */
        Failure(String code) { super(code.matches("[a-z0-9_-]{1,64}") ? code : "vendor_failure"); }
    }

    static record RequestBody(String prompt, String instruction, int maxSteps, long deadline) {
        void writeTo(Object bundle) throws ReflectiveOperationException {
            put(bundle, "putString", String.class, KEY_PROMPT, prompt);
            put(bundle, "putString", String.class, KEY_INSTRUCTION, instruction);
            put(bundle, "putInt", int.class, KEY_MAX_STEPS, maxSteps);
            put(bundle, "putLong", long.class, KEY_DEADLINE, deadline);
        }

        /**
         * Missing keys read as "", 0 and 0L, and validRequest then rejects them because the prompt
         * is blank and maxSteps 0 is below 16.
         */
        static RequestBody readFrom(Object bundle) throws ReflectiveOperationException {
            return new RequestBody(
                getString(bundle, KEY_PROMPT),
                getString(bundle, KEY_INSTRUCTION),
                (Integer) get(bundle, "getInt", int.class, KEY_MAX_STEPS, 0),
                (Long) get(bundle, "getLong", long.class, KEY_DEADLINE, 0L)
            );
        }
    }
}
