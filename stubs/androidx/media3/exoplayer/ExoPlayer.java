/* Stand-in for Media3's ExoPlayer, which no registry here serves: the members that the adapter calls. */
package androidx.media3.exoplayer;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public interface ExoPlayer {
    long getCurrentPosition();

    long getCurrentLiveOffset();

    Timeline getCurrentTimeline();

    int getCurrentPeriodIndex();

    MediaItem getCurrentMediaItem();

    boolean isPlaying();

    void seekTo(long positionMs);

    void addAnalyticsListener(AnalyticsListener listener);
}
