// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps SDK.
// Not the real library.
package com.google.android.gms.maps;

/** Receives the map from {@link MapView#getMapAsync}. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
