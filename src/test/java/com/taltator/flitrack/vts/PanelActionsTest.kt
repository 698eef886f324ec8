/*
 * Checks what each button on the single-vehicle panel starts: the screen or intent it opens and
 * the extras it passes, or what it shows instead when data, rights, network or location permission
 * are missing. open builds a fresh TestSupport with screen rights 1212 and 1217, opens the
 * activity and waits for the first poll. tap clicks a view and returns the next activity that was
 * started, if any. The location tests walk the permission flow through answerPermission and read
 * its effect from the OSM map's overlays.
 */
package com.taltator.flitrack.vts

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.main.*
import com.taltator.flitrack.vts.main.playback.PlaybackActivity
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.reports.AlertReport
import com.taltator.skylabgps.vts.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PanelActionsTest {

    private lateinit var support: TestSupport
    private lateinit var activity: SingleVehicleActivity
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = support.close()

    /**
     * granted is applied before the activity is created, so the screen has the permission from its
     * first start.
     */
    private fun open(id: Int = 501, number: String = "KA01AB1234", user: String = "1001", granted: Boolean = false) {
        support = TestSupport(user)
        rights("1212", "1217")
        if (granted) shadowOf(app).grantPermissions(fine)
        activity = support.open(id, number).get()
        // Runs 50 looper passes, sleeping 20 ms before each pass while the vehicle has not yet
        // been polled, so the first server reply has time to arrive before the test taps anything.
        repeat(50) { if (support.server.polls(id) == 0) Thread.sleep(20); support.idle() }
    }

    /**
     * Saves the screen rights and then calls onUserLoggedIn;
     * stoppageNeedsRightAndNetworkImmobilizerNeedsNetwork relies on this to change rights on a
     * screen that is already open.
     */
    private fun rights(vararg r: String) {
        support.preferences.setScreenRights(arrayListOf(*r))
        VTSApplication.getInstance().onUserLoggedIn()
    }

    /**
     * Returns null when the click started no activity; Robolectric's nextStartedActivity removes
     * the intent it returns, so each call yields at most one start.
     */
    private fun tap(id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        support.idle()
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Fails at !! on an implicit intent, which has no component.
     */
    private fun Intent.screen() = component!!.className

    /**
     * Casts to the AndroidX AlertDialog; the two-number picker uses the platform class and is cast
     * separately.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun tapsOpenTheirScreens() {
        open()
        // Vehicle 501 has alerts, an address, driver numbers and an immobilizer. Each tap must
        // open its screen with the vehicle id, and the map buttons and driver numbers must produce
        // view and dial intents.
        var i = tap(R.id.panel_alert)!!
        assertEquals(AlertReport::class.java.name, i.screen()); assertEquals("501", i.getStringExtra("vehicleId"))
        i = tap(R.id.panel_share)!!
        assertEquals(ShareLocationActivity::class.java.name, i.screen())
        assertEquals("Mahatma Gandhi Road, Shanthala Nagar, Bengaluru 560001", i.getStringExtra("location"))
        assertEquals("501", i.getStringExtra("vehicleId")); assertEquals("KA01AB1234", i.extras!!.get("vehicleNumber").toString())
        i = tap(R.id.panel_play_back)!!
        assertEquals(PlaybackActivity::class.java.name, i.screen()); assertEquals("Car", i.getStringExtra("vehicletype"))
        assertEquals("Km/h", i.getStringExtra(" ")); assertEquals(501, i.getIntExtra("vehicleId", 0))
        i = tap(R.id.panelStoppage)!!
        assertEquals(RoutInfoReportsActivity::class.java.name, i.screen())
        assertEquals("stoppageSummary", i.getStringExtra("ScreenName")); assertEquals("501", i.getStringExtra("vehicleId"))
        i = tap(R.id.panelDriver)!!
        assertEquals(DriverActivity::class.java.name, i.screen())
        assertEquals("KA01AB1234", (i.getSerializableExtra("DRIVER_INFO") as TooltipItem).VEHICLE_NUMBER)
        i = tap(R.id.linear_ttSetting)!!
        assertEquals(ImmobilizeActivity::class.java.name, i.screen())
        assertEquals(listOf("KA01AB1234", "358735071234567", "FALSE", "TRUE", "501"),
            listOf("vehicleNumber", "imeiNo", "isImmobilize", "isSecurity", "vehicleId").map { i.getStringExtra(it) })
        i = tap(R.id.btn_google_map_route)!!
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("http://maps.google.com/maps?daddr=12.9756,77.601", i.dataString)
        assertEquals("http://maps.google.com/maps?q=loc:12.9756,77.601", tap(R.id.btn_google_map)!!.dataString)
        i = tap(R.id.tv_driver_no_1)!!
        assertEquals(Intent.ACTION_DIAL, i.action); assertEquals("tel:+919845012345", i.dataString)
        assertEquals("tel:+919845012345", tap(R.id.panelDriverDetail)!!.dataString)
        // The driver panel is shown by hand so the close button has something to hide; closing
        // starts nothing and brings the tooltip panel back.
        activity.findViewById<View>(R.id.driver_data_panel).visibility = View.VISIBLE
        activity.findViewById<View>(R.id.tooltip_data_panel).visibility = View.GONE
        assertNull(tap(R.id.iv_close_driver))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.driver_data_panel).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tooltip_data_panel).visibility)
    }

    @Test
    fun noAlertsAndNoDriverNumberStartNothing() {
        // Vehicle 502 has no alerts and no driver number.
        open(502, "PT-0502")
        assertNull(tap(R.id.panel_alert))
        assertEquals(app.getString(R.string.no_alert_is_available), ShadowToast.getTextOfLatestToast())
        for (id in listOf(R.id.panelDriver, R.id.panelDriverDetail)) {
            // Reset before each tap so that dialog() reads the dialog that tap showed, not an
            // earlier one.
            ShadowDialog.reset()
            assertNull(tap(id))
            assertEquals(app.getString(R.string.driver_number_not_available), message(dialog()))
        }
    }

    @Test
    fun stoppageNeedsRightAndNetworkImmobilizerNeedsNetwork() {
        open()
        // Without right 1217 the stoppage tap starts nothing. Both rights are restored before the
        // network is cut, so the second refusal is due only to the missing connection.
        rights("1212")
        assertNull(tap(R.id.panelStoppage))
        rights("1212", "1217")
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertNull(tap(R.id.panelStoppage))
        assertNull(tap(R.id.linear_ttSetting))
        // Only the latest toast is read, which is the one from the immobilizer tap.
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun twoDriverNumbersAreOfferedThenDialled() {
        // Vehicle 503 under user 1002 has two driver numbers. The second number's own view dials
        // directly, while the detail panel offers both numbers in a single-choice list.
        open(503, "KA52C7788", "1002")
        assertEquals("tel:+919880044556", tap(R.id.tv_driver_no_2)!!.dataString)
        assertNull(tap(R.id.panelDriverDetail))
        val d = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(listOf("+919880011223", "+919880044556"), (0..1).map { d.listView.adapter.getItem(it).toString() })
        // Checking item 1 before pressing the positive button selects the second number to dial.
        d.listView.setItemChecked(1, true)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        support.idle()
        assertEquals("tel:+919880044556", shadowOf(activity).nextStartedActivity.dataString)
    }

    /**
     * Answers the rationale dialog and checks that only fine location was requested. It then
     * delivers the result as the platform would, setting the shadow permission state first so that
     * any check made while the result is handled agrees with the grant result.
     */
    private fun answerPermission(granted: Boolean) {
        val d = dialog()
        assertEquals(app.getString(R.string.you_must_enable_current_location_permission), message(d))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        support.idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(fine), request.requestedPermissions)
        // Discards any activity started so far.
        shadowOf(activity).nextStartedActivity
        if (granted) shadowOf(app).grantPermissions(fine) else shadowOf(app).denyPermissions(fine)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Cleared so that a dialog shown while the result is handled can be told apart from the
        // rationale dialog.
        ShadowDialog.reset()
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(fine), intArrayOf(result))
        support.idle()
    }

    /**
     * The current-location layer is detected as a MyLocationNewOverlay on the OSM map.
     */
    private fun layerOn() = activity.osmMap!!.overlays.any { it is MyLocationNewOverlay }

    @Test
    fun locationPermissionGrantedTurnsTheLayerOn() {
        open()
        assertFalse(layerOn())
        answerPermission(true)
        assertTrue(layerOn())
        // Second round on a new TestSupport with the permission already granted: no dialog appears
        // at start and the layer is on at once.
        support.close()
        ShadowDialog.reset()
        open(granted = true)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(layerOn())
    }

    @Test
    fun locationPermissionRefusedForGoodLeadsToSettings() {
        open()
        // With the rationale flag true the refusal is not treated as final: no dialog follows and
        // the layer stays off.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(fine, true)
        answerPermission(false)
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(layerOn())
        ShadowDialog.reset()
        support.close()
        open()
        // With the rationale flag false, the screen treats a refusal as final and offers
        // go_to_settings, which opens this app's details page in system settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(fine, false)
        answerPermission(false)
        val d = dialog()
        assertEquals(app.getString(R.string.go_to_settings), d.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        support.idle()
        val i = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.action)
        assertEquals("package:" + app.packageName, i.dataString)
        assertFalse(layerOn())
    }
}
