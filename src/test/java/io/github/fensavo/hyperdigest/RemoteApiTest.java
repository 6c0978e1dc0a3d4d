package io.github.fensavo.hyperdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import localserver.ChatCompletionsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteApiTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Bundle call(String method, Bundle extras) {
        return context.getContentResolver().call(HyperSettingsUi.PROVIDER, method, null, extras);
    }

    /** This machine trusts the local server's own certificate. */
    private static SSLSocketFactory trustLocalServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ChatCompletionsServer.KEY_STORE)) {
            keys.load(in, ChatCompletionsServer.PASSWORD);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    private ChatCompletionsServer server;
    private SSLSocketFactory previous;

    @Before
    public void useTheLocalServer() throws Exception {
        DeviceKeyStore.install();
        server = new ChatCompletionsServer(0);
        int port = server.start();
        previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(trustLocalServer());
        Bundle api = new Bundle();
        api.putString("api_url", "https://127.0.0.1:" + port + "/v1");
        api.putString("api_model", "local-model");
        api.putString("api_key", "sk-local");
        Bundle saved = call("set_api_config", api);
        assertEquals(saved.toString(), "0", saved.getString("status"));
        Bundle engine = new Bundle();
        engine.putString("inference_engine", Config.INFERENCE_ENGINE_REMOTE);
        assertEquals("0", call("set_config", engine).getString("status"));
    }

    @After
    public void stopTheLocalServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        server.stop();
    }

    @Test
    public void remoteEngineSummarizesThroughTheApi() {
        Bundle in = new Bundle();
        in.putStringArrayList("titles", new ArrayList<>(List.of("Alice", "Bob")));
        in.putStringArrayList("messageList", new ArrayList<>(List.of(
                "The team meeting moves to Friday at ten", "Please bring the quarterly report")));
        in.putString("package", "com.example.chat");
        Bundle reply = call("summarize_group", in);
        String summary = reply.getString("group_summary");
        assertTrue(reply.toString(), summary.contains("team meeting") && summary.contains("quarterly report"));
    }

    @Test
    public void remoteEngineClassifiesEachNotification() {
        Bundle in = new Bundle();
        in.putStringArrayList("titles", new ArrayList<>(List.of("Bank", "Shop", "Alice")));
        in.putStringArrayList("messageList", new ArrayList<>(List.of(
                "Your verification code is 482913", "Weekend sale, grab a coupon now", "See you at lunch")));
        in.putStringArrayList("packages", new ArrayList<>(List.of("com.example.bank", "com.example.shop", "com.example.chat")));
        in.putStringArrayList("channels", new ArrayList<>(List.of("alerts", "promo", "chat")));
        Bundle reply = call("classify", in);
        assertEquals(reply.toString(), List.of("important", "noise", "normal"), reply.getStringArrayList("localai_class_list"));
        assertEquals(List.of("true", "false", "false"), reply.getStringArrayList("localai_vip_list"));
    }

    @Test
    public void remoteEngineSummarizesChineseNotifications() {
        InferenceProviderTest.assertChineseSummaries(context);
    }
}
