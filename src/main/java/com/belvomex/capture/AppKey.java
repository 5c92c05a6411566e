package com.belvomex.capture;

import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credentials an application presents to the Capture service when it opens a client: the
 * appkey issued for the application, the application id ("platform:applicationId") and the
 * developer id.
 */
public final class AppKey implements JsonObject {
    /**
     * isIncomplete() is true for EMPTY.
     */
    public static final AppKey EMPTY = new AppKey("", "", "");

    private final String appKey;
    private final String appId;
    private final String developerId;

    public AppKey(String appKey, String appId, String developerId) {
        this.appKey = appKey;
        this.appId = appId;
        this.developerId = developerId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeveloperId() {
        return developerId;
    }

    /**
     * @return true when any of the three values is missing
     */
    public boolean isIncomplete() {
        // Null and "" both count as missing.
        return isEmpty(appKey) || isEmpty(appId) || isEmpty(developerId);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            return new JSONObject()
                    .put("appId", appId)
                    .put("developerId", developerId)
                    .put("appKey", appKey);
        } catch (JSONException e) {
            // The keys are constants, so put does not fail here; the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // The appkey value is left out, so it never shows up in logs.
        return "AppKey{appId=" + appId + ", developerId=" + developerId + "}";
    }
}
