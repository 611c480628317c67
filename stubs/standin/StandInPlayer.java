/*
 * Stand-in for a Media3 ExoPlayer, which no registry here serves: the example and tests drive it. It holds a
 * media item, playback state, play-when-ready, position, live offset and timeline, and tells its analytics
 * listeners of each change.
 */
package standin;

import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import java.util.ArrayList;
import java.util.List;

public class StandInPlayer implements ExoPlayer {
    private final List<AnalyticsListener> listeners = new ArrayList<>();
    private MediaItem mediaItem;
    private int playbackState = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long liveOffsetMs;
    private Timeline timeline = new Timeline();

    public StandInPlayer(String uri) {
        mediaItem = MediaItem.fromUri(uri);
    }

    private AnalyticsListener.EventTime now() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime());
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        for (AnalyticsListener listener : listeners) listener.onPlayWhenReadyChanged(now(), playWhenReady, 1);
    }

    /**
     * Listeners hear every call, even with no change; Media3 reports only changes.
     */
    public void setPlaybackState(int playbackState) {
        this.playbackState = playbackState;
        for (AnalyticsListener listener : listeners) listener.onPlaybackStateChanged(now(), playbackState);
    }

    public void dropFrames(int count) {
        // Elapsed time is fixed at 1000 ms here.
        for (AnalyticsListener listener : listeners) listener.onDroppedVideoFrames(now(), count, 1000);
    }

    /** Playback reaching a position, as time passes; no event, as in the real player. */
    public void setPosition(long positionMs) {
        this.positionMs = positionMs;
    }

    public void setLiveOffset(long liveOffsetMs) {
        this.liveOffsetMs = liveOffsetMs;
    }

    public void setTimeline(Timeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public void seekTo(long positionMs) {
        Player.PositionInfo oldPosition = new Player.PositionInfo(this.positionMs);
        this.positionMs = positionMs;
        for (AnalyticsListener listener : listeners) {
            listener.onPositionDiscontinuity(now(), oldPosition, new Player.PositionInfo(positionMs), Player.DISCONTINUITY_REASON_SEEK);
        }
    }

    @Override
    public long getCurrentPosition() {
        return positionMs;
    }

    @Override
    public long getCurrentLiveOffset() {
        return liveOffsetMs;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    public int getCurrentPeriodIndex() {
        // Always 0; Media3 gives the playing period's index.
        return 0;
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    @Override
    public boolean isPlaying() {
        return playWhenReady && playbackState == Player.STATE_READY;
    }

    @Override
    public void addAnalyticsListener(AnalyticsListener listener) {
        listeners.add(listener);
    }
}
