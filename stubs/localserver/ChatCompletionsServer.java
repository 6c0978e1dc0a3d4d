/*
 * Stand-in for a remote OpenAI-compatible chat-completions service (the third-party API that
 * SummaryApiClient calls), which these machines can't reach. It serves POST /v1/chat/completions
 * over HTTPS on 127.0.0.1 with the key pair the build makes (target/api-stub.p12) and answers in
 * the reply shape SummaryApiClient parses. Its answer comes from the request's own text: the
 * opening words of each notification body in the user message's <notif> block (the first dozen
 * characters of a body without spaces), or, when the block lists id= items, a classification JSON
 * object with each item's own id and a class from a plain rule over its text. Run it alone with
 * `java -cp target/classes localserver.ChatCompletionsServer [port]`.
 */
package localserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatCompletionsServer {
    public static final String KEY_STORE = "target/api-stub.p12";
    public static final char[] PASSWORD = "hyperdigest".toCharArray();

    private static final Pattern ITEM_ID = Pattern.compile("^id=(\\d+)");

    private final HttpsServer server;

    public ChatCompletionsServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/chat/completions", exchange -> {
            int code = 200;
            byte[] reply;
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                    code = 401;
                    reply = "{\"error\":\"missing key\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    JSONArray messages = request.getJSONArray("messages");
                    String user = messages.getJSONObject(messages.length() - 1).getString("content");
                    reply = new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                            .put("message", new JSONObject().put("role", "assistant")
                                    .put("content", answer(user))))).toString()
                            .getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                code = 400;
                reply = "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The opening words of each body line inside <notif>, at most ten words in all; for id= items,
     * their classes.
     */
    static String answer(String user) throws JSONException {
        int open = user.indexOf("<notif>");
        int close = user.indexOf("</notif>");
        String block = open >= 0 && close > open ? user.substring(open + 7, close) : user;
        if (block.strip().startsWith("id=")) return classify(block);
        List<String> bodies = new ArrayList<>();
        for (String line : block.split("\n")) {
            if (line.isBlank() || line.startsWith("应用") || line.startsWith("标题")) continue;
            int colon = -1;
            for (int i = 0; i < Math.min(line.length(), 16) && colon < 0; i++) {
                if (line.charAt(i) == ':' || line.charAt(i) == '：') colon = i;
            }
            bodies.add(line.substring(colon + 1).trim());
        }
        StringBuilder out = new StringBuilder();
        int perLine = Math.max(3, 10 / Math.max(1, bodies.size()));
        for (String body : bodies) {
            String[] words = body.split("\\s+");
            String part = words.length == 1
                    ? body.substring(0, body.offsetByCodePoints(0, Math.min(12, body.codePointCount(0, body.length()))))
                    : String.join(" ", java.util.Arrays.copyOf(words, Math.min(perLine, words.length)));
            part = part.replaceAll("[.,;!?]+$", "");
            if (out.length() > 0) out.append("; ");
            out.append(part);
        }
        return out.append('.').toString();
    }

    /**
     * One item per id= line, with the line's own id; a rule in place of the model's judgement:
     * codes and money are important, promotions noise, else normal.
     */
    static String classify(String block) throws JSONException {
        JSONArray items = new JSONArray();
        for (String line : block.strip().split("\n")) {
            Matcher id = ITEM_ID.matcher(line);
            if (!id.find()) continue;
            int digits = 0;
            for (String run : line.split("\\D+")) digits = Math.max(digits, run.length());
            boolean vip = digits >= 4 && digits <= 8;
            String kind = vip || line.contains("验证码") ? "important"
                    : line.contains("领券") || line.contains("优惠") || line.contains("sale")
                            || line.contains("coupon") ? "noise" : "normal";
            items.put(new JSONObject().put("id", id.group(1)).put("class", kind).put("vip", vip));
        }
        return new JSONObject().put("items", items).toString();
    }

    public static void main(String[] args) throws Exception {
        ChatCompletionsServer server = new ChatCompletionsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("https://127.0.0.1:" + server.start() + "/v1/chat/completions");
    }
}
