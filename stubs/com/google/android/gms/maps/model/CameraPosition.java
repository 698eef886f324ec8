// Stand-in for com.google.android.gms.maps.model.CameraPosition of the Google Maps SDK.
// Not the real library: a plain value holder.
package com.google.android.gms.maps.model;

/** Where the map camera looks. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("target must not be null");
        }
        this.target = target;
        this.zoom = zoom;
        // Unlike the SDK, tilt is not range-checked.
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
