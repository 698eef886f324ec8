/*
 * Carries one vehicle's live state: its position, heading, status, trip and battery figures as the
 * server's strings, plus nested lists of temperature readings and drivers. Every nested type is
 * Serializable too, so a whole item can be written by Java serialization, and Cloneable gives
 * shallow copies. Getters return the fields of the same names. getPosition and getAllPortCheck
 * derive a map position and a panel visibility from those fields.
 */
package com.taltator.flitrack.vts.models;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

/*
 * Purpose : Live data of one vehicle as the tracking server sends it (getToolTipData).
 */
public class TooltipItem implements Serializable, Cloneable {

    /**
     * The default Gson in ApiService.create matches fields to JSON keys by name, so renaming a
     * field breaks its match with the answer.
     */
    public int VEHICLE_ID;
    public double LAT;
    public double LON;
    public String VEHICLE_NUMBER;
    /**
     * ANGLE, SPEED and the other figures arrive as text, and a caller that needs a number must
     * parse it.
     */
    public String ANGLE;
    public String VEHICLETYPE;
    public String VEHICLESTATUS;
    public String LOCATION;
    public String ALERT;
    public String ISIMMOBILIZE;
    public String ISSECURITY;
    public String IMEINO;
    public String SPEED;
    public String SPEEDUNIT;
    public String ODOMETER;
    public String FUEL;
    public String TRAVELDURATION;
    public String TRAVELDISTANCE;
    public String LASTRUNNINGDURATION;
    public String LASTRUNNINGDISTANCE;
    public String LASTPARKDURATION;
    public String STOPDURATION;
    public String DATA_RECEIVED_TIME;
    public String AVG_SPEED;
    public String MAX_SPEED;
    public String VEHICLE_LICENCE_EXPIRE;
    public String BATTERYPERCENT;
    public String DEVICEMODEL;
    public String INTERNALBATTERYPERCENTAGE;
    public String INTERNALBATTERYVOLTAGE;
    public String IGNITIONPORT;
    public String ACPORT;
    public String GPSPORT;
    public String DOORPORT;
    public String FUELPORT;
    public String POWERPORT;
    public String SEATPORT;
    public String StopSince;
    public String nearestPOI;
    public String bleVoltage;
    public long dataReceivedMillis;
    public boolean isSMSConfigured;
    public boolean isEmailConfigured;
    public boolean isSpeed;
    /**
     * Null when the answer leaves the list out, unlike sensorData.
     */
    public ArrayList<TooltipItem.TEMPERATURE_DATA> TEMPERATURE_DATA;
    public ArrayList<TooltipItem.DRIVER_INFO> DRIVER_INFO;
    /**
     * Starts as an empty SensorData, so when the answer leaves sensor data out, getExternalPower
     * gives an empty string rather than null.
     */
    public SensorData sensorData = new SensorData();
    /**
     * Null unless the answer carries a last location.
     */
    public LastLocation lastLocation;

    public int getVEHICLE_ID() {
        return VEHICLE_ID;
    }

    public double getLAT() {
        return LAT;
    }

    public void setLAT(double LAT) {
        this.LAT = LAT;
    }

    public double getLON() {
        return LON;
    }

    public void setLON(double LON) {
        this.LON = LON;
    }

    /**
     * Builds a new LatLng on every call, so changes made through setLAT or setLON appear in the
     * next result.
     */
    public LatLng getPosition() {
        return new LatLng(LAT, LON);
    }

    public String getVEHICLE_NUMBER() {
        return VEHICLE_NUMBER;
    }

    public String getANGLE() {
        return ANGLE;
    }

    public String getVEHICLETYPE() {
        return VEHICLETYPE;
    }

    public String getVEHICLESTATUS() {
        return VEHICLESTATUS;
    }

    public String getLOCATION() {
        return LOCATION;
    }

    public String getALERT() {
        return ALERT;
    }

    public String getISIMMOBILIZE() {
        return ISIMMOBILIZE;
    }

    public String getISSECURITY() {
        return ISSECURITY;
    }

    public String getIMEINO() {
        return IMEINO;
    }

    public String getSPEED() {
        return SPEED;
    }

    public String getSPEEDUNIT() {
        return SPEEDUNIT;
    }

    public String getODOMETER() {
        return ODOMETER;
    }

