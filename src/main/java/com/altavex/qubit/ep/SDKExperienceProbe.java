package com.altavex.qubit.ep;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps what the device can show and decrypt, for each session start.
 */
public class SDKExperienceProbe {
    private static final SDKExperienceProbe instance = new SDKExperienceProbe();
    private final Map<String, String> capabilities = new HashMap<>();

    public static SDKExperienceProbe getInstance() {
        return instance;
    }

    public synchronized void reportDisplayCapabilities(String hdrCapabilities) {
        capabilities.put("hdrCapabilities", hdrCapabilities);
    }

    public synchronized void reportDRM(String securityLevel, String version, String systemId) {
        capabilities.put("drmSecurityLevel", securityLevel);
        capabilities.put("drmVersion", version);
        capabilities.put("drmSystemId", systemId);
    }

    public synchronized JSONObject getCapabilities() {
        return new JSONObject(capabilities);
    }
}
