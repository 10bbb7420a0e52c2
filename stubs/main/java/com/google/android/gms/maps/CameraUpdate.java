// Stand-in for Google Maps' CameraUpdate: a camera move, worked out against the map view's size when applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MAX_ZOOM = 21f;
    static final float MIN_ZOOM = 2f;
    private static final double TILE = 256;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The new position; bounds are fitted into width x height pixels less the padding (Web Mercator, 256 px tiles). */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null)
            return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), current.tilt, current.bearing);
        double w = Math.max(1, width - 2 * padding), h = Math.max(1, height - 2 * padding);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double fit = Math.min(log2(w * 360 / (TILE * lngSpan)), log2(h * 2 * Math.PI / (TILE * latSpan)));
        float z = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fit));
        return new CameraPosition(bounds.getCenter(), z, current.tilt, current.bearing);
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
