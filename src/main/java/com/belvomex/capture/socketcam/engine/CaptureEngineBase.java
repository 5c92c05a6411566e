/*
 * Implements the property and scan handling shared by the camera capture engines, with T as the
 * engine-specific barcode format type. getProperty and setProperty dispatch on the property id and
 * answer each request through the CaptureEngineListener, either with a response or with a failure
 * carrying error -15. Whether a data source is known is decided by the subclass's toBarcodeFormat;
 * only known ids are passed on to the listener's state map or setter. Trigger requests launch
 * SocketCamPermissionActivity unless a custom view listener was supplied. Scanned results come
 * back through onDataScanned, which turns the format into a data source id before forwarding the
 * payload.
 */
package com.belvomex.capture.socketcam.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.belvomex.capture.Property;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.socketcam.view.SocketCamPermissionActivity;
import com.belvomex.capture.socketcam.view.UIHandler;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.capture.types.DataSource;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.logging.Logger;

public abstract class CaptureEngineBase<T> implements CaptureEngine<T> {
    /**
     * Named after the CaptureEngine interface, so every subclass logs under that one logger name
     * rather than its own class name.
     */
    private final static Logger Log = Logger.getLogger(CaptureEngine.class.getName());

    // Battery management
    private static int DEFAULT_BATTERY_LEVEL = -1; // -1 when the level is not available
    private static int DEFAULT_BATTERY_SCALE = -1; // -1 when the scale is not available
    /**
     * Packing layout for getBatteryLevel: this constant 100 goes 16 bits left, and the computed
     * percentage goes 8 bits left.
     */
    private static long MAX_BATTERY_LEVEL = 100; // 0-100
    private static int SHIFT_MAX_BATTERY_LEVEL = 16; // max battery level shifted by 16 bits
    private static int SHIFT_REAL_BATTERY_LEVEL = 8; // real battery level shifted by 8 bits

    /**
     * Held weakly so the engine does not keep the Context reachable; it is read through get() on
     * each battery query and each view-finder launch.
     */
    WeakReference<Context> mContextWeakRef;
    /**
     * Receives every response, failure, data-source query and scanned payload; subclasses also
     * read data source states through it.
     */
    protected CaptureEngineListener mEngineListener;
    /**
     * When non-null, it takes over trigger handling from the built-in view finder; see
     * handleSetTriggerProperty.
     */
    private CaptureExtension.CustomViewListener mCustomViewListener;

    protected CaptureEngineBase(WeakReference<Context> contextWeakRef, CaptureEngineListener engineListener,
                                CaptureExtension.CustomViewListener customViewListener) {
        mContextWeakRef = contextWeakRef;
        mEngineListener = engineListener;
        mCustomViewListener = customViewListener;
    }

    /**
     * No resources are acquired at this level, so open and close do nothing unless a subclass
     * overrides them.
     */
    @Override
    public void close() {
    }

    @Override
    public void open() {
    }

    @Override
    public void getProperty(Property property, int deviceHandle) {
        Log.fine("SocketCam: getProperty");
        // Each branch ends in exactly one listener callback, either onGetPropertyResponse or
        // onGetPropertyFailedResponse.
        switch (property.id) {
            case Property.DEVICE_BATTERY_LEVEL:
                // For percentages from 0 to 100 the packed value is at most (100<<16)|(100<<8) =
                // 6579200, well below 2^31, so the int cast keeps both fields.
                int batteryLevel = (int) getBatteryLevel();
                mEngineListener.onGetPropertyResponse(deviceHandle, Property.create(Property.DEVICE_BATTERY_LEVEL, Integer.valueOf(batteryLevel)));
                break;

            case Property.DEVICE_FRIENDLY_NAME:
                mEngineListener.onGetPropertyResponse(deviceHandle, Property.create(Property.DEVICE_FRIENDLY_NAME, getDeviceFriendlyName()));
                break;

            case Property.DEVICE_DATA_SOURCE:
                // The response pairs the requested id with the status from getDataSourceStatus in
                // a new DataSource, instead of echoing the request.
                DataSource dataSource = property.getDataSource();
                int status = getDataSourceStatus(dataSource.getId(), deviceHandle);
                mEngineListener.onGetPropertyResponse(deviceHandle, Property.create(Property.DEVICE_DATA_SOURCE,
                        DataSource.create(dataSource.getId(), status)));
                break;

            default:
                Log.fine("SocketCam: unknown property");
                // The same -15 "Property not supported" error is also used for failed sets and
                // unknown trigger bytes.
                PropertyError error = new PropertyError.Builder()
                        .setErrorCode(-15)
                        .setErrorMessage("Property not supported")
                        .build();
                mEngineListener.onGetPropertyFailedResponse(deviceHandle, property, error);
                break;
        }
    }

    @Override
    public void setProperty(Property property, int deviceHandle) {
        Log.fine("SocketCam: setProperty");
        switch (property.id) {
            // Overlay view requests are acknowledged by echoing the property; nothing is stored or
            // applied here.
            case Property.DEVICE_OVERLAY_VIEW:
                mEngineListener.onSetPropertyResponse(deviceHandle, property);
                break;

            case Property.DEVICE_DATA_SOURCE:
                DataSource dataSource = property.getDataSource();
                // The property is echoed on success; false comes back both for ids the subclass
                // cannot map and for ones the listener refuses.
                boolean result = setDataSourceStatus(dataSource.id, dataSource.getStatus(), deviceHandle);
                if (result) {
                    mEngineListener.onSetPropertyResponse(deviceHandle, property);
                } else {
                    PropertyError error = new PropertyError.Builder()
                            .setErrorCode(-15)
                            .setErrorMessage("Property not supported")
                            .build();
                    mEngineListener.onSetPropertyFailedResponse(deviceHandle, property, error);
                }
                break;

            case Property.DEVICE_TRIGGER:
                // The trigger handler sends its own response or failure, so no callback is made
                // here.
                handleSetTriggerProperty(property, deviceHandle);
                break;
            default:
                Log.fine("SocketCam: unknown property");
                PropertyError error = new PropertyError.Builder()
                        .setErrorCode(-15)
                        .setErrorMessage("Property not supported")
                        .build();
                mEngineListener.onSetPropertyFailedResponse(deviceHandle, property, error);
                break;
        }
    }

