/*
 * Serves the chat API calls of these tests from memory, using an HttpServer on a free loopback
 * port. start() makes that server the JVM's HTTP proxy, so requests to the chat host reach it with
 * their URLs unchanged, and stop() clears those properties again. store() gives each message the
 * next id, a sendTime of the current time plus that id, and read set to false. It also turns a
 * base64 file field into a files URL whose bytes handle() then serves. Service confirmation and
 * family answers come from chat-server-seed.json. Unmatched paths get 404, and a RuntimeException
 * gets 500.
 */
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the chat API server (http://chat.example/api/open/v1/...), which cannot be had
 * here. A small in-process HTTP server on 127.0.0.1 that answers the calls ChatMessageService
 * makes from its own state: the messages posted to it, the files they carry, read marks and
 * service records, and the services and families of chat-server-seed.json. The app reaches it
 * through the JVM's http.proxyHost/http.proxyPort (see {@link #start()}), its URLs unchanged.
 */
public class ChatServer {

    private static final String API = "/api/open/v1/";
    private static final String FILES = "/files/";

    private final HttpServer http;
    private final JsonObject seed;
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** the service records posted to openId/record */
    public final List<JsonObject> records = new ArrayList<>();
    private long nextId = 0;

    private ChatServer() throws IOException {
        seed = JsonParser.parseReader(new InputStreamReader(
                ChatServer.class.getResourceAsStream("/chat-server-seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server and points the JVM's HTTP proxy at it. */
    public static ChatServer start() throws IOException {
        ChatServer server = new ChatServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        http.stop(0);
    }

    /**
     * Stores a message as POST message/sender/{id} does: the next id, the server's time, and a
     * carried file stored and served under the URL that becomes the content.
     */
    public synchronized JsonObject store(JsonObject message) {
        message.addProperty("id", ++nextId);
        message.addProperty("sendTime", System.currentTimeMillis() + nextId);
        if (message.has("file")) {
            String name = nextId + "_" + message.get("fileName").getAsString();
            files.put(name, Base64.getDecoder().decode(message.remove("file").getAsString()));
            message.addProperty("content", "http://chat.example" + FILES + name);
        }
        message.addProperty("read", false);
        messages.add(message);
        return message;
    }

    public synchronized List<JsonObject> messages() {
        return new ArrayList<>(messages);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try {
            if (path.startsWith(FILES) && files.containsKey(path.substring(FILES.length()))) {
                send(exchange, 200, files.get(path.substring(FILES.length())));
            } else if (path.startsWith(API)) {
                Object answer = answer(exchange.getRequestMethod(), path.substring(API.length()).split("/"), query, body);
                send(exchange, answer == null ? 404 : 200,
                        new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    private synchronized Object answer(String method, String[] p, Map<String, String> query, String body) {
        if ("POST".equals(method) && p.length == 3 && p[0].equals("message") && p[1].equals("sender")) {
            JsonObject stored = store(JsonParser.parseString(body).getAsJsonObject());
            JsonObject data = new JsonObject();
            for (String key : new String[] { "id", "content", "sendTime" }) {
                data.add(key, stored.get(key));
            }
            return single("data", data);
        }
        if ("GET".equals(method) && p.length == 4 && p[0].equals("message") && p[3].equals("memberList")) {
            Set<String> conversations = new LinkedHashSet<>();
            for (JsonObject m : messages) {
                if (p[2].equals(string(m, "receiverId"))) {
                    conversations.add(string(m, "uniqueIdentification"));
                }
            }
            JsonArray list = new JsonArray();
            for (String unique : conversations) {
                list.add(single("uniqueIdentification", unique));
            }
            return list;
        }
        if ("GET".equals(method) && p.length == 3 && p[0].equals("message") && p[1].equals("receiver")) {
            long start = Long.parseLong(query.getOrDefault("startMessageID", "0"));
            boolean history = "true".equals(query.get("isHistory"));
            JsonArray list = new JsonArray();
            for (JsonObject m : messages) {
                long id = m.get("id").getAsLong();
                if (p[2].equals(string(m, "receiverId"))
                        && string(m, "uniqueIdentification").equals(query.get("uniqueIdentification"))
                        && (history ? id < start : id > start)) {
                    list.add(m);
                }
            }
            return list;
        }
        if ("POST".equals(method) && p.length == 4 && p[0].equals("message") && p[1].equals("readstatus")) {
            for (JsonObject m : messages) {
                if (p[2].equals(string(m, "receiverId")) && p[3].equals(string(m, "uniqueIdentification"))) {
                    m.addProperty("read", true);
                }
            }
            return single("data", true);
        }
        if ("POST".equals(method) && p.length == 2 && p[0].equals("openId") && p[1].equals("record")) {
            records.add(JsonParser.parseString(body).getAsJsonObject());
            return single("data", true);
        }
        if ("GET".equals(method) && p.length == 4 && p[1].equals("patient") && p[3].equals("confirmation")) {
            for (JsonElement service : seed.getAsJsonArray("services")) {
                JsonObject s = service.getAsJsonObject();
                if (p[0].equals(string(s, "patientId")) && string(s, "serverId").equals(query.get("serverId"))) {
                    JsonObject status = single("status", string(s, "status"));
                    status.add("clinicId", s.get("clinicId"));
                    return status;
                }
            }
            return single("status", "0");
        }
        if ("GET".equals(method) && p.length == 3 && p[0].equals("relation") && p[1].equals("family")) {
            JsonObject family = seed.getAsJsonObject("family");
            return family.has(p[2]) ? family.get(p[2]) : new JsonArray();
        }
        return null;
    }

    private static JsonObject single(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, new Gson().toJsonTree(value));
        return o;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
