// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps SDK.
// Not the real library: it draws nothing and only keeps the marker's state.
package com.google.android.gms.maps.model;

/** A marker on the stand-in map. Made by GoogleMap.addMarker. */
public final class Marker {

    private LatLng position;
    private float rotation;
    private BitmapDescriptor icon;
    private boolean removed;

    /** Used by the stand-in GoogleMap; app code gets markers from GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        // The options' anchor is not kept, while the SDK's marker uses it.
        this.position = options.getPosition();
        this.rotation = options.getRotation();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null");
        }
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Takes the marker off its map (the map drops it from its list). */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
