/*
 * Turns raw boarding-pass barcode bytes into a BoardingPassData through the native calls in
 * ParserWrapper, and reports that library's version and licence state. getVersion and
 * isLicenseEnabled both call GetEZBCBPVersion and treat the exact string "LICENSE_FAILED" as the
 * unlicensed marker. parseRawData sends the bytes and their length to ParseEZBCBPRawData, splits
 * the tab-separated reply and copies each field by fixed index into one member. The methods share
 * no state; each one queries the native library afresh.
 */
package com.honeywell.parser;

import com.honeywell.misc.HSMLog;

/**
 * Parser APIs class which find all APIs used in Parser library
 *
 */
public class BoardingPassParser {

    /**
     * Retrieve the version information of EZBCBP library linked
     *
     * @return the version
     */
    public static String getVersion() {
        // compareTo returning 0 means exact, case-sensitive equality, so only "LICENSE_FAILED"
        // becomes ""; any other reply, including "license_failed", is returned unchanged.
        String version = ParserWrapper.GetEZBCBPVersion();
        if (version.compareTo("LICENSE_FAILED") == 0) {
            version = "";
        }
        return version;
    }

    /**
     * Retrieve the license status EZBCBP library linked
     *
     * @return the license status
     */
    public static boolean isLicenseEnabled(){
        // Nothing is cached, so each call makes a new native query; any reply except exactly
        // "LICENSE_FAILED" counts as licensed.
        return (ParserWrapper.GetEZBCBPVersion().compareTo("LICENSE_FAILED") != 0);
    }

