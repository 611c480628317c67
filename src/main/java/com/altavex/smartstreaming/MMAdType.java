package com.altavex.smartstreaming;

/**
 * The kind of an ad.
 */
public enum MMAdType {
    AD_LINEAR
}
