// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the Google Maps SDK.
// Not the real library: it loads nothing, it only wraps the resource id.
package com.google.android.gms.maps.model;

/** Makes {@link BitmapDescriptor}s. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
