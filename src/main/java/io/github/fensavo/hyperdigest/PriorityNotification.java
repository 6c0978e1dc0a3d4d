/*
 * The priority mark that system_server writes into a notification's extras when the classifier
 * calls it important, and the rules SystemUI and Reduce Interruptions share about which
 * notifications may be marked at all: ongoing, foreground-service, media and group-summary posts,
 * and posts with no text, are never eligible. A group summary counts as a priority summary only
 * when it carries the mark itself.
 */
package io.github.fensavo.hyperdigest;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

final class PriorityNotification {
    static final String EXTRA_MARK = "localai.priority";
    private static final int INELIGIBLE_FLAGS = Notification.FLAG_ONGOING_EVENT
            | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_GROUP_SUMMARY;

    private PriorityNotification() {}

    static boolean isEligible(Notification notification) {
        return notification != null && notification.extras != null
                && (notification.flags & INELIGIBLE_FLAGS) == 0
                && !notification.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)
                && !GroupSummaryData.text(notification).isBlank();
    }

    static boolean isMarked(StatusBarNotification sbn) {
        return sbn != null && sbn.getNotification() != null
                && sbn.getNotification().extras != null
                && sbn.getNotification().extras.getBoolean(EXTRA_MARK);
    }

    static boolean isGroupSummary(StatusBarNotification sbn) {
        return sbn != null && sbn.getNotification() != null
                && sbn.getNotification().isGroupSummary()
                && sbn.getNotification().extras != null
                && sbn.getNotification().extras.getBoolean(EXTRA_MARK);
    }

    /** A child of an app's group; its group's summary, if any, decides how it is shown. */
    static boolean isGrouped(StatusBarNotification sbn) {
        return sbn != null && sbn.getNotification() != null
                && sbn.getNotification().getGroup() != null
                && !sbn.getNotification().isGroupSummary();
    }
}
