/*
 * The body text of a notification that a recap replaces, the rule for when a body is long enough
 * to recap, and the fingerprint that ties an in-flight recap to the body it was asked for.
 */
package io.github.fensavo.hyperdigest;

import android.app.Notification;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

final class NotificationRecap {
    private NotificationRecap() {
    }

    /** The latest message of a messaging notification, else its big text, else its text. */
    static String body(Notification notification) {
        Bundle extras = notification.extras;
        Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messages != null && messages.length > 0) {
            List<Notification.MessagingStyle.Message> list =
                    Notification.MessagingStyle.Message.getMessagesFromBundleArray(messages);
            if (!list.isEmpty() && list.get(list.size() - 1).getText() != null) {
                return list.get(list.size() - 1).getText().toString().trim();
            }
        }
        CharSequence text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (text == null || text.length() == 0) text = extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? "" : text.toString().trim();
    }

    /** Long enough when the trimmed body has at least minimum characters. */
    static boolean isLong(String body, int minimum) {
        if (body == null) return false;
        String trimmed = body.trim();
        return trimmed.codePointCount(0, trimmed.length()) >= minimum;
    }

    /** The body's digest, made the way GroupSummaryData fingerprints notifications. */
    static String bodyFingerprint(String body) {
        return GroupSummaryData.fingerprintParts(new ArrayList<>(List.of(body)));
    }
}
