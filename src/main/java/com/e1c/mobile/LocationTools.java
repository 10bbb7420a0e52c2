/*
 * Bridges native code to Android location services: it keeps one native handle, reports position
 * updates and provider on/off changes through LocationManager listeners, and manages geofences
 * through Google Play services. connectGoogleApiClient must run first; its onConnected callback
 * loads saved regions from the "geofences.dat" preferences into monitoredRegions. Every region
 * operation then checks that list is non-null. Adds and removals stage their target in
 * pendingRegion or pendingRemovals, and the asynchronous result callbacks apply it to both the
 * list and the store. Geofence transitions come back through GeofenceTransitionsIntentService into
 * handleGeofenceEvent, which re-reads regions from the same preferences and notifies native code
 * and the user.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Utilities for the Location lib object
 *
 */
public class LocationTools {
    /**
     * Static, so the static handleGeofenceEvent can reach it from the service; every new
     * LocationTools overwrites it for all users.
     */
    public static long nativeHandle;
    /**
     * Non-null only between a successful connection and disconnectGoogleApiClient, and region
     * methods use that as their "ready" test.
     */
    public List<SimpleGeofence> monitoredRegions;
    public GoogleApiClient apiClient;
    public SharedPreferences regionStore;
    /**
     * The region from the last addMonitoredRegion call; the add callback reads this field when the
     * result arrives, not the value at call time.
     */
    public SimpleGeofence pendingRegion;
    /**
     * Regions chosen by the last clear or remove call; removeGeofences' callback drops exactly
     * these from the list and the store on success.
     */
    public List<SimpleGeofence> pendingRemovals;
    public LocationManager locationManager;
    public ProviderStatusListener providerStatusListener;

    /**
     * operation is 0 for connecting the Play services client and 1 for adding or removing regions.
     */
    public static native void NativeOnOperationFinished(long native_handle, boolean status, int operation);
    public static native void NativeOnGeofenceBorderCrossed(long native_handle, SimpleGeofence value, int enterExitFlag,  String base);
    public static native void NativeOnLocationChanged(long native_handle, long listener_handle, Location location);
    public static native void NativeOnProviderStatusChanged(long native_handle, String provider, boolean enabled);

    @Keep
    public LocationTools(long native_handle) {
        nativeHandle = native_handle;
        locationManager = (LocationManager) App.sActivity.getSystemService(Context.LOCATION_SERVICE);
    }

    //region SimpleGeofence
    public static class SimpleGeofence implements Serializable {

        // Instance variables
        public String geofenceId;
        public double latitude;
        public double longitude;
        public String geofenceData;
        public String geofencePresentation;
        public String base;
        public float radius;

        public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius, String geofenceData, String geofencePresentation, String base) {
            this.geofenceId = geofenceId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.geofenceData = geofenceData;
            this.geofencePresentation = geofencePresentation;
            this.base = base;
        }

        /**
         * The request id is geofenceId, which is also the preferences key, so transitions can be
         * mapped back to the stored region; the fence never expires and fires on both entry and
         * exit.
         */
        public Geofence toGeofence() {
            Geofence.Builder builder = new Geofence.Builder();
            builder.setRequestId(geofenceId);
            builder.setCircularRegion(this.latitude, this.longitude, this.radius);
            builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            return builder.build();
        }

        public String getBase() {
            return base;
        }

        @Keep
        public double getLatitude() {
            return latitude;
        }

        @Keep
        public double getLongitude() {
            return longitude;
        }

        @Keep
        public float getRadius() {
            return radius;
        }

        @Keep
        public String getGeofenceID() {
            return geofenceId;
        }

        @Keep
        public String getGeofenceData() {
            return geofenceData;
        }

