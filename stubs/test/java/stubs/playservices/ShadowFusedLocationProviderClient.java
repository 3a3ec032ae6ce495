// Stands for the fused location provider of Google Play services (FusedLocationProviderClient).
// The device's location is what a test or a run gives to setLocation(Location): getLastLocation()
// answers it, and every callback of requestLocationUpdates gets it on its looper, once when it
// registers and again at each setLocation, until removeLocationUpdates.
package stubs.playservices;

import android.app.Application;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient extends ShadowGoogleApi {

    private static final Map<LocationCallback, Handler> callbacks = new LinkedHashMap<>();
    private static Location location;
    // The state belongs to one application, so a new test starts with no location and no callbacks.
    private static Application owner;

    private static void forThisApplication() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            location = null;
            callbacks.clear();
        }
    }

    /** Sets the device's location (null: none known) and hands it to the registered callbacks. */
    public static void setLocation(Location newLocation) {
        forThisApplication();
        location = newLocation;
        if (newLocation != null) {
            for (Map.Entry<LocationCallback, Handler> entry : new ArrayList<>(callbacks.entrySet())) {
                deliver(entry.getKey(), entry.getValue());
            }
        }
    }

    public static Location getLocation() {
        forThisApplication();
        return location;
    }

    @Implementation
    protected Task<Location> getLastLocation() {
        forThisApplication();
        return Tasks.forResult(location);
    }

    /** A null looper means the calling thread's looper. */
    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        forThisApplication();
        Handler handler = new Handler(looper != null ? looper : Looper.myLooper());
        callbacks.put(callback, handler);
        if (location != null) {
            deliver(callback, handler);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        forThisApplication();
        callbacks.remove(callback);
        return Tasks.forResult(null);
    }

    private static void deliver(LocationCallback callback, Handler handler) {
        Location fix = location;
        handler.post(() -> {
            // Nothing arrives after removeLocationUpdates.
            if (callbacks.get(callback) == handler) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
            }
        });
    }
}
