/*
 * Keeps one process-wide flag that chooses between the Nebula and XiaoAi glow palettes, and
 * supplies color constants and two AGSL shaders that blend those palettes. setCurrent changes the
 * flag and then runs every weakly held listener on the main thread. initInSystemUi registers a
 * broadcast receiver that passes style keys to setCurrent, and it asks a provider once, on a
 * background thread, for the stored style. The shader factories return null when RuntimeShader
 * construction throws, so callers must handle null. In both shaders, uStyle blends Nebula (0) into
 * XiaoAi (1), and uDark blends the light variant (0) into the dark variant (1).
 */
package io.github.fensavo.hyperdigest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RuntimeShader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared brand glow style (Nebula or XiaoAi palette) with dark/light variants. Listeners are
 * notified on the main thread whenever the active style changes.
 */
final class GlowStyle {

    /**
     * Tag for every DiagnosticLog entry written here.
     */
    private static final String TAG = "LocalAi.GlowStyle";

    /**
     * Opaque ARGB colors (alpha byte 0xFF) for the Nebula palette, in dark and light variants.
     */
    static final int NEBULA_DARK_AZURE = 0xFF3D8BFF;
    static final int NEBULA_DARK_CYAN = 0xFF72DFFF;
    static final int NEBULA_DARK_MOON = 0xFFFFDBF2;
    static final int NEBULA_DARK_VIOLET = 0xFF8F7CFF;
    static final int NEBULA_LIGHT_AZURE = 0xFF2B75F0;
    static final int NEBULA_LIGHT_CYAN = 0xFF159DD7;
    static final int NEBULA_LIGHT_VIOLET = 0xFF5D51D8;

    /**
     * XIAOAI_DARK_BLUE and XIAOAI_DARK_VIOLET hold the same values as NEBULA_DARK_VIOLET and
     * NEBULA_DARK_CYAN, and the two light XiaoAi blue/violet constants match NEBULA_LIGHT_VIOLET
     * and NEBULA_LIGHT_CYAN. Editing one palette's constant does not change the other's.
     */
    static final int XIAOAI_DARK_ORANGE = 0xFFFF9238;
    static final int XIAOAI_DARK_ROSE = 0xFFFF408A;
    static final int XIAOAI_DARK_BLUE = 0xFF8F7CFF;
    static final int XIAOAI_DARK_VIOLET = 0xFF72DFFF;
    static final int XIAOAI_LIGHT_ORANGE = 0xFFF26D1F;
    static final int XIAOAI_LIGHT_ROSE = 0xFFE52B7A;
    static final int XIAOAI_LIGHT_BLUE = 0xFF5D51D8;
    static final int XIAOAI_LIGHT_VIOLET = 0xFF159DD7;
    /**
     * Eleven RGB triples, 33 floats in the 0..1 range, and every blue component is 1.0. A consumer
     * must read them in groups of three, so adding or removing a color means editing a whole
     * triple.
     */
    static final float[] NEBULA_ISLAND_LIGHT_COLORS_33 = {
            0.361f, 0.882f, 1.000f,
            0.631f, 0.490f, 1.000f,
            0.239f, 0.545f, 1.000f,
            0.840f, 0.945f, 1.000f,
            0.239f, 0.545f, 1.000f,
            0.361f, 0.882f, 1.000f,
            0.631f, 0.490f, 1.000f,
            0.239f, 0.545f, 1.000f,
            0.631f, 0.490f, 1.000f,
            0.361f, 0.882f, 1.000f,
            0.840f, 0.945f, 1.000f,
    };

