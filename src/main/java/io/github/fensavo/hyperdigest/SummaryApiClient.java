/*
 * Sends one chat-completions request to a user-configured HTTPS endpoint, returns the reply text,
 * and stores the API key encrypted under an Android KeyStore AES key. summarize delegates to
 * summarizeOnce, which normalizes the URL with validateUrl, sends a size-checked JSON body, reads
 * a size-bounded reply through readBounded and passes the first choice's content through
 * stripThinking. A Rejected status lets summarize retry once without the reasoning opt-out fields.
 * encryptApiKey creates the KeyStore key on first use, and decryptApiKey looks up that same alias,
 * so stored values can only be decrypted after encryption has run on this device.
 * sanitizeNotification masks one-time codes in text before it is sent.
 */
package io.github.fensavo.hyperdigest;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote OpenAI-compatible API client with Android-KeyStore key encryption.
 * HTTPS only, bounded request/response, no redirects.
 */
final class SummaryApiClient {
    static final String KEY_ENCRYPTED = "api_key_encrypted";

    /**
     * encryptApiKey and decryptApiKey both resolve the key by this alias, so changing it leaves
     * previously stored ciphertexts undecryptable.
     */
    private static final String KEY_ALIAS = "localainotif-summary-api-v1";
    /**
     * 48 KiB (49152 bytes) caps the serialized request; the 32 KiB (32768 bytes) limit below caps
     * the bytes readBounded accepts.
     */
    private static final int MAX_REQUEST_BYTES = 48 * 1024;
    private static final int MAX_RESPONSE_BYTES = 32 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 12000;
    /**
     * Group 1 captures the keyword, case-insensitively, followed by an optional separator and then
     * a 3 to 16 character run of letters, digits and hyphens that gets masked; for example "OTP:
     * 123456" keeps "OTP" and loses the digits.
     */
    private static final Pattern OTP = Pattern.compile(
            "(?i)(验证码|安全码|动态码|动态密码|一次性密码|verification\\s+code|security\\s+code|otp)"
                    + "\\s*(?:为|是|:|：|#|is\\b)?\\s*[A-Za-z0-9-]{3,16}");

    private SummaryApiClient() {
    }

