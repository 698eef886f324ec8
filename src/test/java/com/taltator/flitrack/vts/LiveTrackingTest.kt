/*
 * Drives the single-vehicle screen along recorded tracks served by TrackingServer and checks how
 * the marker, the route lines and the camera move on both map providers. Each test first builds a
 * TestSupport, which owns the clock, then opens the activity with open and advances time second by
 * second. seen reduces either map to one Seen snapshot, so the same assertions work for Google and
 * OSM. Expected positions come from the JSON resource bundled beside TrackingServer, read through
 * track.
 */
package com.taltator.flitrack.vts

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonParser
import com.google.maps.android.SphericalUtil
import com.taltator.flitrack.vts.extra.MapProvider.MAP_PROVIDER_GOOGLE
import com.taltator.flitrack.vts.extra.MapProvider.MAP_PROVIDER_OSM
import com.taltator.flitrack.vts.main.SingleVehicleActivity
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.skylabgps.vts.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.api.IGeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.TrackingServer
import java.io.InputStreamReader
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveTrackingTest {
    /**
     * Each test sets this before calling open; tearDown closes it, so a test that never assigns it
     * fails in tearDown with an uninitialized-property error.
     */
    private lateinit var support: TestSupport
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = support.close()

    /**
     * Reads the vehicle's track as [latitude, longitude] pairs, keyed under vehicles by the id as
     * a string; a missing resource fails at the !! and a missing id fails with a null pointer.
     */
    private fun track(id: Int) = JsonParser.parseReader(
        InputStreamReader(TrackingServer::class.java.getResourceAsStream("/server/tracking-data.json")!!)
    ).asJsonObject["vehicles"].asJsonObject["$id"].asJsonObject["track"].asJsonArray
        .map { LatLng(it.asJsonArray[0].asDouble, it.asJsonArray[1].asDouble) }

    /**
     * Vehicle 501's points, loaded when the test class is constructed, before support exists.
     */
    private val track = track(501)

    /**
     * Unlike TestSupport.open, this lets the test pick the vehicle type; the number is built from
     * the id and the start position is fixed. The main looper is idled after setup so work posted
     * during creation has run before the test looks.
     */
    private fun open(id: Int = 501, type: String = "Car") = Robolectric.buildActivity(
        SingleVehicleActivity::class.java, Intent(app, SingleVehicleActivity::class.java).putExtra(
            "openTooltipModel", LiveTrackingItem().apply {
                vehicleId = id; vehicleNumber = "V$id"; vehicleType = type; lat = 12.9756; lon = 77.6050
            })
    ).setup().also { support.idle() }

    /**
     * One snapshot of what the map shows: the marker position and rotation, the points of every
     * route line in drawing order, and the camera centre.
     */
    private class Seen(val at: LatLng, val rotation: Float, val lines: List<List<LatLng>>, val camera: LatLng)

    /**
     * Reads the Google map when the activity has one and the OSM map otherwise; single() fails the
     * test unless exactly one marker is shown.
     */
    private fun seen(a: SingleVehicleActivity): Seen {
        a.googleMap?.let { m ->
            val marker = m.markers.single()
            return Seen(marker.position, marker.rotation, m.polylines.map { it.points }, m.cameraPosition.target)
        }
        fun ll(p: IGeoPoint) = LatLng(p.latitude, p.longitude)
        val m = a.osmMap!!
        val marker = m.overlays.filterIsInstance<Marker>().single()
        val lines = m.overlays.filterIsInstance<Polyline>().map { l -> l.actualPoints.map { ll(it) } }
        /**
         * The OSM rotation is negated so that both providers can be compared with the same
         * SphericalUtil heading in job.
         */
        return Seen(ll(marker.position), -marker.rotation, lines, ll(m.mapCenter))
    }

    /**
     * Tolerance is in degrees; 1e-6 of latitude is roughly a tenth of a metre.
     */
    private fun near(expected: LatLng, actual: LatLng, tolerance: Double = 1e-6) {
        assertEquals(expected.latitude, actual.latitude, tolerance)
        assertEquals(expected.longitude, actual.longitude, tolerance)
    }

    @Test
    fun movesAlongTheTrackOnOsm() = job(MAP_PROVIDER_OSM)

    @Test
    fun movesAlongTheTrackOnGoogle() = job(MAP_PROVIDER_GOOGLE)

    /**
     * Shared by both provider tests. At 0 s the marker sits on the first point. By 6 s two polls
     * have happened and the marker is part way to the second point, facing it, with the route
     * ending under it and the camera on it. By 11 s it is on the second point, and by 21 s it is
     * on the third, having added route lines.
     */
    private fun job(provider: String) {
        support = TestSupport(provider = provider)
        val a = open(type = "running").get()
        val label = a.findViewById<View>(R.id.tvCollectData)
        assertEquals(View.VISIBLE, label.visibility)
        near(track[0], seen(a).at)
        support.advance(6)
        assertEquals(2, support.server.polls(501))
        var s = seen(a)
        assertEquals(View.GONE, label.visibility)
        // Strict bounds with a 1e-4 margin show the marker is between the points rather than
        // jumped to either end.
        assertTrue(s.at.longitude > track[0].longitude + 1e-4 && s.at.longitude < track[1].longitude - 1e-4)
        assertEquals(SphericalUtil.computeHeading(track[0], track[1]), s.rotation.toDouble(), 0.01)
        // The newest route line ends under the marker, so the route is drawn up to the marker's
        // animated position.
        near(s.at, s.lines.last().last())
        near(s.at, s.camera, 1e-4)
        support.advance(5)
        near(track[1], seen(a).at)
        // Line count before the next move, compared after it.
        val lines = seen(a).lines.size
        support.advance(10)
        s = seen(a)
        near(track[2], s.at)
        near(track[2], s.lines.last().last())
        assertTrue(s.lines.size > lines)
    }

    // Moving: heading from the last position (not the rounded ANGLE); at rest: the reported ANGLE.
    @Test
    fun smoothOffRedrawsAtTheReportedPositionWithTheHeading() {
        // With smoothing off the marker jumps to each reported point, so no route line is drawn.
        support = TestSupport(provider = MAP_PROVIDER_GOOGLE, smooth = false)
        val a = open().get()
        val map = a.googleMap!!
        support.advance(1)
        var s = seen(a)
        near(track[1], s.at)
        near(track[1], s.camera)
        // While moving, the rotation is the heading truncated toward zero by toInt; a heading of
        // -45.6 gives -45.
        assertEquals(SphericalUtil.computeHeading(track[0], track[1]).toInt().toFloat(), s.rotation)
        assertTrue(s.lines.isEmpty())
        // Pressing btnFollow brings scroll gestures back and stops following: ten seconds later
        // the camera still shows track[1] while the marker has moved on.
        a.findViewById<View>(R.id.btnFollow).performClick()
        assertTrue(map.uiSettings.isScrollGesturesEnabled)
        support.advance(10)
        near(track[2], seen(a).at)
        near(track[1], seen(a).camera)
        // btnToggleFollow disables scrolling again; the camera moves to the first point and then
        // tracks the marker, reaching track[3] ten seconds later.
        a.findViewById<View>(R.id.btnToggleFollow).performClick()
        assertFalse(map.uiSettings.isScrollGesturesEnabled)
        near(track[0], seen(a).camera)
        support.advance(10)
        near(track[3], seen(a).camera)
        // After 141 seconds in total the server has been polled 16 times; the marker is still
        // moving, so the rotation is the truncated heading of the last segment.
        support.advance(120)
        assertEquals(16, support.server.polls(501))
        assertEquals(SphericalUtil.computeHeading(track[14], track[15]).toInt().toFloat(), seen(a).rotation)
        support.advance(10)
        s = seen(a)
        near(track[15], s.at)
        // At rest the rotation is the reported angle, which is the heading shifted into 0..360 and
        // rounded, so -45.6 becomes 314.4 and then 314.
        val reported = Math.round((SphericalUtil.computeHeading(track[14], track[15]) + 360) % 360).toFloat()
        assertEquals(reported, s.rotation)
    }

    @Test
    fun fixedIconTypesStayUnturned() {
        support = TestSupport(provider = MAP_PROVIDER_GOOGLE)
        val a = open(502).get()
        support.advance(6)
        val s = seen(a)
        val pt = track(502)
        // Vehicle 502 follows its own track: 6 s in, its marker is mid-move northward, yet neither
        // the marker nor the camera is turned.
        assertTrue(s.at.latitude > pt[0].latitude + 1e-5 && s.at.latitude < pt[1].latitude)
        assertEquals(0f, s.rotation)
        assertEquals(0f, a.googleMap!!.cameraPosition.bearing)
    }

    // A position that arrives after the marker stopped starts the next move at once.
    @Test
    fun waitsAndResumesWithTheNextPosition() {
        support = TestSupport(provider = MAP_PROVIDER_GOOGLE)
        val a = open().get()
        // The current network info is kept so it can be restored later.
        val network = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = network.activeNetworkInfo
        support.advance(1)
        // With the connection dropped after the first second, only two polls have gone out by 15 s
        // and the marker has stopped on track[1].
        shadowOf(network).setActiveNetworkInfo(null)
        support.advance(14)
        assertEquals(2, support.server.polls(501))
        near(track[1], seen(a).at)
        // Restoring the network lets the third poll through, and ten seconds later the marker is
        // already past track[1] toward track[2].
        shadowOf(network).setActiveNetworkInfo(info)
        support.advance(10)
        assertEquals(3, support.server.polls(501))
        val at = seen(a).at
        assertTrue(at.longitude > track[1].longitude + 1e-4 && at.longitude < track[2].longitude)
    }

    @Test
    fun mapTapStopsFollowingAndClosesTheInfoWindow() {
        support = TestSupport(provider = MAP_PROVIDER_OSM)
        val a = open().get()
        support.advance(6)
        val map = a.osmMap!!
        val marker = map.overlays.filterIsInstance<Marker>().single()
        // The info window is opened first so the test can see that a map tap closes it.
        marker.showInfoWindow()
        assertTrue(marker.isInfoWindowShown)
        val camera = seen(a).camera
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same spot 50 ms apart form one tap; the 600 ms of looper time
        // lets any tap handling the map posts with a delay run.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40f, 40f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40f, 40f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertFalse(marker.isInfoWindowShown)
        support.advance(3)
        val s = seen(a)
        // Three seconds later the camera has not moved at all while the marker has moved east past
        // it, so following stopped with the tap.
        near(camera, s.camera, 1e-9)
        assertTrue(s.at.longitude > camera.longitude + 1e-4)
    }

    @Test
    fun routeIsFlushedPastFiftySegmentsAndClearedOnDestroy() {
        support = TestSupport(provider = MAP_PROVIDER_GOOGLE)
        val controller = open()
        val a = controller.get()
        // After 27 s exactly one line has more than two points, and it holds 51 points, which make
        // 50 merged segments. The next line starts where that one ends, so the route stays
        // continuous, and only a few short lines remain.
        support.advance(27)
        var lines = seen(a).lines
        val long = lines.filter { it.size > 2 }.single()
        assertEquals(51, long.size)
        near(long.last(), lines.last().first())
        assertTrue(lines.size < 5)
        support.advance(26)
        lines = seen(a).lines
        // By 53 s the same merged line has grown past 100 points, rather than a second long line
        // appearing.
        assertTrue(lines.filter { it.size > 2 }.single().size > 100)
        // The poll count taken before destroy must not change afterwards, which shows the screen's
        // timers have stopped.
        val polls = support.server.polls(501)
        controller.pause().stop().destroy()
        support.advance(11)
        assertTrue(a.googleMap!!.markers.isEmpty())
        assertTrue(a.googleMap!!.polylines.isEmpty())
        assertTrue(a.getPolylinePoints().isEmpty())
        assertEquals(polls, support.server.polls(501))
    }
}
