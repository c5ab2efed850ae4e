/*
 * Declares a Capacitor plugin registered as KeyStore, with no plugin methods of its own.
 */
package zenlania.dnn.plugins;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KeyStore")
public class KeyStorePlugin extends Plugin {
}
