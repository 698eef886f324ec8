/*
 * Robolectric tests of SingleVehicleActivity's filter menu dialog, its settings dialog and its
 * add-trip dialog. Each test opens the screen through a TestSupport built for one user, then
 * drives the dialogs by clicking their views. waitFor polls while idling the looper until
 * background requests finish. The tests check stored preferences, the latest toast, which views
 * are shown, and what support.server recorded for the user or vehicle. online switches the shadow
 * network off and back on, so offline paths can be checked in the same run.
 */
package com.taltator.flitrack.vts

import android.app.AlertDialog
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.app.Dialog
import android.net.*
import android.os.*
import android.view.*
import android.widget.*
import com.sun.net.httpserver.HttpServer
import com.taltator.flitrack.vts.extra.AppPreferences
import com.taltator.flitrack.vts.main.SingleVehicleActivity
import com.taltator.flitrack.vts.slideDatePicker.DateTimePicker
import com.taltator.skylabgps.vts.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Polygon
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.*

@RunWith(RobolectricTestRunner::class)
class DialogsAndTripTest {
    // Assigned in open, which every test calls first; tearDown closes it.
    private lateinit var support: TestSupport
    private lateinit var activity: SingleVehicleActivity
    private val prefs get() = support.preferences
    // The network saved by online(false), so that online(true) can put it back.
    private var network: NetworkInfo? = null

    @After
    fun tearDown() = support.close()

    // prep runs on the preferences before the activity starts, so changes such as a geofence
    // setting or a speed limit are in place when the screen loads.
    private fun open(user: String = "1001", vehicle: Int = 501, pkg: String = "com.taltator.tracknovate.vts", prep: (AppPreferences) -> Unit = {}) {
        support = TestSupport(user)
        prefs.setPackageName(pkg)
        prep(prefs)
        reopen(vehicle)
    }

    // Opens a new activity for the given vehicle with the same support, for example after the base
    // URL changed.
    private fun reopen(vehicle: Int) {
        activity = support.open(vehicle).get()
    }

