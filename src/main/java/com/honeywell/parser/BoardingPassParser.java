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
        String version = ParserWrapper.GetEZBCBPVersion();
        // The library reports a license failure in place of a version string; that case is turned
        // into an empty string.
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
        // A failed license is detected only by the exact "LICENSE_FAILED" string; any other string
        // counts as enabled.
        return (ParserWrapper.GetEZBCBPVersion().compareTo("LICENSE_FAILED") != 0);
    }

    /**
     * Parse the Boarding Pass raw data
     *
     * @return the boarding pass data
     */
    public static BoardingPassData parseRawData(byte[] rawData) {
        BoardingPassData boardingPassData = new BoardingPassData();
        String s;

        try {
            // A null rawData throws on the length read here; the catch below logs it and the
            // method returns the empty data object rather than null.
            s = ParserWrapper.ParseEZBCBPRawData(rawData, rawData.length);
            // Null from the parser is the only case that returns null; exceptions still return a
            // data object.
            if (s == null) {
                return null;
            }
            // The parser returns tab-separated fields in a fixed order. Field i of the split goes
            // to the matching member, so reordering any assignment misplaces data.
            String[] sizer = s.split("\t", -1);

            HSMLog.trace();
            // Trailing empty fields are kept by the limit -1; a result with fewer than 106 fields
            // throws ArrayIndexOutOfBoundsException partway through. The fields assigned before
            // that keep their values and the rest stay at their defaults.
            boardingPassData.formatCode = sizer[0];
            boardingPassData.numberOfLegs = sizer[1];
            boardingPassData.passengerName = sizer[2];
            boardingPassData.electTicketInd = sizer[3];
            boardingPassData.oprCarrierPNR = sizer[4];
            boardingPassData.fromCityAirCode = sizer[5];
            boardingPassData.toCityAirCode = sizer[6];
            boardingPassData.oprCarriDesig = sizer[7];
            boardingPassData.flightNumber = sizer[8];
            boardingPassData.dateOfFlight = sizer[9];
            boardingPassData.compartmentCode = sizer[10];
            boardingPassData.seatNumber = sizer[11];
            boardingPassData.checkInSequence = sizer[12];
            boardingPassData.passengerStatus = sizer[13];
            boardingPassData.fieldSizeVarField = sizer[14];
            boardingPassData.beginningVersionNumber = sizer[15];
            boardingPassData.versionNumber = sizer[16];
            boardingPassData.fieldSizeOfStructMessageUnique = sizer[17];
            boardingPassData.passengerDescription = sizer[18];
            boardingPassData.sourceOfCheckIn = sizer[19];
            boardingPassData.sourceOfBoardingPassIssuance = sizer[20];
            boardingPassData.dateOfIssueBoardingPass = sizer[21];
            boardingPassData.documentType = sizer[22];
            boardingPassData.airlineDesigBoardingPassIssuer = sizer[23];
            boardingPassData.baggageTagLicensePlateNumber = sizer[24];
            boardingPassData.fieldSizeOfStructMessageRepeat = sizer[25];
            boardingPassData.airlineNumericCode = sizer[26];
            boardingPassData.documentFormOrSerialNumber = sizer[27];
            boardingPassData.selecteeIndicator = sizer[28];
            boardingPassData.internationalDocumentVerification = sizer[29];
            boardingPassData.marketingCarrierDesignator = sizer[30];
            boardingPassData.freqFlierAirlineDesignator = sizer[31];
            boardingPassData.freqFlierNumber = sizer[32];
            boardingPassData.idOrAdIndicator = sizer[33];
            boardingPassData.freeBaggageAllowance = sizer[34];
            boardingPassData.forIndividualAirlineUse = sizer[35];
            // Fields 36 to 101 repeat the per-leg block for legs 2, 3 and 4, 22 fields each. For
            // example, leg 3 starts at index 58, which is 36 + 22.
            boardingPassData.oprCarrierPNR2 = sizer[36];
            boardingPassData.fromCityAirCode2 = sizer[37];
            boardingPassData.toCityAirCode2 = sizer[38];
            boardingPassData.oprCarriDesig2 = sizer[39];
            boardingPassData.flightNumber2 = sizer[40];
            boardingPassData.dateOfFlight2 = sizer[41];
            boardingPassData.compartmentCode2 = sizer[42];
            boardingPassData.seatNumber2 = sizer[43];
            boardingPassData.checkInSequence2 = sizer[44];
            boardingPassData.passengerStatus2 = sizer[45];
            boardingPassData.fieldSizeVarField2 = sizer[46];
            boardingPassData.fieldSizeOfStructMessageRepeat2 = sizer[47];
            boardingPassData.airlineNumericCode2 = sizer[48];
            boardingPassData.documentFormOrSerialNumber2 = sizer[49];
            boardingPassData.selecteeIndicator2 = sizer[50];
            boardingPassData.internationalDocumentVerification2 = sizer[51];
            boardingPassData.marketingCarrierDesignator2 = sizer[52];
            boardingPassData.freqFlierAirlineDesignator2 = sizer[53];
            boardingPassData.freqFlierNumber2 = sizer[54];
            boardingPassData.idOrAdIndicator2 = sizer[55];
            boardingPassData.freeBaggageAllowance2 = sizer[56];
            boardingPassData.forIndividualAirlineUse2 = sizer[57];
            boardingPassData.oprCarrierPNR3 = sizer[58];
            boardingPassData.fromCityAirCode3 = sizer[59];
            boardingPassData.toCityAirCode3 = sizer[60];
            boardingPassData.oprCarriDesig3 = sizer[61];
            boardingPassData.flightNumber3 = sizer[62];
            boardingPassData.dateOfFlight3 = sizer[63];
            boardingPassData.compartmentCode3 = sizer[64];
            boardingPassData.seatNumber3 = sizer[65];
            boardingPassData.checkInSequence3 = sizer[66];
            boardingPassData.passengerStatus3 = sizer[67];
            boardingPassData.fieldSizeVarField3 = sizer[68];
            boardingPassData.fieldSizeOfStructMessageRepeat3 = sizer[69];
            boardingPassData.airlineNumericCode3 = sizer[70];
            boardingPassData.documentFormOrSerialNumber3 = sizer[71];
            boardingPassData.selecteeIndicator3 = sizer[72];
            boardingPassData.internationalDocumentVerification3 = sizer[73];
            boardingPassData.marketingCarrierDesignator3 = sizer[74];
            boardingPassData.freqFlierAirlineDesignator3 = sizer[75];
            boardingPassData.freqFlierNumber3 = sizer[76];
            boardingPassData.idOrAdIndicator3 = sizer[77];
            boardingPassData.freeBaggageAllowance3 = sizer[78];
            boardingPassData.forIndividualAirlineUse3 = sizer[79];
            boardingPassData.oprCarrierPNR4 = sizer[80];
            boardingPassData.fromCityAirCode4 = sizer[81];
            boardingPassData.toCityAirCode4 = sizer[82];
            boardingPassData.oprCarriDesig4 = sizer[83];
            boardingPassData.flightNumber4 = sizer[84];
            boardingPassData.dateOfFlight4 = sizer[85];
            boardingPassData.compartmentCode4 = sizer[86];
            boardingPassData.seatNumber4 = sizer[87];
            boardingPassData.checkInSequence4 = sizer[88];
            boardingPassData.passengerStatus4 = sizer[89];
            boardingPassData.fieldSizeVarField4 = sizer[90];
            boardingPassData.fieldSizeOfStructMessageRepeat4 = sizer[91];
            boardingPassData.airlineNumericCode4 = sizer[92];
            boardingPassData.documentFormOrSerialNumber4 = sizer[93];
            boardingPassData.selecteeIndicator4 = sizer[94];
            boardingPassData.internationalDocumentVerification4 = sizer[95];
            boardingPassData.marketingCarrierDesignator4 = sizer[96];
            boardingPassData.freqFlierAirlineDesignator4 = sizer[97];
            boardingPassData.freqFlierNumber4 = sizer[98];
            boardingPassData.idOrAdIndicator4 = sizer[99];
            boardingPassData.freeBaggageAllowance4 = sizer[100];
            boardingPassData.forIndividualAirlineUse4 = sizer[101];
            // The last four fields, 102 to 105, hold the security data block that follows the leg
            // blocks.
            boardingPassData.beginningSecurityData = sizer[102];
            boardingPassData.typeSecurityData = sizer[103];
            boardingPassData.lengthSecurityData = sizer[104];
            boardingPassData.securityData = sizer[105];
        }
        catch(Exception e) {
            HSMLog.e(e);
        }
        return boardingPassData;
    }
}
