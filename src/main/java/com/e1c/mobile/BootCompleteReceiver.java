/*
 * On each broadcast it receives, re-registers with Google Play location services every geofence
 * stored in the geofences.dat preferences. It checks that Play services are available, builds a
 * GoogleApiClient for LocationServices and connects. The onConnected callback deserializes each
 * stored entry, skips those that give null, and adds the rest in one request. Transitions of those
 * geofences go to LocationTools.GeofenceTransitionsIntentService. Nothing is registered when Play
 * services are unavailable or no geofence can be read.
 */
package com.e1c.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BootCompleteReceiver extends WakefulBroadcastReceiver {

    /**
     * Kept in a field because the connection callback passes it to addGeofences after connect
     * completes asynchronously.
     */
    public GoogleApiClient geofencingClient;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Re-register the stored geofences once Google Play services are connected
        this.context = context;
        int errorCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context);
        if(errorCode == ConnectionResult.SUCCESS) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder (context);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    List<Geofence> geofences = new ArrayList<>();
                    SharedPreferences settings = context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
                    Map<String, ?> entries = settings.getAll();
                    for(Map.Entry<String, ?> entry : entries.entrySet()) {
                        // A null result from deserializeGeofence means the entry could not be
                        // read, and it is skipped.
                        LocationTools.SimpleGeofence geofence = LocationTools.deserializeGeofence(settings.getString(entry.getKey(), null));
                        if(geofence != null) {
                            geofences.add(geofence.toGeofence());
                        }
                    }
                    // An empty list is not sent because the request builder rejects a request with
                    // no geofences.
                    if(geofences.size() > 0) {
                        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                        builder.addGeofences(geofences);
                        GeofencingRequest request = builder.build();

                        Intent serviceIntent = new Intent(BootCompleteReceiver.this.context, LocationTools.GeofenceTransitionsIntentService.class);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent
                        // for the service and updates its extras.
                        PendingIntent mGeofencePendingIntent = PendingIntent.getService(BootCompleteReceiver.this.context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        LocationServices.GeofencingApi.addGeofences(geofencingClient, request, mGeofencePendingIntent);
                    }
                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            });
            geofencingClient = builder.build();
            geofencingClient.connect();
        }
    }

    /**
     * Set at the start of onReceive so the connection callback can build the service intent from
     * it.
     */
    public Context context;

}
