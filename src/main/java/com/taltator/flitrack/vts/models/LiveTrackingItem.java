package com.taltator.flitrack.vts.models;

import java.io.Serializable;

/*
 * Purpose : A vehicle of the live-tracking list, handed to the screen that opens it.
 */
public class LiveTrackingItem implements Serializable {

    /**
     * Boxed types, so a missing id or position stays null, and unboxing it throws. Serializable so
     * it can travel in an intent extra.
     */
    public Integer vehicleId;
    public String vehicleNumber;
    public String vehicleType;
    public Double lat;
    public Double lon;
}
