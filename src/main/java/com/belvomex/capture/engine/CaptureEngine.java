package com.belvomex.capture.engine;

import com.belvomex.capture.Property;

import java.util.List;

/**
 * A SocketCam camera engine: it serves the properties of the devices it backs, opens its scan
 * screen on a trigger, and turns its decoder's barcode formats (of type T) into data source ids.
 *
 * @param <T> the engine's barcode format type
 */
public interface CaptureEngine<T> {
    /**
     * Pairs with close().
     */
    void open();

    void close();

    /** Answers a get-property request on the device, through the engine's listener. */
    void getProperty(Property property, int deviceHandle);

    /** Answers a set-property request on the device, through the engine's listener. */
    void setProperty(Property property, int deviceHandle);

    /** @return the phone's battery: maximum level in bits 16-23, current level in bits 8-15 */
    long getBatteryLevel();

    void triggerViewFinder(int deviceHandle, boolean isDecodeContinuousMode);

    boolean setDataSourceStatus(int dataSourceId, int dataSourceStatus, int deviceHandle);

    int getDataSourceStatus(int dataSourceId, int deviceHandle);

    /**
     * Reports a read on the device: the raw bytes and the decoder's format.
     */
    void onDataScanned(int deviceHandle, byte[] data, T format);

    void onDataScanCanceled(int deviceHandle);

    /** @return the format of the data source, or null when the engine has none for it */
    T toBarcodeFormat(int dataSourceId);

    /**
     * The inverse of toBarcodeFormat for formats the engine knows.
     */
    int fromBarcodeFormat(T format);

    /** @return the formats whose data source is enabled on the device */
    List<T> getSupportedBarcodeFormats(int deviceHandle);

    String getDeviceFriendlyName();

    int getDeviceType();
}
