/*
 * Reads a version string and motor-vehicle document text through ParserWrapper and turns that text
 * into a MotorVehicleData object. getVersion and isLicenseEnabled both call GetEZMVVersion and
 * compare the reply with the "LICENSE_FAILED" sentinel. parseRawData passes the raw bytes to
 * ParseEZMVRawData, splits the returned tab-separated line and copies each column by its fixed
 * position into one of the segment objects inside MotorVehicleData. A failure during the copy is
 * logged, and the object is still returned with whatever was assigned before the failure.
 */
package com.honeywell.parser;

import com.honeywell.misc.HSMLog;

public class MotorVehicleParser {
    /**
     * Returns the wrapper's version text, or an empty string when the wrapper answers with the
     * "LICENSE_FAILED" sentinel. The wrapper is queried again on every call, and nothing is
     * cached.
     */
    public static String getVersion() {
        String temp = ParserWrapper.GetEZMVVersion();
        if (temp.equals("LICENSE_FAILED")) {
            return "";
        } else {
            return temp;
        }
    }

    /**
     * Asks the wrapper the same question as getVersion and treats any reply other than the
     * sentinel as licensed. For the same reply, getVersion returns "" exactly when this method
     * returns false.
     */
    public static boolean isLicenseEnabled() {
        String temp = ParserWrapper.GetEZMVVersion();
        return !temp.equals("LICENSE_FAILED");
    }

