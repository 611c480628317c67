package com.altavex.smartstreaming;

import static org.junit.Assert.assertEquals;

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
public class SessionTest {
    private StandInCollector collector;

    @Before
    public void startCollector() throws Exception {
        collector = new StandInCollector(18585, 0, false);
    }

    @After
    public void stopCollector() {
        collector.stop();
    }

    @Test
    public void sessionStartCarriesRegistrationAndContent() throws Exception {
        MMSmartStreamingExo3 adapter = Beacons.startSession(collector, new StandInPlayer("https://cdn.example/live.m3u8"));
        JSONObject start = Beacons.await(collector, "event", "sessionStart");
        System.out.println(start.toString(2));
        assertEquals("asset-1", start.getJSONObject("contentMetadata").getString("assetId"));
    }
}
