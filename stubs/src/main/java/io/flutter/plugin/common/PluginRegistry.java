// Stand-in for Flutter's PluginRegistry: what a plug-in registered with registerWith is given.
package io.flutter.plugin.common;

import android.app.Activity;

/**
 * Registrar omits most of Flutter's members.
 */
public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();

        Activity activity();
    }
}
