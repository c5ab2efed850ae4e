package zenlania.dnn.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the device's WebView engine: keeps every script that Capacitor's bridge sends to
 * the web layer (Robolectric's own shadow keeps only the last one), for WebLayer to read.
 */
@Implements(WebView.class)
public class ShadowBridgeWebView extends ShadowWebView {

    static final Queue<String> SCRIPTS = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Scripts are queued, not run as WebView would.
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
