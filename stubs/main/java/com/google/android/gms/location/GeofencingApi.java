// Stand-in for Google Play services' GeofencingApi: keeps the registered geofences (by id, with the PendingIntent that
// a crossing is sent to) and answers success; more than 100 geofences are refused with GEOFENCE_TOO_MANY_GEOFENCES.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    private static final int MAX_GEOFENCES = 100;

    /** Registered geofences by request id; a test fires a crossing by sending the PendingIntent (see GeofencingEvent). */
    public final Map<String, PendingIntent> geofences = new LinkedHashMap<>();

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        int added = 0;
        for (Geofence g : request.getGeofences())
            if (!geofences.containsKey(g.getRequestId()))
                added++;
        if (geofences.size() + added > MAX_GEOFENCES)
            return new PendingResult<>(new Status(GEOFENCE_TOO_MANY_GEOFENCES));
        for (Geofence g : request.getGeofences())
            geofences.put(g.getRequestId(), pendingIntent);
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        for (String id : geofenceRequestIds)
            geofences.remove(id);
        return new PendingResult<>(new Status(0));
    }
}
