/*
 * Drives the app's inference ContentProvider through ContentResolver.call, using Bundles shaped
 * like notification requests, and checks the status, summary, class and recap fields of the
 * replies. Before each test, installModel writes a small model folder so the provider finds a
 * config and a model file to open. installModel and assertChineseSummaries are static so other
 * test classes can reuse them. One test reads the provider's mEngine field by reflection and waits
 * for the engine to close after the stored model path changes.
 */
package io.github.fensavo.hyperdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InferenceProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A model folder in the catalog's layout, for the native stand-in to open. */
    static void installModel(Context context) throws Exception {
        // Writes to the catalog's default model folder; the three bytes only make llm.mnn exist,
        // and config.json names it as the model with a cpu backend.
        File dir = ModelCatalog.defaultModelDir(context);
        dir.mkdirs();
        Files.write(new File(dir, "config.json").toPath(),
                "{\"llm_model\":\"llm.mnn\",\"backend_type\":\"cpu\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "llm.mnn").toPath(), new byte[]{1, 2, 3});
    }

    private Bundle call(String method, Bundle extras) {
        // HyperSettingsUi.PROVIDER is the call's URI and the arg is null, so all input travels in
        // extras.
        return context.getContentResolver().call(HyperSettingsUi.PROVIDER, method, null, extras);
    }

    /**
     * titles and messageList are parallel lists with one entry per notification; every request
     * uses the same sample package.
     */
    private static Bundle notifications(List<String> titles, List<String> texts) {
        Bundle in = new Bundle();
        in.putStringArrayList("titles", new ArrayList<>(titles));
        in.putStringArrayList("messageList", new ArrayList<>(texts));
        in.putString("package", "com.example.chat");
        return in;
    }

    @Before
    public void setUp() throws Exception {
        installModel(context);
    }

    @Test
    public void summarizesTwoNotificationsFromTheirText() {
        Bundle in = notifications(List.of("Alice", "Bob"),
                List.of("The team meeting moves to Friday at ten", "Please bring the quarterly report"));
        Bundle reply = call("summarize_group", in);
        // Success is reported as the string "0" under status, not as an int.
        assertEquals("0", reply.getString("status"));
        String summary = reply.getString("group_summary");
        // The summary must keep a phrase from each message, so neither notification may be
        // dropped; the reply's toString serves as the failure message.
        assertTrue(reply.toString(), summary.contains("team meeting") && summary.contains("quarterly report"));
    }

    @Test
    public void classifyReturnsTheParsedClass() {
        Bundle in = notifications(List.of("Bank"), List.of("Your verification code is 123456"));
        // Classify also takes package and channel lists, parallel to titles.
        in.putStringArrayList("packages", new ArrayList<>(List.of("com.example.bank")));
        in.putStringArrayList("channels", new ArrayList<>(List.of("alerts")));
        Bundle reply = call("classify", in);
        // Each result list has one entry per notification: the verification-code message is
        // expected to be "important" and marked "true" for VIP.
        assertEquals(List.of("important"), reply.getStringArrayList("localai_class_list"));
        assertEquals(List.of("true"), reply.getStringArrayList("localai_vip_list"));
    }

    @Test
    public void recapAnswersALongBody() {
        Bundle in = new Bundle();
        in.putString("title", "Delivery");
        in.putString("body", "Your parcel from the online store has left the warehouse and will arrive "
                + "tomorrow between nine and twelve; please make sure someone is at home to sign.");
        // The body is far longer than min_length 20, so a recap is produced, and it is expected to
        // start with the body's opening words.
        in.putInt("min_length", 20);
        Bundle reply = call("summarize_recap", in);
        assertEquals("0", reply.getString("status"));
        assertTrue(reply.getString("localai.notification_recap").startsWith("Your parcel"));
    }

    @Test
    public void localEngineSummarizesChineseNotifications() {
        assertChineseSummaries(context);
    }

    /** A Chinese group and a long Chinese recap get short extracts built from their text. */
    static void assertChineseSummaries(Context context) {
        Bundle in = notifications(List.of("张伟", "李娜"),
                List.of("项目周会改到周五上午十点在三楼会议室举行", "请大家把季度报告提前发到群里方便汇总"));
        Bundle reply = context.getContentResolver().call(HyperSettingsUi.PROVIDER, "summarize_group", null, in);
        String summary = reply.getString("group_summary");
        assertTrue(reply.toString(), summary.contains("项目周会") && summary.contains("季度报告"));
        Bundle recap = new Bundle();
        recap.putString("title", "快递");
        recap.putString("body", "您在网上商城购买的包裹已经从仓库发出，预计明天上午九点到十二点之间送达，"
                + "请确保家中有人签收，如需改约时间请在应用内联系快递员，感谢您的耐心等待和支持。");
        recap.putInt("min_length", 20);
        reply = context.getContentResolver().call(HyperSettingsUi.PROVIDER, "summarize_recap", null, recap);
        // With the "" default, a missing recap key fails the assertion with the reply shown,
        // instead of throwing NullPointerException.
        assertTrue(reply.toString(), reply.getString("localai.notification_recap", "").startsWith("您在网上商城"));
    }

    @Test
    public void reloadWithoutAModelConfigClosesTheOldEngine() throws Exception {
        Bundle in = notifications(List.of("Alice"), List.of("The team meeting moves to Friday"));
        // The first summarize opens the engine. The engine is then read through a local provider
        // client, which try-with-resources releases.
        call("summarize", in);
        LlmEngine engine;
        try (ContentProviderClient client =
                context.getContentResolver().acquireContentProviderClient(Config.AUTHORITY)) {
            engine = ReflectionHelpers.getField(client.getLocalContentProvider(), "mEngine");
        }
        assertTrue(engine.isOpen());
        // The stored path changes, as it does just before set_model_path resets the engine.
        context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Config.KEY_MODEL_PATH, new File(ModelCatalog.modelsRoot(context), "empty").getPath())
                .commit();
        call("summarize", notifications(List.of("Bob"), List.of("Please bring the quarterly report")));
        // The engine closes asynchronously, so this polls for up to 250 × 20 ms = 5 s before
        // asserting.
        for (int i = 0; i < 250 && engine.isOpen(); i++) Thread.sleep(20);
        assertFalse(engine.isOpen());
    }

    @Test
    public void emptyInputGetsTheProvidersError() {
        // An empty Bundle and a two-character recap body are both answered with a reason string
        // instead of a result.
        Bundle reply = call("summarize", new Bundle());
        assertEquals("no messages", reply.getString("reason"));
        Bundle shortBody = new Bundle();
        shortBody.putString("body", "hi");
        assertEquals("invalid recap body", call("summarize_recap", shortBody).getString("reason"));
    }
}
