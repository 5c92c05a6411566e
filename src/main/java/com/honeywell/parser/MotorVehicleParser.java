package com.honeywell.parser;

import com.honeywell.misc.HSMLog;

/**
 * Thin wrapper over ParserWrapper; the "LICENSE_FAILED" sentinel from GetEZMVVersion stands for
 * both a missing version and a disabled license.
 */
public class MotorVehicleParser {
    /**
     * Returns the parser version, or an empty string when the native side reports
     * "LICENSE_FAILED", so callers never see the sentinel text.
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
     * Calls GetEZMVVersion again rather than caching, so each call reflects the current license
     * state.
     */
    public static boolean isLicenseEnabled() {
        String temp = ParserWrapper.GetEZMVVersion();
        return !temp.equals("LICENSE_FAILED");
    }

    /**
     * Fields come back as one tab-separated string whose column order is fixed: index 0 to 143 map
     * to the segments below. Returns null only when the native parse returns null; inputArray must
     * be non-null since its length is read first.
     */
    public static MotorVehicleData parseRawData(byte[] inputArray) {
        MotorVehicleData motorVehicleData= new MotorVehicleData();
        // The explicit length is passed alongside the array, so the whole buffer is always handed
        // over.
        String temp = ParserWrapper.ParseEZMVRawData(inputArray, inputArray.length);
        if(temp == null)
            return null;
        // The limit -1 keeps trailing empty strings, so a record whose last columns are blank
        // still yields all 144 entries.
        String[] datas = temp.split("\t", -1);
        HSMLog.trace();
        // Any short array throws ArrayIndexOutOfBoundsException part way through; the catch logs
        // it and the fields already assigned keep their values, so a partially filled object is
        // returned rather than null.
        try{
                //For Document Header Structure
                motorVehicleData.documentHeader.fileType = datas[0];
                // Columns 0 to 3 are the header; every segment after it is addressed by absolute
                // index, so inserting a column shifts all later assignments.
                motorVehicleData.documentHeader.issuerIdentificationNumber = datas[1];
                motorVehicleData.documentHeader.aamvaVersionNumber = datas[2];
                motorVehicleData.documentHeader.subfileType = datas[3];

                //For Title Document Data Segment
                motorVehicleData.titleDocumentData.TDTitlingJurisdiction = datas[4];
                motorVehicleData.titleDocumentData.TDTitleNumber = datas[5];
                motorVehicleData.titleDocumentData.TDTitleIssueDate = datas[6];
                motorVehicleData.titleDocumentData.TDVehicleModelYear = datas[7];
                motorVehicleData.titleDocumentData.TDVehicleMake = datas[8];
                motorVehicleData.titleDocumentData.TDVehicleIDNumber = datas[9];
                motorVehicleData.titleDocumentData.TDOdometerReading = datas[10];
                motorVehicleData.titleDocumentData.TDVehiclePurchaseDate = datas[11];

                // Owner name and address for the title segment occupy columns 12 to 17.
                motorVehicleData.titleDocumentData.TDLastName = datas[12];
                motorVehicleData.titleDocumentData.TDFirstName = datas[13];
                motorVehicleData.titleDocumentData.TDAddressStreet = datas[14]; //Street
                motorVehicleData.titleDocumentData.TDAddressCity = datas[15]; //City
                motorVehicleData.titleDocumentData.TDAddressJurisdictionCode = datas[16]; //Jurisdction
                motorVehicleData.titleDocumentData.TDAddressZipCode = datas[17]; //zip code

                motorVehicleData.titleDocumentData.TDOdometerDisclosure = datas[18];
                motorVehicleData.titleDocumentData.TDPreviousTitlingJurisdiction = datas[19];
                motorVehicleData.titleDocumentData.TDPreviousTitleNumber = datas[20];
                motorVehicleData.titleDocumentData.TDTitleBrand = datas[21];

                motorVehicleData.titleDocumentData.TDVehicleBodyStyle = datas[22];
                motorVehicleData.titleDocumentData.TDOdometerDate = datas[23];
                motorVehicleData.titleDocumentData.TDNewOrUsedIndicator = datas[24];

                motorVehicleData.titleDocumentData.TDFirstLienHolderName = datas[25];
                motorVehicleData.titleDocumentData.TDFirstLienHolderID = datas[26];
                motorVehicleData.titleDocumentData.TDVehicleModel = datas[27];
                motorVehicleData.titleDocumentData.TDOdometerReadingKM = datas[28];
                motorVehicleData.titleDocumentData.TDBusinessName = datas[29];
                motorVehicleData.titleDocumentData.TDVehicleName = datas[30];

                //For Registration Document Data Segment
                motorVehicleData.registrationDocumentData.RGIssueDate = datas[31];
                motorVehicleData.registrationDocumentData.RGExpiryDate = datas[32];
                motorVehicleData.registrationDocumentData.RGPlateNumber = datas[33];

                motorVehicleData.registrationDocumentData.RGFamilyName = datas[34];
                motorVehicleData.registrationDocumentData.RGGivenName = datas[35];
                motorVehicleData.registrationDocumentData.RGAddressStreet = datas[36];
                motorVehicleData.registrationDocumentData.RGAddressCity = datas[37];
                motorVehicleData.registrationDocumentData.RGAddressJurisdictionCode = datas[38];
                motorVehicleData.registrationDocumentData.RGAddressZipCode = datas[39];


                motorVehicleData.registrationDocumentData.RGVehicleIdentficationNumber = datas[40];
                motorVehicleData.registrationDocumentData.RGVehicleMake = datas[41];
                motorVehicleData.registrationDocumentData.RGVehicleModelYear = datas[42];
                motorVehicleData.registrationDocumentData.RGVehicleBodyStyle = datas[43];
                motorVehicleData.registrationDocumentData.RGRegistrationYear = datas[44];
                motorVehicleData.registrationDocumentData.RGRegistrationWindowStickerDecal = datas[45];

                motorVehicleData.registrationDocumentData.RGVehicleUse = datas[46];
                motorVehicleData.registrationDocumentData.RGFuel = datas[47];
                motorVehicleData.registrationDocumentData.RGAxles = datas[48];
                motorVehicleData.registrationDocumentData.RGGrossVehicleWeight = datas[49];
                motorVehicleData.registrationDocumentData.RGVehicleModel = datas[50];
                motorVehicleData.registrationDocumentData.RGBusinessName = datas[51];
                motorVehicleData.registrationDocumentData.RGVehicleColor = datas[52];

                //For Carrier Document Data Segment
                motorVehicleData.motorCarrierDocumentData.MCUSDOTNumber = datas[53];
                motorVehicleData.motorCarrierDocumentData.MCCarrierName = datas[54];
                motorVehicleData.motorCarrierDocumentData.MCStreetAddress = datas[55];
                motorVehicleData.motorCarrierDocumentData.MCCity = datas[56];
                motorVehicleData.motorCarrierDocumentData.MCJurisdiction = datas[57];
                motorVehicleData.motorCarrierDocumentData.MCZip = datas[58];

                //For Registrant/Vehicle Document Data Segment
                motorVehicleData.registrantAndVehicleDocumentData.IRCarrierNameRegistrant = datas[59];
                motorVehicleData.registrantAndVehicleDocumentData.IRAddressStreet = datas[60];
                motorVehicleData.registrantAndVehicleDocumentData.IRCity = datas[61];
                motorVehicleData.registrantAndVehicleDocumentData.IRJurisdiction = datas[62];
                motorVehicleData.registrantAndVehicleDocumentData.IRZipCode = datas[63];
                motorVehicleData.registrantAndVehicleDocumentData.IRUnitNumber = datas[64];
                motorVehicleData.registrantAndVehicleDocumentData.IRVehicleIdentificationNumber = datas[65];
                motorVehicleData.registrantAndVehicleDocumentData.IRModelYear = datas[66];
                motorVehicleData.registrantAndVehicleDocumentData.IRVehicleMake = datas[67];
                motorVehicleData.registrantAndVehicleDocumentData.IRTypeOfVehicle = datas[68];
                motorVehicleData.registrantAndVehicleDocumentData.IRNumberOfAxles = datas[69];
                motorVehicleData.registrantAndVehicleDocumentData.IRNumberOfSeats = datas[70];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationYear = datas[71];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationIssueDate = datas[72];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationPlateNumber = datas[73];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationDecalNumber = datas[74];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationEnforcementDate = datas[75];
                motorVehicleData.registrantAndVehicleDocumentData.IRRegistrationExpirationDate = datas[76];
                motorVehicleData.registrantAndVehicleDocumentData.IRGrossVehicleWeight = datas[77];
                motorVehicleData.registrantAndVehicleDocumentData.IRBaseJurisdictionRegisteredWeight = datas[78];

                //For Vehicle Safety Inspection Document Data Segment
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionStationNumber = datas[79];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectorIdentificationNumber = datas[80];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSVehicleMake = datas[81];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSVehicleModelYear = datas[82];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSVehicleBodyType = datas[83];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSOdometerReadingAtInspection = datas[84];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionAddress = datas[85];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionAirPollutionDeviceConditions = datas[86];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionFacilityIdentifier = datas[87];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionFormNumberCurrent = datas[88];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionFormNumberPrevious = datas[89];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionSmogCertificateIndicator = datas[90];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionStickerNumberCurrent = datas[91];
                motorVehicleData.vehicleSafetyInspectionDocumentData.VSInspectionStickerNumberPrevious = datas[92];

                //For Vehicle Owner Document Data Segment
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerFullName  = datas[93];
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerLastName = datas[94];
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerFirstName = datas[95];
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerMiddleName = datas[96];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerFullName = datas[97];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerLastName = datas[98];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerFirstName = datas[99];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerMiddleName = datas[100];
                motorVehicleData.vehicleOwnerDocumentData.OWMailingAddress1 = datas[101];
                motorVehicleData.vehicleOwnerDocumentData.OWMailingAddress2 = datas[102];
                motorVehicleData.vehicleOwnerDocumentData.OWMailingCity = datas[103];
                motorVehicleData.vehicleOwnerDocumentData.OWMailingJurisdictionCode = datas[104];
                motorVehicleData.vehicleOwnerDocumentData.OWMailingZipCode = datas[105];
                motorVehicleData.vehicleOwnerDocumentData.OWResidenceAddress1 = datas[106];
                motorVehicleData.vehicleOwnerDocumentData.OWResidenceAddress2 = datas[107];
                motorVehicleData.vehicleOwnerDocumentData.OWResidinceCity = datas[108];
                motorVehicleData.vehicleOwnerDocumentData.OWResidenceJurisdictionCode = datas[109];
                motorVehicleData.vehicleOwnerDocumentData.OWResidenceZipCode = datas[110];
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerIDNumber = datas[111];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerIDNumber = datas[112];
                motorVehicleData.vehicleOwnerDocumentData.OWFirstOwnerLegalStatus = datas[113];
                motorVehicleData.vehicleOwnerDocumentData.OWSecondOwnerLegalStatus = datas[114];

                //For Vehicle Document Data Segment
                motorVehicleData.vehicleDocumentData.VHMajorCode = datas[115];
                motorVehicleData.vehicleDocumentData.VHMinorCode = datas[116];
                motorVehicleData.vehicleDocumentData.VHTransmissionCode = datas[117];
                motorVehicleData.vehicleDocumentData.VHVehicleIdentificationNumber = datas[118];
                motorVehicleData.vehicleDocumentData.VHMSRPOrFLP = datas[119];
                motorVehicleData.vehicleDocumentData.VHJunkedIndicator = datas[120];
                motorVehicleData.vehicleDocumentData.VHDateJunked = datas[121];
                motorVehicleData.vehicleDocumentData.VHStolenIndicator = datas[122];
                motorVehicleData.vehicleDocumentData.VHDateStolen = datas[123];
                motorVehicleData.vehicleDocumentData.VHDateRecovered = datas[124];
                motorVehicleData.vehicleDocumentData.VHVehicleMake = datas[125];
                motorVehicleData.vehicleDocumentData.VHMakeYear = datas[126];
                motorVehicleData.vehicleDocumentData.VHVehicleModel = datas[127];
                motorVehicleData.vehicleDocumentData.VHFuelType = datas[128];
                motorVehicleData.vehicleDocumentData.VHBodyStyle = datas[129];
                motorVehicleData.vehicleDocumentData.VHNumberOfDoors = datas[130];
                motorVehicleData.vehicleDocumentData.VHNumberOfCylinders = datas[131];
                motorVehicleData.vehicleDocumentData.VHEngineSize = datas[132];
                motorVehicleData.vehicleDocumentData.VHVehicleStatusCode = datas[133];

                motorVehicleData.vehicleDocumentData.VHManufactureGrossWeight = datas[134];
                motorVehicleData.vehicleDocumentData.VHHorsePower = datas[135];
                motorVehicleData.vehicleDocumentData.VHUnladenWeight = datas[136];
                motorVehicleData.vehicleDocumentData.VHEngineDisplacement = datas[137];
                motorVehicleData.vehicleDocumentData.VHIRPIndicator = datas[138];
                motorVehicleData.vehicleDocumentData.VHIFTAIndicator = datas[139];
                motorVehicleData.vehicleDocumentData.VHVLTClacFromDate = datas[140];
                motorVehicleData.vehicleDocumentData.VHVehicleIDNumber = datas[141];
                motorVehicleData.vehicleDocumentData.VHVehicleTypeCode = datas[142];
                motorVehicleData.vehicleDocumentData.VHNumberOfAxles = datas[143];
        }catch (Exception e){
            // Errors are only logged; the caller cannot tell a complete result from a truncated
            // one.
            HSMLog.e(e);
        }
        // Never null past the null check, even when parsing failed part way.
        return motorVehicleData;
    }
}