    /** AGSL program for island text: Nebula/XiaoAi gradient with a moving sheen. */
    private static final String ISLAND_TEXT_GLOW_AGSL =
            "uniform float uOriginX;\n"
                    + "uniform float uWidth;\n"
                    + "uniform float uPhase;\n"
                    + "uniform float uSheenPos;\n"
                    + "uniform float uStyle;\n"
                    + "uniform float uDark;\n\n"
                    + "float3 xiaoAiGrad(float t, float dark) {\n"
                    + "    // High-luminance Super XiaoAi text palette calibrated for pure-black Super Island\n"
                    + "    float3 c0 = mix(float3(0.92, 0.42, 0.14), float3(1.00, 0.72, 0.46), dark); // Warm peach-orange\n"
                    + "    float3 c1 = mix(float3(0.88, 0.20, 0.50), float3(1.00, 0.52, 0.76), dark); // Luminous coral-rose\n"
                    + "    float3 c2 = mix(float3(0.07, 0.62, 0.84), float3(0.45, 0.87, 1.00), dark); // Aurora cyan\n"
                    + "    float3 c3 = mix(float3(0.36, 0.32, 0.85), float3(0.56, 0.49, 1.00), dark); // Indigo violet\n"
                    + "    float p = fract(t) * 4.0;\n"
                    + "    if (p < 1.0) return mix(c0, c1, smoothstep(0.0, 1.0, p));\n"
                    + "    if (p < 2.0) return mix(c1, c2, smoothstep(0.0, 1.0, p - 1.0));\n"
                    + "    if (p < 3.0) return mix(c2, c3, smoothstep(0.0, 1.0, p - 2.0));\n"
                    + "    return mix(c3, c0, smoothstep(0.0, 1.0, p - 3.0));\n"
                    + "}\n\n"
                    + "float3 nebulaGrad(float t, float dark) {\n"
                    + "    float3 c0 = mix(float3(0.07, 0.62, 0.84), float3(0.45, 0.87, 1.00), dark); // Sky cyan\n"
                    + "    float3 c1 = mix(float3(0.16, 0.45, 0.94), float3(0.56, 0.78, 1.00), dark); // Azure\n"
                    + "    float3 c2 = mix(float3(0.36, 0.32, 0.85), float3(0.56, 0.49, 1.00), dark); // Indigo violet\n"
                    + "    float3 c3 = mix(float3(0.78, 0.62, 0.78), float3(1.00, 0.86, 0.92), dark); // Rose-peach highlight\n"
                    + "    float p = fract(t) * 4.0;\n"
                    + "    if (p < 1.0) return mix(c0, c1, smoothstep(0.0, 1.0, p));\n"
                    + "    if (p < 2.0) return mix(c1, c2, smoothstep(0.0, 1.0, p - 1.0));\n"
                    + "    if (p < 3.0) return mix(c2, c3, smoothstep(0.0, 1.0, p - 2.0));\n"
                    + "    return mix(c3, c0, smoothstep(0.0, 1.0, p - 3.0));\n"
                    + "}\n\n"
                    + "half4 main(float2 fragCoord) {\n"
                    + "    float w = max(uWidth, 1.0);\n"
                    + "    float x = (fragCoord.x - uOriginX) / w;\n"
                    + "    float gradT = x * 0.72 - uPhase;\n"
                    + "    float3 base = mix(nebulaGrad(gradT, uDark), xiaoAiGrad(gradT, uDark), uStyle);\n\n"
                    + "    // Slight forward slant for optical light-sweep motion across characters\n"
                    + "    float tiltedX = x - fragCoord.y * 0.0022;\n"
                    + "    float d = (tiltedX - uSheenPos) / 0.21;\n"
                    + "    float sheen = exp(-d * d * 2.4) * mix(0.60, 0.84, uDark);\n"
                    + "    float3 highlight = mix(float3(0.96, 0.99, 1.00), float3(1.00, 0.985, 0.965), uStyle);\n"
                    + "    float3 rgb = mix(base, highlight, sheen);\n"
                    + "    return half4(rgb, 1.0);\n"
                    + "}\n";

