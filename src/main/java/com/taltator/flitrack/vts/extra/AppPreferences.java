/*
 * Keeps the app's settings, login session and connection data in one private SharedPreferences
 * file, with a typed getter and setter per string key and each default given at read time. All
 * setters queue writes on one shared editor and apply them straight away. Some values are derived
 * rather than stored: the over-speed default depends on the stored package name, the date-time
 * pattern joins two keys, the device id is cached on first read, and attachment ids count down.
 * saveLoginDetail writes the whole login batch with one apply. clearUserSession and
 * resetConnectionSettings wipe the file but carry chosen keys across.
 */
package com.taltator.flitrack.vts.extra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltator.flitrack.vts.models.DefaultItem;
import com.taltator.flitrack.vts.models.LoginDetail;

import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.Set;

/*
 * Purpose : This class is designed to handle the app preferences.
 */
public class AppPreferences {

    /**
     * Filled on the first getInstance call; the constructor is public, so other instances can
     * exist and read the same file.
     */
    private static AppPreferences instance;
    private static String prefsName = "newFlitrackSp";
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * One editor is reused by every setter, and each apply writes whatever puts are queued on it
     * at that moment, including puts left by an earlier call that threw before applying.
     */
    private final SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        this.context = context;
        prefsName = "com.taltator.skylabgps.vts";
        // Mode 0 is MODE_PRIVATE, so the file is readable only by this app's uid.
        prefs = context.getSharedPreferences("com.taltator.skylabgps.vts", 0);
        editor = prefs.edit();
    }

    /**
     * The context given on the first call is the one kept; contexts passed on later calls are
     * ignored.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }


    public int getMapTypePosition() {
        return prefs.getInt("mapTypePosition", 0);
    }

    public void setAppLanguage(String type) {
        editor.putString("appLanguage", type).apply();
    }

    /**
     * The stored "overSpeed" value always wins; the package name only picks the default when
     * nothing is stored.
     */
    public int getOverSpeed() {
        int overSpeed;
        // Compares the package name saved in preferences, not the running app's real one, so the
        // default is 60 until setPackageName has stored that exact string.
        if (getPackageName().equals("com.taltator.dsntracking.vts")) {
            overSpeed = prefs.getInt("overSpeed", 120);
        } else {
            overSpeed = prefs.getInt("overSpeed", 60);
        }
        return overSpeed;
    }

    public void setAppReviewCount(int count) {
        editor.putInt("appReviewCount", count).apply();
    }

    public String getPackageName() {
        return prefs.getString("packageName", "");
    }

    public void setBaseUrl(String BaseUrl) {
        editor.putString("baseUrl", BaseUrl).apply();
    }

    public String getParkingObjectData() {
        return prefs.getString("parkingObjectData", null);
    }

    public void setCustomSound(String path) {
        editor.putString("customSound", path).apply();
    }

    public Set<String> getParkingObjectIds() {
        // When the key is absent a fresh empty ArraySet comes back, so callers never get null; a
        // set returned from SharedPreferences should not be modified in place.
        return prefs.getStringSet("parkingObjectIds", new ArraySet<>());
    }

    public void setDashboardScreenId(String id) {
        editor.putString("dashboardScreenId", id).apply();
    }

    public String getPortInfo() {
        return prefs.getString("portInfo", "");
    }

    public void setDocumentTypes(ArrayList<DefaultItem> documentTypes) {
        editor.putString("documentTypes", new Gson().toJson(documentTypes)).apply();
    }

    public String getProjectId() {
        return prefs.getString("projectId", "16");
    }

    public void setFcmSenderId(String senderId) {
        editor.putString("fcmSenderId", senderId).apply();
    }

    public int getRefreshInterval() {
        return prefs.getInt("REFRESH_INTERVAL", 10 * 1000);
    }

    public void setIsGeofence(boolean isGeofence) {
        editor.putBoolean("isGeofence", isGeofence).apply();
    }

    public String getResellerId() {
        return prefs.getString("resellerId", "0");
    }

    public void setGpsModelId(String gpsModelId) {
        editor.putString("gpsModelId", gpsModelId).apply();
    }

    public String getServerName() {
        return prefs.getString("SERVERNAME", "VTS24");
    }

    public void setIpAddress(String ipAddress) {
        editor.putString("IPADDRESS", ipAddress).apply();
    }

    public boolean isServiceStatus() {
        return prefs.getBoolean("serviceStatus", false);
    }

    public void setIsBatteryPercentage(boolean isBatteryPercentage) {
        editor.putBoolean("isBatteryPercentage", isBatteryPercentage).apply();
    }

    public int getStartUpPosition() {
        return prefs.getInt("startUpPosition", 1);
    }

    public void setIsBatteryVoltage(boolean isBatteryVoltage) {
        editor.putBoolean("isBatteryVoltage", isBatteryVoltage).apply();
    }

    public String getSubAction() {
        return prefs.getString("subAction", "");
    }

    public void setIsCustomSound(Boolean isCustomSound) {
        editor.putBoolean("isCustomSound", isCustomSound).apply();
    }

    public String getSupportCall() {
        return prefs.getString("supportCall", "");
    }

    public void setLiveTrackingScreenId(String id) {
        editor.putString("liveTrackingScreenId", id).apply();
    }

    public int getSupportLogo() {
        return prefs.getInt("supportLogo", 0);
    }

    public void setIsLiveTrackingOpen(boolean isLiveTrackingOpen) {
        editor.putBoolean("isLiveTrackingOpen", isLiveTrackingOpen).apply();
    }

    public String getSupportMail() {
        return prefs.getString("supportMail", "");
    }

    public void setMapProvider(String mapProvider) {
        editor.putString("mapProvider", mapProvider).apply();
    }

    public String getSupportName() {
        return prefs.getString("supportName", "");
    }

    public void setMapProviderData(String data) {
        editor.putString("mapProviderData", data).apply();
    }

    public boolean isSwState() {
        return prefs.getBoolean("swState", true);
    }

    public void setMapTypePosition(int MapTypePosition) {
        editor.putInt("mapTypePosition", MapTypePosition).apply();
    }

    public String getUserName() {
        return prefs.getString("userName", "");
    }

    public void setShowMarkerLabel(Boolean isShowMarkerLabel) {
        editor.putBoolean("showMarkerLabel", isShowMarkerLabel).apply();
    }

    public String getPassword() {
        return prefs.getString("Password", "");
    }

    public void setPackageName(String name) {
        // Drives getOverSpeed's default; isPartnerApp reads the real package name from the context
        // instead.
        editor.putString("packageName", name).apply();
    }

    public String getDateFormat() {
        return prefs.getString("dateFormat", "dd-MM-yyyy");
    }

    public void setParkingObjectData(String data) {
        editor.putString("parkingObjectData", data).apply();
    }

    public String getDateTimeFormat() {
        // Joins the two patterns with one space, e.g. "dd-MM-yyyy" and "HH:mm" give "dd-MM-yyyy
        // HH:mm"; before login stores a time format the result is "dd-MM-yyyy " with a trailing
        // space.
        return getDateFormat().concat(" ").concat(getTimeFormat());
    }

    public void setParkingObjectIds(ArrayList<String> vehicleIds) {
        // Copying into a set merges duplicate ids into one entry and does not keep list order.
        Set<String> set = new ArraySet<>(vehicleIds);
        editor.putStringSet("parkingObjectIds", set).apply();
    }

    public int getUserGroupId() {
        return prefs.getInt("userGroupId", 0);
    }

    public void setParkingSound(Boolean isParkingSound) {
        editor.putBoolean("parkingSound", isParkingSound).apply();
    }

    public String getUserId() {
        return prefs.getString("UserID", "");
    }

    public void setPreviewMap(boolean empty) {
        editor.putBoolean("previewMap", empty).apply();
    }

    public int getUserLevelId() {
        return prefs.getInt("userLevelId", 5);
    }

    public void setProjectId(String projectId) {
        editor.putString("projectId", projectId).apply();
    }

    public String getUserNameAlias() {
        return prefs.getString("userName", "");
    }

    // Always stores the default interval; the argument is not used.
    public void setRefreshIntervalValue(int interval) {
        editor.putInt("REFRESH_INTERVAL", 10 * 1000).apply();
    }

    public void setFcmToken(String fcmToken) {
        editor.putString("fcmToken", fcmToken).apply();
    }

    public String getTimeFormat() {
        return prefs.getString("timeFormat", "");
    }

    public void setScreenRights(ArrayList<String> screenRights) {
        // Copied into a set like the parking ids, so repeated screen rights are stored once.
        Set<String> set = new ArraySet<>(screenRights);
        editor.putStringSet("screenRights", set).apply();
    }

    public void setOverSpeed(int overSpeed) {
        editor.putInt("overSpeed", overSpeed).apply();
    }

    public String getTimeZone() {
        return prefs.getString("timeZone", "Asia/Kolkata");
    }

    public void setServerName(String value) {
        editor.putString("SERVERNAME", value).apply();
    }

    /**
     * The four puts go out in a single apply, so readers see all of them or none. The baseUrl
     * argument is stored under "IPADDRESS", not "baseUrl", so getBaseUrl keeps its old value.
     */
    public void saveActivationDetails(String activationKey, String serverName, String baseUrl, String senderId) {
        editor.putString("activationKey", activationKey);
        editor.putString("SERVERNAME", serverName);
        editor.putString("IPADDRESS", baseUrl);
        editor.putString("fcmSenderId", senderId);
        editor.apply();
    }

    public String getUserType() {
        return prefs.getString("userType", "NormalUser");
    }

    public void setServiceStatus(boolean serviceStatus) {
        editor.putBoolean("serviceStatus", serviceStatus).apply();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("IsLoggedIn", false);
    }

    public boolean hasActivationKey() {
        // Checks only that the key exists; storing null through putString removes the key, which
        // makes this false again.
        return prefs.contains("activationKey");
    }

    public void setIsShowChangePassword(boolean isShowChangePassword) {
        editor.putBoolean("isShowChangePassword", isShowChangePassword).apply();
    }

    public void clearUserSession() {
        // Read before clearing, because the clear wipes it.
        String userId = getUserId();
        // A fresh editor clears the whole file and applies first, so the next put on the shared
        // editor lands in the emptied file. UserID is the only key kept, and the cached device id
        // is also gone.
        prefs.edit().clear().apply();

        editor.putString("UserID", userId).apply();
    }

    public boolean isBatteryPercentage() {
        return prefs.getBoolean("isBatteryPercentage", false);
    }

    public void setIsSmooth(boolean isSmooth) {
        editor.putBoolean("isSmooth", isSmooth).apply();
    }

    public void resetConnectionSettings() {
        // The keys to keep are read before the clear. Missing ones become empty strings, except
        // baseUrl, which falls back to the same default as getBaseUrl.
        String serverName = prefs.getString("SERVERNAME", "");
        String ipAddress = prefs.getString("IPADDRESS", "");
        String activationKey = prefs.getString("activationKey", "");
        String userId = getUserId();
        String baseUrl = prefs.getString("baseUrl", "https://tracking.example/");
        String senderId = prefs.getString("fcmSenderId", "");

        // The clear is applied on its own before the re-puts, so the clear cannot wipe them. Only
        // these six keys plus serverIP survive, and serverIP is forced to true.
        editor.clear().apply();
        editor.putString("SERVERNAME", serverName);
        editor.putString("IPADDRESS", ipAddress);
        editor.putString("UserID", userId);
        editor.putString("activationKey", activationKey);
        editor.putString("fcmSenderId", senderId);
        editor.putString("baseUrl", baseUrl);
        editor.putBoolean("serverIP", true);

        editor.apply();
    }

    public boolean isBatteryVoltage() {
        return prefs.getBoolean("isBatteryVoltage", false);
    }

    public void setSound(Boolean sound) {
        editor.putBoolean("sound", sound).apply();
    }

    public void saveLoginDetail(LoginDetail loginDetail, String password) {
        // Every login field is queued first and the single apply at the end writes them together.
        editor.putBoolean("IsLoggedIn", true);
        editor.putString("UserID", loginDetail.getUserId());
        // Integer.parseInt throws NumberFormatException on a non-numeric or null group id. That
        // happens before apply, so this batch is not written here, but the two puts already queued
        // stay on the shared editor.
        editor.putInt("userGroupId", Integer.parseInt(loginDetail.getUserGroupId()));
        editor.putString("userName", loginDetail.getUserName());
        editor.putString("userType", loginDetail.getUserType());
        editor.putString("resellerId", loginDetail.getReSellerId());
        editor.putString("Password", password);
        editor.putString("timeZone", loginDetail.getTimeZone());
        editor.putLong("serverTime", loginDetail.getServerTime());
        // The login's time format goes through GeoUtils.convertTimeFormat before it is stored, so
        // getTimeFormat returns the converted pattern.
        editor.putString("timeFormat", GeoUtils.convertTimeFormat(loginDetail.getTimeFormate()));
        editor.putString("dateFormat", loginDetail.getUserRights().getsUserDateFormate());
        editor.putInt("userLevelId", loginDetail.getUserRights().getsUserLevelRights());
        editor.putBoolean("isGeofence", loginDetail.isGeofence());
        editor.putBoolean("isBatteryVoltage", loginDetail.isBatteryVoltage());
        editor.putBoolean("isBatteryPercentage", loginDetail.isBatteryPercentage());
        editor.putString("supportName", loginDetail.getSupportName());
        editor.putString("supportMail", loginDetail.getSupportEmail());
        editor.putString("supportCall", loginDetail.getSupportMobile());
        editor.putInt("supportLogo", loginDetail.getSupportLogo());
        editor.putBoolean("showSupportDetail", loginDetail.isShowSupportDetail());
        editor.putBoolean("enableSecurityPin", loginDetail.isSecurityPinEnable());
        editor.putBoolean("showMarkerLabel", loginDetail.isShowMarkerLabel());
        editor.apply();

        // Runs after apply, which updates the in-memory preferences at once, so the callback
        // already sees the new login values.
        VTSApplication.instance.onUserLoggedIn();
    }

    public boolean isCustomSound() {
        return prefs.getBoolean("isCustomSound", false);
    }

    public void setStartUpPosition(String startUpPosition) {
        // Integer.valueOf throws on a null or non-numeric string. A separate editor is used here,
        // so nothing queued on the shared editor is written by this call.
        prefs.edit().putInt("startUpPosition", Integer.valueOf(startUpPosition)).apply();
    }

    public String getActivationKey() {
        return prefs.getString("activationKey", null);
    }

    public boolean isEnableSecurityPin() {
        return prefs.getBoolean("enableSecurityPin", false);
    }

    public void setSubAction(String subAction) {
        editor.putString("subAction", subAction);
        editor.apply();
    }

    public Set<String> getScreenRights() {
        return prefs.getStringSet("screenRights", new ArraySet<>());
    }

    public boolean isGeofence() {
        return prefs.getBoolean("isGeofence", false);
    }

    public void setTrafficLayer(boolean on) {
        editor.putBoolean("trafficLayer", on).apply();
    }

    public boolean isAppStatus() {
        return prefs.getBoolean("appStatus", false);
    }

    public boolean isLiveTrackingOpen() {
        return prefs.getBoolean("isLiveTrackingOpen", false);
    }

    public void setVibrate(Boolean vibrate) {
        editor.putBoolean("vibrate", vibrate).apply();
    }

    public String getAppLanguage() {
        return prefs.getString("appLanguage", "en");
    }

    public Boolean getShowMarkerLabel() {
        return prefs.getBoolean("showMarkerLabel", false);
    }

    public int getAppReviewCount() {
        return prefs.getInt("appReviewCount", 0);
    }

    public boolean isPartnerApp() {
        // Checks the real package name of the running context, unlike getPackageName, which reads
        // a stored value.
        return context.getPackageName().contains("mobilfox");
    }

    /**
     * Gives a new negative id on each call, starting below zero: an empty store gives -1, then -2,
     * -3 and so on. The decremented value is saved before it is returned, so ids do not repeat
     * across restarts. Past Integer.MIN_VALUE it would wrap to positive by Java int overflow.
     */
    public int nextAttachmentId() {
        int id = prefs.getInt("attachmentId", 0);
        --id;
        editor.putInt("attachmentId", id).apply();
        return id;
    }

    public boolean isPreviewMap() {
        return prefs.getBoolean("previewMap", false);
    }

    public String getBaseUrl() {
        return prefs.getString("baseUrl", "https://tracking.example/");
    }

    public boolean isServerIp() {
        return prefs.getBoolean("serverIP", true);
    }

    public String getCustomSound() {
        return prefs.getString("customSound", "");
    }

    public boolean isShowChangePassword() {
        return prefs.getBoolean("isShowChangePassword", false);
    }

    public String getDashboardScreenId() {
        return prefs.getString("dashboardScreenId", "1258");
    }

    public boolean isShowSupportDetail() {
        return prefs.getBoolean("showSupportDetail", false);
    }

    public ArrayList<DefaultItem> getDocumentTypes() {
        // Gson returns null for the empty default string, so this is null until setDocumentTypes
        // has stored a list.
        return new Gson().fromJson(prefs.getString("documentTypes", ""),
                new TypeToken<ArrayList<DefaultItem>>() {
                }.getType());
    }

    public boolean isSmooth() {
        return prefs.getBoolean("isSmooth", false);
    }

    public String getFcmToken() {
        return prefs.getString("fcmToken", null);
    }

    public boolean isSound() {
        return prefs.getBoolean("sound", true);
    }

    public String getFcmSenderId() {
        return prefs.getString("fcmSenderId", "");
    }

    public boolean isTrafficLayer() {
        return prefs.getBoolean("trafficLayer", false);
    }

    public String getGeofenceData() {
        // The default is an empty JSON array rather than an empty string, so callers parsing it as
        // a list get no entries.
        return prefs.getString("geofenceData", "[]");
    }

    public boolean isVibrate() {
        return prefs.getBoolean("vibrate", true);
    }

    public String getGpsModelId() {
        return prefs.getString("gpsModelId", "");
    }

    public void setSwState(Boolean swState) {
        editor.putBoolean("swState", swState).apply();
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        // Returns the cached id once one is stored; it is computed again only after a clear
        // removes it.
        if (prefs.contains("imeiN0")) {
            return prefs.getString("imeiN0", "");
        }

        String deviceId;

        // On API 29 and later the id comes from Settings.Secure.ANDROID_ID; older versions use
        // Build.SERIAL.
        if (Build.VERSION.SDK_INT >= 29) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            deviceId = Build.SERIAL;
        }

        // Caches whatever was found, even null or an empty value, so later calls skip the platform
        // lookup.
        editor.putString("imeiN0", deviceId).apply();
        return deviceId;
    }

    public void clearStartUpPosition() {
        // Removing the key makes getStartUpPosition fall back to its default of 1.
        editor.remove("startUpPosition").apply();
    }

    public void clearSpToken() {
        // Only the "spToken" key is removed; every other value is left as it is.
        editor.remove("spToken").apply();
    }

    public String getLiveTrackingScreenId() {
        return prefs.getString("liveTrackingScreenId", "1475");
    }

    public void setGeofenceData(String data) {
        editor.putString("geofenceData", data).apply();
    }

    public String getMapProvider() {
        return prefs.getString("mapProvider", "");
    }

    public void setPortInfo(String portInfo) {
        editor.putString("portInfo", portInfo).apply();
    }

    public String getMapProviderData() {
        return prefs.getString("mapProviderData", "");
    }

    public void setAppStatus(boolean status) {
        editor.putBoolean("appStatus", status).apply();
    }
}
