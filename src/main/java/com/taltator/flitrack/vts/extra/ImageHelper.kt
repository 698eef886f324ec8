package com.taltator.flitrack.vts.extra

import android.content.Context
import com.taltator.skylabgps.vts.R

/** Picks the map marker image of a vehicle. */
class ImageHelper(context: Context) {

    /** Marker drawable for the vehicle's status; the same for every vehicle type. */
    fun getMarkerIcon(vehicleType: String?, status: String?): Int = when (status?.uppercase()) {
        "RUNNING" -> R.drawable.ic_marker_running
        "STOP" -> R.drawable.ic_marker_stop
        "IDLE" -> R.drawable.ic_marker_idle
        "INACTIVE" -> R.drawable.ic_marker_inactive
        else -> R.drawable.ic_marker_nodata
    }
}