    /**
     * Expects a non-null array, because its length is read before any other step. Returns null
     * only when the wrapper yields no text, and otherwise always returns a MotorVehicleData that
     * is either fully or partly filled.
     */
    public static MotorVehicleData parseRawData(byte[] inputArray) {
        MotorVehicleData motorVehicleData= new MotorVehicleData();
        // The wrapper receives the whole array and its full length, so any bytes in a larger
        // buffer that lie past the payload are passed on as well.
        String text = ParserWrapper.ParseEZMVRawData(inputArray, inputArray.length);
        if(text == null)
            return null;
        // The limit -1 keeps trailing empty strings, so a record whose last columns are blank
        // still yields all 144 entries.
        String[] fields = text.split("\t", -1);
        HSMLog.trace();
        // Columns are read by fixed position, and the highest index is 143, so a full record needs
        // at least 144 tab-separated columns. With fewer, the first missing index throws
        // ArrayIndexOutOfBoundsException; fields already assigned keep their values and the rest
        // keep MotorVehicleData's defaults. Example: 60 columns fill indices 0 to 59, and the copy
        // stops at fields[60], IRAddressStreet. Empty text splits into a single empty column, so
        // only fileType is set.
        try{
                //For Document Header Structure
                motorVehicleData.documentHeader.fileType = fields[0];
                // Header segment, columns 0 to 3. Every value is copied as raw text, with no
                // trimming, parsing or type conversion, and a blank column becomes "" rather than
                // null.
                motorVehicleData.documentHeader.issuerIdentificationNumber = fields[1];
                motorVehicleData.documentHeader.aamvaVersionNumber = fields[2];
                motorVehicleData.documentHeader.subfileType = fields[3];

                //For Title Document Data Segment
                motorVehicleData.titleDocumentData.TDTitlingJurisdiction = fields[4];
                motorVehicleData.titleDocumentData.TDTitleNumber = fields[5];
                motorVehicleData.titleDocumentData.TDTitleIssueDate = fields[6];
                motorVehicleData.titleDocumentData.TDVehicleModelYear = fields[7];
                motorVehicleData.titleDocumentData.TDVehicleMake = fields[8];
                motorVehicleData.titleDocumentData.TDVehicleIDNumber = fields[9];
                // The odometer reading (column 10) and the kilometre reading (column 28) come from
                // separate columns and are not converted into each other.
                motorVehicleData.titleDocumentData.TDOdometerReading = fields[10];
                motorVehicleData.titleDocumentData.TDVehiclePurchaseDate = fields[11];

                // Columns 12 to 17 hold the titled party's name and address.
                motorVehicleData.titleDocumentData.TDLastName = fields[12];
                motorVehicleData.titleDocumentData.TDFirstName = fields[13];
                motorVehicleData.titleDocumentData.TDAddressStreet = fields[14]; //Street
                motorVehicleData.titleDocumentData.TDAddressCity = fields[15]; //City
                motorVehicleData.titleDocumentData.TDAddressJurisdictionCode = fields[16]; //Jurisdction
                motorVehicleData.titleDocumentData.TDAddressZipCode = fields[17]; //zip code

                motorVehicleData.titleDocumentData.TDOdometerDisclosure = fields[18];
                motorVehicleData.titleDocumentData.TDPreviousTitlingJurisdiction = fields[19];
                motorVehicleData.titleDocumentData.TDPreviousTitleNumber = fields[20];
                motorVehicleData.titleDocumentData.TDTitleBrand = fields[21];

                motorVehicleData.titleDocumentData.TDVehicleBodyStyle = fields[22];
                motorVehicleData.titleDocumentData.TDOdometerDate = fields[23];
                motorVehicleData.titleDocumentData.TDNewOrUsedIndicator = fields[24];

                motorVehicleData.titleDocumentData.TDFirstLienHolderName = fields[25];
                motorVehicleData.titleDocumentData.TDFirstLienHolderID = fields[26];
                motorVehicleData.titleDocumentData.TDVehicleModel = fields[27];
                // Dates such as the odometer date and the issue date are kept as the wrapper's
                // text, so any date parsing is left to callers.
                motorVehicleData.titleDocumentData.TDOdometerReadingKM = fields[28];
                motorVehicleData.titleDocumentData.TDBusinessName = fields[29];
                motorVehicleData.titleDocumentData.TDVehicleName = fields[30];

                //For Registration Document Data Segment
                motorVehicleData.registrationDocumentData.RGIssueDate = fields[31];
                motorVehicleData.registrationDocumentData.RGExpiryDate = fields[32];
                motorVehicleData.registrationDocumentData.RGPlateNumber = fields[33];

                motorVehicleData.registrationDocumentData.RGFamilyName = fields[34];
                motorVehicleData.registrationDocumentData.RGGivenName = fields[35];
                motorVehicleData.registrationDocumentData.RGAddressStreet = fields[36];
                motorVehicleData.registrationDocumentData.RGAddressCity = fields[37];
                motorVehicleData.registrationDocumentData.RGAddressJurisdictionCode = fields[38];
                motorVehicleData.registrationDocumentData.RGAddressZipCode = fields[39];


                // Vehicle identification, make, model year, body style, registration year and
                // decal occupy columns 40 to 45.
                motorVehicleData.registrationDocumentData.RGVehicleIdentficationNumber = fields[40];
                motorVehicleData.registrationDocumentData.RGVehicleMake = fields[41];
                motorVehicleData.registrationDocumentData.RGVehicleModelYear = fields[42];
                motorVehicleData.registrationDocumentData.RGVehicleBodyStyle = fields[43];
                motorVehicleData.registrationDocumentData.RGRegistrationYear = fields[44];
                motorVehicleData.registrationDocumentData.RGRegistrationWindowStickerDecal = fields[45];

                motorVehicleData.registrationDocumentData.RGVehicleUse = fields[46];
                motorVehicleData.registrationDocumentData.RGFuel = fields[47];
                motorVehicleData.registrationDocumentData.RGAxles = fields[48];
                motorVehicleData.registrationDocumentData.RGGrossVehicleWeight = fields[49];
                motorVehicleData.registrationDocumentData.RGVehicleModel = fields[50];
                motorVehicleData.registrationDocumentData.RGBusinessName = fields[51];
                motorVehicleData.registrationDocumentData.RGVehicleColor = fields[52];

                //For Carrier Document Data Segment
                motorVehicleData.motorCarrierDocumentData.MCUSDOTNumber = fields[53];
                motorVehicleData.motorCarrierDocumentData.MCCarrierName = fields[54];
                motorVehicleData.motorCarrierDocumentData.MCStreetAddress = fields[55];
                motorVehicleData.motorCarrierDocumentData.MCCity = fields[56];
                motorVehicleData.motorCarrierDocumentData.MCJurisdiction = fields[57];
                motorVehicleData.motorCarrierDocumentData.MCZip = fields[58];

                //For Registrant/Vehicle Document Data Segment
                motorVehicleData.registrantAndVehicleDocumentData.IRCarrierNameRegistrant = fields[59];
                motorVehicleData.registrantAndVehicleDocumentData.IRAddressStreet = fields[60];
                motorVehicleData.registrantAndVehicleDocumentData.IRCity = fields[61];
                motorVehicleData.registrantAndVehicleDocumentData.IRJurisdiction = fields[62];
                motorVehicleData.registrantAndVehicleDocumentData.IRZipCode = fields[63];
                motorVehicleData.registrantAndVehicleDocumentData.IRUnitNumber = fields[64];
                motorVehicleData.registrantAndVehicleDocumentData.IRVehicleIdentificationNumber = fields[65];
                motorVehicleData.registrantAndVehicleDocumentData.IRModelYear = fields[66];
                motorVehicleData.registrantAndVehicleDocumentData.IRVehicleMake = fields[67];
                motorVehicleData.registrantAndVehicleDocumentData.IRTypeOfVehicle = fields[68];
                motorVehicleData.registrantAndVehicleDocumentData.IRNumberOfAxles = fields[69];
                motorVehicleData.registrantAndVehicleDocumentData.IRNumberOfSeats = fields[70];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationYear = fields[71];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationIssueDate = fields[72];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationPlateNumber = fields[73];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationDecalNumber = fields[74];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationEnforcementDate = fields[75];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationExpirationDate = fields[76];
                motorVehicleData.registrantAndVehicleDocumentData.IRGrossVehicleWeight = fields[77];
                motorVehicleData.registrantAndVehicleDocumentData.IRBaseJurisdictionRegisteredWeight = fields[78];

                //For Vehicle Safety Inspection Document Data Segment
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionStationNumber = fields[79];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectorIdentificationNumber = fields[80];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSVehicleMake = fields[81];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSVehicleModelYear = fields[82];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSVehicleBodyType = fields[83];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSOdometerReadingAtInspection = fields[84];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionAddress = fields[85];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionAirPollutionDeviceConditions = fields[86];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionFacilityIdentifier = fields[87];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionFormNumberCurrent = fields[88];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionFormNumberPrevious = fields[89];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionSmogCertificateIndicator = fields[90];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionStickerNumberCurrent = fields[91];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionStickerNumberPrevious = fields[92];

                //For Vehicle Owner Document Data Segment
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerFullName  = fields[93];
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerLastName = fields[94];
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerFirstName = fields[95];
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerMiddleName = fields[96];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerFullName = fields[97];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerLastName = fields[98];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerFirstName = fields[99];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerMiddleName = fields[100];
                motorVehicleData.vehicleOwnerDocumentData.OWMailingAddress1 = fields[101];
                motorVehicleData.vehicleOwnerDocumentData.OWMailingAddress2 = fields[102];
                motorVehicleData.vehicleOwnerDocumentData.OWMailingCity = fields[103];
                motorVehicleData.vehicleOwnerDocumentData.OWMailingJurisdictionCode = fields[104];
                motorVehicleData.vehicleOwnerDocumentData.OWMailingZipCode = fields[105];
                motorVehicleData.vehicleOwnerDocumentData.OWResidenceAddress1 = fields[106];
                motorVehicleData.vehicleOwnerDocumentData.OWResidenceAddress2 = fields[107];
                motorVehicleData.vehicleOwnerDocumentData.OWResidinceCity = fields[108];
                motorVehicleData.vehicleOwnerDocumentData.OWResidenceJurisdictionCode = fields[109];
                motorVehicleData.vehicleOwnerDocumentData.OWResidenceZipCode = fields[110];
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerIDNumber = fields[111];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerIDNumber = fields[112];
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerLegalStatus = fields[113];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerLegalStatus = fields[114];

                //For Vehicle Document Data Segment
                motorVehicleData.vehicleDocumentData.VHMajorCode = fields[115];
                motorVehicleData.vehicleDocumentData.VHMinorCode = fields[116];
                motorVehicleData.vehicleDocumentData.VHTransmissionCode = fields[117];
                // This column (118) and VHVehicleIDNumber (column 141) are separate columns, and
                // each is copied independently.
                motorVehicleData.vehicleDocumentData.VHVehicleIdentificationNumber = fields[118];
                motorVehicleData.vehicleDocumentData.VHMSRPOrFLP = fields[119];
                motorVehicleData.vehicleDocumentData.VHJunkedIndicator = fields[120];
                motorVehicleData.vehicleDocumentData.VHDateJunked = fields[121];
                motorVehicleData.vehicleDocumentData.VHStolenIndicator = fields[122];
                motorVehicleData.vehicleDocumentData.VHDateStolen = fields[123];
                motorVehicleData.vehicleDocumentData.VHDateRecovered = fields[124];
                motorVehicleData.vehicleDocumentData.VHVehicleMake = fields[125];
                motorVehicleData.vehicleDocumentData.VHMakeYear = fields[126];
                motorVehicleData.vehicleDocumentData.VHVehicleModel = fields[127];
                motorVehicleData.vehicleDocumentData.VHFuelType = fields[128];
                motorVehicleData.vehicleDocumentData.VHBodyStyle = fields[129];
                motorVehicleData.vehicleDocumentData.VHNumberOfDoors = fields[130];
                motorVehicleData.vehicleDocumentData.VHNumberOfCylinders = fields[131];
                motorVehicleData.vehicleDocumentData.VHEngineSize = fields[132];
                motorVehicleData.vehicleDocumentData.VHVehicleStatusCode = fields[133];

                motorVehicleData.vehicleDocumentData.VHManufactureGrossWeight = fields[134];
                motorVehicleData.vehicleDocumentData.VHHorsePower = fields[135];
                motorVehicleData.vehicleDocumentData.VHUnladenWeight = fields[136];
                motorVehicleData.vehicleDocumentData.VHEngineDisplacement = fields[137];
                motorVehicleData.vehicleDocumentData.VHIRPIndicator = fields[138];
                motorVehicleData.vehicleDocumentData.VHIFTAIndicator = fields[139];
                motorVehicleData.vehicleDocumentData.VHVLTClacFromDate = fields[140];
                motorVehicleData.vehicleDocumentData.VHVehicleIDNumber = fields[141];
                motorVehicleData.vehicleDocumentData.VHVehicleTypeCode = fields[142];
                // Index 143 is the last column read, and any columns beyond it are ignored.
                motorVehicleData.vehicleDocumentData.VHNumberOfAxles = fields[143];
        }catch (Exception e){
            // The exception is only logged, not rethrown, so a caller cannot tell a partly filled
            // result from a complete one.
            HSMLog.e(e);
        }
        // Reached both after a full copy and after a caught exception.
        return motorVehicleData;
    }
}
