package io.github.fensavo.hyperdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** The row (a clickable parent) whose title is this text, or null. */
    static View row(View root, String title) {
        if (root instanceof TextView text && title.contentEquals(text.getText())) {
            for (View v = text; v.getParent() instanceof View parent; v = parent) {
                if (parent.isClickable()) return parent;
            }
        }
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets background saves finish and their answers reach the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Bundle config() {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .call(HyperSettingsUi.PROVIDER, "get_config", null, null);
    }

    private static Bundle apiConfig() {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .call(HyperSettingsUi.PROVIDER, "get_api_config", null, null);
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void mainScreenSavesTheSummarySwitch() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        boolean before = config().getBoolean("group_summary");
        View summaryRow = row(content(main), "AI 摘要");
        assertNotNull(summaryRow);
        assertNotNull(row(content(main), "减少干扰"));
        summaryRow.performClick();
        settle();
        assertEquals(!before, config().getBoolean("group_summary"));
    }

    @Test
    public void mainScreenOpensTheOtherPages() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        row(content(main), "关于").performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        row(content(main), "端侧模型").performClick();
        Intent model = shadowOf(main).getNextStartedActivity();
        assertEquals(ModelDownloadActivity.class.getName(), model.getComponent().getClassName());
    }

    @Test
    public void apiScreenSavesTheNoThinkSwitch() throws Exception {
        Activity api = Robolectric.buildActivity(ApiSettingsActivity.class).setup().get();
        settle();
        assertNotNull(row(content(api), "HTTPS 地址"));
        boolean before = apiConfig().getBoolean("api_no_think");
        row(content(api), "关闭思考").performClick();
        settle();
        assertEquals(!before, apiConfig().getBoolean("api_no_think"));
    }

    @Test
    public void summaryScreenSavesTheScreenOnSwitch() throws Exception {
        Activity summary = Robolectric.buildActivity(SummarySettingsActivity.class).setup().get();
        settle();
        assertNotNull(row(content(summary), "合并等待时间"));
        assertTrue(config().getBoolean("summarize_screen_on", true));
        row(content(summary), "亮屏时生成摘要").performClick();
        settle();
        assertFalse(config().getBoolean("summarize_screen_on", true));
    }
}
