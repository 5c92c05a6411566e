package com.honeywell.barcode;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.honeywell.license.LicenseValidity;
import com.honeywell.misc.DeviceInfo;
import com.honeywell.misc.HSMLog;

import java.util.ArrayList;

public class DecodeManager {
    /**
     * One shared instance per process; getInstance is not synchronized.
     */
    private static DecodeManager instance;

    private int lastResult = 0;
    private static String serverUrl = "";
    private String serialNumber = "";
    private boolean decodeReady = false;
    private boolean frozen = false;
    private boolean resultsEnabled = false;
    private boolean multiRead = false;
    private boolean decodeEnabled = true;

    private Context context;
    private int[] codabarLengths;

    private native int CreateDecoder(int codeword1, int codeword2);
    private native void SetCodabarLengthProperty(int[] lengths);
    public native int[] GetCodabarLengthProperty();

    private native int GetBarcodeResultCount();
    public native double GetDecodeTime(int resultIndex);
    public native int[] GetBounds(int resultIndex);
    public native long[] GetSymIds(int resultIndex);

    public native byte[] GetResultByteData(int resultIndex);
    public native String GetResultString(int resultIndex);

    public native String GetSymbologyString(int resultIndex);
    public native int GetLength(int resultIndex);
    public native int GetDiscardValue(int resultIndex);
    private native void DiscardResult(int resultIndex);
    private native int DecodeImage(byte[] image, int width, int height, int format);

    private native int ReleaseDecoder();
    private native void DestroyDecoder();
    private native void DestroyOnlyDecoder();

    private native int LoadDecoder(Context cnt, String strDirectoryPath);

    public native int SetProperty(int componentID, int value);
    public native int GetProperty(int componentID);

    public native int SetStringProperty(int propertyID, byte[] strValue);
    public native String GetStringProperty(int propertyID);

    public native byte[] GetLicenseRequest(Context cnt, byte[] drmKey, byte[] tolerance);
    public native int LicenseRefresh(Context cnt);
    public native int[] GetLicenseTimeRemaining();
    private native int RemoteActivation(Context cnt, byte[] drmKey, byte[] drmProfileName, byte[] hardwareId, byte[] serverURL);
    private native int RemoteActivationWithProxyServer(Context cnt, byte[] drmKey, byte[] drmProfileName, byte[] hardwareId, byte[] serverURL, byte[] proxyServerURL);
    private native int LocalServerActivation(Context cnt, byte[] drmKey, byte[] _drmProfileName, byte[] serverResponse, byte[] hardwareId);
    private native int LocalFileActivation(Context cnt, byte[] drmKey, byte[] bytes);
    private native int Deactivate(Context cnt, byte[] drmKey, byte[] drmProfileName, byte[] hardwareId, byte[] serverURL);
    private native int DeactivateLocal(Context cnt, byte[] drmKey, byte[] drmProfileName, byte[] hardwareId);
    private native int IsLicenseReturnAllowed(Context cnt, byte[] drmKey, byte[] drmProfileName, byte[] hardwareId);
    private native boolean ISFeatureAvailable(String featureKey, boolean sepcialFeatureSet);
    public native String GetDeviceID(Context cnt, byte[] DrmKey);

    public native String GetDecoderConfig();
    public native String GetLMRevision();
    public native String GetLastLMErrorString();
    public native String ReportDecoderVersion(int length);
    public native void SetBoundCorrection(int skew);
    private native void LicenseUseSerialNumber(Context context, byte[] serialNumber);

    public native void SetMaxResults(int maxResults);

    /**
     * Loads the native library and decoder. Any exception is only logged, and the instance is
     * still stored. The four zero Codabar lengths mean no length filter, because
     * filterCodabarLength treats all-zero as disabled.
     */
    private DecodeManager(Context context) {
        try{
            this.context = context;
            System.loadLibrary("jniload");
            LoadDecoder(context, context.getFilesDir().getAbsolutePath());
            codabarLengths = new int[] { 0, 0, 0, 0 };
            SetCodabarLengthProperty(codabarLengths);
        } catch (Exception x) {
            HSMLog.e(x);
        }
    }

