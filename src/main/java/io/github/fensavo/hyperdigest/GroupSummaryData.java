/*
 * Reads a notification's title and body text, preferring copies stored in its extras, and turns
 * them into SHA-256 fingerprints that show when a group's summary must be rebuilt.
 * rememberOriginal has to run before a notification's extras are rewritten, so that title and text
 * keep returning the earlier values afterwards. Body text is taken from messaging turns first,
 * then inbox lines, then big or short text. Items are joined with a full-width semicolon and
 * capped in number. Digests use one MessageDigest per thread, reset before each use.
 */
package io.github.fensavo.hyperdigest;

import android.app.Notification;
import android.app.Person;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/** Helpers for original group notifications and per-summary cache invalidation. */
final class GroupSummaryData {
    static final String SUMMARY = "localai.group_summary";
    static final String FINGERPRINT = "localai.group_fingerprint";
    static final String SUMMARIZING_FP = "localai.group_summarizing_fp";
    static final String ORIGINAL_TITLE = "localai.original_title";
    static final String ORIGINAL_TEXT = "localai.original_text";
    /**
     * Bit in Notification.flags; rememberOriginal skips any notification carrying it, so such
     * extras are never captured as originals.
     */
    static final int AI_FLAG = 0x10000000;
    static final int MAX_ITEMS = 10;
    static final String MILINK_PACKAGE = "com.milink.service";
    private static final int MAX_MESSAGING_TURNS = 4;
    private static final int MAX_INBOX_LINES = 4;
    /**
     * One instance per thread, because MessageDigest holds mutable state between update and digest
     * calls.
     */
    private static final ThreadLocal<MessageDigest> SHA256 = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    });

    private GroupSummaryData() {}
    /**
     * True only for a MILINK_PACKAGE post (by op package or package name) on ancs_channel whose
     * group equals its tag, an underscore and the non-empty hyperOs.packageName extra; e.g. tag
     * "42" with extra "com.example" needs group "42_com.example".
     */
    static boolean isMiLinkRelay(StatusBarNotification sbn) {
        if (sbn == null || (!MILINK_PACKAGE.equals(sbn.getOpPkg())
                && !MILINK_PACKAGE.equals(sbn.getPackageName()))) {
            return false;
        }
        var notification = sbn.getNotification();
        if (!"ancs_channel".equals(notification.getChannelId()) || notification.extras == null) {
            return false;
        }
        var tag = sbn.getTag();
        var sourcePackage = notification.extras.getString("hyperOs.packageName");
        return tag != null && !tag.isEmpty() && sourcePackage != null && !sourcePackage.isEmpty()
                && (tag + "_" + sourcePackage).equals(notification.getGroup());
    }

    /**
     * A stored original wins whenever its key exists, even if its value is empty; otherwise the
     * value is recomputed from the current extras. A null notification or null extras give "".
     */
    static String title(Notification n) {
        if (n == null || n.extras == null) return "";
        var extras = n.extras;
        return extras.containsKey(ORIGINAL_TITLE)
                ? string(extras.getCharSequence(ORIGINAL_TITLE))
                : rawTitle(extras);
    }

    static String text(Notification n) {
        if (n == null || n.extras == null) return "";
        var extras = n.extras;
        return extras.containsKey(ORIGINAL_TEXT)
                ? string(extras.getCharSequence(ORIGINAL_TEXT))
                : extractText(extras, rawTitle(extras));
    }

    /**
     * Each key is written only if absent, so later calls cannot overwrite the captured originals
     * with rewritten content.
     */
    static void rememberOriginal(Notification n) {
        if (n == null || (n.flags & AI_FLAG) != 0 || n.extras == null) return;
        var extras = n.extras;
        // Avoid building transcript strings when both immutable originals already exist.
        if (extras.containsKey(ORIGINAL_TITLE) && extras.containsKey(ORIGINAL_TEXT)) return;
        var title = rawTitle(extras);
        if (!extras.containsKey(ORIGINAL_TITLE)) extras.putCharSequence(ORIGINAL_TITLE, title);
        if (!extras.containsKey(ORIGINAL_TEXT)) {
            extras.putCharSequence(ORIGINAL_TEXT, extractText(extras, title));
        }
    }

    /**
     * Messaging notifications prefer a non-blank conversation title, trimmed. Otherwise a
     * non-blank EXTRA_TITLE is returned untrimmed, and as a last resort the conversation title as
     * is, possibly blank or "".
     */
    private static String rawTitle(Bundle extras) {
        var conversationTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        if (extras.containsKey(Notification.EXTRA_MESSAGES) && conversationTitle != null
                && conversationTitle.toString().trim().length() > 0) {
            return conversationTitle.toString().trim();
        }
        var title = extras.getCharSequence(Notification.EXTRA_TITLE);
        if (title != null && title.toString().trim().length() > 0) return title.toString();
        return string(conversationTitle);
    }

    private static String extractText(Bundle extras, String title) {
        var bigText = string(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).trim();
        var shortText = string(extras.getCharSequence(Notification.EXTRA_TEXT)).trim();

        String context = extractMessagingText(extras, title);
        if (!context.isEmpty()) {
            // A context with no '；' is treated as one item and loses to any longer big text, e.g.
            // "hi" against "hi there"; a context containing '；' is always kept.
            return context.indexOf('；') < 0 && bigText.length() > context.length()
                    ? bigText
                    : context;
        }
        context = extractInboxText(extras);
        if (!context.isEmpty()) {
            return context.indexOf('；') < 0 && bigText.length() > context.length()
                    ? bigText
                    : context;
        }
        // With neither messages nor inbox lines, big text is preferred and short text is the
        // fallback.
        return bigText.isEmpty() ? shortText : bigText;
    }

    private static String extractMessagingText(Bundle extras, String title) {
        var messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES, Bundle.class);
        if (messages == null || messages.length == 0) return "";

        var senders = new ArrayList<String>(Math.min(messages.length, MAX_MESSAGING_TURNS));
        var texts = new ArrayList<String>(Math.min(messages.length, MAX_MESSAGING_TURNS));
        // Every usable message is collected; formatMessagingTurns keeps only the last
        // MAX_MESSAGING_TURNS, so the capacity above is only a hint.
        for (var raw : messages) {
            if (raw == null) continue;
            var message = string(raw.getCharSequence("text"))
                    .replaceAll("\\s+", " ").trim();
            if (message.isEmpty()) continue;
            var sender = "";
            // The sender comes from the sender_person name first, then the plain sender string; an
            // empty sender is still added so senders and texts stay index-aligned.
            var person = raw.getParcelable("sender_person", Person.class);
            if (person != null && person.getName() != null) sender = person.getName().toString().trim();
            if (sender.isEmpty()) sender = string(raw.getCharSequence("sender")).trim();
            senders.add(sender);
            texts.add(message);
        }
        return formatMessagingTurns(title, senders, texts);
    }

    private static String extractInboxText(Bundle extras) {
        var lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines == null || lines.length == 0) return "";
        var values = new ArrayList<String>(Math.min(lines.length, MAX_INBOX_LINES));
        // Null lines are dropped here; the cap and de-duplication happen in formatInboxLines.
        for (var line : lines) if (line != null) values.add(line.toString());
        return formatInboxLines(values);
    }

    /**
     * Prefixes "sender：" unless the sender is empty, matches the conversation title ignoring case,
     * or already leads the message; a senders list shorter than texts just yields no prefix.
     */
    static String formatMessagingTurns(String title, List<String> senders, List<String> texts) {
        if (texts == null || texts.isEmpty()) return "";
        var conversationTitle = title == null ? "" : title.trim();
        // Keeps the newest turns: 7 texts give start 3, so indexes 3 to 6 are used.
        int start = Math.max(0, texts.size() - MAX_MESSAGING_TURNS);
        var items = new ArrayList<String>(texts.size() - start);
        String previous = null;
        for (int i = start; i < texts.size(); i++) {
            var message = (texts.get(i) == null ? "" : texts.get(i))
                    .replaceAll("\\s+", " ").trim();
            if (message.isEmpty()) continue;
            var sender = senders != null && i < senders.size() && senders.get(i) != null
                    ? senders.get(i).trim() : "";
            if (!sender.isEmpty() && !sender.equalsIgnoreCase(conversationTitle)
                    && !startsWithSenderPrefix(message, sender)) {
                message = sender + "：" + message;
            }
            // Only adjacent repeats are dropped: A, A, B gives "A；B", but A, B, A keeps all three.
            if (!message.equals(previous)) {
                items.add(message);
                previous = message;
            }
        }
        return String.join("；", items);
    }

    /**
     * Unlike messaging turns, this keeps the first MAX_INBOX_LINES distinct lines and drops a
     * repeat wherever it occurs.
     */
    static String formatInboxLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) return "";
        var items = new ArrayList<String>(MAX_INBOX_LINES);
        for (var raw : lines) {
            if (raw == null) continue;
            var line = raw.replaceAll("\\s+", " ").trim();
            if (!line.isEmpty() && !items.contains(line)) {
                items.add(line);
                if (items.size() >= MAX_INBOX_LINES) break;
            }
        }
        return String.join("；", items);
    }

    /**
     * Needs an ASCII or full-width colon right after the name: sender "Ann" matches "Ann: hi" but
     * not "Anna: hi" or a message that is just "Ann".
     */
    private static boolean startsWithSenderPrefix(String message, String sender) {
        if (message.length() <= sender.length() || !message.startsWith(sender)) return false;
        char separator = message.charAt(sender.length());
        return separator == ':' || separator == '：';
    }

    /**
     * Depends on the key and the original title and text only, not post time, so a repost with
     * unchanged content keeps its fingerprint.
     */
    static String itemFingerprint(StatusBarNotification sbn) {
        var n = sbn.getNotification();
        return itemFingerprint(sbn.getKey(), title(n), text(n));
    }

    static String itemFingerprint(String key, String title, String text) {
        return digest(List.of(key, title, text));
    }

    /**
     * Includes post time, so a repost under the same key gives a new part even when its content is
     * unchanged.
     */
    static String versionPart(StatusBarNotification sbn) {
        return sbn.getKey() + ':' + sbn.getPostTime();
    }

    static String versionFingerprint(List<StatusBarNotification> children) {
        var parts = new ArrayList<String>(children.size());
        for (var child : children) parts.add(versionPart(child));
        return fingerprintParts(parts);
    }

    /**
     * Sorting makes the digest independent of child order; it sorts the caller's list in place, so
     * the list must be mutable.
     */
    static String fingerprintParts(List<String> parts) {
        Collections.sort(parts);
        return digest(parts);
    }

    private static String digest(List<String> parts) {
        var digest = SHA256.get();
        digest.reset();
        for (var part : parts) {
            var bytes = part.getBytes(StandardCharsets.UTF_8);
            // Each part is prefixed with its UTF-8 byte length and ':' so boundaries stay
            // unambiguous: "ab","c" hashes "2:ab1:c" while "a","bc" hashes "1:a2:bc".
            digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) ':');
            digest.update(bytes);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Null or empty input counts as CJK. Otherwise true as soon as any code point is in the Han
     * script; stepping by code point tests supplementary characters whole, so "abc漢" is true and
     * "かな" is false.
     */
    static boolean isCjkPrimary(String s) {
        if (s == null || s.isEmpty()) return true;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) return true;
            i += Character.charCount(cp);
        }
        return false;
    }

    private static String string(CharSequence text) { return text == null ? "" : text.toString(); }
}
