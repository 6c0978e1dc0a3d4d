/*
 * Robolectric tests that pin the expected answers of the helper classes: which notifications the
 * priority path accepts, how the priority and promotion marks in extras decide marking and group
 * roles, how an ink colour and the night flag pick a dark surface, and the wording of the
 * volume-reduce label. builder() supplies the common notification each case alters, and sbn()
 * wraps it as a posted StatusBarNotification.
 */
package io.github.fensavo.hyperdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the SystemUI helpers hold. */
@RunWith(RobolectricTestRunner.class)
public class SystemUiRulesTest {
    /**
     * Robolectric's application context, needed to construct Notification.Builder outside a
     * device.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private Notification.Builder builder() {
        // Every case starts with both a title and a text, so each assertion changes only the
        // property it tests.
        return new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Alice").setContentText("Lunch at noon?");
    }

    /**
     * Package and op package are "com.example", the id is 1 with no tag, and uid and user are the
     * test process's own; pid, score and post time are zero.
     */
    private static StatusBarNotification sbn(Notification n) {
        return new StatusBarNotification("com.example", "com.example", 1, null, Process.myUid(), 0, 0,
                n, UserHandle.getUserHandleForUid(Process.myUid()), 0L);
    }

    @Test
    public void onlyPlainNotificationsWithTextArePriorityEligible() {
        assertTrue(PriorityNotification.isEligible(builder().build()));
        // An ongoing notification is rejected even with title and text.
        assertFalse(PriorityNotification.isEligible(builder().setOngoing(true).build()));
        assertFalse(PriorityNotification.isEligible(builder().setGroup("g").setGroupSummary(true).build()));
        // Only the case with both title and text cleared is pinned here; clearing just one is not.
        assertFalse(PriorityNotification.isEligible(builder().setContentTitle(null).setContentText(null).build()));
    }

    @Test
    public void marksDecidePriorityPromotionAndGroupRoles() {
        Notification marked = builder().setGroup("g").build();
        marked.extras.putBoolean(PriorityNotification.EXTRA_MARK, true);
        // A marked group member counts as both marked and grouped for the priority helper.
        assertTrue(PriorityNotification.isMarked(sbn(marked)));
        assertTrue(PriorityNotification.isGrouped(sbn(marked)));
        // The priority mark alone does not count as a promotion mark.
        assertFalse(PromotionNotification.isMarked(sbn(marked)));

        Notification summary = builder().setGroup("g").setGroupSummary(true).build();
        // An unmarked summary is neither a group summary nor grouped, so the priority helper
        // assigns group roles only to marked notifications.
        assertFalse(PriorityNotification.isGroupSummary(sbn(summary)));
        assertFalse(PriorityNotification.isGrouped(sbn(summary)));
        summary.extras.putBoolean(PriorityNotification.EXTRA_MARK, true);
        // The mark goes into the built notification's extras, and the new wrapper reads them, so
        // the same summary now counts.
        assertTrue(PriorityNotification.isGroupSummary(sbn(summary)));

        Notification promotion = builder().build();
        promotion.extras.putBoolean(PromotionNotification.EXTRA_MARK, true);
        assertTrue(PromotionNotification.isMarked(sbn(promotion)));
    }

    @Test
    public void lightInkMeansADarkSurfaceAndClearInkFollowsNightMode() {
        // White ink gives a dark surface even with the night flag false.
        assertTrue(NebulaSummaryVisuals.isDarkSurfaceFromInk(Color.WHITE, false));
        // Black ink gives a light surface even with the night flag true.
        assertFalse(NebulaSummaryVisuals.isDarkSurfaceFromInk(Color.BLACK, true));
        // Fully transparent ink carries no usable colour, so both transparent cases follow the
        // night flag.
        assertTrue(NebulaSummaryVisuals.isDarkSurfaceFromInk(Color.TRANSPARENT, true));
        assertFalse(NebulaSummaryVisuals.isDarkSurfaceFromInk(Color.TRANSPARENT, false));
    }

    @Test
    public void volumeShortcutLabelShowsTheRemainingMinutes() {
        assertEquals("减少干扰", SystemUiVolumeReduce.label(false, 0, 0));
        // When active with zero remaining, the label shows the enabled suffix rather than a minute
        // count.
        assertEquals("减少干扰 · 已开启", SystemUiVolumeReduce.label(true, 0, 1_000));
        // 25 × 60,000 = 1,500,000 ms gives exactly 25 minutes.
        assertEquals("减少干扰 · 剩余 25 分钟", SystemUiVolumeReduce.label(true, 25 * 60_000, 1));
        // Only 1,000 ms left still reads as 1 minute, so a part minute is not shown as zero.
        assertEquals("减少干扰 · 剩余 1 分钟", SystemUiVolumeReduce.label(true, 1_000, 2_000));
    }
}
