/*
 * Pairs the device client that decoded a barcode with its decoded data; the example activity reads
 * the data's result to tell a cancel from a read.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.types.DecodedData;

/**
 * Data decoded by a device.
 */
public final class DataEvent {
    private final DeviceClient device;
    private final DecodedData data;

    public DataEvent(DeviceClient device, DecodedData data) {
        this.device = device;
        this.data = data;
    }

    public DeviceClient getDevice() {
        return device;
    }

    public DecodedData getData() {
        return data;
    }
}
