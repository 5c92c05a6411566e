/*
 * Groups the text fields of one motor-vehicle record into eight nested holders: a header plus
 * seven subfile groups. The outer object creates each holder once and never replaces it, so a
 * reader can always dereference a group. The strings inside start null and stay null unless
 * something assigns them. No field is parsed, checked or converted here, so dates, weights and
 * counts remain the text they were given.
 */
package com.honeywell.parser;

/**
 * The fields of a motor-vehicle document, as MotorVehicleParser reads them from the parser's
 * columns, grouped by the subfile they belong to.
 */
public class MotorVehicleData {
    /**
     * final fixes only the group reference, not its contents; any code holding this object can
     * still overwrite each string field.
     */
    public final DocumentHeader documentHeader = new DocumentHeader();
    public final TitleDocumentData titleDocumentData = new TitleDocumentData();
    public final RegistrationDocumentData registrationDocumentData = new RegistrationDocumentData();
    public final MotorCarrierDocumentData motorCarrierDocumentData = new MotorCarrierDocumentData();
    public final RegistrantAndVehicleDocumentData registrantAndVehicleDocumentData = new RegistrantAndVehicleDocumentData();
    public final VehicleSafetyInspectionDocumentData vehicleSafetyInspectionDocumentData = new VehicleSafetyInspectionDocumentData();
    public final VehicleOwnerDocumentData vehicleOwnerDocumentData = new VehicleOwnerDocumentData();
    public final VehicleDocumentData vehicleDocumentData = new VehicleDocumentData();

    /**
     * Held apart from the seven subfile groups. Like them, it has no constructor logic, so all
     * four fields start null.
     */
    public static class DocumentHeader {
        public String fileType;
        public String issuerIdentificationNumber;
        public String aamvaVersionNumber;
        public String subfileType;
    }

    /**
     * The fields of this group carry the TD prefix. Each is a nullable String with no format
     * enforced.
     */
    public static class TitleDocumentData {
        public String TDTitlingJurisdiction;
        public String TDTitleNumber;
        public String TDTitleIssueDate;
        public String TDVehicleModelYear;
        public String TDVehicleMake;
        public String TDVehicleIDNumber;
        /**
         * TDOdometerReading and TDOdometerReadingKM are independent fields; nothing here converts
         * one into the other or keeps them consistent.
         */
        public String TDOdometerReading;
        public String TDVehiclePurchaseDate;
        public String TDLastName;
        public String TDFirstName;
        public String TDAddressStreet;
        public String TDAddressCity;
        public String TDAddressJurisdictionCode;
        public String TDAddressZipCode;
        public String TDOdometerDisclosure;
        public String TDPreviousTitlingJurisdiction;
        public String TDPreviousTitleNumber;
        public String TDTitleBrand;
        public String TDVehicleBodyStyle;
        public String TDOdometerDate;
        public String TDNewOrUsedIndicator;
        public String TDFirstLienHolderName;
        public String TDFirstLienHolderID;
        public String TDVehicleModel;
        public String TDOdometerReadingKM;
        public String TDBusinessName;
        public String TDVehicleName;
    }

    /**
     * Fields with the RG prefix. RGIssueDate and RGExpiryDate hold text only, and no ordering
     * between them is checked.
     */
    public static class RegistrationDocumentData {
        public String RGIssueDate;
        public String RGExpiryDate;
        public String RGPlateNumber;
        public String RGFamilyName;
        public String RGGivenName;
        public String RGAddressStreet;
        public String RGAddressCity;
        public String RGAddressJurisdictionCode;
        public String RGAddressZipCode;
        public String RGVehicleIdentficationNumber;
        public String RGVehicleMake;
        public String RGVehicleModelYear;
        public String RGVehicleBodyStyle;
        public String RGRegistrationYear;
        public String RGRegistrationWindowStickerDecal;
        public String RGVehicleUse;
        public String RGFuel;
        public String RGAxles;
        public String RGGrossVehicleWeight;
        public String RGVehicleModel;
        public String RGBusinessName;
        public String RGVehicleColor;
    }

    /**
     * The smallest group, with six fields that all start null.
     */
    public static class MotorCarrierDocumentData {
        public String MCUSDOTNumber;
        public String MCCarrierName;
        public String MCStreetAddress;
        public String MCCity;
        public String MCJurisdiction;
        public String MCZip;
    }

