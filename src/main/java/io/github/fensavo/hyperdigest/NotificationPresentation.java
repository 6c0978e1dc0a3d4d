/*
 * Record of what the notification list last rendered: after each render SystemUiPrioritySection
 * hands over every notification that reached the tree (key to post time), and keys shown for the
 * first time, or reposted with a new post time, are written to the diagnostic log.
 */
package io.github.fensavo.hyperdigest;

import android.service.notification.StatusBarNotification;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Tracks the notifications presented in each stack layout. */
final class NotificationPresentation {
    private static final String TAG = "LocalAi.Presentation";
    private final Map<View, Map<String, Long>> lastByStack = new WeakHashMap<>();

    static void add(Map<String, Long> presented, StatusBarNotification sbn) {
        if (sbn != null) {
            presented.put(sbn.getKey(), sbn.getPostTime());
        }
    }

    void afterRender(View stackLayout, Map<String, Long> presented) {
        Map<String, Long> previous = lastByStack.put(stackLayout, new HashMap<>(presented));
        int fresh = 0;
        for (Map.Entry<String, Long> entry : presented.entrySet()) {
            if (previous == null || !entry.getValue().equals(previous.get(entry.getKey()))) {
                fresh++;
            }
        }
        if (fresh > 0) {
            DiagnosticLog.d(TAG, "Presented " + presented.size() + " notifications, "
                    + fresh + " new");
        }
    }
}