        @Keep
        public String getGeofencePresentation() {
            return geofencePresentation;
        }

    }
    //endregion

    //region LocationChangeHandler
    public class LocationChangeHandler implements LocationListener {

        /**
         * Shadows the outer static handle: the outer one is sent as the first argument and this
         * handler's own handle as the second.
         */
        public long nativeHandle;
        public float minDistance;
        public long minTimeMs;
        public Location lastLocation;
        public boolean active;

        @Keep
        public LocationChangeHandler(long native_handle) {
            nativeHandle = native_handle;
        }

        /**
         * Clearing active makes any callback that still arrives after stopProvider a no-op.
         */
        public void reset() {
            lastLocation = null;
            active = false;
        }

        /**
         * lastLocation is seeded with the provider's last known fix, so the first real update is
         * measured against it; a null seed lets the first update through.
         */
        public void configure(float minDistance, long minTimeMs, Location lastLocation) {
            this.minDistance = minDistance;
            this.minTimeMs = minTimeMs;
            this.lastLocation = lastLocation;
            active = true;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!active) return;
            // Both thresholds must be met: with minTimeMs 5000 and minDistance 10, a fix 6 s later
            // but 3 m away is dropped, and so is one 20 m away after 2 s.
            if (lastLocation == null || (((location.getTime() - lastLocation.getTime()) >= minTimeMs) && (location.distanceTo(lastLocation) >= minDistance))) {
                lastLocation = location;
                // Sends the outer static handle first and this handler's own handle second so
                // native code can tell listeners apart.
                LocationTools.NativeOnLocationChanged(LocationTools.getNativeHandle(), nativeHandle, location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    }
    //endregion

    //region ProviderStatusListener
    public class ProviderStatusListener implements LocationListener {

        /**
         * Captured once at construction and includes disabled providers, so providers that appear
         * later are not watched.
         */
        public List<String> providers = locationManager.getProviders(false);

        public void startListening() {
            for (int i = 0; i < providers.size(); i++) {
                // Asks for updates at most once per 3600000 ms and 1000 m, keeping the
                // registration cheap while still getting enable and disable callbacks.
                locationManager.requestLocationUpdates(providers.get(i), 3600000, 1000, this);
            }
        }

        /**
         * removeUpdates(this) unregisters this listener from every provider at once.
         */
        public void stopListening() {
            locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {
            LocationTools.NativeOnProviderStatusChanged(nativeHandle, provider, true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            LocationTools.NativeOnProviderStatusChanged(nativeHandle, provider, false);
        }
    }
    //endregion

    public static long getNativeHandle() { return nativeHandle; }
    /**
     * These static helpers let the anonymous callbacks reach the instance through
     * LocationTools.this; setters return the stored value so a caller can assign it in the same
     * statement.
     */
    public static SharedPreferences setRegionStore(LocationTools instance, SharedPreferences _regionStore) { instance.regionStore = _regionStore; return instance.regionStore; }
    public static SimpleGeofence setPendingRegion(LocationTools instance, SimpleGeofence _pendingRegion) { instance.pendingRegion = _pendingRegion; return instance.pendingRegion; }
    public static List<SimpleGeofence> setRegionList(LocationTools instance, List<SimpleGeofence> _monitoredRegions) { instance.monitoredRegions = _monitoredRegions; return instance.monitoredRegions; }
    public static List<SimpleGeofence> getRegionList(LocationTools instance) { return instance.monitoredRegions; }
    public static SharedPreferences getRegionStore(LocationTools instance) { return instance.regionStore; }
    public static String serializeGeofence(LocationTools instance, SimpleGeofence geofence) { return instance.serialize(geofence); }
    public static SimpleGeofence getPendingRegion(LocationTools instance) { return instance.pendingRegion; }
    public static List<SimpleGeofence> getPendingRemovals(LocationTools instance) { return instance.pendingRemovals; }
    public static LocationManager getLocationManager(LocationTools instance) { return instance.locationManager; }

    /**
     * Target of the PendingIntent built in addMonitoredRegion; runs on a worker thread and
     * delegates to handleGeofenceEvent.
     */
    public static class GeofenceTransitionsIntentService extends IntentService {

        public GeofenceTransitionsIntentService() { super("GeofenceTransitionsIntentService"); }

        @Override
        public void onHandleIntent(Intent intent) {
            handleGeofenceEvent(this, intent);
        }

    }

    /**
     * Inverse of serialize: Base64 text to bytes to a Java object. Returns null when the stream is
     * corrupt or the class is missing.
     */
    public static SimpleGeofence deserializeGeofence(String _serialized) {

       SimpleGeofence deserialized = null;
       try {
                    byte bytes[] = Base64.decode(_serialized, Base64.DEFAULT);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                    ObjectInputStream objectStream = new ObjectInputStream(byteStream);
                    deserialized = (SimpleGeofence) objectStream.readObject();
                    objectStream.close();
        } catch (StreamCorruptedException e) {
                    e.printStackTrace();
        } catch (IOException e) {
                    e.printStackTrace();
        } catch (ClassNotFoundException e) {
                    e.printStackTrace();
        }
        return deserialized;
    }

    @Keep
    public static SimpleGeofence getMonitoredRegion(Context context, String inIdentifier) {
        SharedPreferences lookupStore = context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
        return lookupStore.contains(inIdentifier) ? deserializeGeofence(lookupStore.getString(inIdentifier, null)) : null;
    }

    /**
     * Resolves each triggering geofence to its stored region and reports the crossing. While an
     * activity exists, it calls native code and posts a system notification only when the app is
     * in the background. Otherwise it builds the message from Android resources and posts a
     * notification whose launch intent carries the event details as extras.
     */
    public static void handleGeofenceEvent(Context context, Intent a_intent) {
                    GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(a_intent);
                        String appLabel = Utils.getAppLabel(context);
                        if (geofencingEvent == null) return;
                        if (!geofencingEvent.hasError()) {
                            int transitionType = geofencingEvent.getGeofenceTransition();
                            // DWELL is accepted here even though toGeofence registers only ENTER
                            // and EXIT.
                            if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER || transitionType == Geofence.GEOFENCE_TRANSITION_DWELL || transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                                List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
                                for (Geofence geofenceItem : geofences) {
                                    String geofenceId = geofenceItem.getRequestId();
                                    // Flag 0 means entering (ENTER or DWELL) and 1 means leaving;
                                    // it selects both the message text and the value sent to
                                    // native code.
                                    int enterExitFlag =  transitionType == Geofence.GEOFENCE_TRANSITION_ENTER || transitionType == Geofence.GEOFENCE_TRANSITION_DWELL ? 0 : 1;
                                    SimpleGeofence monitoredRegion = LocationTools.getMonitoredRegion(context, geofenceId);
                                    // Ids with no stored entry, for example a region already
                                    // removed, are skipped silently.
                                    if (monitoredRegion == null) continue;
                                    String geofencePresentation = monitoredRegion.getGeofencePresentation();
                                    String base = monitoredRegion.getBase();
                                    if (App.sActivity != null) {
                                        String message = Utils.NativeLoadStringWithParam(enterExitFlag == 0 ? "IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION": "IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION", geofencePresentation);
                                        LocationTools.NativeOnGeofenceBorderCrossed(nativeHandle, monitoredRegion, enterExitFlag, base);
                                        PushNotificationService.NativeProcessNotification(base, message, appLabel, geofenceId, true, false);
                                        if (!App.sActivity.inForeground) {
                                            // A random id serves as both the notification id and
                                            // the PendingIntent request code, so separate
                                            // notifications do not replace each other's intents.
                                            int notificationId = PushNotificationService.randomId();
                                            Intent intent = new Intent(context, App.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            PendingIntent pendingIntent  = PendingIntent.getActivity(context, notificationId, intent, 0);
                                            PushNotificationService.postNotification(context, message, appLabel, "default", 0, pendingIntent, null, notificationId);
                                        }
                                    } else {
                                        String message = enterExitFlag == 0 ? context.getResources().getString(R.string.IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION) : context.getResources().getString(R.string.IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION);
                                        message += " "+ geofencePresentation;
                                        int notificationId = PushNotificationService.randomId();
                                        Intent intent = new Intent(context, App.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        // The extras text, base, data, local and runid give the
                                        // launched activity the same details native code gets on
                                        // the foreground path.
                                        intent.putExtra("text", message);
                                        intent.putExtra("base", base);
                                        intent.putExtra("data", geofenceId);
                                        intent.putExtra("local", true);
                                        intent.putExtra("runid", notificationId);
                                        PendingIntent pendingIntent  = PendingIntent.getActivity(context, notificationId, intent, 0);
                                        PushNotificationService.postNotification(context, message, appLabel, "default", 0, pendingIntent, null, notificationId);
                                    }
                                }

                            }
                        }

    }

    @Keep
    public boolean checkRegionsAddingPossibility(int inCount) {
        // 100 is the region limit checked here; with 95 regions loaded, adding 5 is allowed and 6
        // is not. Returns false before connection.
        return (monitoredRegions != null && inCount <= 100 - getRegionList(this).size());
    }

    @Keep
    public Location getLastLocation(String inLocationProvider) {
        return locationManager.getLastKnownLocation(inLocationProvider);
    }

    @Keep
    public void startProviderStatusListener(){
        // Created lazily, so repeated starts reuse one listener and its provider list.
        if (providerStatusListener == null) providerStatusListener = new ProviderStatusListener();
        providerStatusListener.startListening();
    }

    @Keep
    public void stopProviderStatusListener(){
        providerStatusListener.stopListening();
    }

    @SuppressLint("getLastKnownLocation")
    @Keep
    public LocationChangeHandler startProvider(long native_handle, String inLocationProvider, double distance, double interval) {
        LocationChangeHandler listener = new LocationChangeHandler(native_handle);
        // interval is in seconds; it is converted to milliseconds for the handler's own time
        // filter.
        listener.configure((float)distance, (long)(interval * 1000), locationManager.getLastKnownLocation(inLocationProvider));
        long milliseconds = 1000;
        // The system request period is never below 1000 ms: interval 0.5 gives a 500 ms filter but
        // a 1000 ms request period.
        if ((interval * 1000) > milliseconds) milliseconds = (long)(interval * 1000);

        // Minimum distance is 0 here because distance filtering is done in
        // LocationChangeHandler.onLocationChanged.
        locationManager.requestLocationUpdates(inLocationProvider, milliseconds, 0, listener);
        return listener;
    }

    @Keep
    public void stopProvider(LocationChangeHandler listener) {
        // A null listener is ignored; otherwise unregisters it and resets it so late callbacks are
        // dropped.
        if (listener != null) {
            locationManager.removeUpdates(listener);
            listener.reset();
        }
    }

    @Keep
    public Object[] getProviders(boolean onlyEnabled) {
        List<String> location_providers = locationManager.getProviders(onlyEnabled);
        LocationProvider[] providers = new LocationProvider[location_providers.size()];

        for (int i = 0; i < location_providers.size(); i++) {
            LocationProvider provider = locationManager.getProvider(location_providers.get(i));
            providers[i] = provider;
        }
        return providers;
    }

    @Keep
    public String getMostPowerSavingProvider(boolean enabled) {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, enabled);
    }

    @Keep
    public String getMostAcurateProvider(boolean enabled) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        return locationManager.getBestProvider(criteria, enabled);
    }

    @Keep
    public boolean getProviderEnabled(String inLocationProvider) {
        return locationManager.isProviderEnabled(inLocationProvider);
    }

    @Keep
    public boolean getEnabled() {
        // True when either GPS or network location is on; other providers are not considered.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Keep
    public void addMonitoredRegion(
            String withId,
            double withLatitude,
            double withLongitude,
            double withRadius,
            String withData,
            String withPresentation,
            String userIdentifier) {
                // The request is built from pendingRegion, so it has to be assigned before
                // buildGeofencingRequest is called.
                if (monitoredRegions != null) {
                    pendingRegion = new SimpleGeofence(
                            withId, withLatitude, withLongitude, (float)withRadius, withData, withPresentation, userIdentifier);

                    Intent intent = new Intent(App.sActivity, GeofenceTransitionsIntentService.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes every add reuse one
                    // PendingIntent to the service; the service finds each region by request id,
                    // not by intent.
                    PendingIntent pendingIntent = PendingIntent.getService(App.sActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    LocationServices.GeofencingApi.addGeofences(apiClient, buildGeofencingRequest(),
                    pendingIntent).setResultCallback(new ResultCallback<Status>() {
                        @Override
                            public void onResult(Status status) {
                             if (status.isSuccess()) {
                                // On success the region joins the in-memory list and is persisted
                                // under its id, so a reconnect in onConnected restores it.
                                getRegionList(LocationTools.this).add(getPendingRegion(LocationTools.this));
                                SharedPreferences.Editor editor = getRegionStore(LocationTools.this).edit();
                                editor.putString(getPendingRegion(LocationTools.this).getGeofenceID(),
                                 serializeGeofence(LocationTools.this, getPendingRegion(LocationTools.this)));
                                editor.commit();
                              } else {
                                 // On failure pendingRegion is cleared and nothing is stored.
                                 pendingRegion = setPendingRegion(LocationTools.this, null);
                              }
                               NativeOnOperationFinished( nativeHandle, status.isSuccess(), 1);
                            }
                    });
                 } else {
                      // Not connected: report failure for operation 1 at once.
                      NativeOnOperationFinished(nativeHandle, false, 1);
                  }
    }

    @Keep
    public void clearMonitoredRegions(String inOnlyWithUserIdentifier) {
               if (monitoredRegions != null) {
                  pendingRemovals = new ArrayList<SimpleGeofence>();
                  List<String> geofenceIds = new ArrayList<String>();
                  for (SimpleGeofence region : monitoredRegions) {
                      // Matches regions by base, the user identifier given when they were added;
                      // contentEquals compares exact characters.
                      if (region.getBase().contentEquals(inOnlyWithUserIdentifier)) {
                            geofenceIds.add(region.getGeofenceID());
                            pendingRemovals.add(region);
                       }
                  }
                  // When nothing matches, the list is empty and removeGeofences reports failure.
                  LocationTools.this.removeGeofences(geofenceIds);
             } else {
                 NativeOnOperationFinished(nativeHandle, false, 1);
             }
    }

    @Keep
    public void removeMonitoredRegion(String[] inIds) {
         if (monitoredRegions != null) {
            pendingRemovals = new ArrayList<SimpleGeofence>();
            List<String> geofenceIds = new ArrayList<String>();
            for (String regionIdtoRemove : inIds) {
                for (SimpleGeofence region : monitoredRegions) {
                    // Duplicate ids in inIds add the same region twice to both lists.
                    if (regionIdtoRemove.contentEquals(region.getGeofenceID())) {
                        geofenceIds.add(regionIdtoRemove);
                        pendingRemovals.add(region);
                    }
                }
            }
            LocationTools.this.removeGeofences(geofenceIds);
        } else {
            NativeOnOperationFinished(nativeHandle, false, 1);
        }
    }

    @Keep
    public SimpleGeofence[] getMonitoredRegions(String inOnlyWithUserIdentifier) {

        List<SimpleGeofence> regions = new ArrayList<SimpleGeofence>();
        SimpleGeofence[] regionsArray = null;
        if (monitoredRegions != null) {
            for (SimpleGeofence region : monitoredRegions) {
                if (region.getBase().contentEquals(inOnlyWithUserIdentifier))
                    regions.add(region);
            }
            Collections.sort(regions, new Comparator<SimpleGeofence>() {
                @Override
                public int compare(SimpleGeofence left, SimpleGeofence right) {
                    // Sorted case-insensitively by presentation text.
                    return left.getGeofencePresentation().compareToIgnoreCase(right.getGeofencePresentation());
                }
            });

            regionsArray = new SimpleGeofence[regions.size()];
            regions.toArray(regionsArray);
        }
        return regionsArray;
    }

    @Keep
    public void connectGoogleApiClient() {
        // Without available Play services, failure for operation 0 is reported and no client is
        // built.
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.sActivity);
        if (errorCode == ConnectionResult.SUCCESS) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(App.sActivity);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    // The list and store are rebuilt on every connection, so a reconnect discards
                    // staged in-memory state and reloads from disk.
                    setRegionList(LocationTools.this, new ArrayList<SimpleGeofence>());
                    setRegionStore(LocationTools.this, App.sActivity.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE));
                    Map<String, ?> allEntries = getRegionStore(LocationTools.this).getAll();
                    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                        // Entries that fail to deserialize are left out of the list but stay in
                        // the store.
                        SimpleGeofence enlistedRegion = deserializeGeofence(getRegionStore(LocationTools.this).getString(entry.getKey(), null));
                        if (enlistedRegion != null) {
                            getRegionList(LocationTools.this).add(enlistedRegion);
                        }
                    }
                    NativeOnOperationFinished(nativeHandle, true, 0);
                }

                @Override
                public void onConnectionSuspended(int cause) {}
            });
            builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    NativeOnOperationFinished(nativeHandle, false, 0);
                }
            });
            apiClient = builder.build();
            apiClient.connect();
        } else {
            NativeOnOperationFinished(nativeHandle, false, 0);
        }
    }

    @Keep
    public void disconnectGoogleApiClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        // Clearing the list makes later region calls report failure until the next successful
        // connection.
        monitoredRegions = null;
    }

    public final void removeGeofences(List<String> regionIdentifiers) {

        // An empty id list reports failure for operation 1 without calling Play services.
        if (regionIdentifiers.size() > 0) {
            LocationServices.GeofencingApi.removeGeofences(apiClient, regionIdentifiers).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()){
                        SharedPreferences.Editor editor = getRegionStore(LocationTools.this).edit();
                        // Uses the regions staged by the caller, not the ids, to update the list
                        // and the store together.
                        for (SimpleGeofence geofence : getPendingRemovals(LocationTools.this)){
                            int fence_index = getRegionList(LocationTools.this).indexOf(geofence);
                            editor.remove(geofence.getGeofenceID());
                            getRegionList(LocationTools.this).remove(fence_index);
                        }
                        editor.commit();
                    }
                    // The result is always reported; on failure the list and store stay unchanged.
                    NativeOnOperationFinished(nativeHandle, status.isSuccess(), 1);
                }
            });

        } else {
            NativeOnOperationFinished(nativeHandle, false, 1);
        }
    }

    /**
     * Builds a request holding only pendingRegion.
     */
    public final GeofencingRequest buildGeofencingRequest() {
        List<Geofence> geofences = new ArrayList<Geofence>();
        geofences.add(pendingRegion.toGeofence());
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Java-serializes the object and Base64-encodes the bytes with default flags, which
     * deserializeGeofence reverses. Returns null if writing fails.
     */
    public final String serialize(SimpleGeofence object) {
        String serialized = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
                oos = new ObjectOutputStream(byteStream);
                oos.writeObject(object);
                oos.close();
                byte bytes[] = byteStream.toByteArray();
                serialized = new String(Base64.encode(bytes, Base64.DEFAULT));
            } catch (IOException e) {
                e.printStackTrace();
           }

        return serialized;
    }
}
