/*
 * Covers the screen's round trip with TrackingServer and the AppPreferences rules behind it. The
 * first two tests open the activity, use until to wait for server data to appear, and then change
 * settings or stop the server. The remaining tests work directly on the preferences held by
 * TestSupport: they save logins, clear sessions and read back defaults and counters.
 */
package com.taltator.flitrack.vts

import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.AppPreferences
import com.taltator.flitrack.vts.extra.GeoUtils
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.main.SingleVehicleActivity
import com.taltator.flitrack.vts.models.LoginDetail
import com.taltator.skylabgps.vts.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Polygon
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerAndSettingsTest {

    private lateinit var support: TestSupport
    private val prefs get() = support.preferences

    @After
    fun tearDown() = support.close()

    /**
     * Checks up to 100 times, sleeping 20 ms and idling the main looper between checks, so the
     * wait ends after about two seconds plus looper time; a timeout names what was awaited.
     */
    private fun until(what: String, done: () -> Boolean) {
        repeat(100) { if (done()) return; Thread.sleep(20); support.idle() }
        throw AssertionError("Timed out waiting for $what")
    }

    private fun SingleVehicleActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsServerDataAndStoresChangedSettingsOnServer() {
        support = TestSupport()
        val activity = support.open().get()
        // The odometer showing the server's value marks the first reply as displayed.
        until("vehicle data") { activity.text(R.id.ttOdometer) == "45231" }
        assertEquals("Mahatma Gandhi Road, Shanthala Nagar, Bengaluru 560001", activity.text(R.id.ttLocation))
        assertEquals("87  %", activity.text(R.id.tv_percentage))
        assertEquals("12.6", activity.text(R.id.tvExternalBatteryVoltage))
        until("geofences") { activity.getGeofences().size == 2 }

        shadowOf(activity).clickMenuItem(R.id.menu_setting)
        val dialog = ShadowDialog.getLatestDialog()
        // Both toggles start on from the login, so one click each turns battery percentage and
        // geofences off. Battery voltage and the marker label keep their login values, which gives
        // the expected JSON.
        dialog.findViewById<View>(R.id.chBatteryPercentageLL).performClick()
        dialog.findViewById<View>(R.id.chGeofenceLL).performClick()
        dialog.findViewById<View>(R.id.btnApplySetting).performClick()
        val expected = JsonParser.parseString(
            """{"batteryPercentage":false,"batteryVoltage":true,"geofence":false,"markerLabel":false}"""
        )
        // Waits until the server holds the new settings for user 1001 before checking that the
        // preferences and views changed.
        until("stored settings") { support.server.settings("1001") == expected }
        until("applied settings") { !prefs.isBatteryPercentage && !prefs.isGeofence }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_percentage).visibility)
        // The geofences stay on the map but are disabled rather than removed.
        assertTrue(activity.getGeofences().all { !(it as Polygon).isEnabled })

        // A poll after the change must not bring back the old settings, either on screen or on the
        // server.
        val polls = support.server.polls(501)
        support.advance(11)
        until("next poll") { support.server.polls(501) > polls }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_percentage).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_voltage).visibility)
        assertEquals(expected, support.server.settings("1001"))
    }

    @Test
    fun failedCallShowsErrorMessage() {
        support = TestSupport()
        val activity = support.open().get()
        until("vehicle data") { activity.text(R.id.ttOdometer) == "45231" }
        // With the server stopped, the next poll, due within the 11 seconds advanced, fails.
        support.server.stop()
        support.advance(11)
        until("error") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.oops_something_wrong_server_internet)
        }
        // The last good odometer value stays on screen after the failure.
        assertEquals("45231", activity.text(R.id.ttOdometer))
    }

    @Test
    fun savedLoginIsReadBackAsTheScreenReadsIt() {
        support = TestSupport()
        // The TestSupport login sent an HH:mm:ss pattern, which is stored as "24".
        assertEquals("24", prefs.timeFormat)
        prefs.setMapProvider(MapProvider.MAP_PROVIDER_GOOGLE)
        prefs.setScreenRights(arrayListOf("1217"))
        val login = """{"userId":"1002","userGroupId":"4","userName":"Arjun Shetty","userType":"Admin",
            "reSellerId":"302","timeZone":"Europe/Berlin","timeFormate":"hh:mm a",
            "userRights":{"sUserDateFormate":"yyyy/MM/dd","sUserLevelRights":3},"isGeofence":false,
            "isBatteryVoltage":false,"isBatteryPercentage":true,"showMarkerLabel":true}"""
        // Saving a second login replaces the first, while the map provider and screen rights set
        // before it survive the save.
        prefs.saveLoginDetail(Gson().fromJson(login, LoginDetail::class.java), "pw")

        assertTrue(prefs.isLoggedIn)
        assertEquals("1002", prefs.userId)
        // The group id, sent as the string "4", comes back as an integer; the user level comes
        // from sUserLevelRights inside userRights.
        assertEquals(4, prefs.userGroupId)
        assertEquals(3, prefs.userLevelId)
        assertEquals("Europe/Berlin", GeoUtils.createCalendar(RuntimeEnvironment.getApplication()).timeZone.id)
        assertEquals("2024/03/05", GeoUtils.formatDate(prefs.dateFormat, "05-03-2024 14:07:09"))
        // The result has seconds and a PM suffix even though this login sent hh:mm a.
        assertEquals("02:07:09 PM", GeoUtils.formatDateTime("dd-MM-yyyy HH:mm:ss", "05-03-2024 14:07:09", prefs.timeFormat))
        assertFalse(prefs.isGeofence)
        assertFalse(prefs.isBatteryVoltage)
        assertTrue(prefs.isBatteryPercentage)
        assertTrue(prefs.showMarkerLabel)
        assertEquals(MapProvider.MAP_PROVIDER_GOOGLE, VTSApplication.getInstance().mapProvider)
        assertEquals(setOf("1217"), AppConstants.userRights)
    }

    @Test
    fun clearingKeepsTheUserAndConnection() {
        support = TestSupport()
        prefs.saveActivationDetails("KEY-1", "VTS7", "10.0.0.7", "sender")
        prefs.setOverSpeed(90)
        // Resetting the connection logs the user out and restores over-speed to 60, but keeps the
        // activation details, the user id and the base URL.
        prefs.resetConnectionSettings()
        assertFalse(prefs.isLoggedIn)
        assertEquals(60, prefs.overSpeed)
        assertEquals(listOf("KEY-1", "VTS7", "sender", "1001", support.server.baseUrl()),
            listOf(prefs.activationKey, prefs.serverName, prefs.fcmSenderId, prefs.userId, prefs.baseUrl))
        assertTrue(prefs.isServerIp)

        prefs.saveLoginDetail(Gson().fromJson(TestSupport.login("1001"), LoginDetail::class.java), "secret")
        // Clearing the session keeps the user id, empties the password and time format, and leaves
        // the battery percentage flag false.
        prefs.clearUserSession()
        assertFalse(prefs.isLoggedIn)
        assertEquals("1001", prefs.userId)
        assertEquals("", prefs.password)
        assertEquals("", prefs.timeFormat)
        assertFalse(prefs.isBatteryPercentage)
    }

    @Test
    fun overSpeedDefaultAttachmentIdsAndDeviceId() {
        support = TestSupport()
        assertEquals(60, prefs.overSpeed)
        prefs.setPackageName("com.taltator.dsntracking.vts")
        // The default over-speed depends on the stored package name, and an explicit value
        // overrides either default.
        assertEquals(120, prefs.overSpeed)
        prefs.setOverSpeed(80)
        assertEquals(80, prefs.overSpeed)

        // Attachment ids count down from -1, and a second AppPreferences instance continues at -4,
        // so the count is shared across instances.
        assertEquals(listOf(-1, -2, -3), List(3) { prefs.nextAttachmentId() })
        val app = RuntimeEnvironment.getApplication()
        assertEquals(-4, AppPreferences(app).nextAttachmentId())

        // The device id is the Android id that TestSupport set; changing the Android id afterwards
        // does not change it, even for a new instance.
        assertEquals("a1b2c3d4e5f6", prefs.deviceId)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "ffff0000")
        assertEquals("a1b2c3d4e5f6", AppPreferences(app).deviceId)
    }

    @Test
    fun screenIdsAreStoredWhenSet() {
        support = TestSupport()
        prefs.setDashboardScreenId("1300")
        prefs.setLiveTrackingScreenId("1480")
        assertEquals(listOf("1300", "1480"), listOf(prefs.dashboardScreenId, prefs.liveTrackingScreenId))
    }
}
