/*
 * Hooks receiver and content-observer registration to notice when code from a loader defining
 * com.os4.musiccover.Main is active, and to drive its zen-mode observer. A receiver registered by
 * such code for screen-off alone is kept in a static field that isModuleLoaded reads. Registering
 * or removing that receiver posts SystemUiPrioritySection.requestListInvalidation to the main
 * looper. When such code observes the zen_mode setting, bind hooks that observer's onChange and
 * Settings.Global.getInt. While SystemUiReduceInterruptions.lockPillShowing() holds, the first
 * zen_mode read on that resolver inside onChange returns 0.
 */
package io.github.fensavo.hyperdigest;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;

final class HyperMusicCoverDate {
    private static final String ZEN_MODE = "zen_mode";
    private static final Uri ZEN = Settings.Global.getUriFor(ZEN_MODE);
    /**
     * Static so isModuleLoaded can answer without an instance; volatile because the hooks run on
     * whichever thread registers.
     */
    private static volatile BroadcastReceiver islandScreenReceiver;
    /**
     * Set only while a qualifying onChange runs on the current thread, so the getInt override
     * cannot touch reads from other threads.
     */
    private final ThreadLocal<ContentResolver> dateRead = new ThreadLocal<>();
    private volatile ContentObserver dateObserver;
    private XposedInterface.HookHandle onChangeHook;
    private XposedInterface.HookHandle readHook;

    HyperMusicCoverDate(ModuleMain module) throws ReflectiveOperationException {
        var register = ContextWrapper.class.getMethod(
                "registerReceiver", BroadcastReceiver.class, IntentFilter.class);
        var unregister = ContextWrapper.class.getMethod(
                "unregisterReceiver", BroadcastReceiver.class);
        var main = new Handler(Looper.getMainLooper());

        module.hook(register).intercept(chain -> {
            var result = chain.proceed();
            // Checked after the real call; only a filter with exactly one action, SCREEN_OFF,
            // qualifies, and re-registering the known receiver is skipped so invalidation is not
            // posted twice.
            if (chain.getArg(1) instanceof IntentFilter filter
                    && filter.countActions() == 1
                    && filter.hasAction(Intent.ACTION_SCREEN_OFF)
                    && chain.getArg(0) instanceof BroadcastReceiver receiver
                    && receiver != islandScreenReceiver && isMusicCoverObject(receiver)) {
                // Remember Music Cover's screen-off receiver as the sign that the module is loaded.
                islandScreenReceiver = receiver;
                main.post(SystemUiPrioritySection::requestListInvalidation);
            }
            return result;
        });

        module.hook(unregister).intercept(chain -> {
            var result = chain.proceed();
            if (islandScreenReceiver != null && chain.getArg(0) == islandScreenReceiver) {
                // The receiver is gone; drop the stale state.
                islandScreenReceiver = null;
                main.post(SystemUiPrioritySection::requestListInvalidation);
            }
            return result;
        });

        // Track Music Cover's zen mode observer so its date can be refreshed while the lock pill shows.
        var registerObserver = ContentResolver.class.getMethod("registerContentObserver",
                Uri.class, boolean.class, ContentObserver.class);
        var unregisterObserver = ContentResolver.class.getMethod(
                "unregisterContentObserver", ContentObserver.class);

        module.hook(unregisterObserver).intercept(chain -> {
            var result = chain.proceed();
            // unbind is synchronized and re-checks against dateObserver, so an observer replaced
            // meanwhile is left alone.
            if (dateObserver != null && chain.getArg(0) == dateObserver) {
                unbind((ContentObserver) chain.getArg(0));
            }
            return result;
        });

        module.hook(registerObserver).intercept(chain -> {
            var result = chain.proceed();
            // Only observers on the zen_mode URI whose class comes from the matching loader are
            // bound; the resolver the call ran on is kept for the getInt check.
            if (ZEN.equals(chain.getArg(0))
                    && chain.getArg(2) instanceof ContentObserver observer
                    && isMusicCoverObject(observer)) {
                bind(module, (ContentResolver) chain.getThisObject(), observer);
            }
            return result;
        });
    }

    static boolean isModuleLoaded() {
        return islandScreenReceiver != null;
    }

    /**
     * True only when the candidate's loader resolves com.os4.musiccover.Main and defined that
     * class itself rather than a parent; bootstrap-loaded classes give false.
     */
    private static boolean isMusicCoverObject(Object candidate) {
        var loader = candidate.getClass().getClassLoader();
        if (loader == null) return false;
        try {
            return Class.forName("com.os4.musiccover.Main", false, loader).getClassLoader() == loader;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }
    private synchronized void bind(ModuleMain module, ContentResolver resolver, ContentObserver observer) {
        // Binding the same observer again does nothing; a different observer replaces the old
        // binding through unbind.
        if (observer == dateObserver) return;
        try {
            var onChange = observer.getClass().getDeclaredMethod("onChange", boolean.class);
            var getInt = Settings.Global.class.getMethod(
                    "getInt", ContentResolver.class, String.class, int.class);
            // Old hooks are removed before new ones are installed, so at most one pair is live.
            unbind(dateObserver);
            readHook = module.hook(getInt).intercept(chain -> {
                // Report zen mode as off for the one read made inside the observer's onChange.
                if (ZEN_MODE.equals(chain.getArg(1))
                        && chain.getArg(0) == dateRead.get() && chain.getArg(0) != null) {
                    dateRead.remove();
                    return 0;
                }
                return chain.proceed();
            });
            onChangeHook = module.hook(onChange).intercept(chain -> {
                // The hook sits on the class's declared method, so other instances of that class
                // also reach it and must pass through unchanged.
                if (chain.getThisObject() == dateObserver
                        && SystemUiReduceInterruptions.lockPillShowing()) {
                    dateRead.set(resolver);
                    try {
                        return chain.proceed();
                    } finally {
                        // Cleared even if onChange throws or never reads zen_mode, so a later read
                        // on this thread is not altered.
                        dateRead.remove();
                    }
                }
                return chain.proceed();
            });
            // Set only after both hooks exist, so onChange is not altered until binding is
            // complete; refresh then runs the observer once immediately.
            dateObserver = observer;
            refresh();
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Whichever binding is current is removed: the old one if failure came before the
            // hooks, otherwise (dateObserver then null) any hook already installed.
            unbind(dateObserver);
            DiagnosticLog.w("LocalAiNotif",
                    "Could not synchronize HyperMusicCover's keyguard date", error);
        }
    }

    private synchronized void unbind(ContentObserver observer) {
        // Only the bound observer, or null when none is bound, passes; stale observers are
        // ignored.
        if (observer != dateObserver) return;
        dateObserver = null;
        if (onChangeHook != null) onChangeHook.unhook();
        if (readHook != null) readHook.unhook();
        onChangeHook = null;
        readHook = null;
    }

    void refresh() {
        var observer = dateObserver;
        // Reads the field once so a concurrent unbind cannot null it between check and call;
        // dispatching with the zen URI runs onChange as if the setting changed.
        if (observer != null) observer.dispatchChange(false, ZEN);
    }
}