    /** AGSL perimeter halo (mode 0) and glass rim (mode 1) for Priority cards (Nebula + XiaoAi spectra). */
    private static final String PRIORITY_PERIMETER_AGSL =
            "uniform float4 uBounds;\n"
                    + "uniform float2 uRadii;\n"
                    + "uniform float uDensity;\n"
                    + "uniform float uAngle;\n"
                    + "uniform float uShimmer;\n"
                    + "uniform float uAlpha;\n"
                    + "uniform float uDark;\n"
                    + "uniform float uStyle;\n"
                    + "uniform float uMode;\n\n"
                    + "float sdRoundedRect(float2 p, float2 halfSize, float topR, float botR) {\n"
                    + "    float r = (p.y < 0.0) ? topR : botR;\n"
                    + "    r = min(r, min(halfSize.x, halfSize.y));\n"
                    + "    float2 q = abs(p) - halfSize + r;\n"
                    + "    return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;\n"
                    + "}\n\n"
                    + "float3 sampleXiaoAiSpectrum(float2 d, float dark) {\n"
                    + "    // Calibrated to Figma dark-glass perimeter reference & Super XiaoAi palette:\n"
                    + "    // top-left = lavender-violet, top-right = luminous rose-peach,\n"
                    + "    // bottom-right = warm coral-orange, bottom-left = electric periwinkle-violet\n"
                    + "    float3 cOrange = mix(float3(0.95, 0.43, 0.14), float3(1.00, 0.62, 0.34), dark);\n"
                    + "    float3 cRose   = mix(float3(0.90, 0.20, 0.50), float3(1.00, 0.42, 0.72), dark);\n"
                    + "    float3 cViolet = mix(float3(0.07, 0.62, 0.84), float3(0.45, 0.87, 1.00), dark);\n"
                    + "    float3 cBlue   = mix(float3(0.36, 0.32, 0.85), float3(0.56, 0.49, 1.00), dark);\n\n"
                    + "    float wOrange = pow(max(1e-4, dot(d, float2( 0.78,  0.62)) * 0.52 + 0.48), 2.25);\n"
                    + "    float wRose   = pow(max(1e-4, dot(d, float2( 0.72, -0.69)) * 0.52 + 0.48), 2.15);\n"
                    + "    float wViolet = pow(max(1e-4, dot(d, float2(-0.74, -0.67)) * 0.52 + 0.48), 2.10);\n"
                    + "    float wBlue   = pow(max(1e-4, dot(d, float2(-0.74,  0.67)) * 0.52 + 0.48), 2.20);\n"
                    + "    float sum = wOrange + wRose + wViolet + wBlue + 1e-4;\n"
                    + "    return (cOrange * wOrange + cRose * wRose + cViolet * wViolet + cBlue * wBlue) / sum;\n"
                    + "}\n\n"
                    + "float3 sampleNebulaSpectrum(float2 d, float dark) {\n"
                    + "    float3 cCyan   = mix(float3(0.07, 0.62, 0.84), float3(0.45, 0.87, 1.00), dark);\n"
                    + "    float3 cAzure  = mix(float3(0.15, 0.44, 0.88), float3(0.26, 0.58, 1.00), dark);\n"
                    + "    float3 cViolet = mix(float3(0.36, 0.32, 0.85), float3(0.56, 0.49, 1.00), dark);\n"
                    + "    float3 cMoon   = mix(float3(0.78, 0.62, 0.78), float3(1.00, 0.86, 0.92), dark);\n\n"
                    + "    float wCyan   = pow(max(1e-4, dot(d, float2( 0.76, -0.65)) * 0.52 + 0.48), 2.15);\n"
                    + "    float wAzure  = pow(max(1e-4, dot(d, float2( 0.74,  0.67)) * 0.52 + 0.48), 2.15);\n"
                    + "    float wViolet = pow(max(1e-4, dot(d, float2(-0.74,  0.67)) * 0.52 + 0.48), 2.15);\n"
                    + "    float wMoon   = pow(max(1e-4, dot(d, float2(-0.76, -0.65)) * 0.52 + 0.48), 2.25);\n"
                    + "    float sum = wCyan + wAzure + wViolet + wMoon + 1e-4;\n"
                    + "    return (cCyan * wCyan + cAzure * wAzure + cViolet * wViolet + cMoon * wMoon) / sum;\n"
                    + "}\n\n"
                    + "half4 main(float2 fragCoord) {\n"
                    + "    if (uAlpha <= 0.004) return half4(0.0);\n"
                    + "    float2 center = 0.5 * (uBounds.xy + uBounds.zw);\n"
                    + "    float2 halfSize = max(0.5 * (uBounds.zw - uBounds.xy), float2(1.0));\n"
                    + "    float2 p = fragCoord - center;\n"
                    + "    float d = sdRoundedRect(p, halfSize, uRadii.x, uRadii.y);\n"
                    + "    float dp = max(uDensity, 1.0);\n\n"
                    + "    float2 pNorm = float2(p.x / max(halfSize.x, 1.0), p.y / max(halfSize.y, 1.0));\n"
                    + "    float2 dir = normalize(pNorm + float2(1e-5, 0.0));\n"
                    + "    float cs = cos(uAngle);\n"
                    + "    float sn = sin(uAngle);\n"
                    + "    float2 rotDir = float2(dir.x * cs - dir.y * sn, dir.x * sn + dir.y * cs);\n"
                    + "    float3 col = mix(sampleNebulaSpectrum(rotDir, uDark), sampleXiaoAiSpectrum(rotDir, uDark), uStyle);\n\n"
                    + "    if (uMode < 0.5) {\n"
                    + "        // Mode 0: Silky Gaussian-feathered multi-color outer halo purely outside card\n"
                    + "        if (d <= -1.0 * dp) return half4(0.0);\n"
                    + "        float outerDp = max(d, 0.0) / dp;\n"
                    + "        float maxReach = mix(7.2, 10.8, uDark);\n"
                    + "        if (outerDp >= maxReach) return half4(0.0);\n"
                    + "        float gTight = exp(-outerDp * outerDp / mix(4.5, 7.0, uDark));\n"
                    + "        float gSoft  = exp(-outerDp * outerDp / mix(16.0, 29.0, uDark));\n"
                    + "        float edgeFade = 1.0 - smoothstep(maxReach * 0.56, maxReach, outerDp);\n"
                    + "        float baseStr = mix(0.24, 0.45, uDark) * (1.0 + 0.38 * uShimmer);\n"
                    + "        float3 haloTint = mix(col, mix(float3(0.94, 0.98, 1.0), float3(1.0, 0.94, 0.96), uStyle),\n"
                    + "                              gTight * mix(0.10, 0.22, uDark));\n"
                    + "        float a = clamp((gTight * 0.64 + gSoft * 0.42) * baseStr * edgeFade, 0.0, 1.0) * uAlpha;\n"
                    + "        return half4(haloTint * a, a);\n"
                    + "    }\n\n"
                    + "    // Mode 1: Crisp thin luminous glass rim + whisper-minimal edge catchlight (clean interior)\n"
                    + "    float dDp = d / dp;\n"
                    + "    if (dDp > 2.6 || dDp < -3.4) return half4(0.0);\n\n"
                    + "    float rimDist = abs(dDp + 0.35);\n"
                    + "    float rimOuter = 1.0 - smoothstep(0.42, 1.18, rimDist);\n"
                    + "    float rimCore  = 1.0 - smoothstep(0.06, 0.48, rimDist);\n\n"
                    + "    // Whisper-tight 0..2dp glass catchlight ONLY at the perimeter edge (zero interior haze)\n"
                    + "    float innerMask = 1.0 - smoothstep(-0.25, 0.25, dDp);\n"
                    + "    float innerDepth = max(-dDp, 0.0);\n"
                    + "    float innerCatch = exp(-innerDepth * innerDepth / 1.9) * innerMask\n"
                    + "            * mix(0.035, 0.135, uDark) * (1.0 + 0.32 * uShimmer);\n\n"
                    + "    // Twin traveling specular highlight flares during the 1.6s one-shot reveal sweep\n"
                    + "    float flare = 0.0;\n"
                    + "    if (uShimmer > 0.005) {\n"
                    + "        float fAng = uAngle - 1.05;\n"
                    + "        float2 fDir = float2(cos(fAng), sin(fAng));\n"
                    + "        float align1 = max(1e-4, dot(dir, fDir));\n"
                    + "        float align2 = max(1e-4, dot(dir, -fDir));\n"
                    + "        float arc = pow(align1, 7.5) + pow(align2, 9.5) * 0.65;\n"
                    + "        flare = arc * (1.0 - smoothstep(0.18, 1.65, rimDist)) * uShimmer;\n"
                    + "    }\n\n"
                    + "    float3 hotWhite = mix(float3(0.96, 0.99, 1.0), float3(1.0, 0.96, 0.95), uStyle);\n"
                    + "    float coreMix = clamp(rimCore * mix(0.28, 0.48, uDark) + flare * 0.74, 0.0, 0.90);\n"
                    + "    float3 rimRgb = mix(col, hotWhite, coreMix);\n\n"
                    + "    float rimAlpha = rimOuter * mix(0.84, 0.94, uDark);\n"
                    + "    float totalAlpha = clamp(max(rimAlpha, innerCatch) + flare * 0.32, 0.0, 1.0) * uAlpha;\n"
                    + "    float rimWeight = clamp(rimAlpha / max(rimAlpha + innerCatch, 1e-4), 0.0, 1.0);\n"
                    + "    float3 finalRgb = mix(col, rimRgb, rimWeight);\n"
                    + "    return half4(finalRgb * totalAlpha, totalAlpha);\n"
                    + "}\n";

