package com.taltator.flitrack.vts.extra;

import java.util.HashSet;
import java.util.Set;

/*
 * Purpose : Values the app keeps for the signed-in user while it runs.
 */
public class AppConstants {

    /** Screen rights of the user. */
    public static Set<String> userRights = new HashSet<>();
    /** Features enabled for the user's account. */
    public static Set<String> featureIds = new HashSet<>();
    /** Device models of the user's vehicles. */
    public static Set<String> deviceModelIds = new HashSet<>();
    /** Set once a location has been shared. */
    public static boolean shareLocationFlag = false;
}
