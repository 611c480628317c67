package com.altavex.smartstreaming;

/**
 * An ad's state as the SDK reports it.
 */
public enum MMAdState {
    AD_REQUEST, AD_IMPRESSION, AD_STARTED, AD_FIRST_QUARTILE, AD_MIDPOINT, AD_THIRD_QUARTILE, AD_COMPLETED, AD_PLAYING, AD_PAUSED, AD_RESUMED
}
