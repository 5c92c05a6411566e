package com.belvomex.capture.rpc;

import javax.annotation.Nonnull;

/**
 * Carries request texts to the Capture service and brings back its answers and events.
 */
public interface RpcTransport {

    /**
     * Sends one request; the callback gets its answer, or onError when it could not be sent.
     */
    void send(@Nonnull String requestBody, @Nonnull Callback callback);

    /**
     * Starts polling the service with the generator's requests; every answer goes to the listener.
     */
    void subscribe(@Nonnull RpcPollingRequestGenerator requestGenerator, @Nonnull Listener listener);

    /**
     * Stops polling.
     */
    void unsubscribe();

    /**
     * Each send gets exactly one of onResponse and onError.
     */
    interface Callback {
        void onResponse(@Nonnull String body);

        void onError();
    }

    interface Listener {
        /**
         * Every poll answer arrives here as raw text, not yet parsed.
         */
        void transportReceivedNotification(String notificationBody);

        /**
         * Polling could not reach the service.
         */
        void transportConnectionFailure();
    }
}