    /**
     * Volatile because setCurrent can run on the IO executor or on the main thread, and readers on
     * other threads must see the latest write. It is seeded at class load from the "fusion" key.
     */
    private static volatile boolean sXiaoAi = Config.isXiaoAiGlow("fusion");
    /**
     * Flipped by compareAndSet in initInSystemUi so only the first call does the registration and
     * the load, even when calls race.
     */
    private static final AtomicBoolean sSystemUiInitialized = new AtomicBoolean(false);
    /**
     * Main-looper handler used to post listener dispatch and to deliver the receiver's onReceive
     * on the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so provider queries stay off the main thread and run one at a time
     * in submission order.
     */
    private static final Executor sIoExecutor = Executors.newSingleThreadExecutor();

    /** Listeners are held weakly; cleared entries are pruned on access. */
    private static final List<WeakReference<Runnable>> sListeners = new ArrayList<>();

    /**
     * Holds only static state and no instances are made.
     */
    private GlowStyle() {
    }

    /**
     * Plain volatile read, so a caller may see either value while a change is in flight.
     */
    static boolean isXiaoAi() {
        return sXiaoAi;
    }

    /**
     * Always returns "fusion", whatever sXiaoAi currently holds.
     */
    static String currentKey() {
        return "fusion";
    }

    /**
     * Returns the same fixed label for any key, including null, because the argument is never
     * read.
     */
    static String displayLabel(String key) {
        return "流光极光融合";
    }

