// Stand-in for com.google.android.gms.maps.model.Polygon of the Google Maps SDK.
// Not the real library: it draws nothing and only keeps the shape's state.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A filled shape on the stand-in map. Made by GoogleMap.addPolygon. */
public final class Polygon {

    private final List<LatLng> points;
    private final int fillColor;
    private final int strokeColor;
    private boolean visible = true;
    private boolean removed;

    /** Used by the stand-in GoogleMap; app code gets polygons from GoogleMap.addPolygon. */
    public Polygon(PolygonOptions options) {
        // This keeps no stroke width and has no setPoints, unlike the SDK's Polygon.
        this.points = options.getPoints();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
    }

    /** Returns a copy of the points. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Takes the shape off its map (the map drops it from its list). */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
