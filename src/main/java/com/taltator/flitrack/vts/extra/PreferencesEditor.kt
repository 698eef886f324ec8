package com.taltator.flitrack.vts.extra

import android.content.Context
import android.widget.EditText

object PreferencesEditor {
    /** Stores the over-speed limit typed in [field]; text that is no number throws. */
    fun saveOverSpeedLimit(context: Context, field: EditText) {
        // Trimmed first, so " 80 " stores 80. An empty field or "80.5" throws
        // NumberFormatException.
        AppPreferences.getInstance(context).setOverSpeed(field.text.toString().trim().toInt())
    }
}
