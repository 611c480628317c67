package com.altavex.qubit.ep;

import org.json.JSONObject;

/**
 * Keeps the collector's answer to the latest session start: the settings it gives this SDK.
 */
public class RegisterAPI {
    private static volatile JSONObject response = new JSONObject();

    public static void setResponse(JSONObject answer) {
        response = answer;
    }

    public static boolean isNowtilusEnabled() {
        return response.optBoolean("nowtilusEnabled");
    }

    /** Seconds between location updates; 0 asks for none. */
    public static Integer getLocationUpdateInterval() {
        return response.optInt("locationUpdateInterval");
    }
}
