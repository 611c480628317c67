package unnamed;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.altavex.smartstreaming.exoplayer.MMSmartStreamingExo3;

/**
 * Hands the player's own events to the adapter: state changes, dropped frames and seeks.
 */
public class AnalyticsBridge implements AnalyticsListener {
    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;
    private long lastPlaybackPosition;

    /** Keeps the last polled position, where a seek starts from. */
    public void reportPlaybackPosition(long playbackPosition) {
        lastPlaybackPosition = playbackPosition;
    }

    @Override
    public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {
        this.playWhenReady = playWhenReady;
        MMSmartStreamingExo3.getInstance().reportPlayerState(playWhenReady, playbackState);
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        playbackState = state;
        MMSmartStreamingExo3.getInstance().reportPlayerState(playWhenReady, state);
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        MMSmartStreamingExo3.getInstance().reportFrameLoss(droppedFrames);
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            MMSmartStreamingExo3.getInstance().reportPlayerSeekStarted(lastPlaybackPosition);
            MMSmartStreamingExo3.getInstance().reportPlayerSeekCompleted(newPosition.positionMs);
        }
    }
}