    /**
     * Maps the key to a boolean with Config.isXiaoAiGlow, so any two keys that map to the same
     * boolean count as the same style.
     */
    static void setCurrent(String key) {
        setCurrent(Config.isXiaoAiGlow(key));
    }

    static void setCurrent(boolean xiaoAi) {
        // Returns early when the value has not changed, so repeated broadcasts or a provider reply
        // equal to the current value never wake listeners.
        if (sXiaoAi == xiaoAi) {
            return;
        }
        // Written before notification, so listeners that call isXiaoAi see the new value.
        sXiaoAi = xiaoAi;
        notifyListenersOnMain();
    }

    /**
     * Stores only a weak reference, so the caller must keep a strong reference to the Runnable.
     * Otherwise it can be collected and silently stop receiving changes. A null listener is
     * ignored.
     */
    static void addListener(Runnable r) {
        if (r == null) {
            return;
        }
        synchronized (sListeners) {
            // One pass both prunes cleared references and checks for duplicates. The duplicate
            // check compares by identity (==), not equals.
            for (Iterator<WeakReference<Runnable>> iterator = sListeners.iterator(); iterator.hasNext(); ) {
                Runnable existing = iterator.next().get();
                if (existing == null) {
                    iterator.remove();
                    continue;
                }
                if (existing == r) {
                    // An early return on a duplicate leaves any later cleared entries unpruned
                    // until the next pass.
                    return;
                }
            }
            // New listeners go at the end, so dispatch order follows registration order.
            sListeners.add(new WeakReference<>(r));
        }
    }

