package com.belvomex.capture.troy;

import com.belvomex.capture.Property;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.types.Device;

/**
 * <b>SocketCamDevice</b> class represents all operations of a connected SocketCam C820/C860
 * device.
 */
public class SocketCamDevice {
    /**
     * Every call goes through the handle given at construction, so this object is only usable
     * while the engine keeps that handle open.
     */
    public static final String TAG = "SocketCamDevice";

    private CaptureEngine captureEngine;

    private int mHandle;

    private final Device mDevice;

    /**
     * constructor for SocketCamDevice instance
     *
     * @param captureEngine the {@link CaptureEngine} instance
     */
    public SocketCamDevice(int handle, Device device, CaptureEngine captureEngine) {
        mHandle = handle;
        mDevice = device;
        this.captureEngine = captureEngine;
    }

    /**
     * set the property values to the connected SocketCam device
     *
     * @param property a property to send to the SktCapture Engine
     * @see CaptureEngine#setProperty(Property, int)
     */
    public void setProperty(Property property) {
        // The property is sent for this device's handle only; any reply or failure is reported by
        // the engine, not returned here.
        captureEngine.setProperty(property, mHandle);
    }

    /**
     * get the property values from the connected SocketCam device
     *
     * @param property the property instance to query the data from
     * @see CaptureEngine#getProperty(Property, int)
     */
    public void getProperty(Property property) {
        // The query result is delivered through the engine for this handle, and nothing is
        // returned to the caller.
        captureEngine.getProperty(property, mHandle);
    }

    /**
     * get the handle of this device which is opened by Capture Engine
     *
     * @return the handle value opened by connection
     */
    public int getHandle() {
        return mHandle;
    }

    public String getDeviceName() {
        // A null device is accepted by the constructor, so the check is made here, and an Error is
        // thrown rather than a null name returned.
        if (mDevice == null) {
            throw new Error("Device not exist in SocketCamDevice");
        }
        return mDevice.getName();
    }
}
