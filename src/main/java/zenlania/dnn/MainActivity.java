/*
 * Starts the Capacitor web app with five native plugins registered and keeps the window immersive.
 * The status bar is hidden when the activity is created and hidden again each time the window
 * regains focus. A swipe brings the bars back only temporarily.
 */
package zenlania.dnn;

import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import zenlania.dnn.plugins.AccessibilityPlugin;
import zenlania.dnn.plugins.BackgroundServicePlugin;
import zenlania.dnn.plugins.BatteryOptimizationPlugin;
import zenlania.dnn.plugins.KeyStorePlugin;
import zenlania.dnn.plugins.NativeSignerPlugin;

public class MainActivity extends BridgeActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register native plugins before super.onCreate()
        registerPlugin(KeyStorePlugin.class);
        registerPlugin(BackgroundServicePlugin.class);
        registerPlugin(BatteryOptimizationPlugin.class);
        registerPlugin(NativeSignerPlugin.class);
        registerPlugin(AccessibilityPlugin.class);

        // super.onCreate builds the bridge from the plugins registered above, so a new plugin has
        // to be registered before this line.
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate so that the window and its decor view already exist when
        // the insets controller is requested.
        enableFullscreenMode();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs close or the app returns to the foreground. Hiding the
        // bar again restores fullscreen if the system showed the bars in the meantime.
        if (hasFocus) {
            enableFullscreenMode();
        }
    }
    
    private void enableFullscreenMode() {
        Window window = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());

        if (controller != null) {
            // Hide status bar
            controller.hide(WindowInsetsCompat.Type.statusBars());
            // Swiping shows the bars only briefly, and they hide again on their own without
            // leaving fullscreen.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        // This is set outside the null check, so the navigation bar colour is applied even when no
        // insets controller is returned.
        window.setNavigationBarColor(0xFF020617);
    }
}
