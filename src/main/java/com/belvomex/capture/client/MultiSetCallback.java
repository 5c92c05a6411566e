package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;

import javax.annotation.Nullable;

/**
 * Shared by several set requests: calls the callback once, with the first error, or with the last
 * property when every request has succeeded.
 */
final class MultiSetCallback implements PropertyCallback {
    private final PropertyCallback callback;
    /**
     * Counts down once per completion; count must equal the requests issued and be at least 1.
     */
    private int pending;
    private boolean done;

    MultiSetCallback(int count, PropertyCallback callback) {
        this.pending = count;
        this.callback = callback;
    }

    @Override
    public synchronized void onComplete(@Nullable CaptureError error, @Nullable Property property) {
        // After the first error or the final success, later completions are ignored.
        if (done) return;
        pending--;
        if (error != null || pending == 0) {
            done = true;
            // An error always goes with a null property.
            callback.onComplete(error, error != null ? null : property);
        }
    }
}
