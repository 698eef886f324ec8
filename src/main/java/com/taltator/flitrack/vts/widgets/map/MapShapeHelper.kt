package com.taltator.flitrack.vts.widgets.map

import com.google.android.gms.maps.model.LatLng
import com.taltator.flitrack.vts.widgets.base.MapBaseActivity

/**
 * Lines made here get addPolyline's default colour and width.
 */
object MapShapeHelper {
    /** A route segment from [from] to [to]. */
    fun MapBaseActivity.addLine(from: LatLng, to: LatLng): Any = addPolyline(listOf(from, to))
}
