/*
 * Runs inside the vendor creation process and hooks the plugin base's process(request, response)
 * for creation-plugin calls that carry GENERATE_METHOD. A call is handled only when it comes from
 * a different process running under the same UID, and it lets the original method run first and
 * then rewrites the response body. handle validates the request again, runs generate on the
 * plugin's own executor with a wait bounded by the deadline, writes KEY_RESULT or KEY_FAILURE, and
 * sets code 0 so that the client's requireSuccess passes and it reads the body. generate works
 * directly on the plugin's private fields and methods, and in a finally block it restores the
 * running flag, the wake lock and the delayed model release.
 */
package io.github.fensavo.hyperdigest;

import android.app.Application;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Vendor-module half of the HyperOS F1 binder handoff. */
final class F1CreationHook {
    private static final String TAG = "LocalAiNotif-F1";
    private static final String PLUGIN =
        "com.xiaomi.taiyi.plugin.creation.CreationPlugin";
    private static final String HOST_PLUGIN = "com.xiaomi.taiyi.plugin.api.AIPlugin";
    /**
     * If the accumulated output would grow past this many characters, generate returns an empty
     * result.
     */
    private static final int MAX_OUTPUT_CHARS = 8192;
    /**
     * After each generation the plugin's release runnable is posted again with this delay, which
     * is 180000 ms.
     */
    private static final long MODEL_IDLE_MS = 3 * 60_000L;

    private F1CreationHook() {}

    static void install(
        XposedModule module,
        ClassLoader hostLoader
    ) {
        if (!"dijun".equals(Build.DEVICE)
            || !F1CreationClient.PROCESS.equals(Application.getProcessName())) {
            return;
        }
        try {
            Class<?> pluginBase = hostLoader.loadClass(HOST_PLUGIN);
            Method process = pluginBase.getDeclaredMethod("process",
                hostLoader.loadClass(F1CreationClient.REQUEST_TYPE),
                hostLoader.loadClass(F1CreationClient.RESPONSE_TYPE));
            // Calls from other plugin classes, from this process itself or from other UIDs go
            // straight to chain.proceed.
            module.hook(process).intercept(chain -> {
                Object plugin = chain.getThisObject();
                if (plugin == null || !PLUGIN.equals(
                    plugin.getClass().getName()) || !sameUidBinderCall()) {
                    return chain.proceed();
                }
                Object request = chain.getArg(0);
                Object method = F1CreationClient.invoke(
                    F1CreationClient.invoke(request, "getHeaders"), "getMethod");
                if (!F1CreationClient.GENERATE_METHOD.equals(method)) {
                    return chain.proceed();
                }
                // The original process call runs first, so anything handle writes to the response
                // body is added on top of what it produced.
                Object result = chain.proceed();
                handle(plugin, request, chain.getArg(1));
                return result;
            });
            DiagnosticLog.i(TAG, "Installed CreationPlugin inference hook");
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Could not hook CreationPlugin: " + t.getClass().getSimpleName());
        }
    }

