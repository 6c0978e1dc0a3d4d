/*
 * The body text of a notification that a recap replaces, the rule for when a body is long enough
 * to recap, and the fingerprint that ties an in-flight recap to the body it was asked for.
 */
package io.github.fensavo.hyperdigest;

import android.app.Notification;
import android.os.Bundle;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

    /** SHA-256 of the body, in hex. */
    static String bodyFingerprint(String body) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(body.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
