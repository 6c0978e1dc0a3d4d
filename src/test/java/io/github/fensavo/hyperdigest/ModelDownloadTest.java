/*
 * Tests model download and import through ModelDownloadManager and the model page reached from
 * MainActivity. serve() runs a local HttpServer as the download site, points ModelCatalog's base
 * URL at it, and makes the device look online with free space. tearDown stops the server and
 * clears the URL. Work finishes off the test thread, so awaitIdle and await poll every 20 ms while
 * draining the main Looper, and the assertions come after them. freshManager resets the process
 * singleton so that each test starts with a new manager for its own application.
 */
package io.github.fensavo.hyperdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created per test instance, after freshManager clears the singleton, so this field holds the
     * instance getInstance hands out for the rest of the test.
     */
    private final ModelDownloadManager manager = freshManager(context);
    private HttpServer server;

    /** The manager is a process singleton; each test's application gets its own. */
    static ModelDownloadManager freshManager(Context context) {
        // Clearing sInstance means the next getInstance call is not handed the previous test's
        // manager, which would be bound to an earlier application.
        ReflectionHelpers.setStaticField(ModelDownloadManager.class, "sInstance", null);
        return ModelDownloadManager.getInstance(context);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // Clears the base URL so that each test's serve() sets its own port.
        System.clearProperty(ModelCatalog.BASE_URL_PROPERTY);
    }

    /** Waits until the manager is idle again (download or import finished). */
    private void awaitIdle(String modelId) throws InterruptedException {
        // Polls for up to 500 × 20 ms = 10 s and returns silently on timeout, so the caller's next
        // assertion reports the failure. Idling the main Looper lets posted callbacks and toasts
        // run between checks. Both an import and a download for the id must be finished.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ModelDownloadManager.Snapshot snap = manager.getSnapshot(modelId);
            if (!manager.isImporting() && !snap.isActive()) return;
        }
    }

    /** Puts the download site on this machine. */
    private void serve(HttpHandler site) throws IOException {
        // Port 0 picks a free port, which then becomes part of the base URL that ModelCatalog
        // reads from the system property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", site);
        server.start();
        System.setProperty(ModelCatalog.BASE_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort());

        // The device is online (its active network reaches the internet) and has room.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities carry INTERNET but no transport, so the network counts as online but
        // not as Wi-Fi; the first test relies on that.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // Registers the files folder with 1 << 20 = 1,048,576 blocks as total, free and available,
        // so a free-space check before downloading sees room.
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    @Test
    public void downloadFromTheSiteInstallsTheModel() throws Exception {
        ModelCatalog.ModelSpec spec = ModelCatalog.RECOMMENDED;
        // config.json and llm.mnn make a valid install. README.md is served as well, so the test
        // can check that it does not end up on disk.
        Map<String, byte[]> files = Map.of(
                "config.json", "{\"llm_model\":\"llm.mnn\"}".getBytes(StandardCharsets.UTF_8),
                "llm.mnn", new byte[4096],
                "README.md", "docs".getBytes(StandardCharsets.UTF_8));
        serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            // The tree listing request gets a JSON array of {type, path, size} entries built from
            // the map; every other path is read as a file request under /<repo>/resolve/main/.
            if (path.equals("/api/models/" + spec.huggingFaceRepo + "/tree/main")) {
                StringBuilder json = new StringBuilder("[");
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    if (json.length() > 1) json.append(',');
                    json.append("{\"type\":\"file\",\"path\":\"").append(file.getKey())
                            .append("\",\"size\":").append(file.getValue().length).append('}');
                }
                body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
            } else {
                // A name that is not in the map gives null, so the handler answers 404 with length
                // -1, meaning no body.
                body = files.get(path.substring(("/" + spec.huggingFaceRepo + "/resolve/main/").length()));
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        Activity page = openModelPage();
        View content = page.findViewById(android.R.id.content);
        // Wi-Fi-only is on by default and the network is not Wi-Fi: nothing starts.
        SettingsScreensTest.row(content, spec.displayName).performClick();
        assertEquals("未连接 Wi-Fi，已开启仅在 Wi-Fi 下下载", ShadowToast.getTextOfLatestToast());
        assertEquals(ModelDownloadManager.State.IDLE, manager.getSnapshot(spec.id).state);
        // The change is checked through the provider's get_config and polled, because it need not
        // be visible right away.
        SettingsScreensTest.row(content, "仅在 Wi-Fi 下下载").performClick();
        await(() -> !config().getBoolean(Config.KEY_WIFI_ONLY_DOWNLOAD));
        // The source choice opens a dialog, so the option is searched for in that dialog's view
        // tree and not in the page.
        SettingsScreensTest.row(content, "下载源").performClick();
        SettingsScreensTest.row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Hugging Face")
                .performClick();
        await(() -> Config.DOWNLOAD_SOURCE_HUGGINGFACE.equals(config().getString("download_source")));
        SettingsScreensTest.row(content, spec.displayName).performClick();
        // With Wi-Fi-only off and the source set, the second click on the model row starts the
        // download. If the install check fails, the snapshot's errorMessage is shown as the
        // message.
        awaitIdle(spec.id);
        assertTrue(String.valueOf(manager.getSnapshot(spec.id).errorMessage),
                ModelCatalog.isInstalled(context, spec));
        // README.md was listed and served, yet it must be absent from the model folder.
        assertFalse(new File(ModelCatalog.modelDir(context, spec), "README.md").exists());
        // The page shows the manager's completion notice.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(spec.displayName));
    }

    @Test
    public void pauseWhileTheSiteHasNotAnsweredIsNoFailure() throws Exception {
        String modelId = ModelCatalog.RECOMMENDED.id;
        AtomicBoolean fileRequested = new AtomicBoolean();
        // The listing gives no sizes. The handler returns on file requests without sending
        // headers, so a file request stays waiting on an answer that never comes.
        byte[] listing = ("[{\"type\":\"file\",\"path\":\"config.json\"},"
                + "{\"type\":\"file\",\"path\":\"llm.mnn\"}]").getBytes(StandardCharsets.UTF_8);
        serve(exchange -> {
            if (exchange.getRequestURI().getPath().contains("/resolve/")) {
                fileRequested.set(true);
                return;
            }
            exchange.sendResponseHeaders(200, listing.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(listing);
            }
        });
        // Once a file request has arrived, the download is waiting on the site. A pause at that
        // point must end in PAUSED, not in a failure state.
        manager.startDownload(modelId, Config.DOWNLOAD_SOURCE_HUGGINGFACE);
        await(fileRequested::get);
        manager.pauseDownload(modelId);
        awaitIdle(modelId);
        assertEquals(ModelDownloadManager.State.PAUSED, manager.getSnapshot(modelId).state);
    }

    @Test
    public void serviceStopsOnlyUpToTheStartItHasHandled() {
        // stopTracking starts the service with an intent, which is taken from the application's
        // started-service queue and delivered with flags 0 and start id 7.
        ModelDownloadService.stopTracking(context);
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Service service = Robolectric.buildService(ModelDownloadService.class, stop)
                .create().startCommand(0, 7).get();
        // The system keeps the service for a start queued after this id.
        assertEquals(7, shadowOf(service).getStopSelfId());
    }

    private Bundle config() {
        // Reads get_config through the provider, so the assertions see what the provider reports
        // and not the raw preferences.
        return context.getContentResolver().call(HyperSettingsUi.PROVIDER, "get_config", null, null);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 250 × 20 ms = 5 s, then asserts once more, so a timeout fails here.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** MainActivity's model row opens the page. */
    private static Activity openModelPage() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreensTest.row(main.findViewById(android.R.id.content), "端侧模型").performClick();
        // The row only starts an intent. The test checks the intent's target and then builds
        // ModelDownloadActivity from that same intent, so its extras reach the page.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ModelDownloadActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(ModelDownloadActivity.class, opened).setup().get();
    }

    @Test
    public void importedFolderBecomesTheActiveModel() throws Exception {
        // A catalog model is installed first, so the page lists it next to the imported one; the
        // second half of the test makes it active again.
        InferenceProviderTest.installModel(context);
        File picked = new File(context.getCacheDir(), "my-qwen-local");
        picked.mkdirs();
        Files.write(new File(picked, "config.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // An empty JSON config and 16 zero bytes are enough here for the folder to be imported.
        Files.write(new File(picked, "llm.mnn").toPath(), new byte[16]);
        Activity page = openModelPage();
        View content = page.findViewById(android.R.id.content);
        SettingsScreensTest.row(content, "导入本地模型").performClick();
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The picker result is delivered as a file URI of the folder, and a row named after the
        // folder appears once the import ends.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> SettingsScreensTest.row(content, "my-qwen-local") != null);

        SettingsScreensTest.row(content, "my-qwen-local").performClick();
        SettingsScreensTest.row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "设为当前模型")
                .performClick();
        // The active path ends in the picked folder's name, so the copy is named after the source
        // folder.
        await(() -> config().getString("model_path").endsWith("/my-qwen-local"));
        assertTrue(config().getBoolean("model_ready"));
        // texts() is applied to that one row, so the in-use label must belong to this model and
        // not to another row.
        await(() -> AboutActivityTest.texts(SettingsScreensTest.row(content, "my-qwen-local")).contains("使用中"));

        // The installed catalog model can be made active again.
        String catalog = ModelCatalog.RECOMMENDED.displayName;
        SettingsScreensTest.row(content, catalog).performClick();
        SettingsScreensTest.row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "设为当前模型")
                .performClick();
        await(() -> config().getString("model_path").equals(
                ModelCatalog.modelDir(context, ModelCatalog.RECOMMENDED).getAbsolutePath()));
        assertTrue(config().getBoolean("model_ready"));
        await(() -> AboutActivityTest.texts(SettingsScreensTest.row(content, catalog)).contains("使用中"));
    }

    @Test
    public void deletingTheActiveModelUnloadsTheEngine() throws Exception {
        InferenceProviderTest.installModel(context);
        Bundle in = new Bundle();
        in.putStringArrayList("titles", new ArrayList<>(List.of("Alice")));
        in.putStringArrayList("messageList", new ArrayList<>(List.of("The team meeting moves to Friday")));
        // Summarize loads the engine, so engine_loaded is true before the delete.
        context.getContentResolver().call(HyperSettingsUi.PROVIDER, "summarize", null, in);
        assertTrue(config().getBoolean("engine_loaded"));
        Activity page = openModelPage();
        SettingsScreensTest.row(page.findViewById(android.R.id.content),
                ModelCatalog.RECOMMENDED.displayName).performClick();
        // Clicking the installed catalog model's row opens an alert, and its positive button
        // confirms the delete that the following checks wait for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !ModelCatalog.isInstalled(context, ModelCatalog.RECOMMENDED));
        assertFalse(config().getBoolean("engine_loaded"));
    }

    @Test
    public void importCopiesAModelFolderAndRefusesAnEmptyOne() throws Exception {
        File picked = new File(context.getCacheDir(), "my-model");
        // The model graph sits in a subfolder, so the import must copy nested files;
        // isModelDirValid on the copy checks the result.
        new File(picked, "graph").mkdirs();
        Files.write(new File(picked, "config.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(picked, "graph/llm.mnn").toPath(), new byte[16]);
        manager.importLocalModel(Uri.fromFile(picked));
        awaitIdle(ModelCatalog.RECOMMENDED.id);
        // Both imports are awaited under the catalog model's id because awaitIdle also waits on
        // isImporting; the notice is then taken with consumeLastCompletionNotice.
        assertEquals("已导入 my-model", manager.consumeLastCompletionNotice());
        assertTrue(ModelCatalog.isModelDirValid(new File(ModelCatalog.modelsRoot(context), "my-model")));

        File empty = new File(context.getCacheDir(), "empty");
        empty.mkdirs();
        manager.importLocalModel(Uri.fromFile(empty));
        awaitIdle(ModelCatalog.RECOMMENDED.id);
        assertEquals("导入失败：所选文件夹缺少有效的 config.json 或模型图文件",
                manager.consumeLastCompletionNotice());
        // A refused import must leave no folder under modelsRoot.
        assertFalse(new File(ModelCatalog.modelsRoot(context), "empty").exists());
    }
}
