/*
 * Each test makes its own fixture. The constructor binds a free port, starts the server and waits
 * for it, and every text frame the relay gets is queued in received before the base relay handles
 * it. await polls a condition while calling the static pump, which a test may swap to drive its
 * own device loop; awaitMessage and Client.reply build on it. A Client connects and subscribes to
 * kinds 24133 and 24134 tagged to its own key. It then waits for EOSE, so events published
 * afterwards reach it.
 */
package zenlania.dnn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zenlania.dnn.nostr.NostrCrypto;
import zenlania.dnn.nostr.NostrEvent;
import zenlania.dnn.stubs.NostrRelay;

/** The relay stand-in on a free port, keeping what it is sent, with Nostr clients of the signer. */
public class RelayFixture extends NostrRelay {

    /**
     * Each PUBKEY is the public key of the KEY above it, the same pairs NostrCryptoTest checks.
     */
    public static final String SIGNER_KEY = "0000000000000000000000000000000000000000000000000000000000000003";
    public static final String SIGNER_PUBKEY = "f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9";
    public static final String CLIENT_KEY = "0000000000000000000000000000000000000000000000000000000000000001";
    public static final String CLIENT_PUBKEY = "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798";

    /**
     * Keeps frames in arrival order. awaitMessage consumes them, so a frame skipped by one wait is
     * gone for later waits.
     */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Counted down in onStart, so the constructor returns once the server is listening, or after
     * 10 seconds at most.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /** Runs on the main thread while a test waits, as the device's main looper would. */
    public static final Callable<Void> DEFAULT_PUMP = () -> {
        shadowOf(Looper.getMainLooper()).idle();
        return null;
    };
    /**
     * The field is static and shared by all tests, so a test that replaces it must set it back to
     * DEFAULT_PUMP afterwards.
     */
    public static Callable<Void> pump = DEFAULT_PUMP;

