package com.honeywell.license;

import android.content.Context;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.misc.HSMLog;

/**
 * This class consists of all the necessary calls for the activation / deactivation anything related to the entitlement.
 *
 */
public class ActivationManager {

    /**
     * Activates the entitlement identifier with default Activation Server.
     *
     * @param context    the context of activity
     * @param entitlementId the entitlement identifier
     * @return disposed value given by {@link ActivationResult}
     */
    public static ActivationResult activate(Context context, String entitlementId) {

        // The guard reads the length before anything else, so a null entitlementId throws a
        // NullPointerException here and an empty one returns FAILED_BLANK_ID without touching the
        // decoder.
        if (!(entitlementId.length() > 0)) return ActivationResult.FAILED_BLANK_ID;
        // The current DecodeManager instance is released before activation, so the getInstance
        // call on the next line builds a fresh one and any decoder held before this call is
        // dropped even when activation then fails.
        DecodeManager.release();

        // The application context is passed rather than the caller's context, so the instance
        // built here does not keep an activity alive after it finishes.
        int activationResponse = DecodeManager.getInstance(context.getApplicationContext()).activateRemoteDefault(entitlementId);
        HSMLog.d(" activation result " + activationResponse);
        // The native integer code is mapped to the enum only at this point; a code that fromInt
        // does not know takes whatever fallback fromInt defines.
        return ActivationResult.fromInt(activationResponse);
    }


    /**
     * Activates the entitlement identifier using the given credentials.
     *
     * @param context    the context of activity
     * @param entitlementId the entitlement identifier
     * @param user       username used to do activation
     * @param pwd        password used to do activation
     * @return disposed value given by {@link ActivationResult}
     */
    public static ActivationResult activate(Context context, String entitlementId,
                                      String user, String pwd) {

        // Same blank-id guard as the default-server overload; a null id throws rather than
        // returning FAILED_BLANK_ID.
        if (!(entitlementId.length() > 0)) return ActivationResult.FAILED_BLANK_ID;
        DecodeManager.release();

        // The empty string goes in the first slot and the entitlement id in the second, which is
        // the reverse of activateEntitlement with credentials; keep the order when editing either
        // call.
        return ActivationResult.fromInt(DecodeManager.getInstance(context.getApplicationContext()).activateRemote("",
                            entitlementId, user, pwd));
    }

    /**
     * Activates the entitlement identifier using local Activation Server.
     *
     * @param context             the context of activity
     * @param entitlementId          the entitlement identifier
     * @param configurationFilePath configuration file path
     * @param certificateFileSrc  Certificate data in the format of byte[]
     * @return disposed value given by {@link ActivationResult}
     */
    public static ActivationResult activate(Context context, String entitlementId,
                                      String configurationFilePath, byte[] certificateFileSrc) {
        // This overload has no blank-id guard, so an empty id is passed to activateLocalServer as
        // is and its result depends entirely on that call.
        DecodeManager.release();

        int activationResponse = DecodeManager.getInstance(context.getApplicationContext()).activateLocalServer(entitlementId,
                        configurationFilePath, certificateFileSrc);
        return ActivationResult.fromInt(activationResponse);
    }


    /**
     * Activates the entitlement identifier using a binary license file.
     *
     * @param context         the context of activity
     * @param entitlementId      the entitlement identifier
     * @param licenseFileSrc The contents of the binary license file in a byte []
     * @return disposed value given by {@link ActivationResult}
     */
    public static ActivationResult activate(Context context, final String entitlementId,
                                      final byte[] licenseFileSrc) {
        // No blank-id guard here either; the id and license bytes go straight to activateLocalFile
        // after the decoder is released.
        DecodeManager.release();

        int activationResponse =  DecodeManager.getInstance(context.getApplicationContext()).activateLocalFile(entitlementId,licenseFileSrc);
        HSMLog.d(" response of activation with local file " + activationResponse);
        return ActivationResult.fromInt(activationResponse);
    }

