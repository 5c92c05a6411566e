package com.honeywell.barcode;

/**
 * Where in the image the decoder looks: everywhere, around the centre, or inside the window set
 * with HSMDecoder.setWindow (decoder property values 0, 2 and 3).
 */
public enum WindowMode {
    /**
     * The ordinals 0, 1 and 2 are not the property values 0, 2 and 3, so never send ordinal().
     */
    OFF,
    CENTERING,
    WINDOWING
}
