/*
 * Receives PluginManager events: a plugin added or removed, or a result found.
 */
package com.honeywell.plugins;

public interface PluginListener {
    void onPluginAdded(SwiftPlugin plugin);
    void onPluginRemoved(SwiftPlugin plugin);
    void onPluginResultFound();
}
