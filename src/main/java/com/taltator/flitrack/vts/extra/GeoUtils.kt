package com.taltator.flitrack.vts.extra

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Map, time and keyboard helpers shared by the screens.
 */
object GeoUtils {

    /** Points a moving marker steps through from one position to the next. */
    private const val ROUTE_STEPS = 20

    /** How the server writes the time of the vehicle's data. */
    private const val SERVER_TIME = "dd-MM-yyyy HH:mm:ss"

    /** "12" for a 12-hour clock pattern (one with "h" or "a"), else "24". */
    @JvmStatic
    fun convertTimeFormat(format: String?): String =
        if (format != null && (format.contains("h") || format.contains("a") || format.contains("12"))) "12" else "24"

    /** The points after [from] up to and including [to], evenly spaced on the way. */
    fun getRoutePoints(from: LatLng?, to: LatLng?): ArrayList<LatLng> {
        val points = ArrayList<LatLng>()
        // i runs 1..20, giving fractions 0.05 to 1.0 along the great circle. from itself is left
        // out and to is the last of the 20 points.
        for (i in 1..ROUTE_STEPS) points.add(SphericalUtil.interpolate(from, to, i.toDouble() / ROUTE_STEPS))
        return points
    }

    /** Types drawn with an upright icon that does not turn with the heading. */
    fun isFixedIcon(vehicleType: String?): Boolean =
        listOf("Personal Tracker", "Male", "Female").any { it.equals(vehicleType, ignoreCase = true) }

    /** The date of a server time in [pattern]; a time that does not parse throws. */
    fun formatDate(pattern: String, time: String?): String =
        SimpleDateFormat(pattern, Locale.ENGLISH).format(SimpleDateFormat(SERVER_TIME, Locale.ENGLISH).parse(time!!)!!)

    /** The clock time of [time], read with [pattern], on a "12" or "24" hour clock. */
    fun formatDateTime(pattern: String, time: String?, timeFormat: String): String {
        // time is read with pattern, not SERVER_TIME. A null time or text that does not parse
        // throws.
        val date = SimpleDateFormat(pattern, Locale.ENGLISH).parse(time!!)!!
        // Only "12" selects the 12-hour clock, e.g. 14:05:09 gives "02:05:09 PM". Locale.ENGLISH
        // keeps "AM"/"PM" in English whatever the device locale.
        return SimpleDateFormat(if (timeFormat == "12") "hh:mm:ss a" else "HH:mm:ss", Locale.ENGLISH).format(date)
    }

    /** Now, in the user's time zone. */
    fun createCalendar(context: Context): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone(AppPreferences.getInstance(context).timeZone))

    /**
     * view only supplies the window token. Flag 0 hides the keyboard however it was opened.
     */
    fun hideKeyboard(activity: Activity, view: View) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }
}
