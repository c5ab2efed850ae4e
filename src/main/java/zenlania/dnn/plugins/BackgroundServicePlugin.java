/*
 * Declares a Capacitor plugin registered as BackgroundService, with no plugin methods of its own.
 */
package zenlania.dnn.plugins;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundService")
public class BackgroundServicePlugin extends Plugin {
}
