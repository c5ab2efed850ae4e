/*
 * Serves NIP-01 over a WebSocket from one in-memory event list; opening, closing and message
 * handling all lock that list, so storing, querying and broadcasting to subscriptions never
 * interleave.
 */
package zenlania.dnn.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Nostr relay, which can't be reached from here: NIP-01 over WebSocket on
 * 127.0.0.1. EVENT is answered with OK, kept (but for the ephemeral kinds 20000-29999) and sent to
 * every open subscription whose filters match; REQ sends the kept events that match, then EOSE;
 * CLOSE ends a subscription. Filters: ids, authors, kinds, #letter tags, since, until, limit.
 *
 * <p>Start: {@code java zenlania.dnn.stubs.NostrRelay [port]} (or -Drelay.port), 7447 by default.
 */
public class NostrRelay extends WebSocketServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final List<JsonObject> stored = new ArrayList<>();
    private final Map<WebSocket, Map<String, JsonArray>> subscriptions = new HashMap<>();

    public NostrRelay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("relay.port", "7447"));
        NostrRelay relay = new NostrRelay(port);
        relay.start();
        System.out.println("Nostr relay stand-in on ws://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (stored) {
            subscriptions.put(conn, new HashMap<>());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (stored) {
            subscriptions.remove(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.err.println("relay: " + e);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (stored) {
            handle(conn, text);
        }
    }

    private void handle(WebSocket conn, String text) {
        JsonArray message;
        try {
            message = JsonParser.parseString(text).getAsJsonArray();
        } catch (RuntimeException e) {
            conn.send(array("NOTICE", "invalid: not a JSON array"));
            return;
        }
        String type = message.size() > 1 && message.get(0).isJsonPrimitive() ? message.get(0).getAsString() : "";
        switch (type) {
            case "EVENT":
                onEvent(conn, message.get(1));
                break;
            case "REQ": {
                String subId = message.get(1).getAsString();
                JsonArray filters = new JsonArray();
                for (int i = 2; i < message.size(); i++) {
                    filters.add(message.get(i));
                }
                subscriptions.get(conn).put(subId, filters);
                for (JsonObject event : query(filters)) {
                    conn.send(array("EVENT", subId, event));
                }
                conn.send(array("EOSE", subId));
                break;
            }
            case "CLOSE":
                subscriptions.get(conn).remove(message.get(1).getAsString());
                break;
            default:
                conn.send(array("NOTICE", "invalid: unknown message type"));
        }
    }

    private void onEvent(WebSocket conn, JsonElement element) {
        JsonObject event = element.isJsonObject() ? element.getAsJsonObject() : null;
        String problem = problem(event);
        String id = event != null && event.has("id") && event.get("id").isJsonPrimitive() ? event.get("id").getAsString() : "";
        conn.send(array("OK", id, problem == null, problem == null ? "" : "invalid: " + problem));
        if (problem != null) {
            return;
        }
        int kind = event.get("kind").getAsInt();
        if (kind < 20000 || kind >= 30000) {
            // Every non-ephemeral event is appended as it is. A resent event is stored again, and
            // replaceable or addressable kinds keep every version. NIP-01 relays instead keep one
            // copy per id and only the newest replaceable event.
            stored.add(event);
        }
        for (Map.Entry<WebSocket, Map<String, JsonArray>> connection : subscriptions.entrySet()) {
            for (Map.Entry<String, JsonArray> subscription : connection.getValue().entrySet()) {
                if (matchesAny(subscription.getValue(), event)) {
                    connection.getKey().send(array("EVENT", subscription.getKey(), event));
                }
            }
        }
    }

    /** What is wrong with the event's shape or id, or null. */
    private static String problem(JsonObject event) {
        try {
            if (event == null) {
                return "event is not an object";
            }
            String pubkey = event.get("pubkey").getAsString();
            JsonArray serialized = new JsonArray();
            serialized.add(0);
            serialized.add(pubkey);
            serialized.add(event.get("created_at").getAsLong());
            serialized.add(event.get("kind").getAsInt());
            serialized.add(event.get("tags").getAsJsonArray());
            serialized.add(event.get("content").getAsString());
            // The sig is only checked to be 128 hex digits and is never verified against the
            // pubkey. NIP-01 relays reject events whose Schnorr signature does not verify.
            if (!pubkey.matches("[0-9a-f]{64}") || !event.get("sig").getAsString().matches("[0-9a-f]{128}")) {
                return "bad pubkey or sig";
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(GSON.toJson(serialized).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(event.get("id").getAsString()) ? null : "id is not the event's hash";
        } catch (Exception e) {
            return "malformed event";
        }
    }

    private List<JsonObject> query(JsonArray filters) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject event : stored) {
            if (matchesAny(filters, event)) {
                result.add(event);
            }
        }
        // The smallest limit among all the filters caps the combined result. NIP-01 instead
        // applies each filter's limit to that filter's own initial query.
        int limit = Integer.MAX_VALUE;
        for (JsonElement filter : filters) {
            if (filter.getAsJsonObject().has("limit")) {
                limit = Math.min(limit, filter.getAsJsonObject().get("limit").getAsInt());
            }
        }
        result.sort((a, b) -> Long.compare(b.get("created_at").getAsLong(), a.get("created_at").getAsLong()));
        return result.subList(0, Math.min(limit, result.size()));
    }

    private static boolean matchesAny(JsonArray filters, JsonObject event) {
        for (JsonElement filter : filters) {
            if (matches(filter.getAsJsonObject(), event)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(JsonObject filter, JsonObject event) {
        for (Map.Entry<String, JsonElement> condition : filter.entrySet()) {
            String key = condition.getKey();
            JsonElement value = condition.getValue();
            boolean ok;
            switch (key) {
                case "ids":
                    ok = value.getAsJsonArray().contains(event.get("id"));
                    break;
                case "authors":
                    ok = value.getAsJsonArray().contains(event.get("pubkey"));
                    break;
                case "kinds":
                    ok = value.getAsJsonArray().contains(event.get("kind"));
                    break;
                case "since":
                    ok = event.get("created_at").getAsLong() >= value.getAsLong();
                    break;
                case "until":
                    ok = event.get("created_at").getAsLong() <= value.getAsLong();
                    break;
                default:
                    ok = !key.startsWith("#") || hasTag(event, key.substring(1), value.getAsJsonArray());
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasTag(JsonObject event, String name, JsonArray values) {
        for (JsonElement tag : event.getAsJsonArray("tags")) {
            JsonArray entries = tag.getAsJsonArray();
            if (entries.size() >= 2 && name.equals(entries.get(0).getAsString()) && values.contains(entries.get(1))) {
                return true;
            }
        }
        return false;
    }

    private static String array(Object... items) {
        return GSON.toJson(items);
    }
}
