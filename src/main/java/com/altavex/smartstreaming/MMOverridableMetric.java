package com.altavex.smartstreaming;

/**
 * Beacon values that an app may report itself through reportMetricValue.
 */
public enum MMOverridableMetric {
    PlaybackPosition, BufferLength, DownloadRate
}