    /**
     * Parse the Boarding Pass raw data
     *
     * @return the boarding pass data
     */
    public static BoardingPassData parseRawData(byte[] rawData) {
        // Created before the try so that members filled before an exception are still returned by
        // the final line.
        BoardingPassData boardingPassData = new BoardingPassData();
        String s;

        try {
            // A null rawData throws on rawData.length before the native call; the catch below logs
            // it, and an all-default object is returned.
            s = ParserWrapper.ParseEZBCBPRawData(rawData, rawData.length);
            // This is the only path that returns null; every other outcome, including caught
            // exceptions, returns the object.
            if (s == null) {
                return null;
            }
            // Each field keeps its position even when empty, so index n always lands in the same
            // member below.
            String[] fields = s.split("\t", -1);

            HSMLog.trace();
            // Trailing empty fields are kept by the limit -1; a result with fewer than 106 fields
            // throws ArrayIndexOutOfBoundsException partway through. The fields assigned before
            // that keep their values and the rest stay at their defaults.
            boardingPassData.formatCode = fields[0];
            // Indexes 1 to 14 are the leg count, passenger name, ticket indicator and the first
            // leg's mandatory items, ending with that leg's variable-field size.
            boardingPassData.numberOfLegs = fields[1];
            boardingPassData.passengerName = fields[2];
            boardingPassData.electTicketInd = fields[3];
            boardingPassData.oprCarrierPNR = fields[4];
            boardingPassData.fromCityAirCode = fields[5];
            boardingPassData.toCityAirCode = fields[6];
            boardingPassData.oprCarriDesig = fields[7];
            boardingPassData.flightNumber = fields[8];
            boardingPassData.dateOfFlight = fields[9];
            boardingPassData.compartmentCode = fields[10];
            boardingPassData.seatNumber = fields[11];
            boardingPassData.checkInSequence = fields[12];
            boardingPassData.passengerStatus = fields[13];
            boardingPassData.fieldSizeVarField = fields[14];
            // Indexes 15 to 24 are the items that occur once per pass: version markers, passenger
            // description, check-in and issuance sources, document type, issuer and baggage tag.
            boardingPassData.beginningVersionNumber = fields[15];
            boardingPassData.versionNumber = fields[16];
            boardingPassData.fieldSizeOfStructMessageUnique = fields[17];
            boardingPassData.passengerDescription = fields[18];
            boardingPassData.sourceOfCheckIn = fields[19];
            boardingPassData.sourceOfBoardingPassIssuance = fields[20];
            boardingPassData.dateOfIssueBoardingPass = fields[21];
            boardingPassData.documentType = fields[22];
            boardingPassData.airlineDesigBoardingPassIssuer = fields[23];
            boardingPassData.baggageTagLicensePlateNumber = fields[24];
            // Indexes 25 to 35 are the first leg's repeated conditional items, from the field-size
            // marker through the airline-use field.
            boardingPassData.fieldSizeOfStructMessageRepeat = fields[25];
            boardingPassData.airlineNumericCode = fields[26];
            boardingPassData.documentFormOrSerialNumber = fields[27];
            boardingPassData.selecteeIndicator = fields[28];
            boardingPassData.internationalDocumentVerification = fields[29];
            boardingPassData.marketingCarrierDesignator = fields[30];
            boardingPassData.freqFlierAirlineDesignator = fields[31];
            boardingPassData.freqFlierNumber = fields[32];
            boardingPassData.idOrAdIndicator = fields[33];
            boardingPassData.freeBaggageAllowance = fields[34];
            boardingPassData.forIndividualAirlineUse = fields[35];
            // Legs 2, 3 and 4 each take 22 consecutive fields in the same order: the 11 mandatory
            // items, then the 11 conditional items. Member k of leg 2 is at index 36+k, so
            // flightNumber2 is at 40.
            boardingPassData.oprCarrierPNR2 = fields[36];
            boardingPassData.fromCityAirCode2 = fields[37];
            boardingPassData.toCityAirCode2 = fields[38];
            boardingPassData.oprCarriDesig2 = fields[39];
            boardingPassData.flightNumber2 = fields[40];
            boardingPassData.dateOfFlight2 = fields[41];
            boardingPassData.compartmentCode2 = fields[42];
            boardingPassData.seatNumber2 = fields[43];
            boardingPassData.checkInSequence2 = fields[44];
            boardingPassData.passengerStatus2 = fields[45];
            boardingPassData.fieldSizeVarField2 = fields[46];
            boardingPassData.fieldSizeOfStructMessageRepeat2 = fields[47];
            boardingPassData.airlineNumericCode2 = fields[48];
            boardingPassData.documentFormOrSerialNumber2 = fields[49];
            boardingPassData.selecteeIndicator2 = fields[50];
            boardingPassData.internationalDocumentVerification2 = fields[51];
            boardingPassData.marketingCarrierDesignator2 = fields[52];
            boardingPassData.freqFlierAirlineDesignator2 = fields[53];
            boardingPassData.freqFlierNumber2 = fields[54];
            boardingPassData.idOrAdIndicator2 = fields[55];
            boardingPassData.freeBaggageAllowance2 = fields[56];
            boardingPassData.forIndividualAirlineUse2 = fields[57];
            // Leg 3 starts at 58, which is 36 + 22; flightNumber3 is at 62.
            boardingPassData.oprCarrierPNR3 = fields[58];
            boardingPassData.fromCityAirCode3 = fields[59];
            boardingPassData.toCityAirCode3 = fields[60];
            boardingPassData.oprCarriDesig3 = fields[61];
            boardingPassData.flightNumber3 = fields[62];
            boardingPassData.dateOfFlight3 = fields[63];
            boardingPassData.compartmentCode3 = fields[64];
            boardingPassData.seatNumber3 = fields[65];
            boardingPassData.checkInSequence3 = fields[66];
            boardingPassData.passengerStatus3 = fields[67];
            boardingPassData.fieldSizeVarField3 = fields[68];
            boardingPassData.fieldSizeOfStructMessageRepeat3 = fields[69];
            boardingPassData.airlineNumericCode3 = fields[70];
            boardingPassData.documentFormOrSerialNumber3 = fields[71];
            boardingPassData.selecteeIndicator3 = fields[72];
            boardingPassData.internationalDocumentVerification3 = fields[73];
            boardingPassData.marketingCarrierDesignator3 = fields[74];
            boardingPassData.freqFlierAirlineDesignator3 = fields[75];
            boardingPassData.freqFlierNumber3 = fields[76];
            boardingPassData.idOrAdIndicator3 = fields[77];
            boardingPassData.freeBaggageAllowance3 = fields[78];
            boardingPassData.forIndividualAirlineUse3 = fields[79];
            // Leg 4 starts at 80, which is 58 + 22; flightNumber4 is at 84.
            boardingPassData.oprCarrierPNR4 = fields[80];
            boardingPassData.fromCityAirCode4 = fields[81];
            boardingPassData.toCityAirCode4 = fields[82];
            boardingPassData.oprCarriDesig4 = fields[83];
            boardingPassData.flightNumber4 = fields[84];
            boardingPassData.dateOfFlight4 = fields[85];
            boardingPassData.compartmentCode4 = fields[86];
            boardingPassData.seatNumber4 = fields[87];
            boardingPassData.checkInSequence4 = fields[88];
            boardingPassData.passengerStatus4 = fields[89];
            boardingPassData.fieldSizeVarField4 = fields[90];
            boardingPassData.fieldSizeOfStructMessageRepeat4 = fields[91];
            boardingPassData.airlineNumericCode4 = fields[92];
            boardingPassData.documentFormOrSerialNumber4 = fields[93];
            boardingPassData.selecteeIndicator4 = fields[94];
            boardingPassData.internationalDocumentVerification4 = fields[95];
            boardingPassData.marketingCarrierDesignator4 = fields[96];
            boardingPassData.freqFlierAirlineDesignator4 = fields[97];
            boardingPassData.freqFlierNumber4 = fields[98];
            boardingPassData.idOrAdIndicator4 = fields[99];
            boardingPassData.freeBaggageAllowance4 = fields[100];
            boardingPassData.forIndividualAirlineUse4 = fields[101];
            // Indexes 102 to 105 are the security block after the four leg blocks, so a reply
            // needs at least 106 fields to set every member.
            boardingPassData.beginningSecurityData = fields[102];
            boardingPassData.typeSecurityData = fields[103];
            boardingPassData.lengthSecurityData = fields[104];
            boardingPassData.securityData = fields[105];
        }
        catch(Exception e) {
            // Every exception is logged and swallowed, whether from null input, a short field
            // array or the native call. The method then returns the partly filled object, so a
            // caller cannot detect a parse failure from a null result alone.
            HSMLog.e(e);
        }
        return boardingPassData;
    }
}
