package com.belvomex.capture.rpc;

/**
 * Makes the request a transport sends again and again to wait for the service's events.
 */
public interface RpcPollingRequestGenerator {
    /**
     * @return the next wait request, or null to send none
     */
    String getPollingRequest();
}
