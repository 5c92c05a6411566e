package com.belvomex.capture.client.callbacks;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;

import javax.annotation.Nullable;

/**
 * Receives the outcome of a property request: either an error or the property.
 */
public interface PropertyCallback {
    /**
     * One argument holds the outcome; MultiSetCallback passes a null property with any error.
     */
    void onComplete(@Nullable CaptureError error, @Nullable Property property);
}
