// Stands for the geofence monitor of Google Play services (GeofencingClient). It records the
// geofences the app adds with the PendingIntent they report to; getGeofences() lists them, and
// deliverTransition(...) plays the monitor's part: it sends each PendingIntent concerned an Intent
// that GeofencingEvent.fromIntent reads (transition, triggering geofences, triggering location).
package stubs.playservices;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GeofencingClient.class, isInAndroidSdk = false)
public class ShadowGeofencingClient extends ShadowGoogleApi {

    private static final Map<PendingIntent, List<Geofence>> registered = new LinkedHashMap<>();
    // The state belongs to one application, so a new test starts with no geofences.
    private static Application owner;

    private static void forThisApplication() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            registered.clear();
        }
    }

    /** A geofence with a request id already registered replaces it. */
    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        forThisApplication();
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : request.getGeofences()) {
            ids.add(geofence.getRequestId());
        }
        removeIds(ids);
        registered.computeIfAbsent(pendingIntent, key -> new ArrayList<>()).addAll(request.getGeofences());
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeGeofences(PendingIntent pendingIntent) {
        forThisApplication();
        registered.remove(pendingIntent);
        return Tasks.forResult(null);
    }

    private static void removeIds(Collection<String> requestIds) {
        for (List<Geofence> geofences : registered.values()) {
            geofences.removeIf(geofence -> requestIds.contains(geofence.getRequestId()));
        }
        registered.values().removeIf(List::isEmpty);
    }

    /** The geofences registered now, in the order they were added. */
    public static List<Geofence> getGeofences() {
        forThisApplication();
        List<Geofence> all = new ArrayList<>();
        for (List<Geofence> geofences : registered.values()) {
            all.addAll(geofences);
        }
        return all;
    }

    /**
     * Reports a transition (Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL) of the registered
     * geofences with these request ids at this location: one Intent to each PendingIntent concerned.
     * Returns how many geofences were reported; ids not registered are skipped.
     */
    public static int deliverTransition(int transition, Location location, String... requestIds) {
        forThisApplication();
        List<String> ids = Arrays.asList(requestIds);
        int reported = 0;
        for (Map.Entry<PendingIntent, List<Geofence>> entry : new ArrayList<>(registered.entrySet())) {
            ArrayList<byte[]> triggering = new ArrayList<>();
            for (Geofence geofence : entry.getValue()) {
                if (ids.contains(geofence.getRequestId())) {
                    triggering.add(marshall((Parcelable) geofence));
                }
            }
            if (triggering.isEmpty()) {
                continue;
            }
            Intent event = new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", triggering)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location);
            try {
                entry.getKey().send(owner, 0, event);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            reported += triggering.size();
        }
        return reported;
    }

    private static byte[] marshall(Parcelable geofence) {
        Parcel parcel = Parcel.obtain();
        try {
            geofence.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