    // Checks before each sleep, and gives up after 200 rounds of 20 ms plus idling, about 4
    // seconds of sleep, then fails with "timed out".
    private fun waitFor(cond: () -> Boolean) {
        repeat(200) { if (cond()) return; Thread.sleep(20); support.idle() }
        assertTrue("timed out", cond())
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun str(id: Int) = activity.getString(id)
    // online(true) only restores what an earlier online(false) saved. Called first, it would set
    // null and leave the device offline.
    private fun online(on: Boolean) {
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        if (!on) network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(if (on) network else null)
    }
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    // The cast assumes the screen runs on osmdroid, and all() is true for an empty list.
    private fun layerShown() = activity.getGeofences().all { (it as Polygon).isEnabled }
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.box(id: Int) = findViewById<CheckBox>(id).isChecked
    private fun Dialog.edit(id: Int) = findViewById<TextView>(id)
    private fun Dialog.text(id: Int) = edit(id).text.toString()
    private fun AlertDialog.press(which: Int) = getButton(which).performClick()
    // Depth-first search that returns the first view of the class, starting with the view itself,
    // or null if there is none.
    private fun <T : View> View.first(c: Class<T>): T? = if (c.isInstance(this)) c.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(c) } }

    // The trip dialog opens only after its fetch answers, so this waits for a showing alert dialog
    // before returning the latest one.
    private fun tripDialog(): AlertDialog {
        tap(R.id.iv_add_trip)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    // Opens the picker by tapping the date text, then sets its own DatePicker and TimePicker and
    // presses OK. Months count from 0, so pick(d, 2024, 0, 15, 21, 30) means 15 January 2024,
    // 21:30.
    private fun pick(d: Dialog, y: Int, m: Int, day: Int, h: Int, min: Int): DateTimePicker {
        d.click(R.id.tv_date_time); support.idle()
        val picker = activity.supportFragmentManager.findFragmentByTag("DateTimePicker") as DateTimePicker
        val view = picker.dialog!!.window!!.decorView
        view.first(DatePicker::class.java)!!.updateDate(y, m, day)
        view.first(TimePicker::class.java)!!.apply { hour = h; minute = min }
        (picker.dialog as AlertDialog).press(BUTTON_POSITIVE); support.idle()
        return picker
    }

    // Formats with a dd-MM-yyyy date before the given time pattern, in English and in the
    // Asia/Kolkata zone, so the 24-hour form gives "15-01-2024 21:30".
    private fun format(pattern: String, ms: Long) = SimpleDateFormat("dd-MM-yyyy $pattern", Locale.ENGLISH)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }.format(ms)

    // Accepts both the minute of now and the next one, so a clock that ticks over between reading
    // now and opening the dialog still passes.
    private fun isNow(shown: String, pattern: String, now: Long) = shown in listOf(now, now + 60_000).map { format(pattern, it) }

    @Test
    fun filterDialogSendsTappedFlags() {
        // User 1001 starts with all three filters on.
        open()
        shadowOf(activity).clickMenuItem(R.id.menu_setting)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(d.box(R.id.chkGeofenceValue) && d.box(R.id.chkBatterPercentageValue) && d.box(R.id.chkBatterVoltageValue))
        // Tapping the geofence and battery-percentage rows turns those two boxes off before
        // applying.
        d.click(R.id.chGeofenceLL); d.click(R.id.chBatteryPercentageLL); d.click(R.id.btnApplySetting)
        assertFalse(d.isShowing)
        waitFor { !prefs.isGeofence && !prefs.isBatteryPercentage }
        val s = support.server.settings("1001")
        // The server keeps the voltage flag true because its row was not tapped.
        assertEquals(listOf(false, false, true), listOf("geofence", "batteryPercentage", "batteryVoltage").map { s[it].asBoolean })
        assertTrue(prefs.isBatteryVoltage && shown(R.id.tv_voltage))
        assertFalse(layerShown() || shown(R.id.tv_percentage))
    }

    @Test // cancel drops taps; offline and refused applies change nothing
    fun filterDialogCancelOfflineAndRefused() {
        // User 1009 is one whose settings save the server refuses, which leads to the error toast
        // checked below.
        open(user = "1009")
        shadowOf(activity).clickMenuItem(R.id.menu_setting)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        d.click(R.id.chGeofenceLL); d.click(R.id.btnCancelSetting)
        assertFalse(d.isShowing)
        // The menu reopens the same dialog object, so d still refers to it.
        shadowOf(activity).clickMenuItem(R.id.menu_setting)
        assertTrue(d.box(R.id.chkGeofenceValue))
        // Offline, applying closes the dialog with the no-internet toast and leaves the settings
        // as they were.
        online(false); d.click(R.id.chGeofenceLL); d.click(R.id.btnApplySetting)
        assertEquals(str(R.string.no_internet), toast()); assertFalse(d.isShowing)
        online(true); shadowOf(activity).clickMenuItem(R.id.menu_setting)
        d.click(R.id.chGeofenceLL); d.click(R.id.chBatteryPercentageLL); d.click(R.id.btnApplySetting)
        assertFalse(d.isShowing)
        waitFor { toast() == str(R.string.oops_something_wrong_server) }
        // After the refused save, both settings keep their stored true values.
        assertTrue(prefs.isGeofence && prefs.isBatteryPercentage)
    }

    @Test
    fun settingsDialogSendsLimitAndFlags() {
        // Geofences start off, and the speed limit starts at 80.
        open { it.setIsGeofence(false); it.setOverSpeed(80) }
        waitFor { activity.getGeofences().size == 2 }
        // Moves the simulated vehicle one step, so the location text can show an address before
        // the dialog opens.
        support.advance(1)
        waitFor { activity.findViewById<TextView>(R.id.ttLocation).text.contains("Bengaluru") }
        tap(R.id.img_setting)
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing && d.box(R.id.ch_battery_percentage) && !d.box(R.id.ch_geofence))
        assertEquals(listOf("80", "Km/h"), listOf(d.text(R.id.et_over_speed), d.text(R.id.tv_over_speed_min)))
        // This turns geofence on and battery percentage off, while voltage stays on.
        d.click(R.id.ch_geofence); d.click(R.id.ch_battery_percentage)
        d.edit(R.id.et_over_speed).text = "95"
        d.click(R.id.btn_positive)
        assertFalse(d.isShowing)
        // The new limit is stored at once, before the server answer is waited on below.
        assertEquals(95, prefs.overSpeed)
        waitFor { prefs.isGeofence && !prefs.isBatteryPercentage && support.server.overSpeed(501) == 95 }
        val s = support.server.settings("1001")
        assertTrue(s["geofence"].asBoolean && s["batteryVoltage"].asBoolean && !s["batteryPercentage"].asBoolean)
        assertTrue(layerShown() && shown(R.id.tv_voltage) && !shown(R.id.tv_percentage))
    }

    @Test // empty and over-200 limits refused; offline save and cancel store the limit
    fun settingsDialogLimitRules() {
        open()
        tap(R.id.img_setting)
        val d = ShadowDialog.getLatestDialog()
        val speed = d.edit(R.id.et_over_speed)
        // A blank value is refused with a toast, and the dialog stays open.
        speed.text = " "; d.click(R.id.btn_positive)
        assertEquals(str(R.string.please_enter_valid_speed), toast()); assertTrue(d.isShowing)
        speed.text = "201"; d.click(R.id.btn_positive)
        assertEquals(str(R.string.overspeed_must_be_smaller_than_200), toast()); assertTrue(d.isShowing)
        // Cancel with 70 still stores the limit, as it does later when the offline save stores 75.
        speed.text = "70"; d.click(R.id.btn_negative)
        assertFalse(d.isShowing); assertEquals(70, prefs.overSpeed)
        online(false); tap(R.id.img_setting)
        speed.text = "75"; d.click(R.id.btn_positive)
        assertEquals(str(R.string.no_internet), toast()); assertFalse(d.isShowing); assertEquals(75, prefs.overSpeed)
    }

    @Test
    fun addTripSavesPickedTime() {
        open()
        val d = tripDialog()
        val picker = pick(d, 2024, 0, 15, 21, 30)
        // The picker's latest date is capped at the current time, within a minute.
        assertTrue(Math.abs(picker.maxDate!!.time - System.currentTimeMillis()) < 60_000)
        val picked = Calendar.getInstance().apply { set(2024, 0, 15, 21, 30, 0) }.timeInMillis
        assertEquals(format("HH:mm", picked), d.text(R.id.tv_date_time))
        d.edit(R.id.ed_description).text = "Delivery to Peenya"
        d.press(BUTTON_POSITIVE)
        waitFor { toast() == str(R.string.success) }
        assertFalse(d.isShowing); assertEquals("", d.text(R.id.ed_description))
        val trip = support.server.trip(501)!!
        assertEquals("Delivery to Peenya", trip["information"].asString)
        // Both times are compared to the minute, since seconds can differ.
        assertEquals(picked / 60_000, trip["dateTime"].asLong / 60_000)
    }

    @Test // offline, refused (time before 1970) and failed saves keep the dialog; cancel closes it
    fun addTripSaveErrors() {
        open()
        val d = tripDialog()
        d.edit(R.id.ed_description).text = "kept"
        // Offline, pressing save only shows the no-internet toast.
        online(false); d.press(BUTTON_POSITIVE)
        assertEquals(str(R.string.no_internet), toast())
        // A time in 1965, before 1970, is refused by the server, and the dialog keeps the typed
        // text.
        online(true); pick(d, 1965, 0, 1, 10, 0); d.press(BUTTON_POSITIVE)
        waitFor { toast() == str(R.string.try_again) }
        assertTrue(d.isShowing); assertEquals("kept", d.text(R.id.ed_description))
        // With the server stopped, the request fails and a different toast appears.
        support.server.stop(); d.press(BUTTON_POSITIVE)
        waitFor { toast() == str(R.string.oops_something_wrong_server_internet) }
        assertTrue(d.isShowing)
        d.press(BUTTON_NEGATIVE)
        assertFalse(d.isShowing)
        assertNull(support.server.trip(501))
    }

    @Test // a refused fetch says "try again"; a blank stored time means now, one that is no number "error";
    // an HTTP error ends the loading of a fetch or a save with the server error
    fun addTripFetchAnswers() {
        // For user 1001, the fetch for vehicle 503 is refused, so only the try-again toast appears
        // and no dialog opens.
        open(vehicle = 503)
        tap(R.id.iv_add_trip)
        waitFor { toast() == str(R.string.try_again) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        var stored = ""
        var code = 200
        // Port 0 lets the system choose a free port. Every path gets the same body, built from
        // stored and code when each request arrives, so changing those variables alters later
        // answers.
        val answers = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.requestBody.readBytes()
                val b = """{"status":"SUCCESS","data":[{"DATETIME":"$stored","INFORMATION":"","DATEFORMAT":"dd-MM-yyyy","TIMEFORMAT":"24"}]}"""
                    .toByteArray()
                ex.sendResponseHeaders(code, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            start()
        }
        prefs.setBaseUrl("http://127.0.0.1:${answers.address.port}/")
        // Reopening makes the new screen build its API client from the local server's URL.
        reopen(501)
        val now = System.currentTimeMillis()
        val d = tripDialog()
        assertTrue(isNow(d.text(R.id.tv_date_time), "HH:mm", now))
        // A 500 on save leaves the trip dialog open and closes the progress dialog, which is the
        // latest plain dialog.
        code = 500; d.press(BUTTON_POSITIVE)
        waitFor { toast() == str(R.string.oops_something_wrong_server) }
        assertTrue(d.isShowing); assertFalse(ShadowDialog.getLatestDialog().isShowing)
        d.press(BUTTON_NEGATIVE)
        // Clears the earlier toast so that the next wait sees only the one the fetch shows.
        ShadowToast.reset()
        tap(R.id.iv_add_trip)
        waitFor { toast() == str(R.string.oops_something_wrong_server) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A stored time that is not a number makes the fetch show the toast "error" and open no
        // trip dialog.
        stored = "noon"; code = 200
        tap(R.id.iv_add_trip)
        waitFor { toast() == "error" }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        answers.stop(0)
    }

    @Test // user 1002 has a 12-hour clock: "--" shows now, a stored trip its time and text
    fun addTripTwelveHourUser() {
        // For user 1002 and vehicle 503, the fetch returns "--", so the dialog shows the current
        // time in 12-hour form.
        open(user = "1002", vehicle = 503)
        val now = System.currentTimeMillis()
        val d = tripDialog()
        assertTrue(isNow(d.text(R.id.tv_date_time), "hh:mm a", now))
        d.edit(R.id.ed_description).text = "Night shift"
        d.press(BUTTON_POSITIVE)
        waitFor { toast() == str(R.string.success) }
        val stored = support.server.trip(503)!!["dateTime"].asLong
        val again = tripDialog()
        assertEquals(format("hh:mm a", stored), again.text(R.id.tv_date_time))
        assertEquals("Night shift", again.text(R.id.ed_description))
        // The picker also follows the user's 12-hour clock.
        assertFalse(pick(again, 2024, 0, 1, 8, 0).is24HourTime)
    }

    @Test
    fun addTripIconOnlyForTracknovate() {
        // Only the tracknovate package shows the add-trip icon, so it stays hidden here.
        open(pkg = "com.taltator.tracknsync.vts")
        assertFalse(shown(R.id.iv_add_trip))
    }
}
