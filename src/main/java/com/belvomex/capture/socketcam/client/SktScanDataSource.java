/*
 * Maps each SocketCam symbology constant to its Capture data source id, and maps an id back to a
 * constant. Each constant stores the id given in its declaration, and getDataSourceId returns it.
 * valueOf(int) walks the constants in declaration order and returns the first one whose id
 * matches; if none matches, it returns kSktCaptureNotSpecified.
 */
package com.belvomex.capture.socketcam.client;

import com.belvomex.capture.types.DataSource;

/**
 * The data sources (symbologies) SocketCam engines map their barcode formats to, with their
 * Capture data source ids.
 */
public enum SktScanDataSource {
    /**
     * This is the fallback of valueOf(int), so callers get a constant rather than null for an id
     * that no constant carries.
     */
    kSktCaptureNotSpecified(DataSource.ID_NOT_SPECIFIED),
    kSktCaptureSymbologyAustraliaPost(DataSource.ID_AUSTRALIA_POST),
    kSktCaptureSymbologyAztec(DataSource.ID_AZTEC),
    kSktCaptureSymbologyChinese2of5(DataSource.ID_CHINESE_2OF5),
    kSktCaptureSymbologyCodabar(DataSource.ID_CODABAR),
    kSktCaptureSymbologyCodablockA(DataSource.ID_CODABLOCK_A),
    kSktCaptureSymbologyCodablockF(DataSource.ID_CODABLOCK_F),
    kSktCaptureSymbologyCode11(DataSource.ID_CODE_11),
    kSktCaptureSymbologyCode39(DataSource.ID_CODE_39),
    kSktCaptureSymbologyCode39Trioptic(DataSource.ID_CODE_39_TRIOPTIC),
    kSktCaptureSymbologyCode93(DataSource.ID_CODE_93),
    kSktCaptureSymbologyCode128(DataSource.ID_CODE_128),
    kSktCaptureSymbologyDataMatrix(DataSource.ID_DATA_MATRIX),
    kSktCaptureSymbologyEan8(DataSource.ID_EAN_8),
    kSktCaptureSymbologyEan13(DataSource.ID_EAN_13),
    kSktCaptureSymbologyGs1DatabarExpanded(DataSource.ID_GS1_DATABAR_EXPANDED),
    kSktCaptureSymbologyInterleaved2of5(DataSource.ID_INTERLEAVED_2OF5),
    kSktCaptureSymbologyIsbt128(DataSource.ID_ISBT_128),
    kSktCaptureSymbologyJapanPost(DataSource.ID_JAPAN_POST),
    kSktCaptureSymbologyMatrix2of5(DataSource.ID_MATRIX_2OF5),
    kSktCaptureSymbologyMaxicode(DataSource.ID_MAXICODE),
    kSktCaptureSymbologyMsi(DataSource.ID_MSI),
    kSktCaptureSymbologyPdf417(DataSource.ID_PDF_417),
    kSktCaptureSymbologyPdf417Micro(DataSource.ID_PDF_417_MICRO),
    kSktCaptureSymbologyPlanet(DataSource.ID_PLANET),
    kSktCaptureSymbologyPostnet(DataSource.ID_POSTNET),
    kSktCaptureSymbologyQRCode(DataSource.ID_QR_CODE),
    kSktCaptureSymbologyStandard2of5(DataSource.ID_STANDARD_2OF5),
    kSktCaptureSymbologyTelepen(DataSource.ID_TELEPEN),
    kSktCaptureSymbologyUpcA(DataSource.ID_UPC_A),
    kSktCaptureSymbologyUpcE0(DataSource.ID_UPC_E0),
    kSktCaptureSymbologyUpcE1(DataSource.ID_UPC_E1),
    kSktCaptureSymbologyHanXin(DataSource.ID_HAN_XIN),
    /**
     * A new constant needs a DataSource id that is not used above. valueOf(int) returns the first
     * match in declaration order, so a repeated id would leave the later constant unreachable
     * through it.
     */
    kSktCaptureKoreaPost(DataSource.ID_KOREA_POST);

    private final int dataSourceId;

    SktScanDataSource(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    /** @return the data source of that id, or kSktCaptureNotSpecified */
    public static SktScanDataSource valueOf(int dataSourceId) {
        // This is a linear scan over values(), which builds a fresh array on each call; there are
        // 34 constants. It overloads the compiler-made valueOf(String) by parameter type. Example:
        // valueOf(DataSource.ID_AZTEC) returns kSktCaptureSymbologyAztec on the third step.
        for (SktScanDataSource source : values()) {
            if (source.dataSourceId == dataSourceId) {
                return source;
            }
        }
        // Reached for any id that no constant carries, such as a negative number. An id equal to
        // DataSource.ID_NOT_SPECIFIED is already matched by the first constant in the loop.
        return kSktCaptureNotSpecified;
    }
}
