package com.altavex.smartstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import com.altavex.smartstreaming.exoplayer.MMSmartStreamingExo3;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInCollector;
import standin.StandInPlayer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private StandInCollector collector;
    private MMSmartStreamingExo3 adapter;

    @Before
    public void startSession() throws Exception {
        collector = new StandInCollector(18585, 0, false);
        // Static settings made before the session starts, so they go out in its sessionStart.
        MMSmartStreamingExo3.updateSubscriber("subscriber-1", "wifi");
        MMSmartStreamingExo3.disableManifestsFetch(true);
        adapter = Beacons.startSession(collector, new StandInPlayer("https://cdn.example/a.m3u8"));
    }

    @After
    public void stopCollector() {
        adapter.stopPlaybackPolling();
        collector.stop();
    }

    private JSONObject await(String... keysAndValues) throws Exception {
        return Beacons.await(collector, keysAndValues);
    }

    @Test
    public void accountAppAndContentDetails() throws Exception {
        MMSmartStreamingExo3.updateSubscriberID("subscriber-2");
        adapter.reportAppInfo("Streamer", "3.1");
        adapter.reportPlayerInfo("exo", "1.3.1", "media3");
        // The manifestUrl filter below skips the sessionStart from the setup, which used another
        // URL.
        adapter.initializeSession(new StandInPlayer("https://cdn.example/b.m3u8"), new com.altavex.qubit.ep.ContentMetadata());
        JSONObject start = await("event", "sessionStart", "manifestUrl", "https://cdn.example/b.m3u8");
        // The later updateSubscriberID replaces the subscriber-1 given in setup.
        assertEquals("subscriber-2", start.getJSONObject("subscriber").getString("subscriberId"));
        assertEquals("Streamer", start.getJSONObject("app").getString("appName"));
        // The third argument of reportPlayerInfo goes out as playerSubType.
        assertEquals("media3", start.getJSONObject("player").getString("playerSubType"));
        assertTrue(start.getBoolean("manifestsFetchDisabled"));

        adapter.reportBasePlayerInfo("ExoPlayer", "1.3.1");
        adapter.reportVideoQuality("1080p");
        // reportTrackInfo is static, not tied to this adapter.
        MMSmartStreamingExo3.reportTrackInfo("t1", "audio", true, false, "de", "Deutsch", "mp4a");
        adapter.reportSubPropertyId("sub-7");
        adapter.reportExperimentName("exp-a");
        adapter.reportViewSessionId("view-9");
        adapter.reportPlayerResolution(1280, 720);
        adapter.reportCustomMetadata("genre", "news");
        MMPresentationInfo presentation = new MMPresentationInfo();
        presentation.isLive = true;
        adapter.setPresentationInformation(presentation);
        await("event", "basePlayerInfo", "playerName", "ExoPlayer");
        await("event", "videoQuality", "videoQuality", "1080p");
        // The fourth argument of reportTrackInfo is sent as isAutoSelected.
        await("event", "trackInfo", "language", "de", "isAutoSelected", "true");
        await("event", "subPropertyId", "subPropertyId", "sub-7");
        await("event", "experimentName", "experimentName", "exp-a");
        await("event", "viewSessionId", "viewSessionId", "view-9");
        await("event", "playerResolution", "width", "1280", "height", "720");
        await("event", "customMetadata", "key", "genre", "value", "news");
        assertTrue(await("event", "presentationInfo").getJSONObject("presentation").getBoolean("isLive"));
    }

    @Test
    public void appReportedPlayerStates() throws Exception {
        adapter.reportUserInitiatedPlayback();
        // The mapping shown below: paused buffering gives bufferingStarted; ready while playing
        // gives bufferingCompleted and PLAYING; ready while paused gives PAUSED; ended gives
        // STOPPED.
        adapter.reportPlayerState(false, Player.STATE_BUFFERING);
        adapter.reportPlayerState(true, Player.STATE_READY);
        adapter.reportPlayerState(false, Player.STATE_READY);
        adapter.reportPlayerState(false, Player.STATE_ENDED);
        Beacons.mark(collector, "states");
        String events = Beacons.sequence(collector);
        assertTrue(events, events.contains("userInitiatedPlayback bufferingStarted bufferingCompleted playerState:PLAYING playerState:PAUSED playerState:STOPPED customMetadata"));
    }

    @Test
    public void qualityOfExperienceReports() throws Exception {
        adapter.reportFrameLoss(3);
        // Frame losses add up: 3 then 2 sends droppedFrames 3 and then 5.
        adapter.reportFrameLoss(2);
        adapter.reportABRSwitch(2500000, 720);
        adapter.reportDownloadRate(800000L);
        adapter.reportBufferLength(12000L);
        MMPlayerChunk chunk = new MMPlayerChunk();
        chunk.bitrate = 2500000;
        adapter.reportChunkRequest(chunk);
        adapter.reportPlaybackPosition(30000L);
        // seekStarted carries seekFrom and the playbackPosition reported just before, both 30000.
        adapter.reportPlayerSeekStarted(30000L);
        adapter.reportPlayerSeekCompleted(60000L);
        adapter.reportWifiSSID("home");
        adapter.reportWifiSignalStrengthPercentage(75.0);
        adapter.reportWifiDataRate(300);
        // The metric goes out under its enum name, "BufferLength".
        adapter.reportMetricValue(MMOverridableMetric.BufferLength, "9000");
        await("event", "frameLoss", "droppedFrames", "3");
        await("event", "frameLoss", "droppedFrames", "5");
        await("event", "abrSwitch", "bitrate", "2500000", "resolutionHeight", "720");
        await("event", "downloadRate", "rate", "800000");
        await("event", "bufferLength", "bufferLength", "12000");
        assertEquals(2500000, await("event", "chunkRequest").getJSONObject("chunk").getInt("bitrate"));
        await("event", "seekStarted", "seekFrom", "30000", "playbackPosition", "30000");
        await("event", "seekCompleted", "seekTo", "60000");
        await("event", "wifiSSID", "ssid", "home");
        // Whole-number doubles are written without a fraction, so 75.0 matches "75".
        await("event", "wifiSignalStrength", "percentage", "75");
        await("event", "wifiDataRate", "dataRate", "300");
        await("event", "metricValue", "metric", "BufferLength", "value", "9000");
    }

    @Test
    public void bitrateAdviceLeavesThePlayersChoice() throws Exception {
        MMPlayerChunk chunk = new MMPlayerChunk();
        // The player's own bitrate of 1800000 comes back unchanged, and the chunk comes back as
        // the same object.
        assertEquals(Integer.valueOf(1800000), adapter.getQBRBandwidth(3, 1800000, 8000L, 2L));
        assertSame(chunk, adapter.getQBRChunk(chunk));
        adapter.blacklistRepresentation(4, true);
        await("event", "blacklistRepresentation", "representationId", "4", "isBlacklisted", "true");
    }

    @Test
    public void errorsNeedCustomErrorReporting() throws Exception {
        // While custom error reporting is off, reportError sends nothing; the two asserts at the
        // end check that.
        adapter.enableCustomErrorReporting(false);
        adapter.reportError("net", "timeout", "p1");
        adapter.reportError("dropped", 5L);
        adapter.enableCustomErrorReporting(true);
        // A null message is sent as "NA", giving "net_NA@@FATAL@@p1".
        adapter.reportError("net", null, "p1");
        // The long form sends the code with errorPosition 7000.
        adapter.reportError("decoder", 7000L);
        adapter.reportAppError(42L, "crash");
        await("event", "error", "error", "net_NA@@FATAL@@p1");
        await("event", "error", "error", "decoder", "errorPosition", "7000");
        await("event", "appError", "code", "42", "error", "crash");
        assertTrue(Beacons.all(collector, "error", "net_timeout@@FATAL@@p1").isEmpty());
        assertTrue(Beacons.all(collector, "error", "dropped").isEmpty());
    }

    @Test
    public void appReportedAds() throws Exception {
        adapter.reportAdState(MMAdState.AD_STARTED);
        MMAdInfo ad = new MMAdInfo();
        ad.adID = "ad-1";
        ad.adDuration = 15000;
        adapter.reportAdInfo(ad);
        // The fourth argument is the creative id, checked on the second adInfo beacon below.
        adapter.reportAdInfo("ad-2", "client", 30000L, "cr-2", MMAdType.AD_LINEAR, "server", "provider", "title", 0, 0, 0, true, 1.0, null, null, "pre", 2, null);
        adapter.reportAdPlaybackTime(5000L);
        // The second argument goes out as mediaId.
        adapter.reportAdError("ERR_402", 7L);
        adapter.reportAdBufferingStarted();
        adapter.reportAdBufferingCompleted();
        await("event", "adState", "adState", "AD_STARTED");
        assertEquals(15000, await("event", "adInfo").getJSONObject("ad").getLong("adDuration"));
        await("event", "adPlaybackTime", "adPlaybackTime", "5000");
        await("event", "adError", "adErrorCode", "ERR_402", "mediaId", "7");
        await("event", "adBufferingStarted");
        await("event", "adBufferingCompleted");
        // Index 1 is this long-form report, because beacons arrive in the order sent.
        assertEquals("cr-2", Beacons.all(collector, "event", "adInfo").get(1).getJSONObject("ad").getString("adCreativeId"));
    }
}
