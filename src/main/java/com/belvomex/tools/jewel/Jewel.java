/*
 * Installs one handler on the root java.util.logging logger that turns each record into an
 * android.util.Log line, filtered by the map given to install. install always uninstalls first,
 * copies the map, adds the handler, and sets the level of each logger named with a positive
 * priority. uninstall removes the handler and clears those levels. Both methods synchronize on the
 * class, so the handler and the configured list change together.
 */
package com.belvomex.tools.jewel;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Routes java.util.logging records to android.util.Log. Each entry of the installed map names a
 * logger-name prefix and the lowest android priority (Log.VERBOSE ... Log.ASSERT) written for
 * loggers under it; the longest matching prefix decides. A priority of 0 or below writes nothing.
 */
public final class Jewel {
    /**
     * The handler currently attached to the root logger, or null when nothing is installed.
     */
    private static Handler handler;
    // Strong references: java.util.logging forgets the level of a logger nobody holds.
    private static final List<Logger> configured = new ArrayList<>();

    private Jewel() {
    }

    public static synchronized void install(Map<String, Integer> priorities) {
        uninstall();
        // The map is copied so that later changes to the caller's map cannot alter how an
        // installed handler filters.
        final Map<String, Integer> copy = new HashMap<>(priorities);
        handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // A record with no logger name matches only an empty-string prefix.
                String name = record.getLoggerName() != null ? record.getLoggerName() : "";
                int minimum = minimumPriority(copy, name);
                int priority = toPriority(record.getLevel());
                // Example: with the map {"com.belvomex": 4 (INFO)}, a FINE record from
                // com.belvomex.utils maps to priority 3 (DEBUG), which is below 4, so it is
                // dropped. A WARNING record maps to 5 and is written.
                if (minimum > 0 && priority >= minimum) {
                    // This is the raw message, with no parameter formatting applied. A null
                    // message is printed as the text null.
                    String message = record.getMessage();
                    if (record.getThrown() != null) {
                        message += '\n' + Log.getStackTraceString(record.getThrown());
                    }
                    Log.println(priority, tag(name), String.valueOf(message));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // ALL on the handler leaves every filtering decision to the logger levels and the prefix
        // check in publish.
        handler.setLevel(Level.ALL);
        Logger.getLogger("").addHandler(handler);
        for (Map.Entry<String, Integer> entry : copy.entrySet()) {
            // Entries of 0 or below set no logger level, and publish writes nothing for loggers
            // whose longest matching prefix is such an entry.
            if (entry.getValue() > 0) {
                Logger logger = Logger.getLogger(entry.getKey());
                logger.setLevel(toLevel(entry.getValue()));
                configured.add(logger);
            }
        }
    }

    public static synchronized void uninstall() {
        if (handler != null) {
            Logger.getLogger("").removeHandler(handler);
            handler = null;
        }
        for (Logger logger : configured) {
            // A null level makes the logger inherit its parent's level again.
            logger.setLevel(null);
        }
        configured.clear();
    }

    /**
     * Plain longest-prefix match with no dot boundary. With keys "com" and "com.bel", the name
     * "com.belvomex.utils.X" uses "com.bel". It returns 0 when no key matches.
     */
    private static int minimumPriority(Map<String, Integer> priorities, String name) {
        String best = null;
        for (String prefix : priorities.keySet()) {
            if (name.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? 0 : priorities.get(best);
    }

    /**
     * SEVERE maps to ERROR and WARNING to WARN; INFO and CONFIG map to INFO; FINE maps to DEBUG;
     * FINER, FINEST and anything lower map to VERBOSE.
     */
    private static int toPriority(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) return Log.ERROR;
        if (value >= Level.WARNING.intValue()) return Log.WARN;
        if (value >= Level.CONFIG.intValue()) return Log.INFO;
        if (value >= Level.FINE.intValue()) return Log.DEBUG;
        return Log.VERBOSE;
    }

    /**
     * Inverse mapping used for logger levels. Any priority not listed, such as ERROR, ASSERT or 1,
     * maps to SEVERE.
     */
    private static Level toLevel(int priority) {
        switch (priority) {
            case Log.VERBOSE: return Level.ALL;
            case Log.DEBUG: return Level.FINE;
            case Log.INFO: return Level.CONFIG;
            case Log.WARN: return Level.WARNING;
            default: return Level.SEVERE;
        }
    }

    private static String tag(String loggerName) {
        // Keeps the text after the last dot, or the whole name if there is no dot, cut to 23
        // characters. Example: com.belvomex.utils.LogExceptionRunnable becomes
        // LogExceptionRunnable.
        String simple = loggerName.substring(loggerName.lastIndexOf('.') + 1);
        return simple.length() > 23 ? simple.substring(0, 23) : simple;
    }
}
