package com.belvomex.capture.engine;

/**
 * The SocketCam camera engines.
 */
public enum CaptureEngineType {
    /**
     * Each names one SocketCam camera engine.
     */
    C820,
    C860
}
