// Plain stand-in for the app's playback screen, which lies outside this code.
package com.taltator.flitrack.vts.main.playback

import androidx.appcompat.app.AppCompatActivity

/**
 * Needs a manifest entry for an intent to start it.
 */
class PlaybackActivity : AppCompatActivity()
