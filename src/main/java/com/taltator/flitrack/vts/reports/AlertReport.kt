// Plain stand-in for the app's alert report screen, which lies outside this code.
package com.taltator.flitrack.vts.reports

import androidx.appcompat.app.AppCompatActivity

/**
 * Needs a manifest entry for an intent to start it.
 */
class AlertReport : AppCompatActivity()
