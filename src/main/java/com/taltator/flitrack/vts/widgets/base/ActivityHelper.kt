package com.taltator.flitrack.vts.widgets.base

import androidx.appcompat.app.AppCompatActivity

object ActivityHelper {
    /** Shows the toolbar's back arrow when [showBack] is set. */
    fun setup(activity: AppCompatActivity, showBack: Boolean) {
        // Does nothing when the activity has no support action bar.
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(showBack)
    }
}
