// Stand-in for the device's geocoding service: Robolectric's own Geocoder shadow leaves the blocking
// getFromLocationName(String, int) to a location service that never answers on SDK 33+, so this one
// answers both blocking lookups from the places the device knows (a test adds them to `places`).
package engine;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    /** The places the device's geocoder knows. */
    public static final List<Address> places = new ArrayList<>();

    /** The places with an address line that contains the name (case ignored), in the order they were added. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        String name = locationName.toLowerCase(Locale.ROOT);
        for (Address place : places) {
            for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) {
                if (place.getAddressLine(i).toLowerCase(Locale.ROOT).contains(name)) {
                    found.add(place);
                    break;
                }
            }
        }
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    /** The places nearest to the point first. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>(places);
        found.sort(Comparator.comparingDouble(place -> {
            float[] meters = new float[1];
            Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), meters);
            return meters[0];
        }));
        return found.subList(0, Math.min(maxResults, found.size()));
    }
}