    public String getFUEL() {
        return FUEL;
    }

    public String getTRAVELDURATION() {
        return TRAVELDURATION;
    }

    public String getTRAVELDISTANCE() {
        return TRAVELDISTANCE;
    }

    public String getLASTRUNNINGDURATION() {
        return LASTRUNNINGDURATION;
    }

    public String getLASTRUNNINGDISTANCE() {
        return LASTRUNNINGDISTANCE;
    }

    public String getLASTPARKDURATION() {
        return LASTPARKDURATION;
    }

    public String getSTOPDURATION() {
        return STOPDURATION;
    }

    public String getDATA_RECEIVED_TIME() {
        return DATA_RECEIVED_TIME;
    }

    public String getAVG_SPEED() {
        return AVG_SPEED;
    }

    public String getMAX_SPEED() {
        return MAX_SPEED;
    }

    public String getVEHICLE_LICENCE_EXPIRE() {
        return VEHICLE_LICENCE_EXPIRE;
    }

    public String getBATTERYPERCENT() {
        return BATTERYPERCENT;
    }

    public String getDEVICEMODEL() {
        return DEVICEMODEL;
    }

    public String getINTERNALBATTERYPERCENTAGE() {
        return INTERNALBATTERYPERCENTAGE;
    }

    public String getINTERNALBATTERYVOLTAGE() {
        return INTERNALBATTERYVOLTAGE;
    }

    public String getIGNITIONPORT() {
        return IGNITIONPORT;
    }

    public String getACPORT() {
        return ACPORT;
    }

    public String getGPSPORT() {
        return GPSPORT;
    }

    public String getDOORPORT() {
        return DOORPORT;
    }

    public String getFUELPORT() {
        return FUELPORT;
    }

    public String getPOWERPORT() {
        return POWERPORT;
    }

    public String getSEATPORT() {
        return SEATPORT;
    }

    public ArrayList<TooltipItem.TEMPERATURE_DATA> getTEMPERATURE_DATA() {
        return TEMPERATURE_DATA;
    }

    public ArrayList<TooltipItem.DRIVER_INFO> getDRIVER_INFO() {
        return DRIVER_INFO;
    }

    /** The ports panel shows when the vehicle reports any port. */
    public int getAllPortCheck() {
        // One non-null port field out of the seven is enough: a vehicle reporting only DOORPORT
        // gets View.VISIBLE, and one with all seven null gets View.GONE. An empty string counts as
        // reported.
        return IGNITIONPORT != null || ACPORT != null || GPSPORT != null || DOORPORT != null
                || FUELPORT != null || POWERPORT != null || SEATPORT != null ? View.VISIBLE : View.GONE;
    }

    /**
     * super.clone copies fields one by one. LAT, LON and the other primitives are copied, so
     * setLAT on the copy leaves the source unchanged, while the two lists, sensorData and
     * lastLocation stay shared with it.
     */
    @Override
    public TooltipItem clone() {
        try {
            return (TooltipItem) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable; the AssertionError only
            // turns the checked exception into an unchecked one.
            throw new AssertionError(e);
        }
    }

    /**
     * One temperature sensor's value, unit and port, together with its battery value and battery
     * port, all as text.
     */
    public static class TEMPERATURE_DATA implements Serializable {
        public String TEMPERATURE;
        public String TEMPERATURE_PORT;
        public String UNIT;
        public String battery;
        public String batteryPort;
    }

    /**
     * One driver's name and two numbers, plus DRIVERIMG, each as text.
     */
    public static class DRIVER_INFO implements Serializable {
        public String DRIVER_NAME;
        public String DRIVER_NO;
        public String DRIVER_NO2;
        public String DRIVERIMG;

        public String getDRIVER_NAME() {
            return DRIVER_NAME;
        }

        public String getDRIVER_NO() {
            return DRIVER_NO;
        }

        public String getDRIVER_NO2() {
            return DRIVER_NO2;
        }

        public String getDRIVERIMG() {
            return DRIVERIMG;
        }
    }

    public static class SensorData implements Serializable {
        public String externalPower = "";

        public String getExternalPower() {
            return externalPower;
        }
    }

    /**
     * A position with its timeMillis, kept separate from LAT and LON.
     */
    public static class LastLocation implements Serializable {
        public double lat;
        public double lon;
        public long timeMillis;
    }
}