    /**
     * Null becomes "" and fails the scheme check, so null, empty, non-HTTPS or malformed input all
     * throw IllegalArgumentException; success returns a URL rebuilt from the raw authority and
     * path only.
     */
    static String validateUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.length() > 2048) {
            throw new IllegalArgumentException("API URL too long");
        }
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid API URL");
        }
        // An absent port reads as -1 and passes; only 0 or values above 65535 are refused.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || uri.getPort() == 0
                || uri.getPort() > 65535) {
            throw new IllegalArgumentException(
                    "API URL must be HTTPS without credentials, query, or fragment");
        }
        String path = uri.getRawPath();
        // A bare host, "/", "/v1" or "/v1/" maps to the standard
        // chat-completions endpoint; any other path is kept as given.
        String origin = "https://" + uri.getRawAuthority();
        if (path.isEmpty() || "/".equals(path)) {
            return origin + "/v1/chat/completions";
        }
        if ("/v1".equals(path) || "/v1/".equals(path)) {
            return origin + "/v1/chat/completions";
        }
        return origin + path;
    }

    static boolean sameOrigin(String left, String right) {
        URI a = URI.create(left);
        URI b = URI.create(right);
        int ap = a.getPort() < 0 ? 443 : a.getPort();
        int bp = b.getPort() < 0 ? 443 : b.getPort();
        return a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost()) && ap == bp;
    }

    static String sanitizeNotification(String text) {
        if (text == null) return "";
        // "$1" keeps the matched keyword and the code is replaced by a fixed marker.
        String out = OTP.matcher(text).replaceAll("$1[已隐藏]");
        // Text longer than 6000 characters is passed through LlmEngine.clip with that same limit.
        if (out.length() > 6000) out = LlmEngine.clip(out, 6000);
        return out;
    }

    /**
     * Minimal OpenAI Chat Completions request. With no-think enabled the
     * request carries the reasoning opt-out fields; if the provider rejects
     * the request, it is retried once without them.
     */
    static String summarize(
            Settings settings,
            String apiKey,
            String systemPrompt,
            String userContent) throws Exception {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalStateException("API key is not configured");
        }
        try {
            // With noThink the first attempt uses level 2, which adds both opt-out fields; level 0
            // adds neither, and level 1 is never requested from here.
            return summarizeOnce(settings, apiKey, systemPrompt, userContent,
                    settings.noThink ? 2 : 0);
        } catch (Rejected rejected) {
            // Without noThink there is nothing to drop, so the Rejected exception goes to the
            // caller; with noThink there is exactly one retry, and a second Rejected propagates.
            if (!settings.noThink) {
                throw rejected;
            }
            return summarizeOnce(settings, apiKey, systemPrompt, userContent, 0);
        }
    }

    private static String summarizeOnce(
            Settings settings,
            String apiKey,
            String systemPrompt,
            String userContent,
            int noThinkLevel) throws Exception {
        JSONObject body = new JSONObject()
                .put("model", settings.model)
                .put("max_tokens", settings.maxTokens)
                .put("temperature", settings.temperature)
                .put("messages", new JSONArray()
                        .put(new JSONObject().put("role", "system").put("content", systemPrompt))
                        .put(new JSONObject().put("role", "user").put("content", userContent)));
        // Level 1 adds only chat_template_kwargs; level 2 also adds the thinking object.
        if (noThinkLevel >= 1) {
            body.put("chat_template_kwargs", new JSONObject().put("enable_thinking", false));
        }
        if (noThinkLevel >= 2) {
            body.put("thinking", new JSONObject().put("type", "disabled"));
        }
        // Size is measured in UTF-8 bytes after serialization, and an oversized body throws before
        // any connection is opened.
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_REQUEST_BYTES) {
            throw new IllegalArgumentException("request too large");
        }

        // Validating again here means a malformed stored URL throws before connecting and a
        // bare-host URL gets the default path.
        HttpURLConnection conn = (HttpURLConnection) new URL(validateUrl(settings.url))
                .openConnection();
        try {
            // With redirects off, a 3xx status is returned as-is and ends up in the non-2xx branch
            // instead of being followed.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Bearer " + apiKey);
            // Fixed-length mode sends an exact Content-Length matching the byte array written
            // below.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            int code = conn.getResponseCode();
            // The body is read before the status checks; a null error stream yields an empty
            // array, and more than 32768 bytes throws even for error replies.
            byte[] response = readBounded(code >= 200 && code < 300
                    ? conn.getInputStream() : conn.getErrorStream(), MAX_RESPONSE_BYTES);
            // These statuses mean the request shape was refused, so
            // summarize() may retry with a plainer request.
            if (code == 400 || code == 404 || code == 415 || code == 422) {
                throw new Rejected(code);
            }
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("API HTTP status " + code);
            }
            // Only choices[0].message.content is used; a missing content field gives "", while a
            // missing choices array or message object makes the JSON parser throw.
            String content = new JSONObject(new String(response, StandardCharsets.UTF_8))
                    .getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").optString("content", "");
            // The 8000-character limit applies before think blocks are stripped.
            if (content.length() > 8000) {
                throw new IllegalArgumentException("response too large");
            }
            return stripThinking(content);
        } finally {
            conn.disconnect();
        }
    }

    /** Strip &lt;think&gt;...&lt;/think&gt; blocks from output. Some
     * gateways ignore the no-think hint and emit reasoning inline; clean it
     * here so only the final answer remains. An unclosed block drops the
     * rest of the text. At most four blocks are removed.
     */
    static String stripThinking(String text) {
        // Null gives "".
        if (text == null) return "";
        String s = text;
        for (int iter = 0; iter < 4; iter++) {
            // Tags are found in a lowercased copy, so "<THINK>" matches too; "<think" also matches
            // longer tag names that begin with it. For example, "a<think>x</think>b" gives open 1,
            // close 9 and '>' at 16, producing "ab".
            String l = s.toLowerCase(Locale.ROOT);
            int open = l.indexOf("<think");
            if (open < 0) break;
            int close = l.indexOf("</think", open);
            if (close < 0) {
                s = s.substring(0, open);
                break;
            }
            int gt = s.indexOf('>', close);
            String head = s.substring(0, open);
            // If no '>' follows the closing tag, everything from the opening tag onward is
            // dropped.
            String tail = gt < 0 ? "" : s.substring(gt + 1);
            s = head + tail;
        }
        return s.trim();
    }

    private static byte[] readBounded(InputStream input, int max) throws Exception {
        // A null stream, such as an absent error stream, reads as an empty body.
        if (input == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = input) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) >= 0) {
                // The check runs before each write, so the buffer never holds more than max bytes.
                if (out.size() + n > max) throw new IllegalArgumentException("response too large");
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    static String encryptApiKey(String key) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The key is generated only once; later calls reuse it. Randomized encryption means the
        // cipher chooses a fresh IV on every call.
        if (!ks.containsAlias(KEY_ALIAS)) {
            KeyGenerator gen = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            gen.generateKey();
        }
        Key secret = ks.getKey(KEY_ALIAS, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        byte[] ciphertext = cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
        // The stored form is "base64(IV):base64(ciphertext)", where the ciphertext includes the
        // GCM tag; NO_WRAP keeps both parts free of line breaks.
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
    }

    static String decryptApiKey(String stored) throws Exception {
        if (stored.isEmpty()) return "";
        int colon = stored.indexOf(':');
        // A missing colon, or a colon in the first position, means there is no IV, so "" is
        // returned instead of an exception.
        if (colon <= 0) return "";
        byte[] iv = Base64.decode(stored.substring(0, colon), Base64.NO_WRAP);
        byte[] ciphertext = Base64.decode(
                stored.substring(colon + 1), Base64.NO_WRAP);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length is 128 bits; if the tag does not verify, doFinal throws rather than
        // returning plaintext.
        cipher.init(Cipher.DECRYPT_MODE, ks.getKey(KEY_ALIAS, null),
                new GCMParameterSpec(128, iv));
        byte[] plaintext = cipher.doFinal(ciphertext);
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    static final class Settings {
        final String url;
        final String model;
        final String prompt;
        final int maxTokens;
        final float temperature;
        final boolean noThink;

        Settings(String url, String model, String prompt,
                 int maxTokens, float temperature, boolean noThink) {
            this.url = url;
            this.model = model;
            this.prompt = prompt;
            this.maxTokens = maxTokens;
            this.temperature = temperature;
            this.noThink = noThink;
        }

        /**
         * Returns a copy in which only maxTokens is replaced.
         */
        Settings withMaxTokens(int mt) {
            return new Settings(url, model, prompt, mt, temperature, noThink);
        }
    }

    /**
     * A checked exception for status 400, 404, 415 or 422, which lets summarize tell a refused
     * request shape apart from other failures.
     */
    static final class Rejected extends Exception {
        Rejected(int code) { super("API HTTP status " + code); }
    }
}
