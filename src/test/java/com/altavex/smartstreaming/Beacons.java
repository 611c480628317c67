package com.altavex.smartstreaming;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altavex.qubit.ep.ContentMetadata;
import com.altavex.smartstreaming.exoplayer.MMSmartStreamingExo3;
import com.altavex.smartstreaming.exoplayer.MMSmartStreamingFactory;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInCollector;
import standin.StandInPlayer;

/** Test support: the app's session start, and waits for the beacons that reach the stand-in collector. */
public final class Beacons {
    /**
     * Static, so the count carries across tests in one run and every marker stays distinct.
     */
    private static int marks = 0;

    private Beacons() {
    }

    /** Registers through the factory, hands over the context and starts a session for the player, as an app does. */
    public static MMSmartStreamingExo3 startSession(StandInCollector collector, StandInPlayer player) throws Exception {
        MMSmartStreamingFactory.registerMMSmartStreaming("licence-1", "customer-1", "app-1", "2.0", "plugin", "1.1");
        // The adapter type names ExoPlayer 2 in its session calls: a Media3 app uses the adapter as MMSmartStreamingExo3.
        MMSmartStreamingExo3 adapter = (MMSmartStreamingExo3) MMSmartStreamingFactory.getInstance();
        adapter.setContext(RuntimeEnvironment.getApplication());
        ContentMetadata content = new ContentMetadata();
        content.assetId = "asset-1";
        content.assetName = "Asset One";
        adapter.initializeSession(player, content, true);
        mark(collector, "session started");
        return adapter;
    }

    /** Sends a marker beacon and waits for it: every beacon sent before it has arrived, and the main looper has run what it was handed. */
    public static JSONObject mark(StandInCollector collector, String marker) throws Exception {
        // The count makes the marker unique, so the await below cannot match a marker left by an
        // earlier call.
        String unique = marker + " " + (++marks);
        MMSmartStreaming.getInstance().reportCustomMetadata("marker", unique);
        return await(collector, "event", "customMetadata", "value", unique);
    }

    /** The events received so far, in order, each state-reporting one with its state: "playerState:PLAYING adState:AD_STARTED ...". */
    public static String sequence(StandInCollector collector) throws Exception {
        StringBuilder sequence = new StringBuilder();
        for (String beacon : collector.beacons) {
            JSONObject json = new JSONObject(beacon);
            // Player events carry "state" and ad events "adState"; "state" wins, and a beacon with
            // neither gets no suffix.
            String state = json.optString("state", json.optString("adState", null));
            sequence.append(json.getString("event")).append(state == null ? "" : ":" + state).append(' ');
        }
        return sequence.toString();
    }

    /** The first beacon whose top-level values match, waiting up to five seconds for it. */
    public static JSONObject await(StandInCollector collector, String... keysAndValues) throws Exception {
        // The search runs at least once, and once more after the deadline has passed, before the
        // error is thrown.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            run(20);
            List<JSONObject> found = all(collector, keysAndValues);
            if (!found.isEmpty()) {
                // One more idle, so work the looper was handed along with the matching beacon has
                // run before the caller goes on.
                run(0);
                return found.get(0);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No beacon with " + String.join(",", keysAndValues) + " among " + collector.beacons);
            }
        }
    }

    public static List<JSONObject> all(StandInCollector collector, String... keysAndValues) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String beacon : collector.beacons) {
            JSONObject json = new JSONObject(beacon);
            boolean matches = true;
            // Arguments are read in key, value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException. With none, every beacon matches. optString turns
            // numbers and booleans into text, so "4" matches 4.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                matches &= keysAndValues[i + 1].equals(json.optString(keysAndValues[i], null));
            }
            if (matches) {
                found.add(json);
            }
        }
        return found;
    }

    /** Lets real time pass for the ms given while the main looper runs what it is handed. */
    public static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeps at most 10 ms and never a negative time, so the looper is idled at least
            // every 10 ms; run(0) idles and returns.
            Thread.sleep(Math.min(10, Math.max(0, end - System.currentTimeMillis())));
        } while (System.currentTimeMillis() < end);
        // Runs what was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
