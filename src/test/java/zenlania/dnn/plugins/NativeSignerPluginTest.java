/*
 * Before each test, startApp sets up a fresh relay fixture, the activity, a WebLayer that posts
 * bridge messages, a listener on requestReceived and one client subscribed to the relay. The
 * fixture's pump is pointed at the device until stopApp restores it. call posts a plugin call and
 * waits for the bridge reply with the matching callback id; ok also asserts success and returns
 * the reply's data. The tests cover starting and stopping the service, how sender rules and app
 * state decide whether a request is answered, queued or ignored, and answering queued requests
 * through the plugin or a reject intent.
 */
package zenlania.dnn.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenlania.dnn.RelayFixture.CLIENT_KEY;
import static zenlania.dnn.RelayFixture.CLIENT_PUBKEY;
import static zenlania.dnn.RelayFixture.SIGNER_KEY;
import static zenlania.dnn.RelayFixture.SIGNER_PUBKEY;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import zenlania.dnn.MainActivity;
import zenlania.dnn.RelayFixture;
import zenlania.dnn.nostr.NostrEvent;
import zenlania.dnn.services.NativeSignerService;
import zenlania.dnn.stubs.Device;
import zenlania.dnn.stubs.WebLayer;

/** The plugin that MainActivity registers, called through Capacitor's bridge as the web layer calls it. */
@RunWith(RobolectricTestRunner.class)
public class NativeSignerPluginTest {

    /**
     * A sign_event template with a fixed timestamp and content, where %d sets the kind so rules
     * can be tested per kind.
     */
    private static final String EVENT_KIND = "{\"kind\":%d,\"created_at\":1700000000,\"tags\":[],\"content\":\"c\"}";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Bridge messages already read but not yet claimed. They are kept across waits so that a
     * message under another callback id is not lost.
     */
    private final List<JSONObject> received = new ArrayList<>();
    private RelayFixture relay;
    private WebLayer web;
    private RelayFixture.Client client;
    private String listener;

    @Before
    public void startApp() throws Exception {
        relay = new RelayFixture();
        Device device = new Device();
        // Points the static pump at this device so every wait drives it.
        RelayFixture.pump = () -> {
            device.pump();
            return null;
        };
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = new WebLayer(activity.getBridge().getWebView());
        // post returns the callback id of addListener, and later requestReceived events arrive
        // under that id, which is why awaitMessage(listener) picks them up.
        listener = web.post(new JSONObject("{\"pluginId\":\"NativeSigner\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"requestReceived\"}}"));
        client = relay.new Client(CLIENT_KEY);
    }

    @After
    public void stopApp() throws Exception {
        RelayFixture.pump = RelayFixture.DEFAULT_PUMP;
        // onDestroy is called directly so that no instance stays visible through getInstance into
        // the next test.
        if (NativeSignerService.getInstance() != null) {
            NativeSignerService.getInstance().onDestroy();
        }
        client.closeBlocking();
        relay.stop();
    }

    /** Calls a method of the plugin; returns the bridge's result message for that call. */
    private JSONObject call(String method, String options) throws Exception {
        return awaitMessage(web.post(new JSONObject("{\"pluginId\":\"NativeSigner\",\"methodName\":\"" + method + "\",\"options\":" + options + "}")));
    }

    /** Waits for the bridge's next message to the web layer under that callback id. */
    private JSONObject awaitMessage(String callbackId) throws Exception {
        return RelayFixture.await(() -> {
            // Each round drains new messages into received, then removes and returns the first one
            // with the matching callback id.
            received.addAll(web.received());
            for (JSONObject message : received) {
                if (message.getString("callbackId").equals(callbackId)) {
                    received.remove(message);
                    return message;
                }
            }
            return null;
        });
    }

    private JSONObject ok(String method, String options) throws Exception {
        JSONObject result = call(method, options);
        // The failure message is the whole reply, so a rejection shows its reason.
        assertTrue(result.toString(), result.getBoolean("success"));
        return result.optJSONObject("data");
    }

