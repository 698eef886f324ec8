// Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps SDK.
// Not the real library: it renders nothing; it keeps the map's state so code and tests can read it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The map state behind a {@link MapView}. Use it from the main thread. */
public final class GoogleMap {

    /** Called when the user taps the map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 15.6f, 0.0f, 0.0f);
    private boolean myLocationEnabled;
    private int mapType = 1;

    /**
     * This is only stored and never called here, while the SDK calls it on each map tap.
     */
    private OnMapClickListener onMapClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position must be set in MarkerOptions");
        }
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    /** Moves the camera at once; NaN zoom or bearing in the update keeps the current value. */
    public void moveCamera(CameraUpdate update) {
        float zoom = Float.isNaN(update.getZoom()) ? camera.zoom : update.getZoom();
        float bearing = Float.isNaN(update.getBearing()) ? camera.bearing : update.getBearing();
        camera = new CameraPosition(update.getTarget(), zoom, camera.tilt, bearing);
    }

    /** Same as {@link #moveCamera}: there is no animation here, the state changes at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Returns the current camera position. */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** Returns a copy of {left, top, right, bottom}. */
    public int[] getPadding() {
        return padding.clone();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Only records the flag; no location permission is needed here. */
    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    /** Returns a copy of the markers on the map (removed ones are left out). */
    public List<Marker> getMarkers() {
        // The SDK's GoogleMap has no such getter; this one also drops removed markers from its
        // list.
        Iterator<Marker> it = markers.iterator();
        while (it.hasNext()) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<Marker>(markers);
    }

    /** Returns a copy of the polylines on the map (removed ones are left out). */
    public List<Polyline> getPolylines() {
        Iterator<Polyline> it = polylines.iterator();
        while (it.hasNext()) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<Polyline>(polylines);
    }

    /** Returns a copy of the polygons on the map (removed ones are left out). */
    public List<Polygon> getPolygons() {
        Iterator<Polygon> it = polygons.iterator();
        while (it.hasNext()) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<Polygon>(polygons);
    }
}
