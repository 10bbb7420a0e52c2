/*
 * Robolectric tests of the map bridge. Geocoding lookups run against the places each test adds to
 * ShadowGeocoder.places, which setUp empties along with the Engine state. The map screen that
 * MapImpl.show starts is checked for one marker per point and a camera that frames the points.
 * Finishing the screen must report its end to the engine with the handle it was shown with.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import engine.Engine;
import engine.ShadowGeocoder;
import engine.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    App app;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        ShadowGeocoder.places.clear();
        app = Start.launch(null);
    }

    /**
     * Builds a one-line Address with a position, the form the geocoder's place list holds.
     */
    static Address place(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    @Test
    public void theGeocoderFindsPlacesByAddressAndByLocation() {
        ShadowGeocoder.places.add(place("Red Square, Moscow", 55.7539, 37.6208));
        ShadowGeocoder.places.add(place("Palace Square, Saint Petersburg", 59.9390, 30.3158));
        Geocoder geocoder = MapImpl.getGeoCoder();

        // A lowercase fragment of the line finds the Saint Petersburg entry, and text matching no
        // place yields null.
        assertEquals(59.9390, MapImpl.getLocationByAddress(geocoder, "palace square").getLatitude(), 0);
        assertNull(MapImpl.getLocationByAddress(geocoder, "Nowhere"));
        // Reverse lookup from a point near, not equal to, the stored one still returns the Red
        // Square entry.
        assertEquals("Red Square, Moscow", MapImpl.getAddressByLocation(geocoder, 55.75, 37.62).getAddressLine(0));
    }

    /** Opens the map screen as MapImpl.show asks and lets the map settle. */
    MapImpl show(long handle, String[] titles, double[] coords) {
        // show relies on Play Services being reported available.
        assertTrue(MapImpl.checkPlayServices());
        MapImpl.show(handle, titles, coords);
        // show only starts the activity. Building it from that intent runs its lifecycle, and the
        // looper is idled four times so tasks posted during setup, and those they post in turn,
        // run before the map is read.
        Intent started = shadowOf(app).getNextStartedActivity();
        MapImpl map = Robolectric.buildActivity(MapImpl.class, started).setup().get();
        for (int i = 0; i < 4; i++)
            ShadowLooper.idleMainLooper();
        return map;
    }

    @Test
    public void theMapShowsAMarkerPerPointFitsTheCameraAndReportsItsEnd() {
        // coords holds latitude, longitude pairs, so four numbers make two points.
        MapImpl screen = show(42, new String[]{"Office", "Store"}, new double[]{55.75, 37.60, 55.77, 37.66});

        List<String> markers = new ArrayList<>();
        for (Marker marker : screen.map.getMarkers())
            markers.add(marker.getTitle() + " " + marker.getPosition());
        assertEquals("[Office lat/lng: (55.75,37.6), Store lat/lng: (55.77,37.66)]", markers.toString());
        CameraPosition camera = screen.map.getCameraPosition();
        // The camera centres on the middle of the points: (55.75 + 55.77) / 2 = 55.76 and (37.60 +
        // 37.66) / 2 = 37.63.
        assertEquals(55.76, camera.target.latitude, 1e-9);
        assertEquals(37.63, camera.target.longitude, 1e-9);
        // Only a range is checked for the zoom with two points.
        assertTrue("zoom " + camera.zoom, camera.zoom > 10 && camera.zoom < 17);

        screen.finish();
        // Finishing the screen reports its end to the engine with the handle that was passed to
        // show.
        assertEquals("MapImpl.NativeOnFinish(42)", Engine.journal.get(Engine.journal.size() - 1));

        // One point alone is not zoomed in past 17.
        camera = show(43, new String[]{"Office"}, new double[]{55.75, 37.60}).map.getCameraPosition();
        assertEquals("lat/lng: (55.75,37.6) 17.0", camera.target + " " + camera.zoom);
    }
}
