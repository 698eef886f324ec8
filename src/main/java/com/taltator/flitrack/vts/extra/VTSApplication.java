package com.taltator.flitrack.vts.extra;

import android.app.Application;

/*
 * Purpose : The application: keeps what the signed-in user's settings select.
 */
public class VTSApplication extends Application {

    /**
     * Set in onCreate. getInstance gives null before the application is created.
     */
    public static VTSApplication instance;
    private String mapProvider = MapProvider.MAP_PROVIDER_OSM;

    public static VTSApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Reads the stored user on every start, so the settings come back after the process
        // restarts.
        onUserLoggedIn();
    }

    public String getMapProvider() {
        return mapProvider;
    }

    /** Takes the map provider and the rights of the user whose settings are stored. */
    public void onUserLoggedIn() {
        AppPreferences preferences = AppPreferences.getInstance(this);
        String provider = preferences.getMapProvider();
        // An empty stored provider falls back to OSM.
        mapProvider = provider.isEmpty() ? MapProvider.MAP_PROVIDER_OSM : provider;
        // Replaces the shared set rather than adding to it, so the previous user's rights do not
        // remain.
        AppConstants.userRights = preferences.getScreenRights();
    }
}
