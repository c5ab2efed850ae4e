package zenlania.dnn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's web layer, which is not part of this project: sends plugin calls as the
 * JavaScript side does, through the "androidBridge" interface that Capacitor adds to the WebView,
 * and reads what the bridge sends back (call results and plugin events).
 */
public final class WebLayer {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private final MessageHandler bridge;
    private int nextCallbackId = 1;

    public WebLayer(WebView webView) {
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        ShadowBridgeWebView.SCRIPTS.clear();
    }

    /** Posts one plugin call, {"pluginId", "methodName", "options"}; returns its callbackId. */
    public String post(JSONObject call) throws JSONException {
        String callbackId = String.valueOf(nextCallbackId++);
        call.put("callbackId", callbackId);
        bridge.postMessage(call.toString());
        return callbackId;
    }

    /** What the bridge has sent back since the last call: results and events, oldest first. */
    public List<JSONObject> received() throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        String script;
        while ((script = ShadowBridgeWebView.SCRIPTS.poll()) != null) {
            // Only fromNative calls are read; a real web layer runs every script, here others are
            // dropped.
            if (script.startsWith(FROM_NATIVE)) {
                messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
        }
        return messages;
    }
}