    public RelayFixture() throws Exception {
        super(freePort());
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /**
     * Binding port 0 lets the OS pick a free port, and the socket is closed again before the relay
     * binds that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        // The copy is queued before the base class handles the message, so it is kept whatever the
        // relay then does with it.
        received.add(text);
        super.onMessage(conn, text);
    }

    /** The next message sent to the relay that starts with the given text, skipping others. */
    public JsonArray awaitMessage(String start) throws Exception {
        return await(() -> {
            // Each round takes one message, and a non-matching one is discarded rather than put
            // back.
            String text = received.poll();
            return text != null && text.startsWith(start) ? JsonParser.parseString(text).getAsJsonArray() : null;
        });
    }

    /** Waits up to 10 s for a non-null value, running the main looper meanwhile. */
    public static <T> T await(Callable<T> value) throws Exception {
        // 10_000_000_000 ns is 10 s. With 20 ms sleeps that allows roughly 500 rounds, each
        // running pump before checking the value.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            pump.call();
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below only satisfies Java's rule that every path returns.
        fail("timed out");
        return null;
    }

    /** A Nostr client with its own key, subscribed to events for it. */
    public class Client extends WebSocketClient {
        public final String key;
        public final String pubkey;
        public final BlockingQueue<NostrEvent> events = new LinkedBlockingQueue<>();
        public NostrEvent lastReply;
        public NostrEvent lastRequest;
        private final CountDownLatch subscribed = new CountDownLatch(1);

        public Client(String key) throws Exception {
            // The URL comes from the enclosing fixture, so clients are created as relay.new
            // Client(key).
            super(URI.create(url()));
            this.key = key;
            this.pubkey = NostrCrypto.getPublicKey(key);
            connectBlocking();
            send("[\"REQ\",\"client\",{\"kinds\":[24133,24134],\"#p\":[\"" + pubkey + "\"]}]");
            // Waits for EOSE, counted down in onMessage, so the subscription is live before the
            // test publishes.
            subscribed.await(10, TimeUnit.SECONDS);
        }

        @Override
        public void onMessage(String text) {
            JsonArray message = JsonParser.parseString(text).getAsJsonArray();
            // In an EVENT message, index 2 holds the event. Events signed by this client's own key
            // are ignored, so only other keys' events count as replies.
            if ("EVENT".equals(message.get(0).getAsString())) {
                NostrEvent event = NostrEvent.fromJson(message.get(2).toString());
                if (!pubkey.equals(event.pubkey)) {
                    events.add(event);
                }
            } else if ("EOSE".equals(message.get(0).getAsString())) {
                subscribed.countDown();
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }

        /** A signed event to the signer, created `age` seconds ago. */
        public NostrEvent event(int kind, String content, long age, String... extraTags) {
            NostrEvent event = new NostrEvent();
            event.pubkey = pubkey;
            // created_at is in seconds, so age 60 back-dates the event by one minute.
            event.createdAt = System.currentTimeMillis() / 1000 - age;
            event.kind = kind;
            event.tags = new ArrayList<>();
            // The signer's p tag always comes first. extraTags are then read as name/value pairs,
            // so an odd count throws at the last name.
            event.tags.add(List.of("p", SIGNER_PUBKEY));
            for (int i = 0; i < extraTags.length; i += 2) {
                event.tags.add(List.of(extraTags[i], extraTags[i + 1]));
            }
            event.content = content;
            // The id is computed only after every field is set, and the signature covers that id.
            event.id = event.computeId();
            event.sig = NostrCrypto.signEvent(event.id, key);
            return event;
        }

        public NostrEvent publish(NostrEvent event) {
            send("[\"EVENT\"," + event.toJson() + "]");
            // Kept so tests can compare it with what the signer reports, such as the eventId of a
            // pending request.
            lastRequest = event;
            return event;
        }

        /** Sends a UPV2 request, NIP-44 encrypted. */
        public void upv2(String action, String sessionId, JsonObject content) {
            // The action and session id go in a and s tags, and the JSON content is NIP-44
            // encrypted to the signer.
            publish(event(24134, NostrCrypto.encryptNip44(key, SIGNER_PUBKEY, content.toString()), 0, "a", action, "s", sessionId));
        }

        /** Sends a NIP-46 request, NIP-44 encrypted; returns its request id. */
        public String request(String method, String... params) {
            return request(true, method, params);
        }

        public String request(boolean nip44, String method, String... params) {
            // A random UUID per request lets tests match replies and pending entries to the
            // request that caused them.
            String id = UUID.randomUUID().toString();
            JsonObject request = new JsonObject();
            request.addProperty("id", id);
            request.addProperty("method", method);
            JsonArray array = new JsonArray();
            for (String param : params) {
                array.add(param);
            }
            request.add("params", array);
            String text = request.toString();
            // With nip44 false, the same JSON is NIP-04 encrypted instead.
            publish(event(24133, nip44 ? NostrCrypto.encryptNip44(key, SIGNER_PUBKEY, text) : NostrCrypto.encryptNip04(key, SIGNER_PUBKEY, text), 0));
            return id;
        }

        /** The next event for this client, its content decrypted. */
        public JsonObject reply() throws Exception {
            lastReply = await(events::poll);
            // Replies are always decrypted as NIP-44 with the event's own author key, whichever
            // scheme the request used.
            return JsonParser.parseString(NostrCrypto.decryptNip44(key, lastReply.pubkey, lastReply.content)).getAsJsonObject();
        }

        /** Fails when an event reaches this client within the next second and a half. */
        public void expectNoReply() throws Exception {
            // Unlike await, this always waits the full 1.5 s, pumping every 20 ms, and then checks
            // once. An event that arrives later is not caught here and will be returned by the
            // next reply().
            long end = System.nanoTime() + 1_500_000_000L;
            while (System.nanoTime() < end) {
                pump.call();
                Thread.sleep(20);
            }
            if (!events.isEmpty()) {
                fail("unexpected reply " + events.peek().toJson());
            }
        }
    }
}
