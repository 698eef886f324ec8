// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps SDK.
// Not the real library: it builds the stand-in CameraUpdate values.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Makes {@link CameraUpdate}s. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, Float.NaN);
    }

    /** Takes target, zoom and bearing; the tilt of the map stays as it is. */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        // The SDK's update applies the position's tilt as well.
        return new CameraUpdate(position.target, position.zoom, position.bearing);
    }
}
