/*
 * Lockscreen gesture that reveals the notifications hidden by Reduce Interruptions: a tap on the
 * notification stack while the keyguard hides reduce-muted notifications asks
 * SystemUiReduceInterruptions to reveal them. The stack keeps its own handling of every touch.
 */
package io.github.fensavo.hyperdigest;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Hooks the notification stack's touch handling for the lockscreen reveal tap. */
final class LockscreenRevealGesture {
    private static final long TAP_TIMEOUT_MS = 300L;
    private float downX;
    private float downY;
    private long downAt;

    LockscreenRevealGesture(ModuleMain module, ClassLoader classLoader)
            throws ReflectiveOperationException {
        Class<?> stack = Class.forName(
                "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout",
                false, classLoader);
        module.hook(stack.getDeclaredMethod("onTouchEvent", MotionEvent.class))
                .intercept(chain -> {
                    if (chain.getThisObject() instanceof View view
                            && chain.getArg(0) instanceof MotionEvent event) {
                        onTouch(view, event);
                    }
                    return chain.proceed();
                });
    }

    private void onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                downX = event.getX();
                downY = event.getY();
                downAt = event.getEventTime();
            }
            case MotionEvent.ACTION_UP -> {
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (event.getEventTime() - downAt <= TAP_TIMEOUT_MS
                        && Math.hypot(event.getX() - downX, event.getY() - downY) <= slop
                        && SystemUiReduceInterruptions.lockQuietHiddenActive()) {
                    SystemUiReduceInterruptions.requestLockReveal();
                }
            }
            default -> {
            }
        }
    }
}
