package com.honeywell.barcode;

public class HSMDecodeResult {
    private byte[] barcodeBytes = null;
    private String symbology = "";
    private Integer dataLength = 0;
    private Long decodeTime = 0L;
    private BarcodeBounds barcodeBounds = null;
    private long symbologyId = 0;
    private long symbologyIdEx = 0;
    private int modifierId = 0;
    private int modifierExId = 0;
    private char codeId = 0;
    private char aimCodeLetter = 0;
    private char aimModifier = 0;

    /**
     * Decode time is truncated to long, so 12.9 becomes 12. The ids are unpacked only when exactly
     * seven are given; otherwise every id field stays zero. The byte array is kept by reference.
     */
    public HSMDecodeResult(byte[] barcode, int dataLength, String symbology, double decodeTime, BarcodeBounds barcodeBounds, long[] ids) {
        barcodeBytes = barcode;
        this.dataLength = dataLength;
        this.symbology = symbology;
        this.decodeTime = (long)decodeTime;
        this.barcodeBounds = barcodeBounds;
        if (ids.length == 7) {
            symbologyId = ids[0];
            symbologyIdEx = ids[1];
            modifierId = (int)ids[2];
            modifierExId = (int)ids[3];
            codeId = (char)ids[4];
            aimCodeLetter = (char)ids[5];
            aimModifier = (char)ids[6];
        }
    }

    public char getAIMCodeLetter() {
        return aimCodeLetter;
    }

    public char getAIMModifier() {
        return aimModifier;
    }

    public BarcodeBounds getBarcodeBounds() { return barcodeBounds; }

    /**
     * A symbologyIdEx of 16 is decoded as Windows-1252 and everything else as ISO-8859-1. If the
     * charset is unsupported, an empty string is returned.
     */
    public String getBarcodeData() {
        String result = "";
        try {
            if (symbologyIdEx == 16) {
                result = new String(barcodeBytes, "WINDOWS-1252");
            } else {
                result = new String(barcodeBytes, "ISO-8859-1");
            }
        } catch (Exception ex) {
            result = "";
        }
        return result;
    }

    public byte[] getBarcodeDataBytes() {
        return barcodeBytes;
    }

    /**
     * The length comes from the decoder and is not read from the byte array.
     */
    public Integer getBarcodeDataLength() {
        return dataLength;
    }

    public char getCodeId() {
        return codeId;
    }

    public Long getDecodeTime() {
        return decodeTime;
    }

    public Integer getModifierExId() {
        return modifierExId;
    }

    public Integer getModifierId() {
        return modifierId;
    }

    public String getSymbology() {
        return symbology;
    }

    public Long getSymbologyId() { return symbologyId; }

    public Long getSymbologyIdEx() {
        return symbologyIdEx;
    }

    public void setBarcodeBounds(BarcodeBounds bounds) {
        barcodeBounds = bounds;
    }


}