    /**
     * Handle setting the trigger property: decode, continuous decode or stop decode
     */
    private void handleSetTriggerProperty(Property property, int deviceHandle) {
        // A custom view listener takes precedence over the trigger byte: every byte value, even
        // one rejected below, is acknowledged and the view finder is never launched.
        if (mCustomViewListener != null) {
            mCustomViewListener.onViewReady(deviceHandle);
            mEngineListener.onSetPropertyResponse(deviceHandle, property);
        } else if (property.getByte() == 1) {
            boolean isDecodeContinuousMode = false;
            triggerViewFinder(deviceHandle, isDecodeContinuousMode);
            mEngineListener.onSetPropertyResponse(deviceHandle, property);
        } else if (property.getByte() == 5) {
            boolean isDecodeContinuousMode = true;
            triggerViewFinder(deviceHandle, isDecodeContinuousMode);
            mEngineListener.onSetPropertyResponse(deviceHandle, property);
        } else if (property.getByte() == 2) {
            mEngineListener.onSetPropertyResponse(deviceHandle, property);
        } else {
            Log.fine("SocketCam: unknown trigger type");
            PropertyError error = new PropertyError.Builder()
                    .setErrorCode(-15)
                    .setErrorMessage("Property not supported")
                    .build();
            mEngineListener.onSetPropertyFailedResponse(deviceHandle, property, error);
        }
    }

    /**
     * Return the current battery level in a 64 bits long value
     * bits 16-31: max battery level (100)
     * bits 8-15: charge level from 0-100
     */
    @Override
    public long getBatteryLevel() {
        Context context = mContextWeakRef.get();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent; the overload taking an export flag exists only from
            // API 33, so older versions use the two-argument form.
            batteryStatus = context.registerReceiver(null, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            batteryStatus = context.registerReceiver(null, intentFilter);
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, DEFAULT_BATTERY_LEVEL);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, DEFAULT_BATTERY_SCALE);

        // Computed in double arithmetic and truncated toward zero: a level of 37 with a scale of
        // 50 gives 74.
        int batteryPct = (int) (level * 100.0 / (float) scale);

        // Example: 50% gives (100<<16)|(50<<8) = 6553600|12800 = 6566400.
        long batteryInfo = (MAX_BATTERY_LEVEL << SHIFT_MAX_BATTERY_LEVEL) |
                (batteryPct << SHIFT_REAL_BATTERY_LEVEL);
        return batteryInfo;
    }

    @Override
    public void triggerViewFinder(int deviceHandle, boolean isDecodeContinuousMode) {
        Log.fine("SocketCam: triggerViewFinder");
        Context context = mContextWeakRef.get();
        Intent intent = new Intent(context, SocketCamPermissionActivity.class);
        // The engine type's string form tells the permission activity which engine's screen to
        // open next.
        intent.putExtra("TARGET_ACTIVITY", getEngineType().toString());
        intent.putExtra(UIHandler.EXTRA_DEVICE_HANDLE, deviceHandle);
        intent.putExtra(UIHandler.EXTRA_DECODE_CONTINUOUS_MODE, isDecodeContinuousMode);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context; SINGLE_TOP reuses the activity if it is already on top.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        context.startActivity(intent);
    }

    @Override
    public boolean setDataSourceStatus(int dataSourceId, int dataSourceStatus, int deviceHandle) {
        Object format = toBarcodeFormat(dataSourceId);
        // Short-circuits, so the listener is asked only when the subclass maps the id to a
        // non-null format.
        return format != null && mEngineListener.setDataSourceStatus(dataSourceId, dataSourceStatus, deviceHandle);
    }

    @Override
    public int getDataSourceStatus(int dataSourceId, int deviceHandle) {
        // The format is used only as a support test; unmapped ids yield 2 without consulting the
        // listener.
        Object format = toBarcodeFormat(dataSourceId);
        if (format == null) {
            return 2;
        }
        HashMap<String, Integer> capabilities = mEngineListener.getDataSourceStates(deviceHandle);

        // The state map is keyed by the id's decimal string, and an id with no entry is reported
        // as 1.
        if (capabilities.containsKey(String.valueOf(dataSourceId))) {
            return capabilities.get(String.valueOf(dataSourceId));
        }
        return 1;
    }

    @Override
    public void onDataScanned(int deviceHandle, byte[] data, T format) {
        Log.fine("CaptureEngine: onDataScanned");
        // In both concrete engines, a format with no match becomes the kSktCaptureNotSpecified id
        // rather than failing.
        int dataSource = fromBarcodeFormat(format);
        mEngineListener.sendData(deviceHandle, data, dataSource);
    }

    @Override
    public void onDataScanCanceled(int deviceHandle) {
        Log.fine("CaptureEngine: onDataScanCanceled");
        mEngineListener.sendDataCanceled(deviceHandle);
    }

    /**
     * Provides the TARGET_ACTIVITY extra in triggerViewFinder; each concrete engine returns its
     * own constant.
     */
    protected abstract CaptureEngineType getEngineType();
}
