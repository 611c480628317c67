package com.altavex.smartstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import com.altavex.smartstreaming.exoplayer.MMSmartStreamingExo3;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import standin.StandInCollector;
import standin.StandInPlayer;

@RunWith(RobolectricTestRunner.class)
public class SSAITest {
    private static final String STREAM = "https://cdn.example/live.m3u8";
    /**
     * Playback is reported PAUSED while the ad runs and PLAYING again after it completes.
     */
    private static final String[] AD_SEQUENCE = {"adState:AD_REQUEST", "adInfo", "adState:AD_IMPRESSION", "playerState:PAUSED",
            "adState:AD_STARTED", "adState:AD_FIRST_QUARTILE", "adState:AD_MIDPOINT", "adState:AD_THIRD_QUARTILE", "adPlaybackTime",
            "adState:AD_COMPLETED", "playerState:PLAYING"};
    private StandInCollector collector;
    private MMSmartStreamingExo3 adapter;

    private JSONArray clips() throws Exception {
        // The ad runs from 10 s for 8 s; its tracking URL points at the collector.
        return new JSONArray("[{\"id\":\"ad-1\",\"start\":10,\"duration\":8,\"position\":\"MID\",\"streamType\":\"hls\",\"adServer\":\"nowtilus\","
                + "\"tracking\":\"" + collector.url("/track/ad-1") + "\"}]");
    }

    private void startSession(boolean ssaiOn) throws Exception {
        // The collector is kept for a second session in the same test, so beacons from both
        // sessions add up.
        if (collector == null) {
            collector = new StandInCollector(18585, 0, ssaiOn);
        }
        StandInPlayer player = new StandInPlayer(STREAM);
        adapter = Beacons.startSession(collector, player);
        adapter.reportUserInitiatedPlayback();
        player.setPlayWhenReady(true);
        player.setPlaybackState(Player.STATE_READY);
        // With polling off, only reportPlaybackPosition drives positions.
        adapter.stopPlaybackPolling();
    }

    /** Plays from 8 s to 20 s, across the ad that runs from 10 s to 18 s. */
    private void playAcrossTheAd() throws Exception {
        // Seven positions, 8000 to 20000 ms, at 2000 ms steps.
        for (long position = 8000; position <= 20000; position += 2000) {
            adapter.reportPlaybackPosition(position);
        }
        Beacons.mark(collector, "played");
    }

    private void assertAdSequence(int times) throws Exception {
        // " .*" lets other events fall between the expected ones; times copies require the whole
        // sequence that many times in a row.
        String expected = String.join(" .*", AD_SEQUENCE);
        assertTrue(Beacons.sequence(collector), Beacons.sequence(collector).matches("(?s).*" + String.join(" .*", Collections.nCopies(times, expected)) + ".*"));
        assertEquals("mid", Beacons.await(collector, "event", "adInfo").getJSONObject("ad").getString("adPosition"));
        // The clip's 8 s duration goes out as 8000 ms.
        assertEquals(8000, Beacons.await(collector, "event", "adInfo").getJSONObject("ad").getLong("adDuration"));
        // 4000 ms into the ad, e.g. position 14000 minus the 10000 start.
        Beacons.await(collector, "event", "adPlaybackTime", "adPlaybackTime", "4000");
    }

    @After
    public void stopCollector() {
        collector.stop();
    }

    @Test
    public void adsFromGivenClipsInEitherFormAndEachSession() throws Exception {
        startSession(true);
        adapter.setupNowtilusAdManager(STREAM, null, true, false, clips(), true);
        playAcrossTheAd();
        assertAdSequence(1);
        // Tracking pings go out on their own schedule; waits up to 100 × 50 ms = 5 s for the last
        // one.
        for (int i = 0; i < 100 && !collector.trackingRequests.contains("/track/ad-1?event=complete"); i++) {
            Beacons.run(50);
        }
        assertTrue(collector.trackingRequests.toString(), collector.trackingRequests.containsAll(Arrays.asList("/track/ad-1?event=impression",
                "/track/ad-1?event=start", "/track/ad-1?event=firstQuartile", "/track/ad-1?event=midpoint", "/track/ad-1?event=thirdQuartile")));

        startSession(true);
        // The form without the last argument, in a new session.
        adapter.setupNowtilusAdManager(STREAM, null, true, false, clips());
        playAcrossTheAd();
        assertAdSequence(2);
        // One impression per session: the ad plays again in the second session.
        assertEquals(2, Beacons.all(collector, "adState", "AD_IMPRESSION").size());
    }

    @Test
    public void anAdOpenAtResetCompletesWithoutAPlayer() throws Exception {
        startSession(true);
        adapter.setupNowtilusAdManager(STREAM, null, true, false, clips(), false);
        // The ad is open at 12 s when reset comes; timeSynch then completes it with no player.
        adapter.reportPlaybackPosition(12000L);
        adapter.reset();
        adapter.timeSynch();
        Beacons.await(collector, "event", "adState", "adState", "AD_COMPLETED");
    }

    @Test
    public void adsFromBreaksFetchedAtTheTrackingUrl() throws Exception {
        startSession(true);
        collector.serveAdBreaks("/breaks", clips().toString());
        adapter.setupNowtilusAdManager(STREAM, collector.url("/breaks"), true, false, null, false);
        // Fetched breaks may not be in yet; crossing 9000 to 10000 again, up to 100 times, until
        // the impression appears.
        for (int i = 0; i < 100 && Beacons.all(collector, "adState", "AD_IMPRESSION").isEmpty(); i++) {
            adapter.reportPlaybackPosition(9000L);
            adapter.reportPlaybackPosition(10000L);
            Beacons.mark(collector, "fetched?");
        }
        playAcrossTheAd();
        assertAdSequence(1);
        // With breaks fetched from the URL and false as the last argument, no tracking pings are
        // sent.
        assertTrue(collector.trackingRequests.isEmpty());
    }

    @Test
    public void pollingFetchesTheAdBreaksAgain() throws Exception {
        startSession(true);
        collector.serveAdBreaks("/breaks", "[]");
        // The fifth argument turns on polling: breaks start empty, then the clip is served, and
        // 5500 ms is what this test allows for the refetch.
        adapter.setupNowtilusAdManager(STREAM, collector.url("/breaks"), true, true, null, false);
        Beacons.run(300);
        collector.serveAdBreaks("/breaks", clips().toString());
        Beacons.run(5500);
        playAcrossTheAd();
        assertAdSequence(1);
    }

    @Test
    public void noAdEventsWhileTheCollectorSaysSsaiIsOff() throws Exception {
        // The collector reports SSAI as off, so no adState beacon may appear.
        startSession(false);
        adapter.setupNowtilusAdManager(STREAM, null, true, false, clips(), true);
        playAcrossTheAd();
        assertFalse(Beacons.sequence(collector).contains("adState"));
    }
}
