package io.github.fensavo.hyperdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProbeAndLogsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Bundle call(String method, String arg, Bundle extras) {
        return context.getContentResolver().call(HyperSettingsUi.PROVIDER, method, arg, extras);
    }

    @Test
    public void summaryTestIsClaimedSummarizedAndReportedBySystemServer() throws Exception {
        InferenceProviderTest.installModel(context);
        String token = call("start_summary_test", null, null).getString("token");
        assertEquals("busy", call("start_summary_test", null, null).getString("reason"));
        Bundle claim = new Bundle();
        claim.putString(SummaryProbeState.TOKEN, token);
        claim.putInt(SummaryProbeState.POSTING_UID, Process.myUid());
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            assertEquals("0", call(SummaryProbeState.METHOD_CLAIM, null, claim).getString("status"));
            Bundle in = new Bundle();
            in.putString(SummaryProbeState.EXTRA_TOKEN, token);
            in.putString("package", SummaryProbeState.PACKAGE);
            in.putStringArrayList("messageList", new ArrayList<>(List.of(SummaryProbeState.body(token))));
            in.putStringArrayList("titles", new ArrayList<>(List.of(SummaryProbeState.TITLE)));
            assertFalse(call("summarize", null, in).getStringArrayList("outputtext_list").get(0).isEmpty());
            Bundle report = new Bundle();
            report.putString(SummaryProbeState.TOKEN, token);
            report.putString(SummaryProbeState.OUTCOME, "SUCCESS");
            call(Config.METHOD_REPORT_SUMMARY_TEST, null, report);
        } finally {
            ShadowBinder.reset();
        }
        Bundle get = new Bundle();
        get.putString("token", token);
        assertEquals("SUCCESS", call("get_summary_test", null, get).getString("outcome"));
    }

    @Test
    public void logExportCollectsTheProcessesAndSharesAFile() throws Exception {
        // A hooked process registers its dump receiver once; this test's application is new.
        ReflectionHelpers.setStaticField(DiagnosticLog.class, "sDumpReceiverInstalled", false);
        DiagnosticLog.installDumpReceiverOnce(context, "systemui");
        DiagnosticLog.i("LocalAiNotif", "hello from the hooked process");
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        SettingsScreensTest.row(about.findViewById(android.R.id.content), "导出日志").performClick();
        Intent chooser = null;
        for (int i = 0; i < 250 && chooser == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(about).getNextStartedActivity();
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        String text;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(text, text.contains("== systemui") && text.contains("hello from the hooked process"));
        assertTrue(text, text.contains("inference_engine=mnn, inference_backend=auto"));
    }
}