    /**
     * A caller with the same UID but a different PID passes; getCallingUidOrThrow throws
     * IllegalStateException outside a binder transaction, and that case returns false.
     */
    private static boolean sameUidBinderCall() {
        try {
            return Binder.getCallingUidOrThrow() == Process.myUid()
                && Binder.getCallingPid() != Process.myPid();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    private static void handle(Object plugin, Object request, Object response) {
        try {
            var body = F1CreationClient.RequestBody.readFrom(
                F1CreationClient.invoke(request, "getBody"));
            Object output = F1CreationClient.invoke(response, "getBody");
            long deadline = body.deadline();
            String result = "";
            // The request is validated again here because it arrived as a bundle that is read back
            // by reflection.
            String failure = F1CreationClient.validRequest(body.prompt(),
                body.instruction(), body.maxSteps(), deadline
                    - SystemClock.elapsedRealtime())
                    ? ""
                    : "invalid_request";
            if (failure.isEmpty()) {
                Future<String> future = ((ExecutorService) call(plugin, "getExecutor"))
                    .submit(() -> generate(plugin, body));
                try {
                    // On timeout, cancel(false) does not interrupt the worker, which stops only
                    // when its own requireTime check throws.
                    result = future.get(F1CreationClient.requireTime(deadline), TimeUnit.MILLISECONDS);
                    if (result.isBlank()) failure = "empty_or_incomplete_result";
                } catch (TimeoutException ignored) {
                    future.cancel(false);
                    failure = "generation_timeout";
                } catch (InterruptedException ignored) {
                    future.cancel(false);
                    Thread.currentThread().interrupt();
                    failure = "generation_interrupted";
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Failure codes such as init_2_5 are passed through, while any other exception
                    // is logged by its class name only.
                    if (cause instanceof F1CreationClient.Failure f) {
                        failure = f.getMessage();
                    } else {
                        DiagnosticLog.w(TAG, "F1 native call failed: "
                            + cause.getClass().getSimpleName());
                        failure = "generation_failed";
                    }
                }
            }
            if (failure.isEmpty()) {
                F1CreationClient.put(output, "putString", String.class,
                    F1CreationClient.KEY_RESULT, result);
            } else {
                F1CreationClient.put(output, "putString", String.class,
                    F1CreationClient.KEY_FAILURE, failure);
                DiagnosticLog.w(TAG, "CreationPlugin inference failed: " + failure);
            }
            // The code is set to 0 even when a failure is written, so the client reaches the body
            // and reports the failure code.
            response.getClass().getMethod("setCode", int.class).invoke(response, 0);
        } catch (Exception e) {
            DiagnosticLog.w(TAG, "Could not process F1 request: "
                + e.getClass().getSimpleName());
        }
    }

    private static String generate(
        Object plugin,
        F1CreationClient.RequestBody request
    ) throws Exception {
        long deadline = request.deadline();
        F1CreationClient.requireTime(deadline);
        Handler handler = (Handler) call(plugin, "getHandler");
        // The pending release is removed and running is set, so the model is not released during
        // generation.
        Runnable release = (Runnable) field(plugin, "releaseRunnable").get(plugin);
        Field running = field(plugin, "running");
        running.setBoolean(plugin, true);
        handler.removeCallbacks(release);
        try {
            call(plugin, "addWakeLock");
            // A non-zero first value from initModel aborts with "init_<first>_<second>", for
            // example init_2_5.
            Object init = method(plugin, "initModel", String.class).invoke(plugin, "cot");
            int code = (Integer) F1CreationClient.invoke(init, "getFirst");
            if (code != 0) {
                throw new F1CreationClient.Failure("init_" + code + "_"
                    + (Integer) F1CreationClient.invoke(init, "getSecond"));
            }
            Object preProcessor = field(plugin, "cotPreProcessor").get(plugin);
            String cot = (String) preProcessor.getClass().getMethod("process",
                String.class, String.class, boolean.class)
                .invoke(preProcessor, request.prompt(), request.instruction(), false);
            // An empty preprocessed prompt returns "", which handle reports as
            // empty_or_incomplete_result.
            if (cot == null || cot.isBlank()) return "";
            F1CreationClient.requireTime(deadline);
            Object model = field(plugin, "model").get(plugin);
            Method start = model.getClass().getMethod("e", String.class);
            Method next = model.getClass().getMethod("b");
            Object response = start.invoke(model, cot);
            var output = new StringBuilder();
            // Each step reads one chunk through b() and stops when a() returns true; with maxSteps
            // 16 there are at most 16 chunks and 15 calls to next, and a null chunk, too much text
            // or running out of steps all return "".
            for (int step = 0; step < request.maxSteps(); step++) {
                F1CreationClient.requireTime(deadline);
                String chunk = (String) F1CreationClient.invoke(response, "b");
                if (chunk == null || output.length() + chunk.length() > MAX_OUTPUT_CHARS) {
                    return "";
                }
                output.append(chunk);
                if ((boolean) F1CreationClient.invoke(response, "a")) {
                    return finalAnswer(output.toString());
                }
                if (step + 1 < request.maxSteps()) response = next.invoke(model);
            }
            return "";
        } finally {
            running.setBoolean(plugin, false);
            try {
                call(plugin, "releaseWakeLock");
            } finally {
                // This nested finally posts the release again even when releaseWakeLock throws.
                handler.postDelayed(release, MODEL_IDLE_MS);
            }
        }
    }

    /**
     * Text after the last </think> is kept; "<think>x</think>Hi" gives "Hi" before cleanup, and
     * "<think>x" gives "" because the open tag comes after the missing close tag (-1).
     */
    static String finalAnswer(String output) {
        int openTag = output.lastIndexOf("<think>");
        int closeTag = output.lastIndexOf("</think>");
        if (openTag > closeTag) return "";
        if (closeTag >= 0) output = output.substring(closeTag + "</think>".length());
        return MiMoWorker.cleanup(output);
    }

    /**
     * getDeclaredField looks only at the runtime class, not its superclasses, and setAccessible
     * makes private fields readable.
     */
    private static Field field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object call(Object target, String name) throws ReflectiveOperationException {
        return method(target, name).invoke(target);
    }

    /**
     * Like field, this looks only at declared methods of the runtime class and opens private ones
     * for invocation.
     */
    private static Method method(Object target, String name, Class<?>... parameters)
        throws ReflectiveOperationException {
        Method method = target.getClass().getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }
}