    /**
     * The context from the first call is kept; contexts passed later are ignored until release.
     */
    public static DecodeManager getInstance(Context context) {
        if (null == instance) {
            instance = new DecodeManager(context);
        }
        return instance;
    }

    /**
     * Destroys the decoder, then releases the loader, and clears the singleton so the next
     * getInstance loads everything again.
     */
    public static void release() {
        try {
            if (null != instance) {
                instance.DestroyDecoder();
                instance.ReleaseDecoder();
                instance = null;
            }
        } catch(Exception ex) {
            HSMLog.e(ex);
        }
    }

    /**
     * Returns 1 only when the native create returns 1, and only then applies the default
     * properties. Any other value is logged and gives 0.
     */
    private int createDecoderInstance() {
        int result = 0;

        try {
            int create = CreateDecoder(0, 0);
            if (create == 1) {
                applyDefaultProperties();
                result = 1;
            } else {
                HSMLog.d("Decoder has already been loaded created");
            }
        } catch(Exception ex) {
            HSMLog.d(ex.getMessage());
        }
        return result;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    // manage all properties here
    private void applyDefaultProperties() {
        // Ids and values are passed to the native decoder as they stand.
        SetMaxResults(10);
        SetProperty(0x1A003004, 0);
        SetProperty(0x1A021002, 0x06);
        byte[] ts = new byte[] {0x01, 0x03, 0x08, 0x0F, 0x02, 0x14, 0x00};
        SetStringProperty(0x9A02D002, ts);

        SetProperty(0x1B02D003, 1);
        SetProperty(0x1A001011, 0);
        SetProperty(0x1A001012, 0);
        SetProperty(0x1A01F002, 3);
    }

    public native int ConsumeLicenseResponse(Context cnt, byte[] OCRName, byte[] serverResponse);

    public int refreshLicense(Context context) {
        int result = 0;

        HSMLog.trace();
        try {
            result = LicenseRefresh(context);
        } catch (Exception ex) {
            HSMLog.e(ex);
            result = 0;
        }
        return result;
    }

    /**
     * The license result is returned only when this call creates the decoder. If a decoder already
     * exists it returns 0, though lastResult, and so isLicenseValid, still reflect the response.
     */
    public int applyLicenseResponse(Context context, String drmKey, byte[] serverResponse) {
        int result = 0;

        HSMLog.trace();
        try {
            lastResult = ConsumeLicenseResponse(context, withNullTerminator(drmKey.getBytes()), serverResponse);
            if (createDecoderInstance() == 1) {
                result = lastResult;
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
            result = 0;
        }
        return result;
    }


    /**
     * Uses an empty DRM key and the shared static server URL.
     */
    public int activateRemoteDefault(String drmProfile) {
        HSMLog.trace();
        return activateRemote("", drmProfile);
    }

    /**
     * All strings reach native code as null-terminated bytes in the platform charset. If no new
     * decoder is created, a success of 1 is reported as 0, while other codes are passed through.
     */
    public int activateRemote(String drmKey, String drmProfile) {
        int result = 0;

        HSMLog.trace();
        try {
            byte[] bdrmProfile = withNullTerminator(drmProfile.getBytes());
            byte[] bserverURL = withNullTerminator(serverUrl.getBytes());
            byte[] bdrmKey = withNullTerminator(drmKey.getBytes());

            lastResult = RemoteActivation(context, bdrmKey, bdrmProfile, DeviceInfo.getDeviceInfo(context), bserverURL);
            if (createDecoderInstance() == 1) {
                result = lastResult;
            } else if (lastResult == 1) {
                result = 0;
            } else {
                result = lastResult;
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
            result = 0;
        }
        return result;
    }

    /**
     * Activates with an entitlement id against the default licence server.
     */
    public int activateEntitlementDefault(String entitlementId) {
        HSMLog.trace();
        return activateRemote(entitlementId, "");
    }

    /**
     * Activates against the licence server with an account: the user and password go in the
     * server address as its user info (scheme://user:pwd@host...).
     */
    public int activateRemote(String drmKey, String drmProfile, String user, String pwd) {
        HSMLog.trace();
        String savedUrl = serverUrl;
        int scheme = serverUrl.indexOf("://");
        int host = scheme < 0 ? 0 : scheme + 3;
        serverUrl = serverUrl.substring(0, host) + user + ":" + pwd + "@" + serverUrl.substring(host);
        try {
            return activateRemote(drmKey, drmProfile);
        } finally {
            serverUrl = savedUrl;
        }
    }

    /**
     * Unlike activateRemote, this returns 0 whenever no new decoder was created, whatever the
     * native result.
     */
    public int activateRemoteViaProxy(String drmKey, String drmProfile, String serverURL, String proxyServerURL) {
        int result = 0;

        HSMLog.trace();
        try {
            byte[] bdrmProfile = withNullTerminator(drmProfile.getBytes());
            byte[] bserverURL = withNullTerminator(serverURL.getBytes());
            byte[] bproxyServerURL = withNullTerminator(proxyServerURL.getBytes());
            byte[] bdrmKey = withNullTerminator(drmKey.getBytes());
            lastResult = RemoteActivationWithProxyServer(context, bdrmKey, bdrmProfile, DeviceInfo.getDeviceInfo(context), bserverURL, bproxyServerURL);
            if (createDecoderInstance() == 1) {
                result = lastResult;
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
            result = 0;
        }
        return result;
    }

    public int activateLocalServer(String drmKey, String drmProfile, byte[] serverResponse) {
        int result = 0;

        HSMLog.trace();
        try {
            byte[] binputDrmKey = withNullTerminator(drmKey.getBytes());
            byte[] bdrmProfile = withNullTerminator(drmProfile.getBytes());

            lastResult = LocalServerActivation(context, binputDrmKey, bdrmProfile, serverResponse, DeviceInfo.getDeviceInfo(context));
            if (createDecoderInstance() == 1) {
                result = lastResult;
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
            result = 0;
        }
        return result;
    }

    // Function support for local file...
    public int activateLocalFile(String drmKey, byte[] licenseFile) {
        int result = 0;

        HSMLog.trace();
        try {
            byte[] binputDrmKey = withNullTerminator(drmKey.getBytes());
            lastResult = LocalFileActivation(context, binputDrmKey, licenseFile);
            HSMLog.d("localfile activation response " + lastResult);
            if (createDecoderInstance() == 1) {
                result = lastResult;
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
            result = 0;
        }
        return result;
    }

    /**
     * Accepts one to four lengths. Any other size, or null, returns -1 and leaves the property
     * unchanged. The cached array is not updated here; decodeImage reads it from native code
     * again.
     */
    public int setCodabarLengths(ArrayList<Integer> list) {
        int result = 0;

        if (list != null && list.size() > 0 && list.size() <= 4) {
            int[] lengths = new int[list.size()];
            for(int i = 0; i < lengths.length; i++)
                lengths[i] = list.get(i);
            SetCodabarLengthProperty(lengths);
            result = 1;
        } else {
            result = -1;
        }

        return result;
    }

    public String getDeviceId(Context context, String drmKey) {
        String result = "";

        HSMLog.trace();
        try {
            byte[] binputDrmKey = withNullTerminator(drmKey.getBytes());
            result = GetDeviceID(context, binputDrmKey);
        } catch (Exception ex) {
            HSMLog.e(ex);
            result = "Device id not found";
        }
        return result;
    }

    /**
     * Refreshes the cached lengths from native code before copying them.
     */
    public ArrayList<Integer> getCodabarLengths() {
        codabarLengths = GetCodabarLengthProperty();
        ArrayList<Integer> result = new ArrayList<>();
        for(int i = 0; i < codabarLengths.length; i++)
            result.add(codabarLengths[i]);
        return result;
    }

    public void setDecodeEnabled(boolean enabled) {
        decodeEnabled = enabled;
    }

    /**
     * Two passes. The first makes native code discard Codabar results whose length fails the
     * filter and lowers the count. The second skips discarded results, so the array is sized to
     * the reduced count. An empty array is returned when decoding is disabled, nothing is kept, or
     * an exception occurs.
     */
    public HSMDecodeResult[] decodeImage(byte[] data, int width, int height, final int format) {
        HSMDecodeResult[] result = new HSMDecodeResult[0];

        int count;

        HSMLog.trace();
        try {
            // Do not decode while disabled
            if (!isDecodeEnabled())
                return result;

            count = DecodeImage(data, width, height, format);

            // apply codabar filtering, determine actual barcode count
            int actualCount = count;
            for(int i = 0; i < count; i++) {
                long[] ids = GetSymIds(i);
                int bcLength = GetLength(i);
                String sym = symbologyName(ids[0], ids[1]);
                if (sym.equalsIgnoreCase("CODABAR")) {
                    codabarLengths = GetCodabarLengthProperty();
                    // When this property reads 1, the length is reduced by 2 before the
                    // comparison: 12 bytes are compared as 10.
                    int codabarCheckdigitProperty = GetProperty(0x1A01F004);
                    if (codabarCheckdigitProperty == 1) {
                        bcLength -= 2;
                    }
                    actualCount = filterCodabarLength(actualCount, i, bcLength);
                }
            }

            if ((actualCount > 0)) {
                result = new HSMDecodeResult[actualCount];
                int ptr = 0;
                for(int i = 0; i < count; i++) {
                    // skip discarded values
                    if (GetDiscardValue(i) == 1)
                        continue;
                    byte[] bcData = GetResultByteData(i);
                    int bcDataLen = GetLength(i);
                    Double bcDecodeTime = GetDecodeTime(i);
                    BarcodeBounds bcBound = new BarcodeBounds(GetBounds(i), width, height);
                    long[] ids = GetSymIds(i);
                    String symbology = symbologyName(ids[0], ids[1]);
                    result[ptr] = new HSMDecodeResult(bcData, bcDataLen, symbology, bcDecodeTime, bcBound, ids);
                    ptr++;
                }
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
        }

        return result;
    }

    /**
     * Goes through activateRemote with an empty profile, not through deactivate.
     */
    public int deactivateDefault(String drmKey) {
        HSMLog.trace();
        return activateRemote(drmKey, "");
    }

    /**
     * On a result of 1 the singleton is released and rebuilt, so references obtained earlier point
     * to the released object; fetch it again with getInstance.
     */
    public int deactivate(String drmkey, String profilename) {
        int r = 0;

        HSMLog.trace();
        try {
            byte[] bdrmProfile = withNullTerminator(profilename.getBytes());
            byte[] bserverURL = withNullTerminator(serverUrl.getBytes());
            byte[] bdrmKey = withNullTerminator(drmkey.getBytes());
            byte[] binputDrmKey = bdrmKey;
            lastResult = Deactivate(context, binputDrmKey, bdrmProfile, DeviceInfo.getDeviceInfo(context), bserverURL);
            r = lastResult;
            if (r == 1) {
                release();
                getInstance(context);
            }
        } catch (Exception ex) {
            HSMLog.e(ex);
            r = 0;
        }
        return r;
    }

    private String symbologyName(long symId, long symIdEx) {
        String result = "";

        if (symId != 0) {
            result = Symbology.getString(symId);
        } else {
            result = SymbologyIdEx.getString(symIdEx);
        }
        return result;
    }

    // Discards the result when codabar lengths are configured and none of them matches
    private int filterCodabarLength(int count, int resultIndex, int barcodeLength) {
        // Stays positive only if the loop ends without a match. Lengths {10,0,0,0} with a barcode
        // of 12 give 4, and the result is discarded.
        int result = 0;
        int actualCount = count;
        boolean lengthsEnable = codabarLengths[0] > 0 || codabarLengths[1] > 0 || codabarLengths[2] > 0 || codabarLengths[3] > 0;

        if (lengthsEnable) {
            for(int i = 0; i < codabarLengths.length; i++) {
                if (barcodeLength == codabarLengths[i]) {
                    result = 0;
                    break;
                }
                result++;
            }
        } else {
            result = 0;
        }

        if (result > 0) {
            actualCount--;
            DiscardResult(resultIndex);
        }
        return actualCount;
    }

    public void setResultsEnabled(boolean enabled) {
        resultsEnabled = enabled;
    }
    public boolean isResultsEnabled() {
        return resultsEnabled;
    }

    public byte[] getLicenseRequest(Context context, String drmKey) {
        byte[] result = null;

        HSMLog.trace();
        try {
            byte[] bdrmKey = withNullTerminator(drmKey.getBytes());
            byte[] bdeviceInfo = DeviceInfo.getDeviceInfo(context);
            result = GetLicenseRequest(context, bdrmKey, bdeviceInfo);
        } catch (Exception ex) {
            HSMLog.e(ex);
            result = null;
        }
        return result;
    }

    public int isLicenseReturnAllowed(String drmKey, String profileName) {
        int result =0;

        HSMLog.trace();
        try {
            byte[] bdrmProfile = withNullTerminator(profileName.getBytes());
            byte[] bdrmKey = withNullTerminator(drmKey.getBytes());
            result = IsLicenseReturnAllowed(context, bdrmKey, bdrmProfile, DeviceInfo.getDeviceInfo(context));
        } catch (Exception ex) {
            HSMLog.e(ex);
            result = 0;
        }
        return result;
    }

    public void setFrozen(boolean flag) {
        frozen = flag;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public boolean isFeatureAvailable(String featureName) {
        boolean result = ISFeatureAvailable(featureName, false);
        System.out.println("ISFeatureAvailable = " + result);
        return result;
    }

    /**
     * Name "host" and port "8080" give "host:8080/flexnet/deviceservices". An empty port drops the
     * colon, and an empty name clears the URL. The field is static and shared by all instances.
     */
    public void setServerUrl(String serverName, String serverPort) {
        HSMLog.trace();

        if (!serverName.equals("")) {
            String serverPortPart = serverPort.equals("") ? "" : ":" + serverPort;
            String serverAddress = serverName +  serverPortPart + "/flexnet/deviceservices";
            serverUrl = serverAddress;
        } else {
            serverUrl = "";
        }
    }

    public void setMultiRead(boolean mode) {
        multiRead = mode;
    }

    public boolean isMultiRead() {
        return multiRead;
    }

    /**
     * Reading the serial can throw without the needed permission; that is caught and false is
     * returned. An empty serial, or one containing "UKNOWN", is not passed on.
     */
    public boolean useDeviceSerial() {
        boolean result = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serialNumber = Build.getSerial();
            } else {
                serialNumber = Build.SERIAL;
            }
            if (!TextUtils.isEmpty(serialNumber) && !serialNumber.contains("UKNOWN")) {
                byte[] serialNumberBytes = withNullTerminator(serialNumber.getBytes());
                LicenseUseSerialNumber(context, serialNumberBytes);
                result = true;
            }
        } catch(Exception x) {
            HSMLog.e(x);
        }
        return result;
    }

    public LicenseValidity getLicenseValidity() {
        HSMLog.trace();

        // Expects at least two entries from native code.
        int[] retval = GetLicenseTimeRemaining();
        return new LicenseValidity(retval[0], retval[1]);
    }

    /**
     * Native code takes C strings: 3 bytes become 4, with a trailing 0.
     */
    private byte[] withNullTerminator(byte[] bytes) {
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length );
        result[bytes.length] = 0;
        return result;
    }

    /**
     * Reflects the most recent native license call, whichever method made it.
     */
    public boolean isLicenseValid() {
        return lastResult == 1;
    }

    public boolean isDecodeEnabled() {
        return decodeEnabled;
    }

    public boolean isDecodeReady() {
        return decodeReady;
    }

    /**
     * Destroys only the decoder, leaving the loaded library in place, then creates it again and
     * applies the defaults.
     */
    public void recreateDecoder() {
        HSMLog.trace();
        try {
            DestroyOnlyDecoder();
            createDecoderInstance();
        } catch(Exception ex) {
            HSMLog.e(ex);
        }
    }

}
