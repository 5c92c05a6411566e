package com.belvomex.capture.troy;

/**
 * The scope a Capture extension asks for when it opens its reverse client: its devices for the
 * application that started it, or for every application.
 */
public enum ExtensionScope {
    /**
     * Devices for the application that started the extension.
     */
    LOCAL,
    /**
     * Devices for every application.
     */
    GLOBAL
}
