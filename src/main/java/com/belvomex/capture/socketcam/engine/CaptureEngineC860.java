/*
 * Adapts the base engine to numeric symbology codes held as Long. A static map from codes to
 * SktScanDataSource ids drives both toBarcodeFormat and the supported-format list. Scanned codes
 * are translated by a separate if-chain in fromBarcodeFormat, whose code values differ from the
 * map's keys, so the two directions are not inverses of each other. Creation and lookup follow the
 * same last-created-wins singleton pattern as the C820 engine.
 */
package com.belvomex.capture.socketcam.engine;

import android.content.Context;

import com.belvomex.capture.engine.CaptureEngineType;
import com.belvomex.capture.socketcam.client.CaptureExtension;
import com.belvomex.capture.socketcam.client.ReverseClient;
import com.belvomex.capture.socketcam.client.SktScanDataSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Maps symbologies of the SocketCam C860
 */
public class CaptureEngineC860 extends CaptureEngineBase<Long> {
    public static final String DEVICE_NAME_SOCKET_CAM_C860 = "SocketCam C860";
    private static final String TAG = "CaptureEngineC860";
    // symbology code -> data source id
    private static HashMap<Integer, Integer> enableSymbologyMap = new HashMap<>();
    private static CaptureEngineC860 _instance;

    static {
        // The static block runs once when the class loads, before any instance exists.
        enableSymbologyMap.put(436273169, SktScanDataSource.kSktCaptureSymbologyUpcA.getDataSourceId());
        enableSymbologyMap.put(436277249, SktScanDataSource.kSktCaptureSymbologyUpcE0.getDataSourceId());
        enableSymbologyMap.put(436277250, SktScanDataSource.kSktCaptureSymbologyUpcE1.getDataSourceId());
        enableSymbologyMap.put(436281345, SktScanDataSource.kSktCaptureSymbologyEan8.getDataSourceId());
        enableSymbologyMap.put(436285441, SktScanDataSource.kSktCaptureSymbologyEan13.getDataSourceId());
        enableSymbologyMap.put(436289537, SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId());
        enableSymbologyMap.put(436289541, SktScanDataSource.kSktCaptureSymbologyIsbt128.getDataSourceId());
        enableSymbologyMap.put(436297729, SktScanDataSource.kSktCaptureSymbologyCode39.getDataSourceId());
        enableSymbologyMap.put(436305921, SktScanDataSource.kSktCaptureSymbologyCode39Trioptic.getDataSourceId());
        enableSymbologyMap.put(436326401, SktScanDataSource.kSktCaptureSymbologyCode93.getDataSourceId());
        enableSymbologyMap.put(436330497, SktScanDataSource.kSktCaptureSymbologyCode11.getDataSourceId());
        enableSymbologyMap.put(436334593, SktScanDataSource.kSktCaptureSymbologyCodabar.getDataSourceId());
        enableSymbologyMap.put(436338689, SktScanDataSource.kSktCaptureSymbologyTelepen.getDataSourceId());
        enableSymbologyMap.put(436342785, SktScanDataSource.kSktCaptureSymbologyMsi.getDataSourceId());
        enableSymbologyMap.put(436350977, SktScanDataSource.kSktCaptureSymbologyCodablockF.getDataSourceId());
        enableSymbologyMap.put(436367361, SktScanDataSource.kSktCaptureSymbologyAztec.getDataSourceId());
        enableSymbologyMap.put(436371457, SktScanDataSource.kSktCaptureSymbologyMaxicode.getDataSourceId());
        enableSymbologyMap.put(436375553, SktScanDataSource.kSktCaptureSymbologyDataMatrix.getDataSourceId());
        enableSymbologyMap.put(436379649, SktScanDataSource.kSktCaptureSymbologyQRCode.getDataSourceId());
        enableSymbologyMap.put(436383745, SktScanDataSource.kSktCaptureSymbologyHanXin.getDataSourceId());
        // Second key for the Code 128 id. Because of it, the reverse lookup may return either key,
        // and both codes can appear in the supported list.
        enableSymbologyMap.put(436293633, SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId());
        enableSymbologyMap.put(436322305, SktScanDataSource.kSktCaptureSymbologyMatrix2of5.getDataSourceId());
        enableSymbologyMap.put(436314113, SktScanDataSource.kSktCaptureSymbologyStandard2of5.getDataSourceId());
        enableSymbologyMap.put(436310017, SktScanDataSource.kSktCaptureSymbologyInterleaved2of5.getDataSourceId());
        enableSymbologyMap.put(436387841, SktScanDataSource.kSktCaptureSymbologyChinese2of5.getDataSourceId());
        enableSymbologyMap.put(436359169, SktScanDataSource.kSktCaptureSymbologyPdf417Micro.getDataSourceId());
        enableSymbologyMap.put(437256193, SktScanDataSource.kSktCaptureKoreaPost.getDataSourceId());
    }

