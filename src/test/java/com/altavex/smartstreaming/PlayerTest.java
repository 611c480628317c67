package com.altavex.smartstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import com.altavex.smartstreaming.exoplayer.MMSmartStreamingExo3;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInCollector;
import standin.StandInPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private StandInCollector collector;
    private MMSmartStreamingExo3 adapter;

    @Before
    public void startCollector() throws Exception {
        collector = new StandInCollector(18585, 0, false);
    }

    @After
    public void stopCollector() {
        // Every test must set adapter, or this throws. Polling is stopped so it does not keep
        // running after the test.
        adapter.stopPlaybackPolling();
        collector.stop();
    }

    /** A session for the stream, playing from the position given, with its first period 60 s into the window. */
    private StandInPlayer play(String url, boolean isLive, long positionMs) throws Exception {
        StandInPlayer player = new StandInPlayer(url);
        adapter = Beacons.startSession(collector, player);
        adapter.setupNowtilusAdManager(url, null, isLive, false, new JSONArray());
        // The first period starts 60000 ms into the window, which the stream-type cases below
        // subtract.
        player.setTimeline(new Timeline(60000));
        player.setPosition(positionMs);
        player.setLiveOffset(4000);
        player.setPlayWhenReady(true);
        player.setPlaybackState(Player.STATE_READY);
        return player;
    }

    private long polledPosition() throws Exception {
        // 800 ms lets at least one poll run; the marker beacon then carries the last polled
        // position.
        Beacons.run(800);
        return Beacons.mark(collector, "polled").getLong("playbackPosition");
    }

    @Test
    public void playerEventsReachTheSdkThroughTheBridge() throws Exception {
        // The session starts with one player and setPlayer swaps in another; only the second one
        // is driven, so the events show the bridge follows the swap.
        adapter = Beacons.startSession(collector, new StandInPlayer("https://cdn.example/a.m3u8"));
        StandInPlayer player = new StandInPlayer("https://cdn.example/a.m3u8");
        adapter.setPlayer(player);
        player.setPlayWhenReady(true);
        player.setPlaybackState(Player.STATE_BUFFERING);
        player.setPlaybackState(Player.STATE_READY);
        player.dropFrames(4);
        Beacons.mark(collector, "bridge");
        String events = Beacons.sequence(collector);
        // Beacons arrive in the order sent, so the marker's customMetadata comes last.
        assertTrue(events, events.contains("bufferingStarted bufferingCompleted playerState:PLAYING frameLoss customMetadata"));
        assertEquals(4, Beacons.await(collector, "event", "frameLoss").getInt("droppedFrames"));
    }

    @Test
    public void pollingReportsPositionsPerStreamTypeUntilEnded() throws Exception {
        // HLS reports 90000 − 60000 = 30000 even with isLive false.
        play("https://cdn.example/live.m3u8", false, 90000);
        assertEquals(30000, polledPosition());
        // DASH subtracts the period start only when isLive is true.
        play("https://cdn.example/live.mpd", true, 90000);
        assertEquals(30000, polledPosition());
        // VOD DASH reports the raw 90000.
        StandInPlayer player = play("https://cdn.example/vod.mpd", false, 90000);
        assertEquals(90000, polledPosition());
        player.setPlaybackState(Player.STATE_ENDED);
        Beacons.run(0);
        // After ENDED, polling stops, so the move to 95000 is never reported and the last value
        // stays 90000.
        player.setPosition(95000);
        assertEquals(90000, polledPosition());
        Beacons.await(collector, "event", "playerState", "state", "STOPPED");
    }

    @Test
    public void resumePointSeeksBackAndReportsTheSeek() throws Exception {
        StandInPlayer player = play("https://cdn.example/vod.mpd", false, 42000);
        // Saves 42000 as the resume point.
        adapter.savePlaybackPosition();
        player.setPosition(50000);
        assertEquals(50000, polledPosition());
        player.setPosition(50400);
        // seekFrom is the last polled 50000, not the player's current 50400.
        adapter.seekPosition();
        assertEquals(42000, player.getCurrentPosition());
        Beacons.await(collector, "event", "seekStarted", "seekFrom", "50000");
        Beacons.await(collector, "event", "seekCompleted", "seekTo", "42000");
        // After reset, saving and seeking still work: the player sits at 42000, so that is saved
        // and sought again.
        adapter.reset();
        adapter.savePlaybackPosition();
        adapter.seekPosition();
        assertEquals(42000, player.getCurrentPosition());
    }
}
