/*
 * Stand-in for the snooze cloud function that SnoozeWorker posts to, which no run here can reach.
 * A run starts it on loopback and points the app's snoozeFunctionUrl setting at url(). It takes
 * {"data": {"eventId", "userId"}}, records that event as snoozed five minutes on for that user and
 * answers 200 with {"result": {...}}; a missing field or a body that is not such JSON gets 400.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SnoozeFunction {
    static final long SNOOZE_MILLIS = 5 * 60 * 1000;

    /** Snoozed-until times (epoch milliseconds) by user id, then by event id. */
    public final Map<String, Map<String, Long>> snoozedUntil = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SnoozeFunction() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/snoozeEvent", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/snoozeEvent";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        JSONObject answer = new JSONObject();
        try {
            JSONObject data = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getJSONObject("data");
            String eventId = data.optString("eventId");
            String userId = data.optString("userId");
            if (eventId.isEmpty() || userId.isEmpty()) {
                answer.put("error", "eventId and userId are required");
            } else {
                long until = System.currentTimeMillis() + SNOOZE_MILLIS;
                snoozedUntil.computeIfAbsent(userId, user -> new ConcurrentHashMap<>()).put(eventId, until);
                answer.put("result", new JSONObject().put("eventId", eventId).put("userId", userId).put("snoozedUntil", until));
                status = 200;
            }
        } catch (JSONException e) {
            answer = new JSONObject(Map.of("error", "Body must be JSON with a data object"));
        }
        byte[] body = answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
