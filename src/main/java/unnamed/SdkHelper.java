package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.altavex.smartstreaming.MMSmartStreaming;

import java.util.ArrayList;

/**
 * Keeps the application context, asks for location updates at the collector's interval, and tells which of
 * the permissions that the SDK's own work needs are missing.
 */
public class SdkHelper {
    private static final SdkHelper instance = new SdkHelper();
    private static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION};

    private Context applicationContext;
    private LocationManager locationManager;
    private final LocationListener locationListener = location ->
            MMSmartStreaming.getInstance().reportLocation(location.getLatitude(), location.getLongitude());

    public static SdkHelper getInstance() {
        return instance;
    }

    public void setupContext(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Replaces any earlier request; asks for none without location permission or with an interval of 0. */
    public void setLocationUpdateInterval(Context context, Integer seconds) {
        if (context == null) {
            context = applicationContext;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        if (seconds == null || seconds <= 0
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, seconds * 1000L, 0f, locationListener, Looper.getMainLooper());
    }

    public static ArrayList<String> checkPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
