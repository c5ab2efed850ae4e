/*
 * Builds MainActivity under Robolectric and checks that its bridge holds all five named plugins.
 * It also checks that the window hides the status bar, shows it transiently on swipe and sets the
 * navigation bar colour. Finally it shows the status bar and toggles window focus to check that
 * regaining focus hides it again.
 */
package zenlania.dnn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.InsetsController;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import zenlania.dnn.stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginsAndHidesStatusBar() throws Exception {
        new Device();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        Bridge bridge = activity.getBridge();
        for (String name : new String[] {"KeyStore", "BackgroundService", "BatteryOptimization", "NativeSigner", "Accessibility"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        InsetsController insets = (InsetsController) activity.getWindow().getInsetsController();
        // A zero statusBars bit in the requested visible types means the activity asked for the
        // status bar to be hidden.
        assertEquals(0, insets.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
        assertEquals(0xFF020617, activity.getWindow().getNavigationBarColor());

        insets.show(WindowInsets.Type.statusBars());
        // Losing and then regaining focus must hide the status bar again after the explicit show
        // above.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(0, insets.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
    }
}