    /**
     * Fields with the IR prefix. Counts such as IRNumberOfAxles and IRNumberOfSeats are strings,
     * so a reader must parse them and handle null or non-numeric text.
     */
    public static class RegistrantAndVehicleDocumentData {
        public String IRCarrierNameRegistrant;
        public String IRAddressStreet;
        public String IRCity;
        public String IRJurisdiction;
        public String IRZipCode;
        public String IRUnitNumber;
        public String IRVehicleIdentificationNumber;
        public String IRModelYear;
        public String IRVehicleMake;
        public String IRTypeOfVehicle;
        public String IRNumberOfAxles;
        public String IRNumberOfSeats;
        public String IRRegistrationYear;
        public String IRRegistrationIssueDate;
        public String IRRegistrationPlateNumber;
        public String IRRegistrationDecalNumber;
        public String IRRegistrationEnforcementDate;
        public String IRRegistrationExpirationDate;
        /**
         * Both weight fields are separate strings, and no unit is recorded here.
         */
        public String IRGrossVehicleWeight;
        public String IRBaseJurisdictionRegisteredWeight;
    }

    /**
     * Fields with the VS prefix. Current and previous form and sticker numbers sit side by side,
     * and nothing here ties the pairs together.
     */
    public static class VehicleSafetyInspectionDocumentData {
        public String VSInspectionStationNumber;
        public String VSInspectorIdentificationNumber;
        public String VSVehicleMake;
        public String VSVehicleModelYear;
        public String VSVehicleBodyType;
        public String VSOdometerReadingAtInspection;
        public String VSInspectionAddress;
        public String VSInspectionAirPollutionDeviceConditions;
        public String VSInspectionFacilityIdentifier;
        public String VSInspectionFormNumberCurrent;
        public String VSInspectionFormNumberPrevious;
        public String VSInspectionSmogCertificateIndicator;
        public String VSInspectionStickerNumberCurrent;
        public String VSInspectionStickerNumberPrevious;
    }

    /**
     * Fields with the OW prefix, for up to two owners. Each owner has a full name and separate
     * last, first and middle names, and nothing fills one from the others.
     */
    public static class VehicleOwnerDocumentData {
        public String OWFirstOwnerFullName;
        public String OWFirstOwnerLastName;
        public String OWFirstOwnerFirstName;
        public String OWFirstOwnerMiddleName;
        public String OWSecondOwnerFullName;
        public String OWSecondOwnerLastName;
        public String OWSecondOwnerFirstName;
        public String OWSecondOwnerMiddleName;
        public String OWMailingAddress1;
        public String OWMailingAddress2;
        public String OWMailingCity;
        public String OWMailingJurisdictionCode;
        public String OWMailingZipCode;
        /**
         * The residence fields are separate from the mailing fields above; nothing here copies one
         * set into the other.
         */
        public String OWResidenceAddress1;
        public String OWResidenceAddress2;
        public String OWResidinceCity;
        public String OWResidenceJurisdictionCode;
        public String OWResidenceZipCode;
        public String OWFirstOwnerIDNumber;
        public String OWSecondOwnerIDNumber;
        public String OWFirstOwnerLegalStatus;
        public String OWSecondOwnerLegalStatus;
    }

    /**
     * Fields with the VH prefix; this is the largest group, with 29 fields.
     */
    public static class VehicleDocumentData {
        public String VHMajorCode;
        public String VHMinorCode;
        public String VHTransmissionCode;
        /**
         * VHVehicleIdentificationNumber and VHVehicleIDNumber further down are separate fields;
         * setting one leaves the other untouched.
         */
        public String VHVehicleIdentificationNumber;
        public String VHMSRPOrFLP;
        /**
         * Indicators and dates come in pairs, such as VHJunkedIndicator with VHDateJunked. Nothing
         * here keeps a date consistent with its indicator.
         */
        public String VHJunkedIndicator;
        public String VHDateJunked;
        public String VHStolenIndicator;
        public String VHDateStolen;
        public String VHDateRecovered;
        public String VHVehicleMake;
        public String VHMakeYear;
        public String VHVehicleModel;
        public String VHFuelType;
        public String VHBodyStyle;
        public String VHNumberOfDoors;
        public String VHNumberOfCylinders;
        public String VHEngineSize;
        public String VHVehicleStatusCode;
        public String VHManufactureGrossWeight;
        public String VHHorsePower;
        public String VHUnladenWeight;
        public String VHEngineDisplacement;
        public String VHIRPIndicator;
        public String VHIFTAIndicator;
        public String VHVLTClacFromDate;
        public String VHVehicleIDNumber;
        public String VHVehicleTypeCode;
        public String VHNumberOfAxles;
    }
}
