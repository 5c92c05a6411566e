package com.honeywell.plugins;

/**
 * A listener for a plugin's results; each plugin calls its listeners through the listener type of
 * its own results.
 */
public interface PluginResultListener {
}
