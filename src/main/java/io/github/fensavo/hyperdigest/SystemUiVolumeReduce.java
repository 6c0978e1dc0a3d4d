/*
 * Reduce Interruptions shortcut in the SystemUI volume panel. After the panel builds its dialog, a
 * labelled button is added to the dialog view; a tap asks system_server (REDUCE_REQUEST_MODE) to
 * turn the mode off, or on for SHORTCUT_MINUTES. Visibility follows the reduce_volume_shortcut
 * setting, and the label follows the state that SystemUiReduceInterruptions receives. When the mode
 * ends and the notice is not suppressed, a short toast says so.
 */
package io.github.fensavo.hyperdigest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

/** Volume panel shortcut for Reduce Interruptions. */
final class SystemUiVolumeReduce {
    private static final String TAG = "LocalAi.VolumeReduce";
    /** Length of a reduce session started from the shortcut. */
    static final int SHORTCUT_MINUTES = 60;

    /**
     * Every view update in render is posted through this main-thread handler, so the setters that
     * change state can be called from any thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so the button shows until setShortcutVisible reports the setting.
     */
    private static volatile boolean shortcutVisible = true;
    /**
     * The volatile fields are written by the setters and read both by the posted render task and
     * by requestToggle.
     */
    private static volatile boolean active;
    private static volatile long deadline;
    /**
     * A weak reference, so a discarded dialog view can still be collected; render and
     * applyReduceState skip the view work once it has been cleared.
     */
    private static WeakReference<TextView> button = new WeakReference<>(null);

    private SystemUiVolumeReduce() {
    }

    static void install(ModuleMain module, ClassLoader loader, Consumer<Context> ensureInitialized) {
        try {
            Class<?> dialog = loader.loadClass("com.android.systemui.volume.VolumeDialogImpl");
            Method initDialog = ModuleMain.findMethod(dialog, "initDialog", int.class);
            Field dialogView = ModuleMain.findField(dialog, "mDialogView");
            // If either hook target cannot be found, nothing is hooked and a warning is logged.
            if (initDialog == null || dialogView == null) {
                DiagnosticLog.xposed(module, Log.WARN, TAG,
                        "Volume dialog hook target not found", null);
                return;
            }
            module.hook(initDialog).intercept(chain -> {
                // The original initDialog runs first, so mDialogView holds the built dialog before
                // the button is added; any failure while adding it is logged and the original
                // result is still returned.
                Object result = chain.proceed();
                try {
                    // The pattern match skips a null view or one that is not a ViewGroup.
                    if (dialogView.get(chain.getThisObject()) instanceof ViewGroup view) {
                        // Initialisation runs with the dialog's context before attach builds any
                        // views.
                        ensureInitialized.accept(view.getContext());
                        attach(view);
                    }
                } catch (Throwable t) {
                    DiagnosticLog.w(TAG, "Could not add the volume shortcut", t);
                }
                return result;
            });
        } catch (Throwable t) {
            DiagnosticLog.xposed(module, Log.WARN, TAG, "Could not hook the volume panel", t);
        }
    }

    /**
     * Each initDialog call adds a new button, and the reference then points at the newest one.
     */
    private static void attach(ViewGroup dialogView) {
        Context context = dialogView.getContext();
        TextView shortcut = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(10 * density);
        shortcut.setPadding(pad, pad / 2, pad, pad / 2);
        shortcut.setOnClickListener(v -> requestToggle(v.getContext()));
        dialogView.addView(shortcut, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button = new WeakReference<>(shortcut);
        render();
    }

    /**
     * The requested mode is chosen from the last known state: while active it asks for MODE_OFF,
     * otherwise for MODE_REDUCE with a 60-minute duration. The intent goes only to receivers
     * registered at runtime in the android package.
     */
    private static void requestToggle(Context context) {
        Intent request = new Intent(ReduceInterruptions.ACTION_REQUEST_MODE)
                .setPackage("android")
                .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                .putExtra(ReduceInterruptions.EXTRA_MODE,
                        active ? ReduceInterruptions.MODE_OFF : ReduceInterruptions.MODE_REDUCE);
        if (!active) {
            request.putExtra(ReduceInterruptions.EXTRA_DURATION_MINUTES, SHORTCUT_MINUTES);
        }
        context.sendBroadcast(request);
    }

    static void setShortcutVisible(boolean visible) {
        shortcutVisible = visible;
        render();
    }

    static void applyReduceState(boolean reduceActive, long reduceDeadline,
                                 boolean suppressDndExit) {
        // ended is true only on an active-to-inactive transition, so repeated inactive updates
        // raise no toast.
        boolean ended = active && !reduceActive;
        active = reduceActive;
        deadline = reduceDeadline;
        TextView shortcut = button.get();
        // The toast needs a button that is currently shown, as well as no suppression.
        if (ended && !suppressDndExit && shortcut != null && shortcut.isShown()) {
            Toast.makeText(shortcut.getContext(), "减少干扰已关闭", Toast.LENGTH_SHORT).show();
        }
        render();
    }

    /** Label for the current state, for example "减少干扰 · 剩余 25 分钟". */
    static String label(boolean reduceActive, long reduceDeadline, long nowMillis) {
        if (!reduceActive) {
            return "减少干扰";
        }
        // A deadline of zero or less means the mode has no end time.
        if (reduceDeadline <= 0) {
            return "减少干扰 · 已开启";
        }
        // Rounds up to whole minutes with a floor of one. For example, 90,000 ms left gives
        // 149,999 / 60,000 = 2 minutes; a deadline 5,000 ms in the past gives 54,999 / 60,000 = 0,
        // which is raised to 1.
        long minutes = Math.max(1, (reduceDeadline - nowMillis + 59_999) / 60_000);
        return "减少干扰 · 剩余 " + minutes + " 分钟";
    }

    private static void render() {
        TextView shortcut = button.get();
        if (shortcut == null) {
            return;
        }
        MAIN.post(() -> {
            shortcut.setVisibility(shortcutVisible ? View.VISIBLE : View.GONE);
            // The label uses the clock at the moment the posted task runs.
            shortcut.setText(label(active, deadline, System.currentTimeMillis()));
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(100f);
            // Solid blue while the mode is active, translucent white otherwise.
            background.setColor(active ? 0xFF3D8BFF : 0x33FFFFFF);
            shortcut.setBackground(background);
            shortcut.setTextColor(Color.WHITE);
        });
    }
}
