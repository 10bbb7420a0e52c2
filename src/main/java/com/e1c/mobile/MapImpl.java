/*
 * Shows a full-screen Google map with titled markers for native code, and offers static geocoding
 * helpers. The static show method packs a native handle, titles and a flat coordinate array into
 * the Intent that starts this activity. onCreate unpacks them into positions and markers, then
 * requests the map once. When the map arrives, onMapReady stores it and updateMap adds the markers
 * and, when there are positions, chains camera listeners that fit every point into view and then
 * cap the zoom. Finishing the activity hands the handle back to native code before closing.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapImpl extends FragmentActivity
            implements OnMapReadyCallback
{

    /**
     * Opaque value that goes from show through the Intent and back out in NativeOnFinish; it stays
     * 0 when the Intent has no extras.
     */
    public long nativeHandle = 0;
    /**
     * Filled once in readIntentExtras and read by the camera listener to build the bounds to fit.
     */
    public final ArrayList<LatLng> positions = new ArrayList<LatLng>();
    public ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public GoogleMap map;
    /**
     * Set before getMapAsync, so a later initMap call from onResume does not request the map again
     * while the answer is pending.
     */
    public boolean mapRequested;

    @Keep
    public static Geocoder getGeoCoder()
    {
        return new Geocoder(App.sActivity);
    }

    @Keep
    public static boolean checkPlayServices()
    {
        Activity activity = App.sActivity;
        // Any result other than SUCCESS shows the Play services error dialog with request code 1
        // and returns false.
        int err = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (err != ConnectionResult.SUCCESS)
        {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(err, activity, 1);
            dialog.show();
            return false;
        }
        else
            return true;
    }

    @Keep
    public static Address getLocationByAddress(Geocoder geocoder, String address)
    {
        try
        {
            // Asks for at most one match and returns it, or null when nothing matches or the
            // lookup throws IOException.
            List<Address> list = geocoder.getFromLocationName(address, 1);
            if (list.size() > 0)
                return list.get(0);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Keep
    public static Address getAddressByLocation(Geocoder geocoder, double latitude, double longitude)
    {
        try
        {
            // Catches every Exception, so invalid latitude or longitude arguments also end in null
            // rather than propagating.
            List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
            if (list.size() > 0)
                return list.get(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Keep
    public static void show(long nativeHandle, String[] titles, double[] coords)
    {
        Activity activity = App.sActivity;
        Intent intent = new Intent(activity, MapImpl.class);
        Bundle bundle = new Bundle();
        // These keys must match the ones read in readIntentExtras.
        bundle.putLong("native", nativeHandle);
        bundle.putStringArray("titles", titles);
        // Flat latitude and longitude pairs, two values for each title in the same order.
        bundle.putDoubleArray("coords", coords);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public final native void NativeOnFinish(long nativeHandle);

    @Override
    public void onMapReady(GoogleMap map)
    {
        this.map = map;
        updateMap();
    }

    @Override
    public void finish()
    {
        // Runs before super.finish, so native code learns the map closed before the activity goes
        // away.
        NativeOnFinish(nativeHandle);
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requestWindowFeature is only accepted before
        // content is added.
        enterFullscreen();
        setContentView(R.layout.map_impl);
        readIntentExtras();
        initMap();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        initMap();
    }

    public void readIntentExtras()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
            nativeHandle = extras.getLong("native");
            String [] titles = extras.getStringArray("titles");
            double [] coords = extras.getDoubleArray("coords");
            if (coords != null && coords.length > 0) 
            {
                // Needs titles to be non-null and coords to hold at least twice as many values as
                // titles; for example, titles {A, B} with coords {55.7, 37.6, 59.9, 30.3} give A
                // at (55.7, 37.6) and B at (59.9, 30.3).
                for (int i = 0; i < titles.length; i++)
                {
                    LatLng latLng = new LatLng(coords[2 * i], coords[2 * i + 1]);
                    positions.add(latLng);
                    MarkerOptions options = new MarkerOptions();
                    options.position(latLng);
                    options.title(titles[i]);
                    markers.add(options);
                }
            }
        }        
    }

    public void enterFullscreen()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
    }

    public final void updateMap()
    {

        // With no positions the camera is left where the map starts and only markers are added.
        if (!positions.isEmpty())
        {

            // Once the camera settles, fit all positions into view, then cap the zoom at 17
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
                {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition)
                    {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (LatLng loc : positions)
                            builder.include(loc);

                        // The padding of 50 pixels keeps edge markers from touching the screen
                        // border.
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));

                        // Replacing the listener makes the fit happen only once; the camera change
                        // caused by the moveCamera above is handled by this second listener.
                        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
                            {
                                @Override
                                public void onCameraChange(CameraPosition position)
                                {
                                    // A single position gives zero-size bounds, so the fit zooms
                                    // in as far as the map allows; this step pulls it back to 17
                                    // around the same target, then removes the listener.
                                    if (position.zoom > 17.0f)
                                    {
                                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, 17.0f));
                                    }
                                    map.setOnCameraChangeListener(null);
                                }
                            });
                    }
                });
        }
        
        // Runs on every updateMap call, so markers are added each time onMapReady delivers a map.
        for (MarkerOptions options : markers)
            map.addMarker(options);
    }

    public final void initMap()
    {
        // This also runs from onResume, but the fragment is asked only once: each answer of the
        // fragment runs onMapReady, which adds the markers.
        if (map == null && !mapRequested)
        {
            mapRequested = true;
            SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // The answer comes later through onMapReady; until then map stays null.
            mapFragment.getMapAsync(this);
        }
    }
}
