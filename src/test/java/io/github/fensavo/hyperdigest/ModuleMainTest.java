package io.github.fensavo.hyperdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.settings.NotificationStatusBarSettings;
import com.android.systemui.volume.VolumeDialogImpl;
import com.xiaomi.taiyi.plugin.api.AIPlugin;
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse;

import io.github.libxposed.api.XposedModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Loads the module as the framework does and checks each process's hooks. */
@RunWith(RobolectricTestRunner.class)
public class ModuleMainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final XposedModule module = loadModule();

    /** Creates the class named in META-INF/xposed/java_init.list. */
    static XposedModule loadModule() {
        try (InputStream in = ModuleMainTest.class.getResourceAsStream("/META-INF/xposed/java_init.list")) {
            String name = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return (XposedModule) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static XposedModule.PackageLoadedParam param(String packageName) {
        return param(packageName, ModuleMainTest.class.getClassLoader());
    }

    static XposedModule.PackageLoadedParam param(String packageName, ClassLoader loader) {
        return new XposedModule.PackageLoadedParam() {
            @Override public String getPackageName() { return packageName; }
            @Override public ApplicationInfo getApplicationInfo() { return new ApplicationInfo(); }
            @Override public ClassLoader getClassLoader() { return loader; }
            @Override public boolean isFirstPackage() { return true; }
        };
    }

    /** As the framework does for a scope.list entry: "system" is system_server. */
    static void load(XposedModule module, String process, ClassLoader loader) {
        if (process.equals("system")) {
            module.onSystemServerLoaded(() -> loader);
        } else {
            module.onPackageLoaded(param(process, loader));
        }
    }

    @Test
    public void systemUiVolumeShortcutRequestsReduceForAnHour() throws Throwable {
        module.onPackageLoaded(param("com.android.systemui"));
        Method initDialog = VolumeDialogImpl.class.getDeclaredMethod("initDialog", int.class);
        assertTrue(module.hookedExecutables().contains(initDialog));
        // Parts whose SystemUI classes are absent report it and leave the rest running.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(
                log -> log.msg.startsWith("Failed to hook priority section")));

        VolumeDialogImpl dialog = new VolumeDialogImpl();
        dialog.mDialogView = new FrameLayout(app);
        module.call(initDialog, dialog, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView shortcut = (TextView) dialog.mDialogView.getChildAt(0);
        assertEquals("减少干扰", shortcut.getText().toString());
        shortcut.performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent request = sent.get(sent.size() - 1);
        assertEquals(ReduceInterruptions.ACTION_REQUEST_MODE, request.getAction());
        assertEquals(ReduceInterruptions.MODE_REDUCE, request.getIntExtra(ReduceInterruptions.EXTRA_MODE, -1));
        assertEquals(60, request.getIntExtra(ReduceInterruptions.EXTRA_DURATION_MINUTES, -1));
    }

    @Test
    public void settingsHooksTheNotificationScreen() throws Exception {
        module.onPackageLoaded(param("com.android.settings"));
        assertTrue(module.hookedExecutables().containsAll(List.of(
                NotificationStatusBarSettings.class.getDeclaredMethod("onCreate", Bundle.class),
                NotificationStatusBarSettings.class.getDeclaredMethod("onResume"))));
    }

    @Test
    public void aiServiceHooksTheCreationPluginInItsProcess() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "dijun");
        ShadowApplication.setProcessName(F1CreationClient.PROCESS);
        module.onPackageLoaded(param("com.xiaomi.aiservice"));
        assertTrue(module.hookedExecutables().contains(
                AIPlugin.class.getDeclaredMethod("process", AIRequest.class, AIResponse.class)));
    }

    @Test
    public void systemServerWaitsForBootOfTheNotificationService() throws Exception {
        load(module, "system", ModuleMainTest.class.getClassLoader());
        // android-all holds the service class, so the real one is hooked here.
        assertTrue(module.hookedExecutables().contains(Class.forName(
                "com.android.server.notification.NotificationManagerService")
                .getDeclaredMethod("onBootPhase", int.class)));
    }
}
