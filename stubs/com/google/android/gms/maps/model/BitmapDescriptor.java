// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps SDK.
// Not the real library: it only remembers the drawable resource id it was made from.
package com.google.android.gms.maps.model;

/** An icon reference for a marker; holds a drawable resource id. */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
