package com.belvomex.capture.socketcam.engine;

import com.belvomex.capture.Property;
import com.belvomex.capture.troy.PropertyError;

import java.util.HashMap;

/**
 * Receives property responses, scanned data and data source states for a capture engine
 */
public interface CaptureEngineListener {

    /**
     * Called to notify that a set property response has been issued
     *
     * @param deviceHandle device identifier
     * @param property set property
     */
    void onSetPropertyResponse(int deviceHandle, Property property);

    /**
     * Called to notify that a set property failed response has been issued
     *
     * @param deviceHandle device identifier
     * @param property set property
     * @param error error
     */
    void onSetPropertyFailedResponse(int deviceHandle, Property property, PropertyError error);

    /**
     * Called to notify that a get property response has been issued
     *
     * @param deviceHandle device identifier
     * @param property get property response
     */
    void onGetPropertyResponse(int deviceHandle, Property property);

    /**
     * Called to notify that a get property failed response has been issued
     *
     * @param deviceHandle device identifier
     * @param property get property
     * @param error error
     */
    void onGetPropertyFailedResponse(int deviceHandle, Property property, PropertyError error);

    /**
     * Set the status of a data source
     * @param dataSource data source to set its status
     * @param status new status of the data source
     * @param deviceHandle device identifier
     * @return <code>true</code>if the feature is supported and set, <code>false</code> otherwise
     */
    boolean setDataSourceStatus(int dataSource, int status, int deviceHandle);

    /**
     * Data source states keyed by the decimal string of the data source id; engines read a missing
     * key as enabled (1) and call this without a null check.
     */
    HashMap<String, Integer> getDataSourceStates(int deviceHandle);

    /**
     * Delivers the decoded payload with the data source id mapped from the engine's symbology.
     */
    void sendData(int deviceHandle, byte[] payload, int dataSourceId);

    /**
     * Reports that the scan for this device ended without data.
     */
    void sendDataCanceled(int deviceHandle);
}
