// STAND-IN for the native decoder and licence library jniload (the licence always refuses): see the class comment.
package com.belvomex.stubs;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.Symbology;
import com.honeywell.barcode.SymbologyIdEx;
import com.honeywell.misc.DeviceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * STAND-IN for the decoder and licence client of the native library jniload, which cannot be had
 * here: a Robolectric shadow implementing DecodeManager's native methods.
 * <p>
 * The decoder keeps its properties and decodes luminance images through ZXing, for the
 * symbologies whose enable property is set, giving counts, data, symbology ids, corners and
 * decode times in the numbering DecodeManager reads. The licence server always refuses: every
 * activation, deactivation and refresh fails, so no decoder is created. Only a test's own call to
 * {@link #createDecoderBehindLicence()} lets the next CreateDecoder succeed, to test what lies
 * behind the licence.
 */
@Implements(value = DecodeManager.class, isInAndroidSdk = false)
public class ShadowDecodeManager {
    /** The licence library's result for a request the licence server refused. */
    static final int LICENSE_REFUSED = -3;

    /** A ZXing format, the decoder property that enables it, and its two symbology ids. */
    static final class Sym {
        final int enableProperty;
        final long id;
        final long idEx;

        Sym(int enableProperty, long id, long idEx) {
            this.enableProperty = enableProperty;
            this.id = id;
            this.idEx = idEx;
        }
    }

    static final Map<BarcodeFormat, Sym> SYMBOLOGIES = new EnumMap<>(BarcodeFormat.class);

    static {
        SYMBOLOGIES.put(BarcodeFormat.UPC_A, new Sym(0x1A010011, Symbology.UPCA, 0));
        SYMBOLOGIES.put(BarcodeFormat.UPC_E, new Sym(0x1A011001, 0, SymbologyIdEx.UPCE));
        SYMBOLOGIES.put(BarcodeFormat.EAN_8, new Sym(0x1A012001, 0, SymbologyIdEx.EAN8));
        SYMBOLOGIES.put(BarcodeFormat.EAN_13, new Sym(0x1A013001, 0, SymbologyIdEx.EAN13));
        SYMBOLOGIES.put(BarcodeFormat.CODE_128, new Sym(0x1A014001, Symbology.CODE128, 0));
        SYMBOLOGIES.put(BarcodeFormat.CODE_39, new Sym(0x1A016001, Symbology.CODE39, 0));
        SYMBOLOGIES.put(BarcodeFormat.ITF, new Sym(0x1A019001, 0, SymbologyIdEx.INTERLEAVED_2OF5));
        SYMBOLOGIES.put(BarcodeFormat.CODE_93, new Sym(0x1A01D001, Symbology.CODE93, 0));
        SYMBOLOGIES.put(BarcodeFormat.CODABAR, new Sym(0x1A01F001, Symbology.CODABAR, 0));
        SYMBOLOGIES.put(BarcodeFormat.PDF_417, new Sym(0x1A024001, Symbology.PDF417, 0));
        SYMBOLOGIES.put(BarcodeFormat.AZTEC, new Sym(0x1A027001, Symbology.AZTEC, 0));
        SYMBOLOGIES.put(BarcodeFormat.MAXICODE, new Sym(0x1A028001, Symbology.MAXICODE, 0));
        SYMBOLOGIES.put(BarcodeFormat.DATA_MATRIX, new Sym(0x1A029001, Symbology.DATAMATRIX, 0));
        SYMBOLOGIES.put(BarcodeFormat.QR_CODE, new Sym(0x1A02A001, Symbology.QRCODE, 0));
    }

    private static boolean decoderBehindLicence;

    private boolean created;
    private final Map<Integer, Integer> properties = new TreeMap<>();
    private final Map<Integer, byte[]> stringProperties = new HashMap<>();
    private int[] codabarLengths = {0, 0, 0, 0};
    private int maxResults = 1;
    private final List<DecodedBarcode> results = new ArrayList<>();

    /** One result of the last DecodeImage. */
    static final class DecodedBarcode {
        final byte[] data;
        final long[] ids;
        final int[] corners;
        final double decodeTime;
        boolean discarded;

        DecodedBarcode(byte[] data, long[] ids, int[] corners, double decodeTime) {
            this.data = data;
            this.ids = ids;
            this.corners = corners;
            this.decodeTime = decodeTime;
        }
    }

    /**
     * For tests only: the next CreateDecoder succeeds, as it would after a granted licence.
     */
    public static void createDecoderBehindLicence() {
        decoderBehindLicence = true;
    }

    /** For tests: back to the refusing licence (Robolectric does not reset configured shadows). */
    public static void reset() {
        decoderBehindLicence = false;
    }

    @Implementation
    protected int LoadDecoder(Context context, String directory) {
        // The arguments are ignored and success is always reported, so no library is loaded from
        // the directory.
        return 1;
    }

    @Implementation
    protected int CreateDecoder(int codeword1, int codeword2) {
        // Both codewords are ignored. Success needs the static flag from
        // createDecoderBehindLicence and no decoder already created on this instance; the flag
        // stays set after a success, so other instances also create decoders until reset.
        if (!decoderBehindLicence || created) {
            return 0;
        }
        created = true;
        return 1;
    }

    @Implementation
    protected int ReleaseDecoder() {
        created = false;
        return 1;
    }

    @Implementation
    protected void DestroyDecoder() {
        created = false;
        results.clear();
    }

    @Implementation
    protected void DestroyOnlyDecoder() {
        created = false;
    }

    @Implementation
    protected int SetProperty(int id, int value) {
        if (!created) {
            return 0;
        }
        properties.put(id, value);
        return 1;
    }

    @Implementation
    protected int GetProperty(int id) {
        if (!created) {
            return -1;
        }
        Integer value = properties.get(id);
        if (value != null) {
            return value;
        }
        for (Sym sym : SYMBOLOGIES.values()) {
            if (sym.enableProperty == id) {
                return 1; // symbologies are enabled until disabled
            }
        }
        return 0;
    }

    @Implementation
    protected int SetStringProperty(int id, byte[] value) {
        if (!created) {
            return 0;
        }
        stringProperties.put(id, value.clone());
        return 1;
    }

    @Implementation
    protected String GetStringProperty(int id) {
        byte[] value = stringProperties.get(id);
        return value == null ? "" : new String(value, StandardCharsets.ISO_8859_1);
    }

    @Implementation
    protected void SetCodabarLengthProperty(int[] lengths) {
        codabarLengths = lengths.clone();
    }

    @Implementation
    protected int[] GetCodabarLengthProperty() {
        return codabarLengths.clone();
    }

    @Implementation
    protected void SetMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Implementation
    protected void SetBoundCorrection(int skew) {
    }

    @Implementation
    protected String GetDecoderConfig() {
        StringBuilder config = new StringBuilder();
        for (Map.Entry<Integer, Integer> property : properties.entrySet()) {
            config.append(String.format("0x%08X=%d\n", property.getKey(), property.getValue()));
        }
        return config.toString();
    }

    @Implementation
    protected String ReportDecoderVersion(int length) {
        // The requested length is ignored; the version part comes from ZXing's jar manifest and
        // reads null when the manifest gives none.
        return "Decoder revision: ZXing " + BarcodeFormat.class.getPackage().getImplementationVersion() + "\r\n";
    }

    /**
     * Decodes a luminance image whose rows are stride bytes apart; returns the number of results.
     */
    @Implementation
    protected int DecodeImage(byte[] image, int width, int height, int stride) {
        results.clear();
        if (!created || image == null || width <= 0 || height <= 0) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> formats = new ArrayList<>();
        // Of the stored settings only the symbology enable properties reach ZXing: codabar
        // lengths, string properties and other ids are kept but never applied to decoding.
        for (Map.Entry<BarcodeFormat, Sym> entry : SYMBOLOGIES.entrySet()) {
            if (GetProperty(entry.getValue().enableProperty) != 0) {
                formats.add(entry.getKey());
            }
        }
        if (formats.isEmpty()) {
            return 0;
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        long start = System.nanoTime();
        Result[] found;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(image, stride, height, 0, 0, width, height, false)));
            MultiFormatReader reader = new MultiFormatReader();
            found = new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints);
        } catch (NotFoundException e) {
            return 0;
        }
        double decodeTime = (System.nanoTime() - start) / 1e6;
        for (Result result : found) {
            if (results.size() >= Math.max(1, maxResults)) {
                break;
            }
            Sym sym = SYMBOLOGIES.get(result.getBarcodeFormat());
            byte[] data = result.getText().getBytes(StandardCharsets.ISO_8859_1);
            // Each Sym fills only one of id and idEx, the other being 0, which is how
            // GetSymbologyString chooses the table it takes the name from.
            long[] ids = {sym.id, sym.idEx, 0, 0, 0, ']', '0'};
            results.add(new DecodedBarcode(data, ids, corners(result.getResultPoints()), decodeTime));
        }
        return results.size();
    }

    /** The corners, top left, top right, bottom right, bottom left, around ZXing's points. */
    private static int[] corners(ResultPoint[] points) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
        for (ResultPoint p : points) {
            left = Math.min(left, p.getX());
            top = Math.min(top, p.getY());
            right = Math.max(right, p.getX());
            bottom = Math.max(bottom, p.getY());
        }
        // A linear barcode is found along one row: give its box a height.
        float pad = Math.max(0, (right - left) / 4 - (bottom - top)) / 2;
        int l = (int) left, t = (int) (top - pad), r = (int) right, b = (int) (bottom + pad);
        return new int[]{l, t, r, t, r, b, l, b};
    }

    @Implementation
    protected int GetBarcodeResultCount() {
        return results.size();
    }

    @Implementation
    protected double GetDecodeTime(int index) {
        return results.get(index).decodeTime;
    }

    @Implementation
    protected int[] GetBounds(int index) {
        return results.get(index).corners.clone();
    }

    @Implementation
    protected long[] GetSymIds(int index) {
        return results.get(index).ids.clone();
    }

    @Implementation
    protected byte[] GetResultByteData(int index) {
        return results.get(index).data.clone();
    }

    @Implementation
    protected String GetResultString(int index) {
        return new String(results.get(index).data, StandardCharsets.ISO_8859_1);
    }

    @Implementation
    protected String GetSymbologyString(int index) {
        long[] ids = results.get(index).ids;
        return ids[0] != 0 ? Symbology.getString(ids[0]) : SymbologyIdEx.getString(ids[1]);
    }

    @Implementation
    protected int GetLength(int index) {
        return results.get(index).data.length;
    }

    @Implementation
    protected int GetDiscardValue(int index) {
        return results.get(index).discarded ? 1 : 0;
    }

    @Implementation
    protected void DiscardResult(int index) {
        results.get(index).discarded = true;
    }

    // The licence client: the licence server always refuses.

    @Implementation
    protected int RemoteActivation(Context context, byte[] drmKey, byte[] profile, byte[] hardwareId, byte[] serverUrl) {
        // Every activation, deactivation and refresh below returns LICENSE_REFUSED whatever its
        // arguments, with no request sent anywhere.
        return LICENSE_REFUSED;
    }

    @Implementation
    protected int RemoteActivationWithProxyServer(Context context, byte[] drmKey, byte[] profile, byte[] hardwareId,
                                                  byte[] serverUrl, byte[] proxyUrl) {
        return LICENSE_REFUSED;
    }

    @Implementation
    protected int LocalServerActivation(Context context, byte[] drmKey, byte[] profile, byte[] serverResponse, byte[] hardwareId) {
        return LICENSE_REFUSED;
    }

    @Implementation
    protected int LocalFileActivation(Context context, byte[] drmKey, byte[] licenseFile) {
        return LICENSE_REFUSED;
    }

    @Implementation
    protected int ConsumeLicenseResponse(Context context, byte[] name, byte[] serverResponse) {
        return LICENSE_REFUSED;
    }

    @Implementation
    protected int Deactivate(Context context, byte[] drmKey, byte[] profile, byte[] hardwareId, byte[] serverUrl) {
        return LICENSE_REFUSED;
    }

    @Implementation
    protected int DeactivateLocal(Context context, byte[] drmKey, byte[] profile, byte[] hardwareId) {
        return LICENSE_REFUSED;
    }

    @Implementation
    protected int LicenseRefresh(Context context) {
        return LICENSE_REFUSED;
    }

    @Implementation
    protected int IsLicenseReturnAllowed(Context context, byte[] drmKey, byte[] profile, byte[] hardwareId) {
        return 0;
    }

    @Implementation
    protected boolean ISFeatureAvailable(String feature, boolean special) {
        return false;
    }

    @Implementation
    protected int[] GetLicenseTimeRemaining() {
        return new int[]{0, 0};
    }

    /** The request an offline activation sends: the key and this device's description. */
    @Implementation
    protected byte[] GetLicenseRequest(Context context, byte[] drmKey, byte[] deviceInfo) {
        // The request is only the key bytes followed by the device info bytes, unencoded.
        byte[] request = new byte[drmKey.length + deviceInfo.length];
        System.arraycopy(drmKey, 0, request, 0, drmKey.length);
        System.arraycopy(deviceInfo, 0, request, drmKey.length, deviceInfo.length);
        return request;
    }

    @Implementation
    protected String GetDeviceID(Context context, byte[] drmKey) {
        // The key is ignored; the id is a name-based UUID of the device info bytes, so the same
        // device info always gives the same id.
        return UUID.nameUUIDFromBytes(DeviceInfo.getDeviceInfo(context)).toString();
    }

    @Implementation
    protected void LicenseUseSerialNumber(Context context, byte[] serialNumber) {
    }

    @Implementation
    protected String GetLMRevision() {
        return "Licence client stand-in 1.0\r\n";
    }

    @Implementation
    protected String GetLastLMErrorString() {
        return "The licence server refused the request";
    }
}
