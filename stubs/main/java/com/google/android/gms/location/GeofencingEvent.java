// Stand-in for Google Play services' GeofencingEvent: reads a geofence crossing from the intent sent to the
// PendingIntent given to addGeofences. A crossing intent carries these extras (a test builds one the same way):
//   EXTRA_TRANSITION   int, Geofence.GEOFENCE_TRANSITION_ENTER / _EXIT / _DWELL
//   EXTRA_GEOFENCE_IDS String[], the request ids of the triggering geofences
//   EXTRA_ERROR_CODE   int, present only for an error event
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.extra.TRANSITION";
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.extra.GEOFENCE_IDS";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.extra.ERROR_CODE";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null)
            for (String id : ids)
                triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
