package com.belvomex.capture.client;

import com.belvomex.capture.AppKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * This class is used to configure a Capture client
 */
public final class Configuration {
    /**
     * Defaults to AppKey.EMPTY, so a configuration without appKey still produces a key to connect
     * with.
     */
    private AppKey appKey = AppKey.EMPTY;

    /**
     * Empty by default, which makes CaptureClient restrict com.belvomex logging to SEVERE.
     */
    private Map<String, Level> logLevels = Collections.emptyMap();

    private Object context = null;

    /**
     * Sets the assigned application key to be registered into this {@code CaptureClient} application.
     *
     * @param appKey The application key
     * @return this {@code Configuration}
     */
    public Configuration appKey(AppKey appKey) {
        this.appKey = appKey;
        return this;
    }

    /**
     * Enable logging for the Capture client and the default RPC client implementation.
     * com.belvomex package needs to be allowed to write into the logging stream.
     *
     * @param level the logging level of the client
     * @return this {@code Configuration}
     */
    public Configuration enableLogging(Level level) {
        // Replaces any earlier levels with a single entry for the com.belvomex logger.
        logLevels = new HashMap<>();
        logLevels.put("com.belvomex", level);
        return this;
    }

    /**
     * Set the App Context to be used to initialize the SDK
     *
     * @param context, application context
     * @return this {@code Configuration}
     */
    public Configuration setContext(Object context) {
        this.context = context;
        return this;
    }

    /**
     * @return the application key
     */
    public AppKey getAppKey() {
        return this.appKey;
    }

    Final makeFinal() {
        return new Final(this);
    }

    /**
     * Snapshot of the builder fields taken at construction; later changes to the Configuration's
     * fields do not affect an existing client, though the logLevels map itself is shared, not
     * copied.
     */
    final static class Final {
        final AppKey appKey;
        final Map<String, Level> logLevels;
        final Object context;

        Final(Configuration builder) {
            this.appKey = builder.appKey;
            this.logLevels = builder.logLevels;
            // The conditional yields builder.context either way, including null.
            this.context = builder.context != null ? builder.context : null;
        }
    }
}
