/*
 * Declares a Capacitor plugin registered as BatteryOptimization, with no plugin methods of its
 * own.
 */
package zenlania.dnn.plugins;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BatteryOptimization")
public class BatteryOptimizationPlugin extends Plugin {
}
