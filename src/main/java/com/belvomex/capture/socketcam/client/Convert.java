/*
 * Copies a CaptureError's code and message into a PropertyError through its builder, so client
 * errors can be handed to the reverse client.
 */
package com.belvomex.capture.socketcam.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.troy.PropertyError;

/**
 * Conversions between the client's and the reverse client's types.
 */
final class Convert {
    private Convert() {
    }

    static PropertyError toPropertyError(CaptureError error) {
        return new PropertyError.Builder()
                .setErrorCode(error.getCode())
                .setErrorMessage(error.getMessage())
                .build();
    }
}
