/*
 * Robolectric tests that run NativeSignerService against a local RelayFixture relay, with a second
 * RelayFixture.Client holding CLIENT_KEY that sends the signer encrypted requests. Before each
 * test the service is started with the signer key and the relay URL, and the setup waits until the
 * relay sees the signer's nip46_ subscription, so client requests sent afterwards reach it. Tests
 * change the service's per-sender state directly (known sender, auto-approve, approved and blocked
 * kinds) and then check which requests get a reply and what that reply holds. Some tests destroy
 * the service and start it again to check what survives in SharedPreferences. Others advance the
 * main looper's clock to drive reconnects, subscription refreshes and the silent-audio watchdog.
 */
package zenlania.dnn.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenlania.dnn.RelayFixture.CLIENT_KEY;
import static zenlania.dnn.RelayFixture.CLIENT_PUBKEY;
import static zenlania.dnn.RelayFixture.SIGNER_KEY;
import static zenlania.dnn.RelayFixture.SIGNER_PUBKEY;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.bouncycastle.util.encoders.Hex;
import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import zenlania.dnn.RelayFixture;
import zenlania.dnn.nostr.NostrCrypto;
import zenlania.dnn.nostr.NostrEvent;
import zenlania.dnn.stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class NativeSignerServiceTest {

    /**
     * Serves only as the peer key for the NIP-04 round trip. The signer encrypts and decrypts with
     * the same peer, so no private key for it is needed.
     */
    private static final String THIRD_PUBKEY = "c6047f9441ed7d6d3045406e95c07cd85c778e4b8cef3ca7abac09b95c709ee5";

    private final Context app = RuntimeEnvironment.getApplication();
    private RelayFixture relay;
    private ServiceController<NativeSignerService> controller;
    private NativeSignerService service;
    private RelayFixture.Client client;

    @Before
    public void startSigner() throws Exception {
        relay = new RelayFixture();
        // Runs before the service starts, so each test gets cleared startup singletons and a fresh
        // in-memory Keystore provider, as a new process would.
        new Device();
        startService();
        client = relay.new Client(CLIENT_KEY);
    }

    /**
     * Any extra relay URLs go after the fixture's own URL. The returned message is the signer's
     * first nip46_ REQ, which callers can inspect for the subscription id and filter.
     */
    private JsonArray startService(String... moreRelays) throws Exception {
        Intent start = new Intent(app, NativeSignerService.class)
                .setAction(NativeSignerService.ACTION_START)
                .putExtra(NativeSignerService.EXTRA_PRIVATE_KEY, SIGNER_KEY)
                .putExtra(NativeSignerService.EXTRA_RELAYS, Stream.concat(Stream.of(relay.url()), Stream.of(moreRelays)).toArray(String[]::new));
        // The flags are 0 and the start id is 1, as for the first start command a service
        // receives.
        controller = Robolectric.buildService(NativeSignerService.class, start).create().startCommand(0, 1);
        service = controller.get();
        return relay.awaitMessage("[\"REQ\",\"nip46_");
    }

    @After
    public void stopSigner() throws Exception {
        // pump is static, so a test that replaces it (the reconnect test does) would otherwise
        // leave its looper-advancing version in place for the tests that follow.
        RelayFixture.pump = RelayFixture.DEFAULT_PUMP;
        // The service is destroyed before the client and the relay are closed, so the signer is
        // not reconnecting to a relay that is shutting down.
        controller.destroy();
        client.closeBlocking();
        relay.stop();
    }

    @Test
    public void getPublicKeyAndConnectAnswerKnownSenderOnly() throws Exception {
        // The sender is not known yet, so neither of these two requests may get an answer.
        client.request("get_public_key");
        client.request("connect", SIGNER_PUBKEY);
        client.expectNoReply();

        service.setKnownSender(CLIENT_PUBKEY, true);
        String id = client.request("get_public_key");
        JsonObject reply = client.reply();
        assertEquals(id, reply.get("id").getAsString());
        assertEquals(SIGNER_PUBKEY, reply.get("result").getAsString());
        // The reply's tags must be exactly a p tag for the client's key and then an e tag for the
        // request event's id, in that order.
        assertEquals(List.of(List.of("p", CLIENT_PUBKEY), List.of("e", client.lastRequest.id)), client.lastReply.tags);
        assertTrue(verifies(client.lastReply));

        client.request("connect", SIGNER_PUBKEY);
        assertEquals("ack", client.reply().get("result").getAsString());
    }

    /**
     * The id is recomputed from the event's own fields, and the Schnorr signature is checked over
     * those id bytes under SIGNER_PUBKEY. An event signed by any other key, or one whose fields
     * were changed after signing, fails.
     */
    private static boolean verifies(NostrEvent event) {
        return event.id.equals(event.computeId())
                && NostrCrypto.verifySchnorr(Hex.decode(event.sig), Hex.decode(event.id), Hex.decode(SIGNER_PUBKEY));
    }

    @Test
    public void signEventAnswersSignedEvent() throws Exception {
        service.setKnownSender(CLIENT_PUBKEY, true);
        service.setAutoApproveAll(CLIENT_PUBKEY, true);
        // The content holds '<' and '>' to check that the signed content comes back byte for byte,
        // not escaped.
        client.request("sign_event", "{\"kind\":1,\"created_at\":1700000000,\"tags\":[],\"content\":\"hello <b>\"}");
        NostrEvent signed = NostrEvent.fromJson(client.reply().get("result").getAsString());
        assertEquals(SIGNER_PUBKEY, signed.pubkey);
        assertEquals("hello <b>", signed.content);
        assertTrue(verifies(signed));
    }

    @Test
    public void nip04EncryptThenDecryptGivesTextBack() throws Exception {
        service.setKnownSender(CLIENT_PUBKEY, true);
        service.setAutoApproveAll(CLIENT_PUBKEY, true);
        client.request("nip04_encrypt", THIRD_PUBKEY, "secret text");
        String cipherText = client.reply().get("result").getAsString();
        // A NIP-04 ciphertext is the base64 ciphertext followed by "?iv=" and the base64 IV.
        assertTrue(cipherText.contains("?iv="));
        client.request("nip04_decrypt", THIRD_PUBKEY, cipherText);
        assertEquals("secret text", client.reply().get("result").getAsString());
    }

    @Test
    public void unknownMethodGetsErrorAndNip04RequestIsRead() throws Exception {
        // No setKnownSender call comes first, so an error reply for an unknown method does not
        // depend on the sender being known.
        client.request(false, "sign_message", "x");
        assertEquals("Unknown method: sign_message", client.reply().get("error").getAsString());
    }

    @Test
    public void sameEventAnsweredOnceAndOldEventDropped() throws Exception {
        service.setKnownSender(CLIENT_PUBKEY, true);
        client.request("get_public_key");
        // The same request event is delivered a second time under another subscription id. The
        // first delivery has already been answered, so exactly one reply is expected.
        relay.broadcast("[\"EVENT\",\"any\"," + client.lastRequest.toJson() + "]");
        client.reply();
        client.expectNoReply();

        // Sent straight to the signer's connection: the relay's own "since" filter would drop it.
        NostrEvent old = client.event(24133, NostrCrypto.encryptNip44(CLIENT_KEY, SIGNER_PUBKEY,
                "{\"id\":\"old\",\"method\":\"get_public_key\",\"params\":[]}"), 121);
        // Kind 24133 is the NIP-46 request kind, so this event is dropped for its age alone, not
        // for its kind or its content.
        relay.broadcast("[\"EVENT\",\"any\"," + old.toJson() + "]");
        client.expectNoReply();
    }

    /**
     * Signs the SHA-256 of the nonce with signingKey and sends the nonce and the signature in a
     * "login" upv2 call on session-1. Returns the reply, which holds either a session or an
     * "error" field.
     */
    private JsonObject login(RelayFixture.Client from, String nonce, String signingKey) throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("nonce", nonce);
        login.addProperty("challenge_signature", NostrCrypto.signSchnorr(NostrCrypto.sha256(nonce), signingKey));
        from.upv2("login", "session-1", login);
        return from.reply();
    }

    /**
     * Only valid once the sender is known. The reply must carry the tag a=challenge, and its
     * "challenge" value is the nonce used to log in.
     */
    private String requestChallenge() throws Exception {
        client.upv2("request_challenge", "session-1", new JsonObject());
        JsonObject challenge = client.reply();
        assertTrue(client.lastReply.tags.contains(List.of("a", "challenge")));
        return challenge.get("challenge").getAsString();
    }

    @Test
    public void upv2LoginCreatesSessionAcrossServiceRestart() throws Exception {
        // An unknown sender gets no challenge at all.
        client.upv2("request_challenge", "session-1", new JsonObject());
        client.expectNoReply();

        service.setKnownSender(CLIENT_PUBKEY, true);
        String nonce = requestChallenge();
        // The challenge was issued before the restart and is used after it, so it must have been
        // persisted.
        controller.destroy();
        startService();

        JsonObject session = login(client, nonce, CLIENT_KEY);
        assertEquals(List.of(List.of("a", "session_created"), List.of("s", "session-1"), List.of("p", CLIENT_PUBKEY)), client.lastReply.tags);
        assertEquals(SIGNER_PUBKEY, session.get("public_key").getAsString());
        // The session id must be exactly 32 characters long.
        assertEquals(32, session.get("session_id").getAsString().length());
        // A challenge is used up by a successful login, so a second login with the same nonce
        // fails.
        assertEquals("Challenge not found or expired", login(client, nonce, CLIENT_KEY).get("error").getAsString());
    }

    @Test
    public void upv2LoginErrors() throws Exception {
        service.setKnownSender(CLIENT_PUBKEY, true);
        String nonce = requestChallenge();
        client.upv2("login", "session-1", new JsonObject());
        assertEquals("Missing challenge_signature or nonce", client.reply().get("error").getAsString());
        assertTrue(client.lastReply.tags.contains(List.of("a", "error")));
        // The challenge was issued to CLIENT_PUBKEY, so a signature by another key is rejected.
        // The nonce stays usable, because the next check still finds it.
        assertEquals("Invalid signature", login(client, nonce, "0000000000000000000000000000000000000000000000000000000000000005").get("error").getAsString());

        RelayFixture.Client other = relay.new Client("0000000000000000000000000000000000000000000000000000000000000002");
        // This signature is valid for the other client's own key, but the challenge records
        // CLIENT_PUBKEY as its login key, so the login is refused.
        assertEquals("Login key mismatch", login(other, nonce, other.key).get("error").getAsString());
        other.closeBlocking();

        // A challenge that expired while no service ran is not loaded again.
        app.getSharedPreferences("NativeSignerPrefs", Context.MODE_PRIVATE).edit().putString("upv2_challenges",
                "{\"" + "ab".repeat(32) + "\":{\"nonce\":\"" + "ab".repeat(32) + "\",\"loginPk\":\"" + CLIENT_PUBKEY
                        + "\",\"sessionId\":\"s\",\"expiresAt\":" + (System.currentTimeMillis() - 1) + "}}").commit();
        // The restart makes the service read the hand-written entry, which is keyed by its nonce
        // and has an expiresAt one millisecond in the past.
        controller.destroy();
        startService();
        assertEquals("Challenge not found or expired", login(client, "ab".repeat(32), CLIENT_KEY).get("error").getAsString());
    }

    @Test
    public void upv2SignEventFollowsRules() throws Exception {
        JsonObject request = new JsonObject();
        request.add("event", com.google.gson.JsonParser.parseString("{\"kind\":7,\"created_at\":1700000000,\"tags\":[],\"content\":\"+\"}"));
        client.upv2("sign_event", "session-1", request);
        // With an unknown sender, a sign_event call gets no reply.
        client.expectNoReply();

        service.setKnownSender(CLIENT_PUBKEY, true);
        client.upv2("sign_event", "session-1", request);
        // A known sender with no approved kinds still gets no signature for kind 7.
        client.expectNoReply();

        // With kinds 1 and 7 approved, the same kind 7 request is now signed and answered, tagged
        // a=signed_event.
        service.setApprovedKinds(CLIENT_PUBKEY, "1,7");
        client.upv2("sign_event", "session-1", request);
        NostrEvent signed = NostrEvent.fromJson(client.reply().get("event").toString());
        assertTrue(client.lastReply.tags.contains(List.of("a", "signed_event")));
        assertEquals(7, signed.kind);
        assertTrue(verifies(signed));

        // A blocked kind stays unsigned, also when the event comes as a JSON string.
        service.setAutoApproveAll(CLIENT_PUBKEY, true);
        service.setBlockedKinds(CLIENT_PUBKEY, "7");
        // Kind 7 is blocked even though auto-approve-all is on, so the block wins. The event is
        // also re-sent as a JSON string instead of an object, and it is still refused.
        request.addProperty("event", request.get("event").toString());
        client.upv2("sign_event", "session-1", request);
        client.expectNoReply();
    }

    @Test
    public void reconnectsAfterCloseAndRefreshesSubscription() throws Exception {
        // Each wait step in the fixture now moves the main looper's clock 500 ms forward, so the
        // service's delayed reconnects and timer runs happen while the test waits for relay
        // messages.
        RelayFixture.pump = () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return null;
        };
        long closedAt = System.nanoTime();
        for (WebSocket connection : relay.getConnections()) {
            // Only the signer's connection is closed. The test client's connection is recognised
            // by its socket address and left open.
            if (!connection.getRemoteSocketAddress().equals(client.getLocalSocketAddress())) {
                connection.close();
            }
        }
        JsonArray req = relay.awaitMessage("[\"REQ\",\"nip46_");
        // 3 s of the device's clock after the close, well before the timer's first run.
        assertTrue(System.nanoTime() - closedAt < 3_000_000_000L);
        // The new subscription's filter still targets the signer's own key in its #p list.
        assertEquals(SIGNER_PUBKEY, req.get(2).getAsJsonObject().getAsJsonArray("#p").get(0).getAsString());

        // The timer's first run, 5 s after the start, closes the subscription and opens another.
        assertEquals(req.get(1), relay.awaitMessage("[\"CLOSE\"").get(1));
        assertNotEquals(req.get(1), relay.awaitMessage("[\"REQ\",\"nip46_").get(1));

        // Takes the first network callback the service registered. Two onAvailable calls in a row
        // stand in for the network changing twice.
        ConnectivityManager.NetworkCallback callback = shadowOf(app.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(1));
        callback.onAvailable(ShadowNetwork.newInstance(2));
        relay.awaitMessage("[\"REQ\",\"nip46_");
        // The replaced socket's close neither drops the new connection nor opens another.
        client.expectNoReply();
        // One connection for the test client and one for the signer.
        assertEquals(2, relay.getConnections().size());
    }

    @Test
    public void relayStillConnectingGetsNoSecondConnection() throws Exception {
        // Port 0 lets the system pick a free port. This socket accepts TCP connections but never
        // answers the WebSocket handshake, so the signer's connection to it stays in the
        // connecting state.
        try (ServerSocket silent = new ServerSocket(0)) {
            controller.destroy();
            startService("ws://127.0.0.1:" + silent.getLocalPort());
            Socket first = silent.accept();
            // The timer's first run, 5 s after the start, posts the reconnects before the refresh.
            relay.awaitMessage("[\"CLOSE\"");
            silent.setSoTimeout(1000);
            // Within one second of the timer's run, no second connection attempt reaches the
            // silent relay.
            assertThrows(SocketTimeoutException.class, silent::accept);
            first.close();
        }
    }

    @Test
    public void silentAudioPlaysTrackIsRestoredAndWatched() throws Exception {
        AtomicInteger players = new AtomicInteger();
        // This provider replaces the one Device set. Each player the service makes is counted and
        // reports an error 500 ms into a 1000 ms track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            players.incrementAndGet();
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        service.startSilentAudio();
        assertTrue(service.isSilentAudioPlaying());

        // The player fails; the watchdog's check a minute later starts another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Two players: the first one, which failed, and the one the watchdog started to replace
        // it.
        assertEquals(2, players.get());
        assertTrue(service.isSilentAudioPlaying());

        controller.destroy();
        // The destroyed service's player is released and its watchdog starts no other.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Still two players, so no new one was made after the destroy.
        assertEquals(2, players.get());
        startService();
        assertTrue(service.isSilentAudioPlaying());
        service.stopSilentAudio();
        assertFalse(service.isSilentAudioPlaying());
    }
}