    /**
     * Builds one dispatch task and runs it directly on the main thread or posts it there. As a
     * result, listeners always run on the main looper.
     */
    private static void notifyListenersOnMain() {
        Runnable dispatch = () -> {
            // Strong references are copied under the lock and run outside it. A listener that
            // calls addListener then changes sListeners without breaking an iteration in progress,
            // and other threads are not blocked while listeners run.
            List<Runnable> snapshot = new ArrayList<>();
            synchronized (sListeners) {
                for (Iterator<WeakReference<Runnable>> iterator = sListeners.iterator(); iterator.hasNext(); ) {
                    Runnable listener = iterator.next().get();
                    if (listener == null) {
                        iterator.remove();
                        continue;
                    }
                    snapshot.add(listener);
                }
            }
            for (Runnable listener : snapshot) {
                // Each listener is guarded on its own, so one throwing does not stop the rest. The
                // Throwable is logged and dropped.
                try {
                    listener.run();
                } catch (Throwable t) {
                    DiagnosticLog.w(TAG, "GlowStyle listener failed", t);
                }
            }
        };
        // Example: a change from the IO executor thread fails this test and is posted, while a
        // broadcast delivered through sMainHandler runs synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run();
        } else {
            sMainHandler.post(dispatch);
        }
    }

    /** Call from {@code com.android.systemui}; runs only once per process. */
    static void initInSystemUi(Context context) {
        // The flag is set before any work is done, so a failed registration or load is never
        // retried in this process. A null context also returns without setting the flag.
        if (context == null || !sSystemUiInitialized.compareAndSet(false, true)) {
            return;
        }
        // Prefers the application context so the receiver is tied to the process rather than to
        // the caller's context, and falls back to the given context when getApplicationContext
        // returns null.
        Context applicationContext = context.getApplicationContext();
        Context appContext = applicationContext != null
                ? applicationContext
                : context;

        try {
            DiagnosticLog.installDumpReceiverOnce(appContext, "com.android.systemui");
            // Only broadcasts with this exact action reach the receiver below.
            IntentFilter filter = new IntentFilter("io.github.fensavo.hyperdigest.GLOW_STYLE_CHANGED");
            // Passing sMainHandler makes onReceive run on the main thread, so setCurrent notifies
            // synchronously there. A null broadcastPermission means senders need no permission.
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // Intents with no glow_style extra are ignored rather than reset to a default.
                    if (intent == null) return;
                    String style = intent.getStringExtra("glow_style");
                    if (style != null) {
                        DiagnosticLog.i(TAG, "Live glow style switched to: " + style);
                        setCurrent(style);
                    }
                }
            }, filter, null, sMainHandler, Context.RECEIVER_EXPORTED);
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Failed to register glow style receiver", t);
        }

        // Runs the provider call off the main thread. Any change it makes reaches listeners
        // through the main-thread post in notifyListenersOnMain.
        sIoExecutor.execute(() -> {
            try {
                Bundle reply = ModuleMain.callProvider(appContext, "get_config", null);
                // A null reply or one without glow_style leaves the class-load default in place.
                if (reply != null && reply.containsKey("glow_style")) {
                    // Bundle.getString returns "fusion" when the stored value is null.
                    String style = reply.getString("glow_style", "fusion");
                    DiagnosticLog.i(TAG, "Loaded initial glow style: " + style);
                    setCurrent(style);
                }
            } catch (Throwable t) {
                DiagnosticLog.w(TAG, "Failed to load initial glow style", t);
            }
        });
    }

    /**
     * A fixed blend factor that does not depend on the current style.
     */
    static float paletteBlend() {
        return 0.58f;
    }

    /**
     * The island text shader divides the x offset from uOriginX by uWidth (at least 1) and samples
     * a four-stop looping gradient at gradT = x*0.72 - uPhase, using fract(t)*4 with smoothstep
     * between stops. Example: x=0.5 and uPhase=0 give gradT=0.36 and p=1.44, which blends stop 1
     * toward stop 2 at smoothstep(0.44)≈0.41. A Gaussian sheen of width 0.21 centered on
     * uSheenPos, slanted by y*0.0022, mixes toward a near-white highlight. It returns null if
     * compilation throws.
     */
    static RuntimeShader createIslandTextGlowShader() {
        try {
            return new RuntimeShader(ISLAND_TEXT_GLOW_AGSL);
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Island text AGSL shader unavailable, falling back to LinearGradient", t);
            return null;
        }
    }

    /**
     * uBounds is left, top, right, bottom. uRadii holds the top and bottom corner radii, and
     * uDensity converts dp to pixels (at least 1). uAngle rotates the four-color direction
     * spectrum, and uAlpha at or below 0.004 gives transparency. uMode below 0.5 draws a halo
     * outside the card: Example: with uDensity=3, a signed distance of 9px is 3dp, so in light
     * mode gTight=exp(-9/4.5)≈0.135, fading to nothing by 7.2dp (10.8dp when dark). Otherwise it
     * draws a rim centered 0.35dp inside the edge, within -3.4..2.6dp. Output is premultiplied, so
     * rgb is scaled by alpha.
     */
    static RuntimeShader createPriorityCardGlowShader() {
        try {
            // The same string is compiled on every call, so callers that need one shader should
            // keep the instance. A compile failure returns null after logging.
            return new RuntimeShader(PRIORITY_PERIMETER_AGSL);
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "Priority AGSL shader unavailable, falling back to Canvas", t);
            return null;
        }
    }

    /**
     * Returns one fixed ARGB color for both values of dark, because the parameter is not read.
     */
    static int islandTextShadowColor(boolean dark) {
        return 0x668BA8FF;
    }

    /**
     * Returns the same hex string for light and dark.
     */
    static String islandFallbackHighlightHex(boolean dark) {
        return "#FFB9A0";
    }
}
