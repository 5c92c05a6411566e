package com.honeywell.license;

/**
 * Receives the result of an asynchronous licence call, on the thread that made it.
 */
public interface ActivationResponseListener {
    void onActivationComplete(ActivationResult result);
}
