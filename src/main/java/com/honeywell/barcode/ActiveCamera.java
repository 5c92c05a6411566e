package com.honeywell.barcode;

/**
 * The camera used for scanning.
 */
public enum ActiveCamera {
    FRONT_FACING,
    REAR_FACING
}
