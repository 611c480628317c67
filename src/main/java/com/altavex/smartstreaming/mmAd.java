package com.altavex.smartstreaming;

import org.json.JSONObject;

/**
 * One server-side ad, from a clip of the ad-break JSON. Times are in seconds.
 */
public class mmAd {
    public long adDuration;
    final long startTime;
    private final String adId;
    private final String position;
    private final String streamType;
    private final String adServer;
    final String trackingUrl;
    private long adCurrentPlaybackTimeInSec = -1;

    mmAd(JSONObject clip) {
        adId = clip.optString("id");
        startTime = clip.optLong("start");
        adDuration = clip.optLong("duration");
        position = clip.optString("position", null);
        streamType = clip.optString("streamType", null);
        adServer = clip.optString("adServer", null);
        trackingUrl = clip.optString("tracking", null);
    }

    public String getAdId() {
        return adId;
    }

    public long getAdDuration() {
        return adDuration;
    }

    /** "PRE", "MID" or "POST". */
    public String getPosition() {
        return position;
    }

    public String getStreamType() {
        return streamType;
    }

    public String getAdServer() {
        return adServer;
    }

    /** The time played within the ad, or -1 before it starts. */
    public long getAdCurrentPlaybackTimeInSec() {
        return adCurrentPlaybackTimeInSec;
    }

    void setAdCurrentPlaybackTimeInSec(long seconds) {
        adCurrentPlaybackTimeInSec = seconds;
    }
}
