// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK.
// Not the real library: a plain holder of where the camera should go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a target, and a zoom and bearing that are NaN when they stay as they are. */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final float bearing;

    /**
     * Unlike the SDK's opaque CameraUpdate, this one exposes its values.
     */
    CameraUpdate(LatLng target, float zoom, float bearing) {
        if (target == null) {
            throw new NullPointerException("target must not be null");
        }
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public LatLng getTarget() {
        return target;
    }

    /** The new zoom, or NaN to keep the current one. */
    public float getZoom() {
        return zoom;
    }

    /** The new bearing, or NaN to keep the current one. */
    public float getBearing() {
        return bearing;
    }
}