    private JsonArray start(String key) throws Exception {
        ok("start", "{\"privateKey\":\"" + key + "\",\"relays\":[\"" + relay.url() + "\"]}");
        // start resolves before the signer connects, so this waits for the relay to get the
        // signer's REQ, whose subscription id starts with nip46_, and returns it.
        return relay.awaitMessage("[\"REQ\",\"nip46_");
    }

    private String notificationText() {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Notification id 1 is the one these tests see the service post; null means none is shown.
        Notification notification = notifications.getNotification(1);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private void setRule(String method, String option) throws Exception {
        ok(method, "{\"senderPubkey\":\"" + CLIENT_PUBKEY + "\"," + option + "}");
    }

    @Test
    public void startAndStopTheSigner() throws Exception {
        // A missing privateKey rejects, and a rule call rejects because no service is running. A
        // non-hex key still resolves, but no notification appears and service_enabled is never
        // written.
        assertFalse(call("start", "{\"relays\":[]}").getBoolean("success"));
        assertFalse(call("setKnownSender", "{\"senderPubkey\":\"" + CLIENT_PUBKEY + "\",\"value\":true}").getBoolean("success"));
        ok("start", "{\"privateKey\":\"not hex\",\"relays\":[\"" + relay.url() + "\"]}");
        assertNull(notificationText());
        assertFalse(app.getSharedPreferences("NativeSignerPrefs", Context.MODE_PRIVATE).contains("service_enabled"));

        // Element 2 of the REQ is its filter: both kinds, tagged to the signer's public key.
        JsonObject filter = start(SIGNER_KEY).get(2).getAsJsonObject();
        assertEquals("[24133,24134]", filter.get("kinds").toString());
        assertEquals("[\"" + SIGNER_PUBKEY + "\"]", filter.get("#p").toString());
        assertEquals("Listening for requests", notificationText());
        assertTrue(app.getSharedPreferences("NativeSignerPrefs", Context.MODE_PRIVATE).getBoolean("service_enabled", false));

        ok("stop", "{}");
        // Done once only one connection, the client's, remains and the instance is gone.
        RelayFixture.await(() -> relay.getConnections().size() == 1 && NativeSignerService.getInstance() == null ? true : null);
        assertNull(notificationText());
    }

    @Test
    public void rulesDecideSignEventFromKnownSender() throws Exception {
        start(SIGNER_KEY);
        // The sender is known, kinds 3 and 4 are blocked and kind 1 is approved. Kind 4 gets no
        // reply, kind 1 is signed at once, and kind 7, in neither list, is queued as pending.
        setRule("setKnownSender", "\"value\":true");
        setRule("setBlockedKinds", "\"kinds\":\"3,4\"");
        setRule("setApprovedKinds", "\"kinds\":\"1\"");
        client.request("sign_event", String.format(EVENT_KIND, 4));
        client.expectNoReply();
        client.request("sign_event", String.format(EVENT_KIND, 1));
        assertEquals(1, NostrEvent.fromJson(client.reply().get("result").getAsString()).kind);

        String queued = client.request("sign_event", String.format(EVENT_KIND, 7));
        client.expectNoReply();
        assertEquals(queued, ok("getPendingRequests", "{}").getJSONArray("requests").getJSONObject(0).getString("requestId"));

        // Auto-approve-all then lets the same kind 7 be signed without queueing.
        setRule("setAutoApproveAll", "\"value\":true");
        client.request("sign_event", String.format(EVENT_KIND, 7));
        assertEquals(7, NostrEvent.fromJson(client.reply().get("result").getAsString()).kind);
    }

    @Test
    public void queuedRequestsAreApprovedOrRejected() throws Exception {
        start(SIGNER_KEY);
        setRule("setKnownSender", "\"value\":true");
        String id = client.request("sign_event", String.format(EVENT_KIND, 1));
        JSONObject event = awaitMessage(listener).getJSONObject("data");
        assertEquals(id, event.getString("requestId"));
        assertEquals("sign_event", event.getString("method"));
        // The event carries params as a JSON string of the array, so the expected text escapes the
        // template's inner quotes.
        assertEquals("[\"" + String.format(EVENT_KIND, 1).replace("\"", "\\\"") + "\"]", event.getString("params"));
        assertEquals(CLIENT_PUBKEY, event.getString("senderPubkey"));
        // The notification is updated on the socket thread, after the event is posted to the main thread.
        RelayFixture.await(() -> "Request waiting: sign_event".equals(notificationText()) ? true : null);
        JSONObject pending = ok("getPendingRequests", "{}").getJSONArray("requests").getJSONObject(0);
        assertEquals(client.lastRequest.id, pending.getString("eventId"));
        assertEquals("sign_event", pending.getString("method"));

        ok("approveRequest", "{\"requestId\":\"" + id + "\"}");
        // Approving sends back the event signed with the signer's key.
        assertEquals(SIGNER_PUBKEY, NostrEvent.fromJson(client.reply().get("result").getAsString()).pubkey);

        id = client.request("nip04_encrypt", CLIENT_PUBKEY, "text");
        client.expectNoReply();
        // A plugin rejection carries the caller's reason back to the client.
        ok("rejectRequest", "{\"requestId\":\"" + id + "\",\"reason\":\"Not now\"}");
        assertEquals("Not now", client.reply().get("error").getAsString());

        id = client.request("nip04_decrypt", CLIENT_PUBKEY, "text");
        client.expectNoReply();
        // A bare ACTION_REJECT intent to the service rejects with the fixed reason "User rejected"
        // and leaves no pending request.
        app.startService(new Intent(app, NativeSignerService.class)
                .setAction(NativeSignerService.ACTION_REJECT).putExtra(NativeSignerService.EXTRA_REQUEST_ID, id));
        JsonObject reply = client.reply();
        assertEquals(id, reply.get("id").getAsString());
        assertEquals("User rejected", reply.get("error").getAsString());
        assertEquals(0, ok("getPendingRequests", "{}").getJSONArray("requests").length());
    }

    @Test
    public void appForegroundAndWalletLockDecideWhoAnswers() throws Exception {
        start(SIGNER_KEY);
        setRule("setKnownSender", "\"value\":true");
        // With the app in the foreground, a known sender's NIP-46 get_public_key gets no reply.
        ok("setAppForeground", "{\"isInForeground\":true}");
        client.request("get_public_key");
        client.expectNoReply();

        client.upv2("request_challenge", "session-1", new JsonObject());
        // A UPV2 request_challenge is still answered with a challenge while the wallet is locked.
        assertTrue(client.reply().has("challenge"));

        ok("setWalletUnlocked", "{\"isUnlocked\":true}");
        // Once the wallet is unlocked, the same UPV2 request gets no reply.
        client.upv2("request_challenge", "session-1", new JsonObject());
        client.expectNoReply();

        ok("setAppForeground", "{\"isInForeground\":false}");
        // Back in the background, the service answers get_public_key with the signer's key.
        client.request("get_public_key");
        assertEquals(SIGNER_PUBKEY, client.reply().get("result").getAsString());
    }

    @Test
    public void silentAudioThroughThePlugin() throws Exception {
        start(SIGNER_KEY);
        ok("startSilentAudio", "{}");
        // Starting silent audio changes the notification text, and isSilentAudioPlaying then
        // reports true until audio is stopped.
        assertEquals("Listening • Anti-Doze active 🔊", notificationText());
        assertTrue(ok("isSilentAudioPlaying", "{}").getBoolean("value"));
        ok("stopSilentAudio", "{}");
        assertFalse(ok("isSilentAudioPlaying", "{}").getBoolean("value"));
    }
}
