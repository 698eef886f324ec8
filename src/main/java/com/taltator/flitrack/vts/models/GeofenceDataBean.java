package com.taltator.flitrack.vts.models;

import java.util.ArrayList;

/*
 * Purpose : One geofence of the user as the tracking server sends it (getGeofenceData).
 */
public class GeofenceDataBean {

    public int geotype;
    public String region;
    public String geoname;
    /**
     * Starts empty, so an answer without points gives an empty list, not null.
     */
    public ArrayList<GeoPoint> geopoint = new ArrayList<>();
    /**
     * The colors start empty, not null, when the answer omits them.
     */
    public String fillColor = "";
    public String strokeColor = "";

    public static class GeoPoint {
        public double lat;
        public double lon;
    }
}
