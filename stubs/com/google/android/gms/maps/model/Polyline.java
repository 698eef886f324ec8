// Stand-in for com.google.android.gms.maps.model.Polyline of the Google Maps SDK.
// Not the real library: it draws nothing and only keeps the line's state.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on the stand-in map. Made by GoogleMap.addPolyline. */
public final class Polyline {

    private List<LatLng> points;
    private boolean removed;

    /** Used by the stand-in GoogleMap; app code gets polylines from GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.points = options.getPoints();
    }

    /** Returns a copy of the points. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    /** Replaces the points with a copy of the given list. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    /** Takes the line off its map (the map drops it from its list). */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
