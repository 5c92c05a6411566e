/*
 * Adapts the base engine to ZXing's BarcodeFormat. toBarcodeFormat and fromBarcodeFormat translate
 * between SktScanDataSource ids and fifteen ZXing formats in both directions.
 * getSupportedBarcodeFormats filters every BarcodeFormat value against the listener's data source
 * states. A static factory keeps the last created engine in a shared field that getInstance
 * returns.
 */
package com.belvomex.capture.socketcam.engine;

import android.content.Context;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.socketcam.client.ReverseClient;
import com.belvomex.capture.socketcam.client.SktScanDataSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  Maps symbologies of the SocketCam C820
 */
public class CaptureEngineC820 extends CaptureEngineBase<BarcodeFormat> {
    public static final String DEVICE_NAME_SOCKET_CAM_C820 = "SocketCam C820";
    private static final String TAG = "CaptureEngineC820";
    /**
     * Shared across the process; it stays null until createInstance is first called.
     */
    private static CaptureEngineC820 _instance;

    // singleton creation
    static public CaptureEngineC820 createInstance(WeakReference<Context> context, ReverseClient reverseClient, CaptureExtension.CustomViewListener customViewListener) {
        // Each call builds a new engine and replaces the stored one, so references obtained
        // earlier from getInstance keep pointing at the old object.
        _instance = new CaptureEngineC820(context, reverseClient, customViewListener);
        return _instance;
    }

    // the singleton instance
    public static CaptureEngineC820 getInstance() {
        return _instance;
    }


    protected CaptureEngineC820(WeakReference<Context> context, ReverseClient reverseClient, CaptureExtension.CustomViewListener customViewListener) {
        // The ReverseClient serves as the base class's CaptureEngineListener, so all property
        // responses and scanned data go back through it.
        super(context, reverseClient, customViewListener);
    }

    @Override
    protected CaptureEngineType getEngineType() {
        return CaptureEngineType.C820;
    }

    @Override
    public BarcodeFormat toBarcodeFormat(int dataSourceId) {
        BarcodeFormat format = null;
        // Ids without a case here leave format null, which the base class treats as unsupported:
        // getDataSourceStatus returns 2 and setDataSourceStatus returns false.
        switch (SktScanDataSource.valueOf(dataSourceId)) {
            case kSktCaptureSymbologyAztec:
                format = BarcodeFormat.AZTEC;
                break;
            case kSktCaptureSymbologyCodabar:
                format = BarcodeFormat.CODABAR;
                break;
            case kSktCaptureSymbologyCode39:
                format = BarcodeFormat.CODE_39;
                break;
            case kSktCaptureSymbologyCode93:
                format = BarcodeFormat.CODE_93;
                break;
            case kSktCaptureSymbologyCode128:
                format = BarcodeFormat.CODE_128;
                break;
            case kSktCaptureSymbologyDataMatrix:
                format = BarcodeFormat.DATA_MATRIX;
                break;
            case kSktCaptureSymbologyEan8:
                format = BarcodeFormat.EAN_8;
                break;
            case kSktCaptureSymbologyEan13:
                format = BarcodeFormat.EAN_13;
                break;
            case kSktCaptureSymbologyInterleaved2of5:
                // Interleaved 2 of 5 is ZXing's ITF format.
                format = BarcodeFormat.ITF;
                break;
            case kSktCaptureSymbologyMaxicode:
                format = BarcodeFormat.MAXICODE;
                break;
            case kSktCaptureSymbologyPdf417:
                format = BarcodeFormat.PDF_417;
                break;
            case kSktCaptureSymbologyQRCode:
                format = BarcodeFormat.QR_CODE;
                break;
            // RSS_EXPANDED is ZXing's name for GS1 DataBar Expanded.
            case kSktCaptureSymbologyGs1DatabarExpanded:
                format = BarcodeFormat.RSS_EXPANDED;
                break;
            case kSktCaptureSymbologyUpcA:
                format = BarcodeFormat.UPC_A;
                break;
            // Only the E0 variant maps to UPC_E, so a UPC-E1 id has no format here.
            case kSktCaptureSymbologyUpcE0:
                format = BarcodeFormat.UPC_E;
                break;
            default:
                Log.d(TAG, "Unexpected dataSourceId : " + dataSourceId);
        }
           return format;
    }

