package com.altavex.smartstreaming;

/**
 * Told of each server-side ad's progress as the playback position moves through it.
 */
public interface MMSSAIEventsListeners {
    void onAdImpression(mmAd ad);

    void onAdStarted(mmAd ad);

    void onAdFirstQuartile(mmAd ad);

    void onAdMidpoint(mmAd ad);

    void onAdThirdQuartile(mmAd ad);

    void onAdComplete(mmAd ad);

    void onAdProgress(mmAd ad);
}
