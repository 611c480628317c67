package com.altavex.smartstreaming;

import androidx.media3.common.Player;

import com.altavex.qubit.ep.ContentMetadata;
import com.altavex.smartstreaming.exoplayer.MMSmartStreamingExo3;
import com.altavex.smartstreaming.exoplayer.MMSmartStreamingFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCollector;
import standin.StandInPlayer;

/**
 * The example, run with "mvn -q test -Dtest=Example": an app's part only, with Robolectric as the Android host. It
 * starts the stand-in collector, registers, hands the adapter its context and a stand-in player, starts a session,
 * plays an HLS stream across a mid-roll server-side ad, and prints what the collector received.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void playAShortStreamWithAnAd() throws Exception {
        // The third argument has the collector report SSAI as on; without it no ad events are
        // sent.
        StandInCollector collector = new StandInCollector(18585, 0, true);
        MMSmartStreamingFactory.registerMMSmartStreaming("licence-1", "customer-1", "com.example.app", "1.0", "ExamplePlugin", "1.0");
        MMSmartStreamingExo3 adapter = (MMSmartStreamingExo3) MMSmartStreamingFactory.getInstance();
        adapter.setContext(RuntimeEnvironment.getApplication());

        String stream = "https://cdn.example/show.m3u8";
        StandInPlayer player = new StandInPlayer(stream);
        ContentMetadata content = new ContentMetadata();
        content.assetId = "show-1";
        content.assetName = "The Show";
        content.contentType = "episode";
        adapter.initializeSession(player, content, true);
        // 500 ms of real time with the looper running, so the session start is handled before the
        // ads are set up.
        Beacons.run(500);
        // The clip starts at 2 s and lasts 4 s, so the ad covers positions 2000 to 6000 of the
        // loop below.
        adapter.setupNowtilusAdManager(stream, null, false, false, new JSONArray(
                "[{\"id\":\"ad-1\",\"start\":2,\"duration\":4,\"position\":\"MID\",\"streamType\":\"hls\",\"adServer\":\"nowtilus\"}]"));
        adapter.reportUserInitiatedPlayback();

        // Buffering then ready with playWhenReady set gives bufferingStarted, bufferingCompleted
        // and playerState:PLAYING.
        player.setPlayWhenReady(true);
        player.setPlaybackState(Player.STATE_BUFFERING);
        player.setPlaybackState(Player.STATE_READY);
        // Nine positions, 0 to 8000 ms, each held for 600 ms of real time so polling and the ad
        // manager see every one.
        for (long position = 0; position <= 8000; position += 1000) {
            player.setPosition(position);
            Beacons.run(600);
        }
        player.setPlaybackState(Player.STATE_ENDED);
        Beacons.run(500);

        System.out.println("The collector received " + collector.beacons.size() + " beacons: " + Beacons.sequence(collector));
        collector.stop();
    }
}