    // singleton creation
    static public CaptureEngineC860 createInstance(WeakReference<Context> context, ReverseClient reverseClient, CaptureExtension.CustomViewListener customViewListener) {
        // Each call replaces the stored engine; getInstance returns null until the first call.
        _instance = new CaptureEngineC860(context, reverseClient, customViewListener);
        return _instance;
    }


    // the singleton instance
    public static CaptureEngineC860 getInstance() {
        return _instance;
    }

    protected CaptureEngineC860(WeakReference<Context> context, ReverseClient reverseClient, CaptureExtension.CustomViewListener customViewListener) {
        // The ReverseClient serves as the base class's CaptureEngineListener for all responses and
        // scanned data.
        super(context, reverseClient, customViewListener);
    }

    @Override
    protected CaptureEngineType getEngineType() {
        return CaptureEngineType.C860;
    }

    @Override
    public Long toBarcodeFormat(int dataSourceId) {
        // The reverse lookup is a linear scan; an id that is not among the map's values returns
        // null, which the base class reports as status 2 and refuses to set.
        if (enableSymbologyMap.containsValue(dataSourceId)) {
            for (Map.Entry<Integer, Integer> entry : enableSymbologyMap.entrySet()) {
                // The Integer is unboxed, so this compares values, not references; for an id held
                // by two keys, HashMap iteration order decides which key is returned.
                if (entry.getValue() == dataSourceId) {
                    return entry.getKey().longValue();
                }
            }
        }
        return null;
    }

    @Override
    public int fromBarcodeFormat(Long symbologyCode) {
        int dataSource = SktScanDataSource.kSktCaptureNotSpecified.getDataSourceId();
        // The Long argument is unboxed for each comparison; any code that matches none of these
        // values keeps the kSktCaptureNotSpecified id.
        if (symbologyCode == 8L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyAustraliaPost.getDataSourceId();
        } else if (symbologyCode == 524288L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyAztec.getDataSourceId();
        } else if (symbologyCode == 64L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyCodabar.getDataSourceId();
        } else if (symbologyCode == 33L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyCodablockA.getDataSourceId();
        } else if (symbologyCode == 17L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyCodablockF.getDataSourceId();
        } else if (symbologyCode == 268435456L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyCode11.getDataSourceId();
        } else if (symbologyCode == 16L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyCode128.getDataSourceId();
        } else if (symbologyCode == 32L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyCode39.getDataSourceId();
        } else if (symbologyCode == 262144L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyCode93.getDataSourceId();
        } else if (symbologyCode == 256L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyDataMatrix.getDataSourceId();
        } else if (symbologyCode == 131072L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyJapanPost.getDataSourceId();
        } else if (symbologyCode == 2048L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyMaxicode.getDataSourceId();
        } else if (symbologyCode == 8388608L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyMsi.getDataSourceId();
        } else if (symbologyCode == 4096L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyPdf417.getDataSourceId();
        } else if (symbologyCode == 128L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyPlanet.getDataSourceId();
        } else if (symbologyCode == 8192L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyPostnet.getDataSourceId();
        } else if (symbologyCode == 16384L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyQRCode.getDataSourceId();
        } else if (symbologyCode == 4194304L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyStandard2of5.getDataSourceId();
        } else if (symbologyCode == 4L) {
            dataSource = SktScanDataSource.kSktCaptureSymbologyUpcA.getDataSourceId();
        }
        return dataSource;
    }

    @Override
    public List<Long> getSupportedBarcodeFormats(int deviceHandle) {
        HashMap<String, Integer> capabilities = mEngineListener.getDataSourceStates(deviceHandle);
        List<Long> barcodeFormats = new ArrayList<>();
        // Candidates come from the map's keys rather than every possible code, so only the 27
        // mapped codes can be listed.
        for (int symbologyCode : enableSymbologyMap.keySet()) {
            int dataSourceId = enableSymbologyMap.get(symbologyCode);
            // This is the same rule as the C820 engine, written as the keep condition: a code is
            // listed when its id has no state entry or a state of 1.
            if (!capabilities.containsKey(String.valueOf(dataSourceId)) ||
                    capabilities.get(String.valueOf(dataSourceId)) == 1) {
                // The list order follows HashMap iteration, not the order of the static block.
                barcodeFormats.add((long) symbologyCode);
            }
        }
        return barcodeFormats;
    }

    @Override
    public String getDeviceFriendlyName() {
        // The base getProperty returns this for DEVICE_FRIENDLY_NAME requests.
        return DEVICE_NAME_SOCKET_CAM_C860;
    }

    @Override
    public int getDeviceType() {
        return 29;
    }
}
