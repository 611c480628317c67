package com.altavex.smartstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.view.Display;

import com.altavex.qubit.ep.ContentMetadata;
import com.altavex.smartstreaming.exoplayer.MMSmartStreamingExo3;
import com.altavex.smartstreaming.exoplayer.MMSmartStreamingFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInCollector;
import standin.StandInPlayer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<StandInCollector> collectors = new ArrayList<>();

    private StandInCollector collector(int port, int locationUpdateInterval) throws Exception {
        collectors.add(new StandInCollector(port, locationUpdateInterval, false));
        return collectors.get(collectors.size() - 1);
    }

    @After
    public void stopCollectors() {
        collectors.forEach(StandInCollector::stop);
    }

    @Test
    public void registrationFormsDecideStatusCollectorAndSessionIds() throws Exception {
        StandInCollector collector = collector(18585, 0);
        // An empty licence leaves the registration status false.
        MMSmartStreamingFactory.registerMMSmartStreaming("", "customer-1", "app-1", "2.0", "plugin", "1.1");
        assertFalse(MMSmartStreamingFactory.getRegistrationStatus());
        assertEquals(MMSmartStreaming.getVersion(), MMSmartStreamingFactory.getInstance().getVersion());

        // startSession registers again with licence-1, which makes the status true.
        MMSmartStreamingExo3 adapter = Beacons.startSession(collector, new StandInPlayer("https://cdn.example/a.m3u8"));
        assertTrue(adapter.getRegistrationStatus());
        JSONObject start = Beacons.await(collector, "event", "sessionStart");
        assertEquals("customer-1", start.getJSONObject("registration").getString("customerId"));
        assertEquals("asset-1", start.getJSONObject("contentMetadata").getString("assetId"));
        assertEquals("https://cdn.example/a.m3u8", start.getString("manifestUrl"));
        assertTrue(start.getBoolean("isEndUserInitiatedPlayback"));

        // With the last argument false, the two following sessions share one session id, which
        // differs from the first session's.
        adapter.registerMMSmartStreaming("licence-2", "customer-2", "app-2", "2.0", "plugin", "1.1", false);
        adapter.initializeSession(new StandInPlayer("https://cdn.example/b.m3u8"), new ContentMetadata());
        adapter.initializeSession(new StandInPlayer("https://cdn.example/c.m3u8"), new ContentMetadata());
        Beacons.mark(collector, "two sessions, one id");
        List<JSONObject> shared = Beacons.all(collector, "event", "sessionStart");
        assertEquals(3, shared.size());
        assertNotEquals(shared.get(0).getString("sessionId"), shared.get(1).getString("sessionId"));
        assertEquals(shared.get(1).getString("sessionId"), shared.get(2).getString("sessionId"));
        // The two-argument initializeSession sends no isEndUserInitiatedPlayback.
        assertFalse(shared.get(2).has("isEndUserInitiatedPlayback"));

        StandInCollector own = collector(0, 0);
        // This five-argument form takes the collector URL, so beacons go to own instead of the
        // collector on 18585.
        MMSmartStreamingExo3.registerMMSmartStreaming("customer-3", "key-3", own.url("/beacons"), "player", "1.0");
        adapter.initializeSession(new StandInPlayer("https://cdn.example/d.mpd"), new ContentMetadata());
        Beacons.mark(own, "own collector");
        assertEquals("key-3", Beacons.await(own, "event", "sessionStart").getJSONObject("registration").getString("customerKey"));
    }

    @Test
    public void sessionEndsInFailureWhenNotRegisteredOrCollectorUnreached() throws Exception {
        List<String> outcomes = new ArrayList<>();
        MMSmartStreamingObserver observer = (id, status, message) -> outcomes.add(status + ": " + message);
        // An empty customer id: the observer gets "Failure: Not registered" once the looper has
        // run.
        MMSmartStreaming.registerMMSmartStreaming("", "key", "ANDROIDSDK", "player", "1.0");
        MMSmartStreaming.getInstance().initializeSession(MMQBRMode.QBRModeDisabled, "https://cdn.example/a.m3u8", null, new JSONObject(), observer);
        Beacons.run(0);
        assertEquals(Arrays.asList("Failure: Not registered"), outcomes);

        StandInCollector closed = collector(0, 0);
        String unreachable = closed.url("/beacons");
        // Stopped before use, so its URL cannot be reached; the loop below waits up to 5 s for the
        // second outcome.
        closed.stop();
        MMSmartStreaming.registerMMSmartStreaming("customer-1", "key", "ANDROIDSDK", unreachable, "player", "1.0");
        MMSmartStreaming.getInstance().initializeSession(MMQBRMode.QBRModeDisabled, "https://cdn.example/a.m3u8", null, new JSONObject(), observer, true);
        for (int i = 0; i < 100 && outcomes.size() < 2; i++) {
            Beacons.run(50);
        }
        assertTrue(outcomes.get(1), outcomes.get(1).startsWith("Failure: Session start failed"));
    }

    @Test
    public void deviceSetUpGoesOutWithSessionStartAndLocationNeedsPermission() throws Exception {
        // The location update interval is 30.
        StandInCollector collector = collector(18585, 30);
        // The two HDR types set here go out as "HDR10,HLG".
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 500f, 300f, 0.1f,
                Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_HLG);
        MMSmartStreamingFactory.setDeviceInfo("Living Room TV");
        Context context = new ContextWrapper(app);
        // A new factory instance sets the context on the same shared adapter, as the assertSame
        // shows.
        new MMSmartStreamingFactory().setContext(context);
        MMSmartStreamingExo3 adapter = (MMSmartStreamingExo3) MMSmartStreamingFactory.getInstance();
        assertSame(context, adapter.getApplicationContext());
        // Both permissions are missing until granted below, listed INTERNET first.
        assertEquals(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION), adapter.getMissingPermissions(app));

        Beacons.startSession(collector, new StandInPlayer("https://cdn.example/a.m3u8"));
        JSONObject start = Beacons.await(collector, "event", "sessionStart");
        assertEquals("Living Room TV", start.getJSONObject("device").getString("marketingName"));
        assertEquals("HDR10,HLG", start.getJSONObject("capabilities").getString("hdrCapabilities"));
        assertEquals("Media3_v1.3.1", start.getString("integrationVersion"));
        // Without the location permission, no location beacon is sent.
        simulateLocation(52.5);
        Beacons.mark(collector, "no permission");
        assertTrue(Beacons.all(collector, "event", "location").isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(adapter.getMissingPermissions(app).isEmpty());
        // A new session after the grant, so location updates start.
        Beacons.startSession(collector, new StandInPlayer("https://cdn.example/a.m3u8"));
        simulateLocation(48.1);
        assertEquals(48.1, Beacons.await(collector, "event", "location").getDouble("latitude"), 0.0);
    }

    private void simulateLocation(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(11.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void logTraceLogsEachBeaconWhileOn() throws Exception {
        StandInCollector collector = collector(18585, 0);
        // Tracing can be switched on statically and off through the instance.
        MMSmartStreamingFactory.enableLogTrace(true);
        MMSmartStreaming.getInstance().reportWifiSSID("traced");
        MMSmartStreamingFactory.getInstance().enableLogTrace(false);
        MMSmartStreaming.getInstance().reportWifiSSID("untraced");
        // Waiting for the second beacon means the first was sent too, so the log is complete for
        // both.
        Beacons.await(collector, "ssid", "untraced");
        String logged = ShadowLog.getLogsForTag("MMSmartStreaming").toString();
        // "untraced" contains "traced", so the second check is what shows tracing was off.
        assertTrue(logged.contains("traced") && !logged.contains("untraced"));
    }
}
