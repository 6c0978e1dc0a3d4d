/*
 * Stand-in for a remote OpenAI-compatible chat-completions service (the third-party API that
 * SummaryApiClient calls), which these machines can't reach. It serves POST /v1/chat/completions
 * over HTTPS on 127.0.0.1 with the key pair the build makes (target/api-stub.p12) and answers in
 * the reply shape SummaryApiClient parses. Its answer comes from the request's own text: the
 * opening words of each notification body in the user message's <notif> block. Run it alone with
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatCompletionsServer {
    public static final String KEY_STORE = "target/api-stub.p12";
    public static final char[] PASSWORD = "hyperdigest".toCharArray();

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

    /** The opening words of each body line inside <notif>, at most ten words in all. */
    static String answer(String user) {
        int open = user.indexOf("<notif>");
        int close = user.indexOf("</notif>");
        String block = open >= 0 && close > open ? user.substring(open + 7, close) : user;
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
            String part = String.join(" ", java.util.Arrays.copyOf(words, Math.min(perLine, words.length)))
                    .replaceAll("[.,;!?]+$", "");
            if (out.length() > 0) out.append("; ");
            out.append(part);
        }
        return out.append('.').toString();
    }

    public static void main(String[] args) throws Exception {
        ChatCompletionsServer server = new ChatCompletionsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("https://127.0.0.1:" + server.start() + "/v1/chat/completions");
    }
}
