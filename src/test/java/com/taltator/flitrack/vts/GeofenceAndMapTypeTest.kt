/*
 * Robolectric tests of how SingleVehicleActivity draws geofences and switches map types on both
 * map providers. google() builds a TestSupport with the Google provider, while plain TestSupport()
 * gives the osmdroid map that the tests cast to. Geofence tests compare the drawn shapes with what
 * the server sends or with a list stored in preferences, including default colours per type and
 * the on/off setting. Map type tests open the type panel, lay out its RecyclerView by hand to get
 * the radio buttons, and check the applied type and the stored position.
 */
package com.taltator.flitrack.vts

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.Polygon
import com.google.gson.JsonParser
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.main.SingleVehicleActivity
import com.taltator.skylabgps.vts.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GeofenceAndMapTypeTest {

    /**
     * Assigned at the start of every test, and closed after it by tearDown.
     */
    private lateinit var support: TestSupport

    @After
    fun tearDown() = support.close()

    private fun google(user: String = "1001") = TestSupport(user, MapProvider.MAP_PROVIDER_GOOGLE)

    /**
     * Only valid in google() tests, since it reads from googleMap.
     */
    private fun polygons(a: SingleVehicleActivity): List<Polygon> = a.googleMap!!.polygons

    private fun waitFor(done: () -> Boolean) {
        // Returns quietly after 100 rounds of about 20 ms, without failing, so each test asserts
        // on its own afterwards.
        repeat(100) { if (done()) return; Thread.sleep(20); support.idle() }
    }

    /**
     * One geofence as server JSON, named F plus its type, with three points. Blank colours are
     * left for the screen to fill in.
     */
    private fun fence(type: Int, fill: String = "", stroke: String = "") =
        """{"geotype":$type,"region":"polygon","geoname":"F$type","fillColor":"$fill","strokeColor":"$stroke",
            "geopoint":[{"lat":1.0,"lon":2.0},{"lat":1.5,"lon":2.0},{"lat":1.5,"lon":2.5}]}"""

    @Test
    fun drawsTheUsersGeofencesFromTheServerAndStoresThem() {
        support = google()
        val a = support.open().get()
        // User 1001's server data holds two geofences, and the first has four points.
        waitFor { polygons(a).size == 2 }
        val shapes = polygons(a)
        assertEquals(2, shapes.size)
        assertEquals(4, shapes[0].points.size)
        assertEquals(12.9763, shapes[0].points[0].latitude, 1e-9)
        assertEquals(Color.parseColor("#80f99e9e"), shapes[0].fillColor)
        assertEquals(Color.parseColor("#ff3434"), shapes[0].strokeColor)
        assertEquals(Color.parseColor("#80FF5722"), shapes[1].fillColor)
        assertEquals(Color.parseColor("#80E64A19"), shapes[1].strokeColor)
        assertTrue(shapes.all { it.isVisible })
        // The fetched list is also stored in preferences, in server order.
        val stored = JsonParser.parseString(support.preferences.geofenceData).asJsonArray
        assertEquals(listOf("MG Road Office", "Trinity Depot"), stored.map { it.asJsonObject["geoname"].asString })
    }

    @Test
    fun storedListIsDrawnWithDefaultColoursByTypeAndTheSettingOnOsm() {
        support = TestSupport()
        // Types 1 and 3 come without colours, and type 2 brings its own.
        support.preferences.setGeofenceData("[${fence(1)},${fence(3)},${fence(2, "#11223344", "#55667788")}]")
        support.preferences.setIsGeofence(false)
        val a = support.open().get()
        // Read right after opening without waiting, because the stored list is drawn while the
        // screen opens.
        val shapes = a.getGeofences().map { it as org.osmdroid.views.overlay.Polygon }
        assertEquals(3, shapes.size)
        // With the setting off, every shape is on the OSM map but disabled.
        assertTrue(shapes.all { a.osmMap!!.overlays.contains(it) && !it.isEnabled })
        assertEquals("F1", shapes[0].title)
        assertEquals(Color.parseColor("#80f99e9e"), shapes[0].fillPaint.color)
        assertEquals(Color.parseColor("#ff3434"), shapes[0].outlinePaint.color)
        // A type 3 geofence gets different default colours from a type 1.
        assertEquals(Color.parseColor("#80a7aff7"), shapes[1].fillPaint.color)
        assertEquals(Color.parseColor("#3336a1"), shapes[1].outlinePaint.color)
        assertEquals(Color.parseColor("#11223344"), shapes[2].fillPaint.color)
        assertEquals(Color.parseColor("#55667788"), shapes[2].outlinePaint.color)
    }

    @Test
    fun resumeRefetchesClearsOldShapesAndFollowsTheSetting() {
        support = google()
        // With the setting off, the shapes load hidden.
        support.preferences.setIsGeofence(false)
        val c = support.open()
        val a = c.get()
        waitFor { polygons(a).size == 2 }
        assertTrue(polygons(a).none { it.isVisible })
        // The emptied store and the setting turned on are picked up when the screen resumes.
        support.preferences.setGeofenceData("[]")
        support.preferences.setIsGeofence(true)
        c.pause().resume()
        waitFor { support.preferences.geofenceData != "[]" }
        // Still two shapes, not four, so the old shapes were removed before the new ones were
        // drawn.
        assertEquals(2, polygons(a).size)
        assertTrue(polygons(a).all { it.isVisible })
    }

    @Test
    fun offlineShowsTheNoInternetDialogAndDrawsNothing() {
        support = google()
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Removing the active network before opening makes the screen start offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        val a = support.open().get()
        val messages = ShadowDialog.getShownDialogs().filter { it.isShowing }
            .map { it.findViewById<TextView>(android.R.id.message)?.text.toString() }
        assertTrue(a.getString(R.string.oops_something_wrong_server_internet) in messages)
        assertTrue(polygons(a).isEmpty())
        // The stored list stays empty because no fetch ran.
        assertEquals("[]", support.preferences.geofenceData)
    }

    private fun entries(a: SingleVehicleActivity): List<RadioButton> {
        val rv = a.findViewById<RecyclerView>(R.id.rvMapType)
        // RecyclerView creates item views only during layout, so it is measured 800 wide and laid
        // out by hand before its children are read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 800, rv.measuredHeight)
        return (0 until rv.childCount).map { rv.getChildAt(it) as RadioButton }
    }

    @Test
    fun mapTypeListSwitchesAppliesAndCancels() {
        support = google()
        val a = support.open().get()
        // A new user starts with position 1.
        assertEquals(1, support.preferences.mapTypePosition)
        val panel = a.findViewById<View>(R.id.layLiveTrackingMapFilter)
        a.findViewById<View>(R.id.btnMapType).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        var list = entries(a)
        assertEquals(listOf("Normal", "Satellite"), list.map { it.text.toString() })
        assertTrue(list[0].isChecked)
        // Tapping an entry sets the map type at once, but it is only saved on apply.
        list[1].performClick()
        assertEquals(2, a.googleMap!!.mapType)
        assertEquals(1, support.preferences.mapTypePosition)
        a.findViewById<View>(R.id.btnApplyMapType).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(2, support.preferences.mapTypePosition)
        a.findViewById<View>(R.id.btnMapType).performClick()
        list = entries(a)
        assertTrue(list[1].isChecked && !list[0].isChecked)
        // Cancel after reopening keeps the saved position 2.
        a.findViewById<View>(R.id.btnCancelMapType).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(2, support.preferences.mapTypePosition)
    }

    @Test
    fun savedMapTypeIsSelectedOnOpenAndEmptyListShowsNoData() {
        support = TestSupport()
        support.preferences.setMapTypePosition(2)
        var a = support.open().get()
        // A saved position of 2 on OSM opens with the USGS_SAT tiles.
        assertEquals(TileSourceFactory.USGS_SAT, a.osmMap!!.tileProvider.tileSource)
        a.findViewById<View>(R.id.btnMapType).performClick()
        assertTrue(entries(a)[1].isChecked)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvNoData).visibility)
        // The first support is closed here, because tearDown closes only the last one.
        support.close()

        support = TestSupport()
        support.preferences.setMapTypePosition(0)
        // Provider data with no types gives an empty list, so the panel shows its no-data text.
        support.preferences.setMapProviderData("""{"provider":"osm","types":[]}""")
        a = support.open().get()
        a.findViewById<View>(R.id.btnMapType).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvNoData).visibility)
        assertTrue(entries(a).isEmpty())
        // Applying with nothing selected keeps position 0.
        a.findViewById<View>(R.id.btnApplyMapType).performClick()
        assertEquals(0, support.preferences.mapTypePosition)
    }

    @Test
    fun navigationButtonOpensAndClosesThePanel() {
        support = TestSupport()
        val a = support.open().get()
        val button = a.findViewById<View>(R.id.btnMapNavigation)
        val panel = a.findViewById<View>(R.id.layMapNavigation)
        button.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        // Opening rotates the button to -90 and starts an animation.
        assertEquals(-90f, button.rotation)
        assertTrue(panel.animation != null)
        button.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        // Closing runs an animation first, so the panel hides only after 400 ms of looper time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, panel.visibility)
        assertEquals(90f, button.rotation)
    }
}
