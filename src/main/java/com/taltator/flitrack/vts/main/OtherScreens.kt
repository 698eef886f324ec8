// Plain stand-ins for the app's screens that this screen opens; they lie outside this code and
// only exist so that their intents start them.
package com.taltator.flitrack.vts.main

import androidx.appcompat.app.AppCompatActivity

/**
 * Each screen still needs a manifest entry for its intent to start it.
 */
class ShareLocationActivity : AppCompatActivity()

class RoutInfoReportsActivity : AppCompatActivity()

class DriverActivity : AppCompatActivity()

class ImmobilizeActivity : AppCompatActivity()
