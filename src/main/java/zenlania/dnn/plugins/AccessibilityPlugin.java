/*
 * Declares a Capacitor plugin registered as Accessibility, with no plugin methods of its own.
 */
package zenlania.dnn.plugins;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Accessibility")
public class AccessibilityPlugin extends Plugin {
}
