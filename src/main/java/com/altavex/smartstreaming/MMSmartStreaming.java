package com.altavex.smartstreaming;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.altavex.qubit.ep.RegisterAPI;
import com.altavex.qubit.ep.SDKExperienceProbe;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.SdkVersionReporter;

/**
 * The SDK engine. It keeps what the app registers and tells of itself, starts each session at the
 * analytics collector, and sends every report there as a JSON beacon carrying the session id and the
 * last playback position. Beacons go out in order from one background thread; a failed one is logged.
 */
public class MMSmartStreaming {
    /** The collector that a registration naming none reports to. */
    public static final String DEFAULT_COLLECTOR_URL = "http://localhost:18585/collector";
    private static final String VERSION = "1.0.0";
    private static final String TAG = "MMSmartStreaming";
    private static final MMSmartStreaming instance = new MMSmartStreaming();
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "MMSmartStreaming-beacons");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile boolean logTrace = false;
    private static boolean registered = false;
    private static String collectorUrl = DEFAULT_COLLECTOR_URL;
    private static boolean createUNPerSession = true;
    private static JSONObject registration = new JSONObject();
    /** Device, app, player and subscriber details, sent with each session start. */
    private static final JSONObject details = new JSONObject();
    private static String sessionId = null;
    private static int initCmdCount = 0;
    private static Long playbackPosition = null;
    private static MMSmartStreamingNowtilusSSAIPlugin ssaiPlugin = null;

    public static MMSmartStreaming getInstance() {
        return instance;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static boolean getRegistrationStatus() {
        return registered;
    }

    public static void enableLogTrace(boolean flag) {
        logTrace = flag;
    }

    public static void registerMMSmartStreaming(String customerId, String customerKey, String component, String playerName, String playerVersion) {
        registerMMSmartStreaming(customerId, customerKey, component, DEFAULT_COLLECTOR_URL, playerName, playerVersion);
    }

    public static void registerMMSmartStreaming(String customerId, String customerKey, String component, String collectorUrl, String playerName, String playerVersion) {
        register(customerId, collectorUrl, true, json("customerId", customerId, "customerKey", customerKey, "component", component,
                "playerName", playerName, "playerVersion", playerVersion));
    }

    /** createUNPerSession: true gives each session a new unique id, false lets one id serve every session of this registration. */
    public static void registerMMSmartStreaming(String licenseKey, String customerId, String component, String appId, String appVersion,
                                                String pluginName, String pluginVersion, boolean createUNPerSession) {
        register(licenseKey, DEFAULT_COLLECTOR_URL, createUNPerSession, json("licenseKey", licenseKey, "customerId", customerId,
                "component", component, "appId", appId, "appVersion", appVersion, "pluginName", pluginName, "pluginVersion", pluginVersion));
    }

    private static void register(String firstArgument, String url, boolean newIdPerSession, JSONObject values) {
        registered = firstArgument != null && !firstArgument.isEmpty();
        collectorUrl = url;
        createUNPerSession = newIdPerSession;
        registration = values;
        sessionId = null;
    }

    public static void disableManifestsFetch(boolean fetchFlag) {
        put(details, "manifestsFetchDisabled", fetchFlag);
    }

    public static void updateSubscriberID(String subscriberId) {
        put(details, "subscriber", json("subscriberId", subscriberId));
    }

    public static void updateSubscriber(String subscriberId, String connectionType) {
        put(details, "subscriber", json("subscriberId", subscriberId, "connectionType", connectionType));
    }

    public static void reportDeviceInfo(String brand, String model, String os, String osVersion, String operator,
                                        Integer screenWidth, Integer screenHeight, String marketingName) {
        put(details, "device", json("brand", brand, "model", model, "os", os, "osVersion", osVersion, "operator", operator,
                "screenWidth", screenWidth, "screenHeight", screenHeight, "marketingName", marketingName));
    }

    public static void reportAppInfo(String appName, String appVersion) {
        put(details, "app", json("appName", appName, "appVersion", appVersion));
    }

    public static void reportPlayerInfo(String player, String version, String playerSubType) {
        put(details, "player", json("player", player, "version", version, "playerSubType", playerSubType));
    }

    public static void reportTrackInfo(String trackId, String trackType, boolean isAutoSelected, boolean isDefault, String language, String label, String codecs) {
        send("trackInfo", "trackId", trackId, "trackType", trackType, "isAutoSelected", isAutoSelected, "isDefault", isDefault,
                "language", language, "label", label, "codecs", codecs);
    }

    public static void reportVideoQuality(String videoQuality) {
        send("videoQuality", "videoQuality", videoQuality);
    }

    public void initializeSession(MMQBRMode mode, String manifestUrl, String metaUrl, JSONObject contentMetadata, MMSmartStreamingObserver observer) {
        startSession(mode, manifestUrl, metaUrl, contentMetadata, observer, null);
    }

    public void initializeSession(MMQBRMode mode, String manifestUrl, String metaUrl, JSONObject contentMetadata, MMSmartStreamingObserver observer,
                                  boolean isEndUserInitiatedPlayback) {
        startSession(mode, manifestUrl, metaUrl, contentMetadata, observer, isEndUserInitiatedPlayback);
    }

    /** Posts the session start; the observer hears on the main thread how it ended. */
    private void startSession(MMQBRMode mode, String manifestUrl, String metaUrl, JSONObject contentMetadata, MMSmartStreamingObserver observer,
                              Boolean isEndUserInitiatedPlayback) {
        final int initCmdId = ++initCmdCount;
        if (!registered) {
            complete(observer, initCmdId, MMSmartStreamingInitializationStatus.Failure, "Not registered");
            return;
        }
        if (createUNPerSession || sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        playbackPosition = null;
        final String url = collectorUrl;
        final JSONObject beacon = put(copy(details), "event", "sessionStart", "sessionId", sessionId, "timestamp", System.currentTimeMillis(),
                "sdkVersion", VERSION, "registration", registration, "capabilities", SDKExperienceProbe.getInstance().getCapabilities(),
                "integrationVersion", SdkVersionReporter.getInstance().getVersion(), "qbrMode", mode, "manifestUrl", manifestUrl,
                "metaUrl", metaUrl, "contentMetadata", contentMetadata, "isEndUserInitiatedPlayback", isEndUserInitiatedPlayback);
        trace(beacon);
        sender.execute(() -> {
            try {
                RegisterAPI.setResponse(new JSONObject(request(url, beacon.toString())));
                complete(observer, initCmdId, MMSmartStreamingInitializationStatus.Success, "Session started");
            } catch (IOException | JSONException e) {
                complete(observer, initCmdId, MMSmartStreamingInitializationStatus.Failure, "Session start failed: " + e.getMessage());
            }
        });
    }

    private static void complete(MMSmartStreamingObserver observer, Integer initCmdId, MMSmartStreamingInitializationStatus status, String message) {
        if (observer != null) {
            new Handler(Looper.getMainLooper()).post(() -> observer.sessionInitializationCompleted(initCmdId, status, message));
        }
    }

    public Integer getLocationUpdateInterval() {
        return RegisterAPI.getLocationUpdateInterval();
    }

    /** Kept for the beacons that follow, and handed to the SSAI plugin; no beacon of its own. */
    public void reportPlaybackPosition(Long position) {
        playbackPosition = position;
        if (ssaiPlugin != null) {
            ssaiPlugin.onPlaybackPosition(position);
        }
    }

    void setSSAIPlugin(MMSmartStreamingNowtilusSSAIPlugin plugin) {
        ssaiPlugin = plugin;
    }

    /** In QBRModeDisabled, the only mode a session starts in, the player's own choice stands. */
    public Integer getQBRBandwidth(Integer representationId, Integer bandwidth, Long bufferLength, Long pushbackPeriods) {
        return bandwidth;
    }

    public MMPlayerChunk getQBRChunk(MMPlayerChunk chunk) {
        return chunk;
    }

    public void blacklistRepresentation(Integer representationId, boolean isBlacklisted) {
        send("blacklistRepresentation", "representationId", representationId, "isBlacklisted", isBlacklisted);
    }

    public void reportUserInitiatedPlayback() {
        send("userInitiatedPlayback");
    }

    public void reportCustomMetadata(String key, String value) {
        send("customMetadata", "key", key, "value", value);
    }

    public void reportPlayerState(MMPlayerState state) {
        send("playerState", "state", state);
    }

    public void reportBufferingStarted() {
        send("bufferingStarted");
    }

    public void reportBufferingCompleted() {
        send("bufferingCompleted");
    }

    public void reportABRSwitch(Integer bitrate, Integer resolutionHeight) {
        send("abrSwitch", "bitrate", bitrate, "resolutionHeight", resolutionHeight);
    }

    public void reportFrameLoss(Integer droppedFrames) {
        send("frameLoss", "droppedFrames", droppedFrames);
    }

    public void reportDownloadRate(Long rate) {
        send("downloadRate", "rate", rate);
    }

    public void reportBufferLength(Long bufferLength) {
        send("bufferLength", "bufferLength", bufferLength);
    }

    public void reportChunkRequest(MMPlayerChunk chunk) {
        send("chunkRequest", "chunk", fields(chunk));
    }

    public void reportPlayerSeekStarted(Long position) {
        send("seekStarted", "seekFrom", position);
    }

    public void reportPlayerSeekCompleted(Long position) {
        send("seekCompleted", "seekTo", position);
    }

    public void reportWifiSSID(String ssid) {
        send("wifiSSID", "ssid", ssid);
    }

    public void reportWifiSignalStrengthPercentage(Double percentage) {
        send("wifiSignalStrength", "percentage", percentage);
    }

    public void reportWifiDataRate(Integer dataRate) {
        send("wifiDataRate", "dataRate", dataRate);
    }

    public void reportMetricValue(MMOverridableMetric metric, String value) {
        send("metricValue", "metric", metric, "value", value);
    }

    public void setPresentationInformation(MMPresentationInfo presentation) {
        send("presentationInfo", "presentation", fields(presentation));
    }

    public void reportError(String error, Long position) {
        send("error", "error", error, "errorPosition", position);
    }

    public void reportAppError(long code, String error) {
        send("appError", "code", code, "error", error);
    }

    public void reportSubPropertyId(String subPropertyId) {
        send("subPropertyId", "subPropertyId", subPropertyId);
    }

    public void reportExperimentName(String experimentName) {
        send("experimentName", "experimentName", experimentName);
    }

    public void reportPlayerResolution(int width, int height) {
        send("playerResolution", "width", width, "height", height);
    }

    public void reportViewSessionId(String viewSessionId) {
        send("viewSessionId", "viewSessionId", viewSessionId);
    }

    public void reportBasePlayerInfo(String playerName, String playerVersion) {
        send("basePlayerInfo", "playerName", playerName, "playerVersion", playerVersion);
    }

    public void reportLocation(double latitude, double longitude) {
        send("location", "latitude", latitude, "longitude", longitude);
    }

    public void reportAdState(MMAdState state) {
        send("adState", "adState", state);
    }

    public void reportAdInfo(MMAdInfo ad) {
        send("adInfo", "ad", fields(ad));
    }

    public void reportAdInfo(String adId, String adClient, Long adDuration, String adCreativeId, MMAdType adType, String adServer, String adProvider,
                             String adTitle, int adIndexPercent, int startLevel, int endLevel, boolean isLinear, double variant, String adChunklist,
                             String adCreativeUrl, String adCase, int numberOfAds, Long logoMediaId) {
        send("adInfo", "ad", json("adId", adId, "adClient", adClient, "adDuration", adDuration, "adCreativeId", adCreativeId, "adType", adType,
                "adServer", adServer, "adProvider", adProvider, "adTitle", adTitle, "adIndexPercent", adIndexPercent, "startLevel", startLevel,
                "endLevel", endLevel, "isLinear", isLinear, "variant", variant, "adChunklist", adChunklist, "adCreativeUrl", adCreativeUrl,
                "adCase", adCase, "numberOfAds", numberOfAds, "logoMediaId", logoMediaId));
    }

    public void reportAdPlaybackTime(Long adPlaybackTime) {
        send("adPlaybackTime", "adPlaybackTime", adPlaybackTime);
    }

    public void reportAdError(String adErrorCode, Long mediaId) {
        send("adError", "adErrorCode", adErrorCode, "mediaId", mediaId);
    }

    public void reportAdBufferingStarted() {
        send("adBufferingStarted");
    }

    public void reportAdBufferingCompleted() {
        send("adBufferingCompleted");
    }

    private static void send(String event, Object... keysAndValues) {
        final String url = collectorUrl;
        final JSONObject beacon = put(json(keysAndValues), "event", event, "sessionId", sessionId, "playbackPosition", playbackPosition,
                "timestamp", System.currentTimeMillis());
        trace(beacon);
        sender.execute(() -> {
            try {
                request(url, beacon.toString());
            } catch (IOException e) {
                Log.w(TAG, "Beacon not sent: " + e.getMessage());
            }
        });
    }

    private static void trace(JSONObject beacon) {
        if (logTrace) {
            Log.i(TAG, beacon.toString());
        }
    }

    /** A POST of the body given, or a GET without one; returns the answer, or throws where there is none. */
    static String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() >= 400) {
                throw new IOException(url + " answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject json(Object... keysAndValues) {
        return put(new JSONObject(), keysAndValues);
    }

    private static JSONObject put(JSONObject json, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The object's own fields, for the types that the app hands over whole. */
    private static JSONObject fields(Object object) {
        JSONObject json = new JSONObject();
        if (object == null) {
            return json;
        }
        for (Field field : object.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            try {
                put(json, field.getName(), field.get(object));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return json;
    }
}
