// Stands for the device's geocoding backend behind android.location.Geocoder (in place of Robolectric's shadow, which
// answers per instance, so a Geocoder the app makes finds nothing). setAddresses(...) sets what the device
// knows; getFromLocation answers with the known addresses nearest the asked point, at most maxResults.
package stubs.playservices;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {

    private static final List<Address> known = new ArrayList<>();

    public static void setAddresses(List<Address> addresses) {
        known.clear();
        known.addAll(addresses);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> sorted = new ArrayList<>(known);
        sorted.sort((a, b) -> Float.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
        return sorted.subList(0, Math.min(maxResults, sorted.size()));
    }

    private static float distance(Address address, double latitude, double longitude) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), result);
        return result[0];
    }
}
