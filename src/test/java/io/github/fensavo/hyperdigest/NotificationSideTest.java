package io.github.fensavo.hyperdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService;
import android.service.notification.NotificationStats;
import android.service.notification.StatusBarNotification;

import com.android.server.notification.ManagedServices;
import com.android.server.notification.NotificationManagerService;
import com.android.server.notification.NotificationRecord;

import io.github.libxposed.api.XposedModule;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * ModuleMain's system_server side on the real NotificationManagerService class: the test posts and
 * cancels records as the service does and lets the module's hooks act on them. Its shadows are
 * listed in robolectric.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSideTest {
    /** The listeners need a booted system to tell bound listeners; here they keep what they hear. */
    @Implements(className = "com.android.server.notification.NotificationManagerService$NotificationListeners",
            isInAndroidSdk = false)
    public static class ShadowNotificationListeners {
        static final List<NotificationRecord> told = new CopyOnWriteArrayList<>();

        @Implementation
        protected void notifyPostedLocked(NotificationRecord r, NotificationRecord old) {
            told.add(r);
        }

        @Implementation
        protected void notifyRemovedLocked(NotificationRecord r, int reason, NotificationStats stats) {
        }
    }

    /** A record's own setup reads the system's package service; here it holds the notification. */
    @Implements(value = NotificationRecord.class, isInAndroidSdk = false)
    public static class ShadowNotificationRecord {
        @RealObject
        private NotificationRecord record;

        @Implementation
        protected void __constructor__(Context context, StatusBarNotification sbn, NotificationChannel channel) {
            ReflectionHelpers.setField(record, "sbn", sbn);
            ReflectionHelpers.setField(record, "mChannel", channel);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final XposedModule module = ModuleMainTest.loadModule();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private NotificationManagerService service;
    private Object listeners;
    private Object lock;
    private Map<String, NotificationRecord> records;

    @Before
    public void bootTheService() throws Throwable {
        ShadowProcess.setUid(Process.SYSTEM_UID);
        InferenceProviderTest.installModel(app);
        // The provider as registered, with each request kept as "method extras".
        ContentProvider provider = Robolectric.setupContentProvider(InferenceProvider.class);
        ShadowContentResolver.registerProviderInternal(Config.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                requests.add(method + " " + extras);
                return provider.call(method, arg, extras);
            }
        });
        // The rest of the real boot needs the whole system.
        service = new NotificationManagerService(app) {
            @Override
            public void onBootPhase(int phase) {
            }
        };
        lock = ReflectionHelpers.getField(service, "mNotificationLock");
        listeners = service.new NotificationListeners(app, lock, new ManagedServices.UserProfiles(), null);
        ReflectionHelpers.setField(service, "mListeners", listeners);
        records = ReflectionHelpers.getField(service, "mNotificationsByKey");
    }

    private void boot(Bundle settings) throws Throwable {
        assertEquals("0", app.getContentResolver().call(HyperSettingsUi.PROVIDER, "set_config", null,
                settings).getString("status"));
        ModuleMainTest.load(module, "system", getClass().getClassLoader());
        module.call(NotificationManagerService.class.getMethod("onBootPhase", int.class), service, 1000);
        await(() -> requests.stream().anyMatch(r -> r.startsWith("get_config")));
    }

    private NotificationRecord post(String pkg, String tag, int id, Notification n) throws Throwable {
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, tag, Process.myUid(), 0, n,
                UserHandle.SYSTEM, null, System.currentTimeMillis());
        NotificationRecord record = new NotificationRecord(app, sbn,
                new NotificationChannel(n.getChannelId(), "c", NotificationManager.IMPORTANCE_DEFAULT));
        synchronized (lock) {
            records.put(sbn.getKey(), record);
            module.call(ModuleMain.findMethod(listeners.getClass(), "notifyPostedLocked",
                    NotificationRecord.class, NotificationRecord.class), listeners, record, null);
        }
        return record;
    }

    private NotificationRecord post(String tag, String title, String text) throws Throwable {
        return post("com.example.chat", tag, 1, new Notification.Builder(app, "chat")
                .setContentTitle(title).setContentText(text).setGroup("g").build());
    }

    private void cancel(NotificationRecord record) throws Throwable {
        synchronized (lock) {
            records.remove(record.getKey());
            module.call(ModuleMain.findMethod(listeners.getClass(), "notifyRemovedLocked",
                    NotificationRecord.class, int.class, NotificationStats.class), listeners, record,
                    NotificationListenerService.REASON_APP_CANCEL, null);
        }
    }

    private static Bundle extras(NotificationRecord record) {
        StatusBarNotification sbn = ReflectionHelpers.callInstanceMethod(record, "getSbn");
        return sbn.getNotification().extras;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void summaryTestIsWrittenIntoTheTestNotification() throws Throwable {
        Bundle settings = new Bundle();
        settings.putBoolean("classify_enabled", false);
        boot(settings);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity api = Robolectric.buildActivity(ApiSettingsActivity.class).setup().get();
        SettingsScreensTest.row(api.findViewById(android.R.id.content), "发送测试通知").performClick();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        await(() -> manager.getActiveNotifications().length > 0);
        StatusBarNotification posted = manager.getActiveNotifications()[0];
        String body = posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        NotificationRecord record = post(SummaryProbeState.PACKAGE, posted.getTag(), posted.getId(),
                posted.getNotification());

        await(() -> "测试成功，摘要已写回通知".equals(ShadowToast.getTextOfLatestToast()));
        Bundle extras = extras(record);
        assertTrue(extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("✨"));
        assertEquals(body, extras.getCharSequence(GroupSummaryData.ORIGINAL_TEXT).toString());
        assertEquals(2, ShadowNotificationListeners.told.stream().filter(r -> r == record).count());
        // Boot reported the installed module's version.
        await(() -> requests.stream().anyMatch(r -> r.startsWith("report_hook_active")));
        assertEquals(55, app.getContentResolver().call(HyperSettingsUi.PROVIDER, "get_config", null, null)
                .getInt("system_hook_version_code"));
    }

    @Test
    public void promotionsAreMarkedOnlyWithTheNoiseFilterOn() throws Throwable {
        Bundle settings = new Bundle();
        settings.putBoolean("promotion_filter", false);
        boot(settings);
        NotificationRecord ad = post("ad", "Shop", "Weekend sale, grab a coupon now");
        NotificationRecord code = post("code", "Bank", "Your verification code is 482913");
        await(() -> extras(code).getBoolean(PriorityNotification.EXTRA_MARK));
        assertFalse(extras(ad).getBoolean(PromotionNotification.EXTRA_MARK));
    }

    @Test
    public void cancelledNotificationsLeaveTheBatchAndRequestsNameTheApp() throws Throwable {
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        Bundle settings = new Bundle();
        settings.putInt("notification_threshold", 3);
        settings.putBoolean("classify_enabled", false);
        boot(settings);
        post("com.example.chat", null, 0, new Notification.Builder(app, "chat")
                .setGroup("g").setGroupSummary(true).build());
        post("a", "Alice", "Alpha report is ready for review today");
        cancel(post("b", "Bob", "Bravo lunch moved to the second floor"));
        post("c", "Carol", "Charlie flight lands at nine tonight");
        post("d", "Dave", "Delta invoice was paid this morning");
        await(() -> requests.stream().anyMatch(r -> r.startsWith("summarize_group")));
        String request = requests.stream().filter(r -> r.startsWith("summarize_group")).findFirst().get();
        assertTrue(request, request.contains("Alpha") && request.contains("Delta") && !request.contains("Bravo"));
        assertTrue(request, request.contains("appLabel=Chat"));
    }
}
