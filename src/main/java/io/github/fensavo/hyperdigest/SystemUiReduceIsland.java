/*
 * Shows a short-lived system-UI island card whenever the reduce-interruptions state flips, and
 * gives that card a custom glow. install hooks the notification controller's content getter to
 * capture the island content object and the SystemUI context, and also hooks plugin context
 * creation. Both paths hand the plugin class loader to installPluginHooks, which hooks the
 * plugin's glow shader palette and its title view holders once per loader. onReduceChanged builds
 * a DynamicIslandData through reflection, adds it through the captured content and schedules a
 * removal. The static glow flags are shared between showCard and the hooks, so the palette and
 * title glow change only for this card.
 */
package io.github.fensavo.hyperdigest;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextPaint;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class SystemUiReduceIsland {
    private static final String TAG = "LocalAi.ReduceIsland";
    private static final String CNAME_PLUGIN_CONTROLLER =
            "com.android.systemui.statusbar.notification.DynamicIslandPluginController";
    private static final String METHOD_GET_CONTENT =
            "getContent$packages__apps__MiuiSystemUI__packages__SystemUI__miuiModules__Notification__android_common__MiuiNotification";
    private static final String CNAME_ISLAND_DATA =
            "com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData";
    private static final String PLUGIN_PACKAGE = "miui.systemui.plugin";
    private static final String CARD_KEY = "localai_reduce_island";
    private static final String PIC_KEY = "localai_reduce_sparkle";
    /**
     * Sent as islandTimeout in the ticker JSON, so the host hides the card after 3.5 s.
     */
    private static final long SHOW_MS = 3_500L;
    /**
     * 6000 ms, which is 2.5 s past the island timeout, so the card is removed even if the host
     * keeps it.
     */
    private static final long SAFETY_REMOVE_DELAY_MS = SHOW_MS + 2_500L;
    /**
     * Put in the card extras only when the state is on; the title-holder hook reads it to choose
     * between attaching and detaching the text glow.
     */
    private static final String EXTRA_LOCAL_ACTIVE = "localai.reduce_island_active";
    private static final String EXTRA_BIG_ISLAND_EFFECT = "miui.bigIsland.effect.src";
    /**
     * Length of one full colour sweep of the title animation, which repeats forever.
     */
    private static final long TEXT_SWEEP_PERIOD_MS = 1_750L;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel the removal armed by an earlier
     * announcement.
     */
    private static final Runnable safetyRemove = SystemUiReduceIsland::removeCard;
    /**
     * Weak keys let loaders of unloaded plugins be collected, while still stopping the same loader
     * from being hooked twice.
     */
    private static final Set<ClassLoader> hookedPluginLoaders =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Records, per native shader instance, which palette was last uploaded (true means the nebula
     * palette), so updateShader rewrites the uniform only when the wanted palette changes.
     */
    private static final Map<Object, Boolean> shaderNebulaApplied =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One glow controller per title view; weak keys let a dropped view be collected.
     */
    private static final Map<TextView, IslandTextGlowController> activeTextControllers =
            new WeakHashMap<>();
    private static Class<?> islandDataClass;
    /**
     * Set from the first non-null getContent result; showCard and removeCard do nothing until it
     * exists.
     */
    private static Object islandContent;
    private static Context systemUiContext;
    /**
     * Null until the first announcement, so the first call always shows a card.
     */
    private static Boolean lastAnnounced;
    /**
     * Volatile because showCard and the glow-state hook write it and the shader hook reads it.
     */
    private static volatile boolean ourBigIslandGlowActive;
    private static volatile boolean ourBigIslandGlowXiaoAi = true;

    /**
     * The two hooks sit in separate try blocks, so a failure to hook one does not stop the other
     * from being installed.
     */
    static void install(ModuleMain owner, ClassLoader cl) {
        try {
            Class<?> controller = cl.loadClass(CNAME_PLUGIN_CONTROLLER);
            islandDataClass = cl.loadClass(CNAME_ISLAND_DATA);
            Method getContent = ModuleMain.findMethod(controller, METHOD_GET_CONTENT);
            if (getContent == null) {
                DiagnosticLog.w(TAG, "getContent$...MiuiNotification not found; island effect disabled");
                return;
            }
            owner.hook(getContent).intercept(chain -> {
                // The original getter runs first; the hook only observes and captures its result.
                Object result = chain.proceed();
                if (result != null) {
                    islandContent = result;
                    // The context is read only once, from the controller's "context" field, and it
                    // also initialises GlowStyle for SystemUI.
                    if (systemUiContext == null) {
                        Field ctxField = ModuleMain.findField(controller, "context");
                        systemUiContext = (Context) ctxField.get(chain.getThisObject());
                        if (systemUiContext != null) {
                            GlowStyle.initInSystemUi(systemUiContext);
                        }
                    }
                    // Runs on every call, but installPluginHooks returns at once for a loader it
                    // has already hooked.
                    installPluginHooks(owner, result.getClass().getClassLoader());
                }
                return result;
            });
            DiagnosticLog.i(TAG, "DynamicIsland hook installed");
        } catch (Throwable t) {
            DiagnosticLog.e(TAG, "install failed", t);
        }

        // Second attach path: when the factory creates a context for the plugin package, that
        // context's loader is hooked right away instead of waiting for a getContent call.
        try {
            Class<?> pf = cl.loadClass("com.android.systemui.shared.plugins.PluginInstance$PluginFactory");
            owner.hook(pf.getDeclaredMethod("createPluginContext")).intercept(chain -> {
                Object result = chain.proceed();
                if (result instanceof Context) {
                    Context ctx = (Context) result;
                    if (PLUGIN_PACKAGE.equals(ctx.getPackageName())) {
                        GlowStyle.initInSystemUi(ctx);
                        installPluginHooks(owner, ctx.getClassLoader());
                    }
                }
                return result;
            });
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "PluginFactory hook unavailable; will attach via DynamicIslandContent", t);
        }
    }

    /**
     * Synchronized so the two attach paths cannot hook one loader twice; the loader is marked
     * before hooking, so hooks that fail are not retried for it.
     */
    private static synchronized void installPluginHooks(ModuleMain owner, ClassLoader cl) {
        if (owner == null || cl == null || hookedPluginLoaders.contains(cl)) {
            return;
        }
        hookedPluginLoaders.add(cl);
        hookBigIslandGlowPalette(owner, cl);
        hookTextViewHolder(owner, cl, "miui.systemui.dynamicisland.module.IslandRightTextViewHolder");
        hookTextViewHolder(owner, cl, "miui.systemui.dynamicisland.module.IslandTextViewHolder");
    }

    /**
     * 挂接插件原生超级岛辉光：isGlowEffectEnabledForBigState 返回 true 时记录该卡片是否为自家卡片（key=CARD_KEY）；
     * LightBgShader.updateShader 执行前，若为自家卡片且非小爱风格，则把 33 色槽 uLightColors 换成
     * NEBULA_ISLAND_LIGHT_COLORS_33，否则恢复原生 U_LIGHT_COLORS。
     */
    private static void hookBigIslandGlowPalette(ModuleMain owner, ClassLoader cl) {
        try {
            Class<?> utils = cl.loadClass("miui.systemui.dynamicisland.DynamicIslandUtils");
            // Prefers the class loaded during install and falls back to loading it from the plugin
            // loader.
            Class<?> island = islandDataClass != null ? islandDataClass
                    : cl.loadClass("com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData");
            Method isGlow = ModuleMain.findMethod(utils,
                    "isGlowEffectEnabledForBigState$miui_dynamicisland_release", island);
            if (isGlow != null) {
                // getKey is looked up on the method's actual parameter type, so it matches the
                // class the plugin uses.
                Method getKey = ModuleMain.findMethod(isGlow.getParameterTypes()[0], "getKey");
                owner.hook(isGlow).intercept(chain -> {
                    Object result = chain.proceed();
                    // The flag is updated only when the native check returns true; a false result
                    // leaves the last state in place.
                    if (Boolean.TRUE.equals(result) && getKey != null) {
                        Object islandData = chain.getArg(0);
                        String key = islandData == null ? null : (String) getKey.invoke(islandData);
                        // Any other card that qualifies for the glow resets the flag, so the
                        // palette reverts to native for it.
                        ourBigIslandGlowActive = CARD_KEY.equals(key);
                        if (ourBigIslandGlowActive) {
                            ourBigIslandGlowXiaoAi = GlowStyle.isXiaoAi();
                        }
                    }
                    return result;
                });
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "DynamicIslandUtils glow hook unavailable", t);
        }
        try {
            Class<?> lightBg = cl.loadClass("com.mi.widget.shader.LightBgShader");
            Method updateShader = ModuleMain.findMethod(lightBg, "updateShader");
            Method getShader = ModuleMain.findMethod(lightBg, "getMTextureShader");
            Field lightColors = ModuleMain.findField(lightBg, "U_LIGHT_COLORS");
            if (updateShader != null && getShader != null && lightColors != null) {
                owner.hook(updateShader).intercept(chain -> {
                    try {
                        Object shader = chain.getThisObject();
                        // Nebula is wanted only while this card glows in the non-xiaoAi style; for
                        // example, active with xiaoAi false gives nebula, and active with xiaoAi
                        // true gives the native colours.
                        boolean wantNebula = ourBigIslandGlowActive && !ourBigIslandGlowXiaoAi;
                        Boolean applied = shaderNebulaApplied.get(shader);
                        // The uniform is touched only when nothing is recorded for this shader
                        // yet, or when the recorded palette differs from the wanted one.
                        if (applied == null || applied != wantNebula) {
                            Object texture = getShader.invoke(shader);
                            if (texture instanceof RuntimeShader) {
                                RuntimeShader rs = (RuntimeShader) texture;
                                float[] colors = wantNebula
                                        ? GlowStyle.NEBULA_ISLAND_LIGHT_COLORS_33
                                        : (float[]) lightColors.get(null);
                                // Only a 33-entry array is uploaded; otherwise nothing is
                                // recorded, so the next update tries again.
                                if (colors != null && colors.length == 33) {
                                    rs.setFloatUniform("uLightColors", colors);
                                    shaderNebulaApplied.put(shader, wantNebula);
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // The original update always runs afterwards, even when the palette swap
                    // threw.
                    return chain.proceed();
                });
                DiagnosticLog.i(TAG, "Hooked native LightBgShader for dual-style Super Island glow");
            }
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "LightBgShader hook unavailable", t);
        }
    }

    private static void hookTextViewHolder(ModuleMain owner, ClassLoader cl, String className) {
        try {
            Class<?> holder = cl.loadClass(className);
            Class<?> template = cl.loadClass("miui.systemui.dynamicisland.model.IslandTemplate");
            Class<?> island = islandDataClass != null ? islandDataClass
                    : cl.loadClass("com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData");
            Method bind = ModuleMain.findMethod(holder, "bind", template, island);
            Method updatePartial = ModuleMain.findMethod(holder, "updatePartial", template, island);
            Field titleField = ModuleMain.findField(holder, "title");
            Method getKey = ModuleMain.findMethod(island, "getKey");
            Method getExtras = ModuleMain.findMethod(island, "getExtras");
            // bind, the title field and getKey are required; updatePartial and getExtras are
            // optional.
            if (bind == null || titleField == null || getKey == null) {
                return;
            }
            Method[] methods = updatePartial == null
                    ? new Method[]{bind}
                    : new Method[]{bind, updatePartial};
            for (Method method : methods) {
                owner.hook(method).intercept(chain -> {
                    // Runs after the original method, so the title field is already bound and the
                    // glow overrides whatever styling the bind applied.
                    Object result = chain.proceed();
                    try {
                        Object holderInstance = chain.getThisObject();
                        Object titleObj = titleField.get(holderInstance);
                        if (!(titleObj instanceof TextView)) {
                            return result;
                        }
                        TextView title = (TextView) titleObj;
                        // The second argument is the island data the holder is being bound to.
                        Object islandArg = chain.getArg(1);
                        String key = islandArg == null ? null : (String) getKey.invoke(islandArg);
                        // Extras are read only for this card's key, so a holder reused for another
                        // card falls through to detach and loses the glow.
                        Bundle extras = CARD_KEY.equals(key) && getExtras != null
                                ? (Bundle) getExtras.invoke(islandArg)
                                : null;
                        // The "off" card carries no active flag, so binding it detaches the glow
                        // as well.
                        boolean active = extras != null && extras.getBoolean(EXTRA_LOCAL_ACTIVE, false);
                        if (active) {
                            attachTextGlow(title, GlowStyle.isXiaoAi());
                        } else {
                            detachTextGlow(title);
                        }
                    } catch (Throwable t) {
                        DiagnosticLog.w(TAG, "Failed to apply Super Island text glow", t);
                    }
                    return result;
                });
            }
            DiagnosticLog.i(TAG, "Hooked " + className + " for Super Island text glow");
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "TextViewHolder hook unavailable for " + className, t);
        }
    }

    private static void attachTextGlow(TextView title, boolean xiaoAi) {
        if (title == null) {
            return;
        }
        // Reuses the controller already tied to this view; start then switches it to the new style
        // and restarts the sweep.
        IslandTextGlowController controller = activeTextControllers.get(title);
        if (controller == null) {
            controller = new IslandTextGlowController(title);
            activeTextControllers.put(title, controller);
        }
        controller.start(xiaoAi);
    }

    private static void detachTextGlow(TextView title) {
        if (title == null) {
            return;
        }
        // Removes the controller from the map before releasing it; when the view has no
        // controller, nothing happens.
        IslandTextGlowController controller = activeTextControllers.remove(title);
        if (controller != null) {
            controller.release();
        }
    }

    /**
     * Drives an animated paint shader and a shadow on one title view. It uses the AGSL shader when
     * GlowStyle supplies one, and otherwise uses a LinearGradient slid across the text.
     */
    private static final class IslandTextGlowController
            implements android.view.View.OnAttachStateChangeListener, android.view.View.OnLayoutChangeListener {
        private final TextView target;
        private final float density;
        private final RuntimeShader agslShader;
        private final Matrix fallbackMatrix = new Matrix();
        private ValueAnimator animator;
        private LinearGradient fallbackGradient;
        private boolean active;
        private boolean xiaoAi = true;
        /**
         * Last animated fraction, reused to redraw the same frame after a reattach or a width
         * change.
         */
        private float progress;

        IslandTextGlowController(TextView target) {
            this.target = target;
            this.density = target.getResources().getDisplayMetrics().density;
            this.agslShader = GlowStyle.createIslandTextGlowShader();
            // Registers itself for attach and layout events; release removes both listeners.
            this.target.addOnAttachStateChangeListener(this);
            this.target.addOnLayoutChangeListener(this);
        }

        void start(boolean xiaoAi) {
            this.xiaoAi = xiaoAi;
            active = true;
            // Cleared so the fallback gradient is rebuilt with the colours of the new style.
            fallbackGradient = null;
            target.setShadowLayer(density * 3.2f, 0f, 0f, GlowStyle.islandTextShadowColor(xiaoAi));
            // Paints a static frame first, which stays on screen when animators are disabled
            // system-wide.
            applyShaderFrame(0.18f);
            if (!ValueAnimator.areAnimatorsEnabled()) {
                stopAnimator();
                target.invalidate();
                return;
            }
            // The old animator is cancelled before it is replaced, so only one sweep runs per
            // view.
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(TEXT_SWEEP_PERIOD_MS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(anim -> {
                // The animator stops itself once the glow is inactive or the view has left the
                // window.
                if (!active || !target.isAttachedToWindow()) {
                    stopAnimator();
                    return;
                }
                progress = (float) anim.getAnimatedValue();
                applyShaderFrame(progress);
                target.invalidate();
            });
            animator.start();
        }

        /**
         * Deactivates the glow, unregisters both listeners and clears the shader and shadow, so
         * the view is left without any glow.
         */
        void release() {
            active = false;
            stopAnimator();
            target.removeOnAttachStateChangeListener(this);
            target.removeOnLayoutChangeListener(this);
            TextPaint paint = target.getPaint();
            if (paint != null && paint.getShader() != null) {
                paint.setShader(null);
            }
            target.setShadowLayer(0f, 0f, 0f, 0);
            target.invalidate();
        }

        @Override
        public void onViewAttachedToWindow(android.view.View v) {
            if (active) {
                applyShaderFrame(progress);
                if (animator != null && !animator.isRunning() && ValueAnimator.areAnimatorsEnabled()) {
                    animator.start();
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(android.view.View v) {
            // Detaching ends the glow for good; the next bind on this view creates a fresh
            // controller.
            activeTextControllers.remove(target);
            release();
        }

        @Override
        public void onLayoutChange(android.view.View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only width changes matter, because the shader spans the text width; changes in
            // height or position are ignored.
            if (active && (right - left) != (oldRight - oldLeft)) {
                fallbackGradient = null;
                applyShaderFrame(progress);
            }
        }

        private void stopAnimator() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        /**
         * Maps the fraction frac, from 0 to 1, to shader uniforms; for example, frac 0.5 gives
         * phase 0.225 and sheen position 0.5, and the sheen runs from -0.32 to 1.32 over one
         * cycle.
         */
        private void applyShaderFrame(float frac) {
            if (!active) {
                return;
            }
            TextPaint paint = target.getPaint();
            if (paint == null) {
                return;
            }
            Layout layout = target.getLayout();
            // The origin is the first line's left edge, so the effect starts where the text starts
            // rather than at the view edge.
            float originX = layout != null && layout.getLineCount() > 0 ? layout.getLineLeft(0) : 0f;
            float textWidth = measureSpanWidth(paint, layout);
            if (agslShader != null) {
                agslShader.setFloatUniform("uOriginX", originX);
                agslShader.setFloatUniform("uWidth", textWidth);
                agslShader.setFloatUniform("uPhase", frac * 0.45f);
                agslShader.setFloatUniform("uSheenPos", -0.32f + frac * 1.64f);
                agslShader.setFloatUniform("uStyle", GlowStyle.paletteBlend());
                agslShader.setFloatUniform("uDark", 1f);
                paint.setShader(agslShader);
                return;
            }
            if (fallbackGradient == null) {
                // The first and last colour stops are equal in both palettes, so repeated tiles
                // join without a colour jump.
                int[] colors = xiaoAi
                        ? new int[]{0xFFFFB06E, 0xFFFF6CA8, 0xFFFFF8F2, 0xFFC89BFF, 0xFF72C2FF, 0xFFFFB06E}
                        : new int[]{0xFF7CEBFF, 0xFF8CC4FF, 0xFFF4FAFF, 0xFFCDB4FF, 0xFF7CEBFF};
                fallbackGradient = new LinearGradient(0f, 0f, Math.max(1f, textWidth), 0f, colors,
                        null, Shader.TileMode.REPEAT);
            }
            // Shifts the gradient by frac times the text width; for example, width 200, origin 10
            // and frac 0.25 give an offset of 60, and REPEAT makes one cycle move exactly one
            // tile.
            fallbackMatrix.setTranslate(originX + textWidth * frac, 0f);
            fallbackGradient.setLocalMatrix(fallbackMatrix);
            paint.setShader(fallbackGradient);
        }

        /**
         * Picks the first width above 12 dp, trying the first line, then the measured full text,
         * then the view's inner width, and finally 80 dp. With density 3 the threshold is 36 px
         * and the last fallback is 240 px.
         */
        private float measureSpanWidth(TextPaint paint, Layout layout) {
            if (layout != null && layout.getLineCount() > 0) {
                float width = layout.getLineWidth(0);
                if (width > density * 12f) {
                    return width;
                }
            }
            CharSequence text = target.getText();
            if (text != null && text.length() > 0) {
                float width = paint.measureText(text, 0, text.length());
                if (width > density * 12f) {
                    return width;
                }
            }
            float viewWidth = target.getWidth() - target.getPaddingLeft() - target.getPaddingRight();
            // The outer max keeps the width at least 1, so the gradient length and the uniform are
            // never zero.
            return Math.max(viewWidth > density * 12f ? viewWidth : density * 80f, 1f);
        }
    }

    static void onReduceChanged(boolean on) {
        // A repeated state is ignored; each real change cancels the pending removal, shows the new
        // card and arms a fresh 6 s removal.
        if (lastAnnounced != null && lastAnnounced == on) {
            return;
        }
        lastAnnounced = on;
        mainHandler.removeCallbacks(safetyRemove);
        showCard(on);
        mainHandler.postDelayed(safetyRemove, SAFETY_REMOVE_DELAY_MS);
    }

    private static void showCard(boolean on) {
        // The state is already recorded at this point, so a skipped announcement is not retried
        // until the state flips.
        if (islandContent == null || islandDataClass == null || systemUiContext == null) {
            DiagnosticLog.w(TAG, "island content not ready, skip card");
            return;
        }
        try {
            boolean xiaoAi = GlowStyle.isXiaoAi();
            String highlight = on
                    ? GlowStyle.islandFallbackHighlightHex(xiaoAi)
                    : "#B4BAC6";
            String title = on ? "\u51cf\u5c11\u5e72\u6270\u5df2\u5f00\u542f" : "\u51cf\u5c11\u5e72\u6270\u5df2\u5173\u95ed";

            Bundle pics = new Bundle();
            pics.putParcelable(PIC_KEY, islandIcon(on));

            Bundle extras = new Bundle();
            extras.putBundle("miui.focus.pics", pics);
            extras.putInt("miui.user.id", currentUserId());
            if (on) {
                extras.putString(EXTRA_BIG_ISLAND_EFFECT, "localai_reduce_glow");
                extras.putBoolean(EXTRA_LOCAL_ACTIVE, true);
                // The flags are set here as well as by the glow hook, so the shader hook picks the
                // right palette from the first frame.
                ourBigIslandGlowActive = true;
                ourBigIslandGlowXiaoAi = xiaoAi;
            } else {
                ourBigIslandGlowActive = false;
            }

            // Built by string concatenation: the island timeout, the highlight colour, a left
            // image that refers to PIC_KEY in the pics bundle, and the title text.
            String tickerData = "{\"islandTimeout\":" + SHOW_MS
                    + ",\"highlightColor\":\"" + highlight
                    + "\",\"bigIslandArea\":{\"imageTextInfoLeft\":{\"type\":1,"
                    + "\"picInfo\":{\"pic\":\"" + PIC_KEY + "\",\"type\":4}},"
                    + "\"textInfo\":{\"title\":\"" + title + "\",\"showHighlightColor\":true,\"turnAnim\":false}}}";

            // Setters are looked up by exact parameter types, including boxed Integer, so a
            // signature mismatch throws and is logged below.
            Object dynamicIslandData = islandDataClass.getDeclaredConstructor().newInstance();
            ModuleMain.findMethod(islandDataClass, "setKey", String.class).invoke(dynamicIslandData, CARD_KEY);
            ModuleMain.findMethod(islandDataClass, "setTickerData", String.class).invoke(dynamicIslandData, tickerData);
            ModuleMain.findMethod(islandDataClass, "setProperties", Integer.class).invoke(dynamicIslandData, 0);
            ModuleMain.findMethod(islandDataClass, "setPriority", Integer.class).invoke(dynamicIslandData, 1);
            ModuleMain.findMethod(islandDataClass, "setExtras", Bundle.class).invoke(dynamicIslandData, extras);

            // Any earlier card with this key is removed first, so only one card is ever shown.
            removeCard();
            islandContent.getClass()
                    .getMethod("addDynamicIslandView", islandDataClass, boolean.class)
                    .invoke(islandContent, dynamicIslandData, false);
            DiagnosticLog.i(TAG, "island card shown: " + title + " (glow=" + (on ? GlowStyle.currentKey() : "off") + ")");
        } catch (Throwable t) {
            DiagnosticLog.e(TAG, "showCard failed", t);
        }
    }

    private static void removeCard() {
        if (islandContent == null) {
            return;
        }
        try {
            islandContent.getClass()
                    .getMethod("removeDynamicIslandView", String.class)
                    .invoke(islandContent, CARD_KEY);
        } catch (Throwable t) {
            DiagnosticLog.w(TAG, "removeCard failed", t);
        }
    }

    private static Icon islandIcon(boolean on) {
        // The icon is built with the captured SystemUI context, which showCard has already
        // checked.
        return ReduceInterruptions.createIslandIcon(systemUiContext, on);
    }

    /**
     * Calls the hidden ActivityManager.getCurrentUser by reflection and returns user 0 if that
     * fails for any reason.
     */
    private static int currentUserId() {
        try {
            Method m = ActivityManager.class.getDeclaredMethod("getCurrentUser");
            m.setAccessible(true);
            return (Integer) m.invoke(null);
        } catch (Throwable t) {
            return 0;
        }
    }

}
