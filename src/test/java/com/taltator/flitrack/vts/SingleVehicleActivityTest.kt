/*
 * Opens the single-vehicle screen for vehicle 501 and checks that the title and vehicle number
 * show KA01AB1234 and that the tooltip sheet and a map view are in place. It also checks that the
 * toolbar's navigation button finishes the activity.
 */
package com.taltator.flitrack.vts

import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.taltator.flitrack.vts.main.SingleVehicleActivity
import com.taltator.skylabgps.vts.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.view.ViewGroup

@RunWith(RobolectricTestRunner::class)
class SingleVehicleActivityTest {

    private lateinit var support: TestSupport

    @After
    fun tearDown() = support.close()

    @Test
    fun opensForTheVehicle() {
        support = TestSupport()
        val activity: SingleVehicleActivity = support.open().get()
        assertEquals("KA01AB1234", activity.title)
        assertEquals("KA01AB1234", activity.findViewById<TextView>(R.id.tv_vehicle_no).text.toString())
        assertNotNull(activity.findViewById(R.id.sheet_tootltip))
        // A child inside map_container shows that a map view was added to it.
        assertTrue(activity.findViewById<ViewGroup>(R.id.map_container).childCount > 0)
        // The toolbar's back arrow closes the screen.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }
}
