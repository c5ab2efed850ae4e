package zenlania.dnn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the parts of a device that Robolectric leaves to its host: a WebView package, a
 * media player that plays what the app hands it, the Android Keystore, the manifest's
 * androidx.startup provider, and the system's side of started services (creating a service,
 * handing it each intent, destroying it when it stops itself).
 */
public final class Device {

    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    /** Readies what MainActivity and WorkManager need before the app starts. */
    public Device() throws ReflectiveOperationException {
        // A device starts the app in a new process. Robolectric keeps static singletons from one
        // test to the next, so the ones that the startup provider fills are cleared first.
        clearStatic(AppInitializer.class, "sInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Each track lasts Integer.MAX_VALUE ms (about 24 days), so a looping track never comes round
        // within a session: at each loop Robolectric's player schedules the next completion twice,
        // and the doubling events would take over the thread that made the player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        // Each Robolectric sandbox has its own Android classes, so its own Keystore provider.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
        Robolectric.setupContentProvider(InitializationProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
    }

    private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is due on the main looper, then delivers the intents of started services. */
    public void pump() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedServices();
    }

    /** Delivers the intents that the app started services with since the last call. */
    @SuppressWarnings("unchecked")
    public void deliverStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent());
            if (controller == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                controller = Robolectric.buildService(type, intent).create();
                services.put(intent.getComponent(), controller);
            }
            // Every delivery passes flags 0 and start id 1, where Android gives each start a new,
            // rising id.
            controller.withIntent(intent).startCommand(0, 1);
        }
        // Only a service that stopped itself is destroyed here; on Android a stopService call also
        // destroys an unbound service.
        services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) {
                return false;
            }
            controller.destroy();
            return true;
        });
    }
}