    @Override
    public int fromBarcodeFormat(BarcodeFormat format) {
        // This default is returned for every format that none of the cases below replaces.
        int dataSource = SktScanDataSource.kSktCaptureNotSpecified.getDataSourceId();
        switch (format) {
            case AZTEC:
                dataSource = SktScanDataSource.kSktCaptureSymbologyAztec.getDataSourceId();
                break;
            case CODABAR:
                dataSource = SktScanDataSource.kSktCaptureSymbologyCodabar.getDataSourceId();
                break;
            case CODE_39:
                dataSource = SktScanDataSource.kSktCaptureSymbologyCode39.getDataSourceId();
                break;
            case CODE_93:
                dataSource = SktScanDataSource.kSktCaptureSymbologyCode93.getDataSourceId();
                break;
            case CODE_128:
                dataSource = SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId();
                break;
            case DATA_MATRIX:
                dataSource = SktScanDataSource.kSktCaptureSymbologyDataMatrix.getDataSourceId();
                break;
            case EAN_8:
                dataSource = SktScanDataSource.kSktCaptureSymbologyEan8.getDataSourceId();
                break;
            case EAN_13:
                dataSource = SktScanDataSource.kSktCaptureSymbologyEan13.getDataSourceId();
                break;
            case ITF:
                dataSource = SktScanDataSource.kSktCaptureSymbologyInterleaved2of5.getDataSourceId();
                break;
            case MAXICODE:
                dataSource = SktScanDataSource.kSktCaptureSymbologyMaxicode.getDataSourceId();
                break;
            case PDF_417:
                dataSource = SktScanDataSource.kSktCaptureSymbologyPdf417.getDataSourceId();
                break;
            case QR_CODE:
                dataSource = SktScanDataSource.kSktCaptureSymbologyQRCode.getDataSourceId();
                break;
            case RSS_EXPANDED:
                dataSource = SktScanDataSource.kSktCaptureSymbologyGs1DatabarExpanded.getDataSourceId();
                break;
            case UPC_A:
                dataSource = SktScanDataSource.kSktCaptureSymbologyUpcA.getDataSourceId();
                break;
            case UPC_E:
                dataSource = SktScanDataSource.kSktCaptureSymbologyUpcE0.getDataSourceId();
                break;
            // These two keep kSktCaptureNotSpecified without logging, while the default case logs
            // any other unmatched format.
            case RSS_14:
            case UPC_EAN_EXTENSION:
                // not supported by the SocketCam C820
                break;
            default:
                Log.d(TAG, "Unexpected dataSourceName : " + format.name());
        }
        return dataSource;
    }

    @Override
    public List<BarcodeFormat> getSupportedBarcodeFormats(int deviceHandle) {
        // States come from the listener for this device and are keyed by the data source id as a
        // decimal string.
        HashMap<String, Integer> capabilities = mEngineListener.getDataSourceStates(deviceHandle);
        List<BarcodeFormat> barcodeFormats = new ArrayList<>();
        for (BarcodeFormat format : BarcodeFormat.values()) {
            int dataSourceId = fromBarcodeFormat(format);
            // A format is dropped only when its id is present with a state other than 1. For
            // example, a map holding the QR Code id with value 0 drops QR_CODE, while a format
            // whose id is missing from the map is kept.
            if (capabilities.containsKey(String.valueOf(dataSourceId)) &&
                    capabilities.get(String.valueOf(dataSourceId)) != 1) {
                continue;
            } else {
                barcodeFormats.add(format);
            }
        }
        return barcodeFormats;
    }

    @Override
    public String getDeviceFriendlyName() {
        // The base getProperty returns this for DEVICE_FRIENDLY_NAME requests.
        return DEVICE_NAME_SOCKET_CAM_C820;
    }

    @Override
    public int getDeviceType() {
        return 5;
    }
}
