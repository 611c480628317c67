package com.altavex.qubit.ep;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the content of a session; the app fills the fields it knows.
 */
public class ContentMetadata {
    public String assetId;
    public String assetName;
    public String videoId;
    public String contentType;

    /** Holds each field that is set. */
    public JSONObject getJSONObject() {
        Map<String, String> fields = new HashMap<>();
        fields.put("assetId", assetId);
        fields.put("assetName", assetName);
        fields.put("videoId", videoId);
        fields.put("contentType", contentType);
        fields.values().removeIf(value -> value == null);
        return new JSONObject(fields);
    }
}
