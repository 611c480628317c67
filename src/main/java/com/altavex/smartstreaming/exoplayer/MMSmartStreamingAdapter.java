package com.altavex.smartstreaming.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.altavex.qubit.ep.ContentMetadata;

/**
 * Contract for the ExoPlayer integration; the factory hands out an instance of this type, and
 * callers should depend on it rather than the concrete class.
 */
abstract public class MMSmartStreamingAdapter {
    abstract public String getVersion();
    public abstract void enableLogTrace(boolean mFlag);
    public abstract boolean getRegistrationStatus();
    public abstract void setDeviceInfo(String deviceMarketingNameNew);
    public abstract void registerMMSmartStreaming(String licenseKey, String CustId, String AppId,
                                                  String AppVersion, String mmPlugin, String pluginVersion);
    /**
     * The createUNPerSession flag is passed through as given; the shorter overload in the factory
     * always passes true.
     */
    public abstract void registerMMSmartStreaming(String licenseKey, String CustId, String AppId,
                                                  String AppVersion, String mmPlugin, String pluginVersion, boolean createUNPerSession);

    public abstract void reportPlayerState(boolean ended, Integer playCount);

    public abstract void reportCustomMetadata(String contentMetadataKey, String adMetaDataValue);

    public abstract void reportAppInfo(String key, String value);

    public abstract void reportPlayerInfo(String player, String version, String playerSubType);

    public abstract void reportBasePlayerInfo(String name, String version);

    public abstract void reportExperimentName(String experimentName);

    public abstract void reportSubPropertyId(String subPropertyId);

    public abstract void reportPlayerResolution(int playerWidth, int playerHeight);

    public abstract void reportVideoQuality(String videoQualityName);

    public abstract void reportViewSessionId(String viewSessionId);

    /**
     * Either overload starts a session for the given player, so call it before reporting anything
     * that belongs to that session.
     */
    public abstract void initializeSession(ExoPlayer player, ContentMetadata contentMetadata, boolean isEndUserInitiatedPlayback);

    public abstract void initializeSession(ExoPlayer player, ContentMetadata contentMetadata);

    public abstract void reportUserInitiatedPlayback();

    public abstract Context getApplicationContext();

    public abstract void setContext(Context context);

    public abstract void enableCustomErrorReporting(boolean isCustomErrorReporting);

    public abstract void reportError(String name, String message, String stack);


}
