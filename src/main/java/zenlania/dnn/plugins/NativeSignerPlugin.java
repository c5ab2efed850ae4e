/*
 * start and stop work through intents, so they do not need a running instance. Every other plugin
 * method first looks up the instance through service(), and within this class that lookup is the
 * only place where the plugin makes itself the service's callback. Missing options are caught by
 * required() before the service is touched. Each path resolves or rejects the call exactly once:
 * when service() has already rejected, the && skips required(), and getPendingRequests returns
 * early.
 */
package zenlania.dnn.plugins;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

import zenlania.dnn.services.NativeSignerService;

/**
 * Joins the web layer to NativeSignerService: starts and stops it, sets its state and per-sender
 * rules, and answers the requests it queues for approval. The service's callbacks reach the web
 * layer as plugin events.
 */
@CapacitorPlugin(name = "NativeSigner")
public class NativeSignerPlugin extends Plugin implements NativeSignerService.SignerCallback {

    @PluginMethod
    public void start(PluginCall call) {
        // Both options are needed, and a missing one rejects before any intent is sent. The key's
        // format is not checked here, so a non-hex key still resolves.
        String privateKey = call.getString("privateKey");
        JSArray relays = call.getArray("relays");
        if (privateKey == null || relays == null) {
            call.reject("privateKey and relays are required");
            return;
        }
        String[] relayUrls = new String[relays.length()];
        for (int i = 0; i < relayUrls.length; i++) {
            // optString gives the string form of a non-string entry and an empty string for a
            // missing one, so the array length is always kept.
            relayUrls[i] = relays.optString(i);
        }
        Intent intent = new Intent(getContext(), NativeSignerService.class);
        intent.setAction(NativeSignerService.ACTION_START);
        intent.putExtra(NativeSignerService.EXTRA_PRIVATE_KEY, privateKey);
        intent.putExtra(NativeSignerService.EXTRA_RELAYS, relayUrls);
        // ContextCompat.startForegroundService obliges the service to move to the foreground. The
        // call resolves as soon as the intent is sent, before any relay connects.
        ContextCompat.startForegroundService(getContext(), intent);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), NativeSignerService.class);
        intent.setAction(NativeSignerService.ACTION_STOP);
        // A plain startService carrying the stop action, so this resolves whether or not an
        // instance is running.
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void setAppForeground(PluginCall call) {
        NativeSignerService service = service(call);
        Boolean isInForeground = call.getBoolean("isInForeground");
        // service() runs first and rejects on its own when there is no instance. The && then skips
        // required(), so the call is never rejected twice.
        if (service != null && required(call, isInForeground)) {
            // Unboxing is safe here because required() has already ruled out null.
            service.setAppForeground(isInForeground);
            call.resolve();
        }
    }

    @PluginMethod
    public void setWalletUnlocked(PluginCall call) {
        NativeSignerService service = service(call);
        Boolean isUnlocked = call.getBoolean("isUnlocked");
        if (service != null && required(call, isUnlocked)) {
            service.setWalletUnlocked(isUnlocked);
            call.resolve();
        }
    }

    @PluginMethod
    public void setKnownSender(PluginCall call) {
        NativeSignerService service = service(call);
        String senderPubkey = call.getString("senderPubkey");
        Boolean value = call.getBoolean("value");
        if (service != null && required(call, senderPubkey, value)) {
            service.setKnownSender(senderPubkey, value);
            call.resolve();
        }
    }

    @PluginMethod
    public void setAutoApproveAll(PluginCall call) {
        NativeSignerService service = service(call);
        String senderPubkey = call.getString("senderPubkey");
        Boolean value = call.getBoolean("value");
        if (service != null && required(call, senderPubkey, value)) {
            service.setAutoApproveAll(senderPubkey, value);
            call.resolve();
        }
    }

    @PluginMethod
    public void setApprovedKinds(PluginCall call) {
        NativeSignerService service = service(call);
        String senderPubkey = call.getString("senderPubkey");
        String kinds = call.getString("kinds");
        // kinds travels as one string, such as "3,4" in the tests, and its parsing is left to the
        // service.
        if (service != null && required(call, senderPubkey, kinds)) {
            service.setApprovedKinds(senderPubkey, kinds);
            call.resolve();
        }
    }

    @PluginMethod
    public void setBlockedKinds(PluginCall call) {
        NativeSignerService service = service(call);
        String senderPubkey = call.getString("senderPubkey");
        String kinds = call.getString("kinds");
        if (service != null && required(call, senderPubkey, kinds)) {
            service.setBlockedKinds(senderPubkey, kinds);
            call.resolve();
        }
    }

    @PluginMethod
    public void startSilentAudio(PluginCall call) {
        NativeSignerService service = service(call);
        if (service != null) {
            service.startSilentAudio();
            call.resolve();
        }
    }

    @PluginMethod
    public void stopSilentAudio(PluginCall call) {
        NativeSignerService service = service(call);
        if (service != null) {
            service.stopSilentAudio();
            call.resolve();
        }
    }

    @PluginMethod
    public void isSilentAudioPlaying(PluginCall call) {
        NativeSignerService service = service(call);
        if (service != null) {
            JSObject result = new JSObject();
            result.put("value", service.isSilentAudioPlaying());
            call.resolve(result);
        }
    }

    @PluginMethod
    public void getPendingRequests(PluginCall call) {
        NativeSignerService service = service(call);
        if (service == null) {
            return;
        }
        JSArray requests = new JSArray();
        try {
            for (NativeSignerService.PendingRequest request : service.getPendingRequests()) {
                JSObject item = new JSObject();
                item.put("relayUrl", request.relayUrl);
                item.put("eventId", request.eventId);
                item.put("senderPubkey", request.senderPubkey);
                item.put("requestId", request.requestId);
                item.put("method", request.method);
                // params is re-parsed from its string form so the web layer gets an array.
                // Malformed text throws JSONException, which rejects the whole call instead of
                // returning a partial list.
                item.put("params", new JSArray(request.params.toString()));
                item.put("timestamp", request.timestamp);
                requests.put(item);
            }
        } catch (JSONException e) {
            call.reject("Could not read pending requests", e);
            return;
        }
        JSObject result = new JSObject();
        result.put("requests", requests);
        call.resolve(result);
    }

    @PluginMethod
    public void approveRequest(PluginCall call) {
        NativeSignerService service = service(call);
        String requestId = call.getString("requestId");
        if (service != null && required(call, requestId)) {
            service.approveRequest(requestId);
            call.resolve();
        }
    }

    @PluginMethod
    public void rejectRequest(PluginCall call) {
        NativeSignerService service = service(call);
        String requestId = call.getString("requestId");
        String reason = call.getString("reason");
        if (service != null && required(call, requestId, reason)) {
            service.rejectRequest(requestId, reason);
            call.resolve();
        }
    }

    /**
     * Forwards the request to web listeners registered for requestReceived. Here params stays a
     * string, unlike the array built in getPendingRequests.
     */
    @Override
    public void onRequestReceived(String requestId, String method, String params, String senderPubkey) {
        JSObject data = new JSObject();
        data.put("requestId", requestId);
        data.put("method", method);
        data.put("params", params);
        data.put("senderPubkey", senderPubkey);
        notifyListeners("requestReceived", data);
    }

    @Override
    public void onRequestAutoApproved(String requestId, String method) {
        JSObject data = new JSObject();
        data.put("requestId", requestId);
        data.put("method", method);
        notifyListeners("requestAutoApproved", data);
    }

    @Override
    public void onError(String error) {
        JSObject data = new JSObject();
        data.put("error", error);
        notifyListeners("error", data);
    }

    /** The running service, with this plugin as its callback; rejects the call when there is none. */
    private NativeSignerService service(PluginCall call) {
        // A null instance means the service is not running, so the call is rejected and the caller
        // must stop.
        NativeSignerService service = NativeSignerService.getInstance();
        if (service == null) {
            call.reject("Signer service is not running");
            return null;
        }
        // Set on every lookup, so a newly started instance gets this plugin as its callback at the
        // next plugin call.
        service.setCallback(this);
        return service;
    }

    /**
     * Rejects with one generic message at the first null, in argument order. Only null is checked,
     * so an empty string passes, and an empty argument list always passes.
     */
    private static boolean required(PluginCall call, Object... values) {
        for (Object value : values) {
            if (value == null) {
                call.reject("Missing required option");
                return false;
            }
        }
        return true;
    }
}
