/*
 * Holds the signed-in user's login details, which are read-only through the getters. No setter or
 * constructor assigns the fields, so their values come only from reflection-based parsing of the
 * answer. Fields the answer omits keep Java defaults: null for strings, 0 for serverTime and
 * supportLogo, and false for the flags. UserRights nests the user's date format and rights level.
 */
package com.taltator.flitrack.vts.models;

/*
 * Purpose : The user's details that the login answer carries.
 */
public class LoginDetail {

    private String userId;
    private String userGroupId;
    private String userName;
    private String userType;
    private String reSellerId;
    private String timeZone;
    private long serverTime;
    private String timeFormate;
    /**
     * Starts as an empty UserRights, so an answer without it still gives a non-null object whose
     * two values are null and 0.
     */
    private UserRights userRights = new UserRights();
    private boolean isGeofence;
    private boolean isBatteryVoltage;
    private boolean isBatteryPercentage;
    private String supportName;
    private String supportEmail;
    private String supportMobile;
    private int supportLogo;
    private boolean showSupportDetail;
    private boolean securityPinEnable;
    private boolean showMarkerLabel;

    public String getUserId() {
        return userId;
    }

    public String getUserGroupId() {
        return userGroupId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserType() {
        return userType;
    }

    public String getReSellerId() {
        return reSellerId;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public long getServerTime() {
        return serverTime;
    }

    public String getTimeFormate() {
        return timeFormate;
    }

    public UserRights getUserRights() {
        return userRights;
    }

    public boolean isGeofence() {
        return isGeofence;
    }

    public boolean isBatteryVoltage() {
        return isBatteryVoltage;
    }

    public boolean isBatteryPercentage() {
        return isBatteryPercentage;
    }

    public String getSupportName() {
        return supportName;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportMobile() {
        return supportMobile;
    }

    public int getSupportLogo() {
        return supportLogo;
    }

    public boolean isShowSupportDetail() {
        return showSupportDetail;
    }

    public boolean isSecurityPinEnable() {
        return securityPinEnable;
    }

    public boolean isShowMarkerLabel() {
        return showMarkerLabel;
    }

    /**
     * Like the outer fields, these are set only by parsing; getsUserLevelRights returns 0 when the
     * value is absent.
     */
    public static class UserRights {
        private String sUserDateFormate;
        private int sUserLevelRights;

        public String getsUserDateFormate() {
            return sUserDateFormate;
        }

        public int getsUserLevelRights() {
            return sUserLevelRights;
        }
    }
}
