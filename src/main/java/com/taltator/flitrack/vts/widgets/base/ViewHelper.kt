package com.taltator.flitrack.vts.widgets.base

import android.app.Activity
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.skylabgps.vts.R

object ViewHelper {
    /** Collapses the vehicle panel so that a panel shown over the map stays in view. */
    fun Activity.setBottomSheetCallback(show: Boolean) {
        // Only show = true acts. False leaves the sheet in whatever state it is in.
        if (show) BottomSheetBehavior.from(findViewById<View>(R.id.sheet_tootltip)).state = BottomSheetBehavior.STATE_COLLAPSED
    }
}
