/*
 * Keeps one process-wide registry of plugins and listeners in static synchronized lists, with one
 * shared container view and a started flag. Plugins added while started get onStart at once, and
 * startAll and stopAll flip the flag and forward the lifecycle call to every plugin. Image, decode
 * and decode-failed events reach plugins only while started; add, remove and result-found events
 * go to listeners. attachContainer builds a fresh container holding every registered plugin,
 * detaching them from the previous one first. Most public methods catch and log exceptions instead
 * of throwing.
 */
package com.honeywell.plugins;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginManager {

    /**
     * The synchronizedList wrapper makes single calls atomic, but loops must lock on the list
     * itself, as the methods below do, to avoid ConcurrentModificationException.
     */
    private static List<SwiftPlugin> plugins = Collections.synchronizedList(new ArrayList<SwiftPlugin>());
    private static List<PluginListener> listeners = Collections.synchronizedList(new ArrayList<PluginListener>());
    /**
     * Only the container from the latest attachContainer; plugins are detached from older ones.
     */
    private static PluginContainer container = null;
    /**
     * Set by startAll and stopAll; read by addPlugin and the notify methods to decide whether
     * plugins receive lifecycle and frame events.
     */
    private static boolean started = false;

    public static PluginContainer attachContainer(Context context) {
        try {
            synchronized (plugins) {
                // An Android view can have only one parent and addView throws if it already has
                // one, so each plugin leaves the old container before joining the new one.
                if(container != null) {
                    for(SwiftPlugin plugin : plugins) {
                        container.removeView(plugin);
                    }
                }
                container = new PluginContainer(context);
                // One params object is shared by all plugins; each fills the whole container.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                for(SwiftPlugin plugin : plugins) {
                    container.addView(plugin, params);
                }
            }
            return container;
        } catch(Exception e) {HSMLog.e(e);}
        // Reached only when building the container failed and was logged.
        return null;
    }

    public static void addListener(PluginListener listener) {
        try {
            listeners.add(listener);
        } catch(Exception e) {HSMLog.e(e);}
    }

    public static void removeListener(PluginListener listener) {
        try {
            listeners.remove(listener);
        } catch(Exception e) {HSMLog.e(e);}
    }

    public static void addPlugin(SwiftPlugin plugin) {
        try {
            // Duplicates are ignored, so listeners hear about a plugin once and it gets onStart
            // once here.
            if (plugins.contains(plugin)) return;
            plugins.add(plugin);
            // A plugin added after startAll catches up with the lifecycle immediately.
            if(started) plugin.onStart();
            synchronized (listeners) {
                for(PluginListener listener : listeners) {
                    listener.onPluginAdded(plugin);
                }
            }
        } catch(Exception e) {HSMLog.e(e);}
    }
    
    /**
     * Never returns null: a null list becomes an immutable empty list.
     */
    public static List<SwiftPlugin> listOrEmpty(List<SwiftPlugin> list) {
        return list == null ? Collections.<SwiftPlugin> emptyList() : list;
    }

    public static void removeAllPlugins() {
        try {
            synchronized (plugins) {
                if (plugins != null) {
                    // iterate over a copy, removePlugin modifies the list
                    for (SwiftPlugin plugin : new ArrayList<SwiftPlugin>(PluginManager.listOrEmpty(plugins))) {
                        removePlugin(plugin);
                    }
                }
            }
        } catch(Exception e) {HSMLog.e(e);}
    }

    public static void removePlugin(SwiftPlugin plugin) {
        try {
            // onStop runs even for a plugin not in the list; a null plugin throws here and the
            // exception is logged.
            plugin.onStop();
            if (plugins == null || plugin == null) return;
            plugins.remove(plugin);
            // The view leaves the current container together with its list entry.
            if(container != null) container.removeView(plugin);
            synchronized (listeners) {
                for(PluginListener listener : listeners) {
                    listener.onPluginRemoved(plugin);
                }
            }
        } catch(Exception e) {HSMLog.e(e);}
    }

    public static void startAll() {
        try {
            // The flag is set before the loop, so a plugin added meanwhile through addPlugin also
            // starts.
            started = true;
            synchronized (plugins) {
                for (SwiftPlugin plugin : plugins) {
                    plugin.onStart();
                }
            }
        } catch(Exception e) {HSMLog.e(e);}
    }

    public static void stopAll() {
        try {
            started = false;
            synchronized (plugins) {
                for (SwiftPlugin plugin : plugins) {
                    plugin.onStop();
                }
            }
        } catch(Exception e) {HSMLog.e(e);}
    }

    public static void notifyImage(byte[] imageRGB, int width, int height) {
        try {
            synchronized (plugins) {
                for (SwiftPlugin plugin : plugins) {
                    // The flag is read per plugin, so a stopAll during the loop stops delivery to
                    // the plugins not yet reached.
                    if(started) plugin.onImage(imageRGB, width, height);
                }
            }
        } catch(Exception e) {HSMLog.e(e);}
    }

    public static void notifyDecode(HSMDecodeResult[] result) {
        try {
            synchronized (plugins) {
                for (SwiftPlugin plugin : plugins) {
                    if(started) plugin.onDecode(result);
                }
            }
        } catch(Exception e) {HSMLog.e(e);}
    }

    public static void notifyDecodeFailed() {
        try {
            synchronized (plugins) {
                if (plugins != null) {
                    for (SwiftPlugin plugin : plugins) {
                        if (started) plugin.onDecodeFailed();
                    }
                }
            }
        } catch(Exception e) {HSMLog.e(e);}
    }

    /**
     * Goes to listeners only, never to plugins.
     */
    public static void notifyResultFound() {
        try {
            synchronized (listeners) {
                for(PluginListener listener : listeners) {
                    listener.onPluginResultFound();
                }
            }
        } catch(Exception e) {HSMLog.e(e);}
    }

}
