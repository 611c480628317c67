package com.altavex.smartstreaming;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Tracks Nowtilus server-side ads. The ad breaks come from the clips given, or from the tracking URL
 * (fetched again every few seconds while polling is on); the playback positions that MMSmartStreaming is
 * given then drive each ad's impression, start, progress, quartiles and completion.
 */
public class MMSmartStreamingNowtilusSSAIPlugin {
    private static final String TAG = "MMSSAIPlugin";
    private static final long POLLING_INTERVAL_SECONDS = 5;
    /** Fetches ad breaks and sends the tracking calls, off the caller's thread. */
    private static final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "MMSSAIPlugin-network");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile boolean adManagerSet = false;

    private final List<MMSSAIEventsListeners> listeners = new CopyOnWriteArrayList<>();
    private volatile List<mmAd> ads = Collections.emptyList();
    private boolean clientSideTracking = false;
    private ScheduledFuture<?> polling = null;
    private mmAd currentAd = null;
    private int quartilesFired = 0;

    /** Ad tracking on, as the collector's answer to a session start says. */
    public static void ssaiAdManagerSet() {
        adManagerSet = true;
    }

    /** Ad tracking off: no ad event fires and nothing is polled. */
    public static void stopSSAIManager() {
        adManagerSet = false;
    }

    public void addListener(MMSSAIEventsListeners listener) {
        listeners.add(listener);
    }

    public void mmSSAIClientInit(String mediaUrl, String trackingUrl, boolean isLive, boolean enablePolling, JSONArray clips, boolean clientSideTracking) {
        resetSSAIParamters();
        this.clientSideTracking = clientSideTracking;
        MMSmartStreaming.getInstance().setSSAIPlugin(this);
        if (clips != null) {
            ads = parse(clips);
        } else if (trackingUrl != null) {
            network.execute(() -> fetchAdBreaks(trackingUrl));
            if (enablePolling) {
                polling = network.scheduleWithFixedDelay(() -> {
                    if (adManagerSet) {
                        fetchAdBreaks(trackingUrl);
                    }
                }, POLLING_INTERVAL_SECONDS, POLLING_INTERVAL_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    /** Forgets the init's parameters and ad breaks, and stops polling. */
    public void resetSSAIParamters() {
        if (polling != null) {
            polling.cancel(false);
            polling = null;
        }
        clientSideTracking = false;
        ads = Collections.emptyList();
    }

    /** The stream has ended: an ad still open is completed. */
    public void changeTimeSynch() {
        if (currentAd != null) {
            completeCurrentAd();
        }
    }

    void onPlaybackPosition(Long positionMs) {
        if (!adManagerSet || positionMs == null) {
            return;
        }
        mmAd ad = null;
        for (mmAd candidate : ads) {
            if (positionMs >= candidate.startTime * 1000 && positionMs < (candidate.startTime + candidate.adDuration) * 1000) {
                ad = candidate;
            }
        }
        if (currentAd != null && currentAd != ad) {
            completeCurrentAd();
        }
        if (ad == null) {
            return;
        }
        long playedMs = positionMs - ad.startTime * 1000;
        ad.setAdCurrentPlaybackTimeInSec(playedMs / 1000);
        if (currentAd == null) {
            currentAd = ad;
            quartilesFired = 0;
            fire(ad, "impression", MMSSAIEventsListeners::onAdImpression);
            fire(ad, "start", MMSSAIEventsListeners::onAdStarted);
        }
        fire(ad, "progress", MMSSAIEventsListeners::onAdProgress);
        while (quartilesFired < 3 && playedMs * 4 >= (quartilesFired + 1) * ad.adDuration * 1000) {
            quartilesFired++;
            if (quartilesFired == 1) {
                fire(ad, "firstQuartile", MMSSAIEventsListeners::onAdFirstQuartile);
            } else if (quartilesFired == 2) {
                fire(ad, "midpoint", MMSSAIEventsListeners::onAdMidpoint);
            } else {
                fire(ad, "thirdQuartile", MMSSAIEventsListeners::onAdThirdQuartile);
            }
        }
    }

    private void completeCurrentAd() {
        mmAd ad = currentAd;
        currentAd = null;
        fire(ad, "complete", MMSSAIEventsListeners::onAdComplete);
    }

    private void fire(mmAd ad, String event, BiConsumer<MMSSAIEventsListeners, mmAd> callback) {
        for (MMSSAIEventsListeners listener : listeners) {
            callback.accept(listener, ad);
        }
        if (clientSideTracking && ad.trackingUrl != null) {
            String url = ad.trackingUrl + (ad.trackingUrl.contains("?") ? "&" : "?") + "event=" + event;
            network.execute(() -> {
                try {
                    MMSmartStreaming.request(url, null);
                } catch (IOException e) {
                    Log.w(TAG, "Tracking call not sent: " + e.getMessage());
                }
            });
        }
    }

    private void fetchAdBreaks(String trackingUrl) {
        try {
            ads = parse(new JSONArray(MMSmartStreaming.request(trackingUrl, null)));
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Ad breaks not fetched: " + e.getMessage());
        }
    }

    private static List<mmAd> parse(JSONArray clips) {
        List<mmAd> parsed = new ArrayList<>();
        for (int i = 0; i < clips.length(); i++) {
            if (clips.optJSONObject(i) != null) {
                parsed.add(new mmAd(clips.optJSONObject(i)));
            }
        }
        return parsed;
    }
}