    /**
     * Activates the entitlement identifier with default Activation Server in asynchronous mode.
     *
     * @param context    the context of activity
     * @param entitlementId the entitlement identifier
     * @param listener   listener used to handle the response from SDK
     */
    public static void activateAsync(final Context context, final String entitlementId,
                                     final ActivationResponseListener listener) {
        // The catch only covers creating and starting the thread; an exception thrown inside run
        // is not caught here and the listener is never called for it.
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // This calls the synchronous overload on the worker thread, so the decoder
                    // release and activation both happen off the caller's thread.
                    ActivationResult activationResponse = activate(context, entitlementId);

                    // The listener is optional; with null the activation still runs and its result
                    // is discarded.
                    if (listener != null) {
                        // The callback runs on the worker thread, not the main thread, so a
                        // listener that touches views must switch threads itself.
                        listener.onActivationComplete(activationResponse);
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
            // FAILED_UNKNOWN is reported only when the thread could not be created or started.
            if (listener != null)
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
        }
    }

    /**
     * Activates the entitlement identifier using local Activation Server in asynchronous mode.
     *
     * @param context             the context of activity
     * @param entitlementId          the entitlement identifier
     * @param configurationFilePath configuration file path
     * @param certificateFileSrc  Certificate data in the format of byte []
     * @param listener            listener used to handle the response from SDK
     */
    public static void activateAsync(final Context context, final String entitlementId,
                                     final String configurationFilePath,
                                     final byte[] certificateFileSrc,
                                     final ActivationResponseListener listener) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Delegates to the local-server overload, which has no blank-id check, so an
                    // empty id reaches the server call.
                    ActivationResult activationResponse = activate(context, entitlementId,
                            configurationFilePath, certificateFileSrc);
                    if (listener != null) {
                        listener.onActivationComplete(activationResponse);
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
        }
    }

    /**
     * Activates the entitlement identifier using a binary license file in asynchronous mode.
     *
     * @param context         the context of activity
     * @param entitlementId      the entitlement identifier
     * @param licenseFileSrc The contents of the binary license file in a byte []
     * @param listener        listener used to handle the response from SDK
     */
    public static void activateAsync(final Context context, final String entitlementId,
                                     final byte[] licenseFileSrc,
                                     final ActivationResponseListener listener) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Delegates to the license-file overload; the result is logged only when a
                    // listener is present.
                    ActivationResult activationResponse = activate(context, entitlementId,
                            licenseFileSrc);
                    if (listener != null) {
                        HSMLog.d("activation res " + activationResponse);
                        listener.onActivationComplete(activationResponse);
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            // getMessage may be null for some exceptions, and that null is what gets logged.
            HSMLog.e(e.getMessage());
            e.printStackTrace();
            if (listener != null)
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
        }
    }

    /**
     * Activates the entitlement using default Activation Server.
     *
     * @param context    the context of activity
     * @param entitlementId the entitlement identifier
     * @return disposed value given by {@link ActivationResult}
     */
    public static ActivationResult activateEntitlement(Context context, String entitlementId) {
        // Same guard as activate, but this path calls activateEntitlementDefault instead of
        // activateRemoteDefault.
        if (!(entitlementId.length() > 0)) return ActivationResult.FAILED_BLANK_ID;
        DecodeManager.release();
        int activationResponse = DecodeManager.getInstance(context.getApplicationContext()).activateEntitlementDefault(entitlementId);
        HSMLog.d(" activation result " + activationResponse);
        return ActivationResult.fromInt(activationResponse);
    }

    /**
     * Activates the entitlement using the given credentials.
     *
     * @param context    the context of activity
     * @param entitlementId the entitlement identifier
     * @param user       username used to do activation
     * @param pwd        password used to do activation
     * @return disposed value given by {@link ActivationResult}
     */
    public static ActivationResult activateEntitlement(Context context, String entitlementId,
                                      String user, String pwd) {

        if (!(entitlementId.length() > 0)) return ActivationResult.FAILED_BLANK_ID;
        DecodeManager.release();

        // Here the entitlement id is the first argument and the second is empty, the mirror image
        // of the activate overload with credentials.
        int activationResponse = DecodeManager.getInstance(context.getApplicationContext()).activateRemote(entitlementId, "",
                user, pwd);
        return ActivationResult.fromInt(activationResponse);
    }


    /**
     * Activates the entitlement using default Activation Server in asynchronous mode.
     *
     * @param context    the context of activity
     * @param entitlementId the entitlement identifier
     * @param listener   listener used to handle the response from SDK
     */
    public static void activateEntitlementAsync(final Context context, final String entitlementId,
                                          final ActivationResponseListener listener) {

        // The catch covers thread start only, as in the other async methods.
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivationResult activation = activateEntitlement(context, entitlementId);
                    if (listener != null) {
                        listener.onActivationComplete(activation);
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
        }
    }

    /**
     * Applies a license response that was obtained outside of the SDK.
     *
     * @param context    the context of activity
     * @param entitlementId the entitlement identifier
     * @param licenseResponse         The contents of the binary license file in a byte []
     * @return disposed value given by {@link ActivationResult}
     */
    public static ActivationResult consumeLicenseResponse(Context context, String entitlementId,
                                                  byte[] licenseResponse) {
        // A null entitlementId throws on this length check; a null licenseResponse is not checked
        // and is passed on.
        if (!(entitlementId.length() > 0)) return ActivationResult.FAILED_BLANK_ID;

        DecodeManager.release();
        // Unlike the other calls, the original context goes to applyLicenseResponse alongside the
        // application-context instance.
        int activationResponse =  DecodeManager.getInstance(context.getApplicationContext()).applyLicenseResponse(context, entitlementId,
                licenseResponse);
        return ActivationResult.fromInt(activationResponse);
    }

    /**
     * Return the device id used to do activation.
     *
     * @param context           the context of activity
     * @param configurationFile configuration file name
     * @return device identifier
     */
    public static String getDeviceId(Context context, String configurationFile) {
        return DecodeManager.getInstance(context.getApplicationContext()).getDeviceId(context, configurationFile);
    }

    /**
     * Returns an error description of last error happened in License Manager.
     *
     * @param context the context of activity
     * @return last error description
     */
    public static String getLastErrorString(Context context) {
        return DecodeManager.getInstance(context.getApplicationContext()).GetLastLMErrorString();
    }

    /**
     * Returns the version of License Manager
     *
     * @param context the context of activity
     * @return license Manager version
     */
    public static String getLicenseManagerVersion(Context context) {
        String version = DecodeManager.getInstance(context.getApplicationContext()).GetLMRevision();
        // If the revision has no CRLF, indexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException. With "1.2\r\nX" the result is "1.2".
        int pos = version.indexOf("\r\n");
        return version.substring(0, pos);
    }

    /**
     * Returns a license request object in the form of a byte []
     *
     * @param context the context of activity
     * @param entitlementId the entitlement id to be used
     * @return Licence request as byte []
     */
    public static byte[] getLicenseRequest(Context context, String entitlementId) {
        // A blank id gives null here rather than an empty array, and a null id throws.
        if (!(entitlementId.length() > 0)) return null;
        return DecodeManager.getInstance(context.getApplicationContext()).getLicenseRequest(context, entitlementId);
    }

    /**
     * Returns boolean value to indicate whether the installed license has specified feature or not.<p>
     *
     * @param context the context of activity
     * @param feature the feature of a license
     * @return true/false
     */
    public static boolean isFeatureAvailable(Context context, String feature) {
        boolean bEnabled = DecodeManager.getInstance(context.getApplicationContext()).isFeatureAvailable(feature);
        System.out.println("isFeatureEnabled =******************* " + bEnabled);
        return bEnabled;
    }

    /**
     * Reads out the time which the license is valid for.
     *
     * @param context the context of activity
     * @return disposed value given by {@link LicenseValidity}
     */
    public static LicenseValidity getTimeRemaining(Context context) {
        return DecodeManager.getInstance(context.getApplicationContext()).getLicenseValidity();
    }

    /**
     * Returns whether a valid license is installed.
     *
     * @param context the context of activity
     * @return true/false
     */
    public static boolean isActivated(Context context) {
        return DecodeManager.getInstance(context.getApplicationContext()).isLicenseValid();
    }

    /**
     * Does the current license allow deactivation via API or not?
     *
     * @param context       the context of activity
     * @param entitlementId the entitlement ID for which this function is queried
     * @return true/false.
     */
    public static boolean isDeactivateAllowed(Context context, String entitlementId) {
        // isLicenseReturnAllowed returns an int, and any nonzero value counts as allowed. The id
        // goes in the second slot for application-level return.
        boolean canDeactivate = DecodeManager.getInstance(context.getApplicationContext()).isLicenseReturnAllowed("", entitlementId) != 0;
        HSMLog.d("Deactivation allowed? " + canDeactivate);
        return canDeactivate;
    }

    /**
     * Does the current license allow deactivation via API or not?
     *
     * @param context       the context of activity
     * @param entitlementId the entitlement ID for which this function is queried
     * @return true/false.
     */
    public static boolean isDeactivateEntitlementAllowed(Context context, String entitlementId) {
        // Same check with the id in the first slot, matching deactivateEntitlement.
        boolean can_return = DecodeManager.getInstance(context.getApplicationContext()).isLicenseReturnAllowed(entitlementId, "") != 0;
        HSMLog.d("Deactivate entitlement allowed? " + can_return);
        return can_return;
    }

    /**
     * Deactivates the application in this device.<p>
     *
     * @param context       the context of activity
     * @param entitlementId the entitlement ID for which this function is queried
     * @return disposed value given by {@link ActivationResult}
     */
    public static ActivationResult deactivate(Context context, String entitlementId) {

        if (!(entitlementId.length() > 0)) return ActivationResult.FAILED_BLANK_ID;
        // Deactivation does not release the decoder first, unlike activation.
        int deactivationResponse = DecodeManager.getInstance(context.getApplicationContext()).deactivate("", entitlementId);
        HSMLog.d(" Deactivation result " + deactivationResponse);
        return ActivationResult.fromInt(deactivationResponse);
    }

    /**
     * Deactivates the entitlement in this device.<p>
     *
     * @param context       the context of activity
     * @param entitlementId the entitlement ID for which this function is queried
     * @return disposed value given by {@link ActivationResult}
     */
    public static ActivationResult deactivateEntitlement(Context context, String entitlementId) {

        if (!(entitlementId.length() > 0)) return ActivationResult.FAILED_BLANK_ID;
        // The id goes first and the second argument is empty, the reverse of deactivate.
        int deactivationResponse = DecodeManager.getInstance(context.getApplicationContext()).deactivate(entitlementId, "");
        HSMLog.d(" Entitlement deactivation result " + deactivationResponse);
        return ActivationResult.fromInt(deactivationResponse);
    }

    /**
     * Deactivates the application in this device in asynchronous mode.
     *
     * @param context    the context of activity
     * @param entitlementId the entitlement identifier
     * @param listener   listener used to handle the response from SDK
     */
    public static void deactivateAsync(final Context context, final String entitlementId,
                                 final ActivationResponseListener listener) {

        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The listener receives the deactivation result through onActivationComplete;
                    // there is no separate deactivation callback.
                    ActivationResult deactivation = deactivate(context, entitlementId);
                    if (listener != null) {
                        listener.onActivationComplete(deactivation);
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
        }
    }

    /**
     * Deactivates the entitlement in this device in asynchronous mode.
     *
     * @param context    the context of activity
     * @param entitlementId the entitlement identifier
     * @param listener   listener used to handle the response from SDK
     */
    public static void deactivateEntitlementAsync(final Context context, final String entitlementId,
                                 final ActivationResponseListener listener) {

        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivationResult deactivation = deactivateEntitlement(context, entitlementId);
                    if (listener != null) {
                        listener.onActivationComplete(deactivation);
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onActivationComplete(ActivationResult.FAILED_UNKNOWN);
        }
    }

    /**
     * Refreshes the license that is currently in use.
     * When the refresh succeeds, the decoder is recreated.
     *
     * @param context the context of activity
     * @return disposed value given by {@link com.honeywell.license.ActivationResult}
     */
    public static ActivationResult refreshLicense(Context context) {
        int result = DecodeManager.getInstance(context.getApplicationContext()).refreshLicense(context);
        // Only a raw result of 1 rebuilds the decoder; every other code leaves the current decoder
        // in place.
        if (result == 1) {
            DecodeManager.getInstance(context.getApplicationContext()).recreateDecoder();
        }
        return ActivationResult.fromInt(result);
    }

    /**
     * Sets the server url and port used for license requests.
     *
     * @param context the context of activity
     * @param url      The url of the server
     * @param port     The port where the server will be found
     */
    public static void setServerURL(Context context, String url, String port) {

        DecodeManager.getInstance(context.getApplicationContext()).setServerUrl(url, port);
    }

    /**
     * Forces SDK to use the device serial number for activation.
     *
     * @param context the context of activity
     * @return disposed value given by {@link com.honeywell.license.ActivationResult}
     */
    public static ActivationResult useSerialNumber(Context context) {
        boolean bResult = DecodeManager.getInstance(context.getApplicationContext()).useDeviceSerial();

        // The boolean result is mapped to one of two enum values; no other code is possible.
        return bResult?ActivationResult.SUCCESS:ActivationResult.FAILED_FETCHING_SERIAL_ID;
    }
}
