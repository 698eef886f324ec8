/*
 * Robolectric tests that open SingleVehicleActivity for one vehicle id through TestSupport, wait
 * until the server has been polled and the odometer text is filled, and then check the tooltip
 * panel by reading view text and visibility. Each test opens one activity. Later states are pushed
 * with show(), which builds a TooltipItem from a fixed base JSON plus overrides and passes it to
 * setTooltipItem. A setup lambda runs on TestSupport before the activity opens, so preferences and
 * AppConstants ids are in place for the first render. The AppConstants id sets are static and
 * shared, so they are cleared after every test.
 */
package com.taltator.flitrack.vts

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.main.SingleVehicleActivity
import com.taltator.flitrack.vts.models.LoginDetail
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.TooltipPortView
import com.taltator.skylabgps.vts.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class VehiclePanelTest {
    /**
     * Both support and activity are set only by open(), and tearDown calls support.close(), so
     * every test must call open first.
     */
    private lateinit var support: TestSupport
    private lateinit var activity: SingleVehicleActivity
    /**
     * The vehicle id whose poll count waitFor checks.
     */
    private var vehicle = 0

    @After
    fun tearDown() = support.close().also { AppConstants.featureIds.clear(); AppConstants.deviceModelIds.clear() }

    /**
     * setUp runs through apply on the new TestSupport before open(id), so preferences it changes
     * are already set when the first render reads them.
     */
    private fun open(id: Int, user: String = "1001", setUp: TestSupport.() -> Unit = {}) {
        support = TestSupport(user).apply(setUp)
        vehicle = id
        activity = support.open(id).get()
        waitFor(1)
    }

    /**
     * Tries at most 100 times, about 2 s in all, idling and sleeping 20 ms each round. It returns
     * early, since repeat is inline, once this vehicle's poll count reaches polls and the odometer
     * text is non-empty. On timeout it falls through without failing and leaves the assertions to
     * fail.
     */
    private fun waitFor(polls: Int) = repeat(100) {
        support.idle()
        if (support.server.polls(vehicle) >= polls && text(R.id.ttOdometer).isNotEmpty()) return
        Thread.sleep(20)
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * on and off pass the resource entry name as the assertion message, so a failure names the
     * view.
     */
    private fun on(vararg ids: Int) = ids.forEach { assertTrue(activity.resources.getResourceEntryName(it), shown(it)) }
    private fun off(vararg ids: Int) = ids.forEach { assertFalse(activity.resources.getResourceEntryName(it), shown(it)) }
    /**
     * Idling after the click lets posted work, such as a sheet state change, run before the next
     * assertion.
     */
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { support.idle() }
    private fun weight() = activity.findViewById<LinearLayout>(R.id.ll_bottom_tooltip).weightSum
    private fun sheet() = BottomSheetBehavior.from(activity.findViewById<View>(R.id.sheet_tootltip))
    /**
     * Turns each TooltipPortView child into name=value in layout order, for example "IGNITION=ON"
     * or "DOOR=" for an empty value.
     */
    private fun ports() = activity.findViewById<LinearLayout>(R.id.llPorts).let { l ->
        (0 until l.childCount).map { (l.getChildAt(it) as TooltipPortView).let { p -> "${p.nameView.text}=${p.valueView.text}" } }
    }

    /**
     * json is added after a comma inside the base object, so it must be one or more key:value
     * pairs. The tests rely on a repeated key such as LOCATION or VEHICLETYPE overriding the base
     * value.
     */
    private fun show(json: String) = activity.setTooltipItem(Gson().fromJson(
        """{"VEHICLE_ID":501,"VEHICLETYPE":"Car","VEHICLESTATUS":"RUNNING","SPEEDUNIT":"Km/h","LOCATION":"Here",
        "DATA_RECEIVED_TIME":"01-02-2024 13:05:09",$json}""", TooltipItem::class.java))

    /**
     * Parses a "dd-MM-yyyy" date plus the given time pattern in Asia/Kolkata into epoch
     * milliseconds, so times shown on the panel can be compared with numbers.
     */
    private fun kolkata(s: String, time: String = "HH:mm:ss") =
        SimpleDateFormat("dd-MM-yyyy $time", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }.parse(s)!!.time

    @Test
    fun panelShowsVehicle501AndLocationTapTogglesSheet() {
        open(501)
        mapOf(
            R.id.ttLocation to "Mahatma Gandhi Road, Shanthala Nagar, Bengaluru 560001",
            R.id.ttPOI to "POI: 0.3 km from MG Road Metro Station", R.id.ttOdometer to "45231", R.id.ttSpeed to "0 Km/h",
            R.id.tvLastDuration to "00:00:00", R.id.tvTotalDuration to "00:00:00", R.id.tvLastDistance to "0.0 km",
            R.id.tvTotalDistance to "0.0 km", R.id.tvLastParking to "01:30:00", R.id.tvTotalParking to "00:00:00",
            R.id.ttFuel to "32.5", R.id.tv_vehicle_no to "KA01AB1234", R.id.tv_avg_value to "0 Km/h",
            R.id.tv_max_value to "0 Km/h", R.id.badge to "3", R.id.tv_vehicle_licence_expire to " : 31-12-2026",
            R.id.tvDriverName to "Ravi Kumar", R.id.tv_percentage to "87  %", R.id.tv_voltage to "4.1 v",
            R.id.tvExternalBatteryVoltage to "12.6"
        ).forEach { (id, value) -> assertEquals(value, text(id)); assertTrue(shown(id)) }
        // The data time shown is expected to be within 60 s of the current clock.
        assertTrue(abs(kolkata(text(R.id.tv_date) + " " + text(R.id.tv_time)) - System.currentTimeMillis()) < 60_000)
        on(R.id.panelLocation, R.id.view_vts_tooltip, R.id.panel_license_date, R.id.ttSetting, R.id.panel_ports)
        off(R.id.tv_parked, R.id.view_personal_tooltip, R.id.tvStopSince, R.id.lay_temperature)
        assertTrue(activity.findViewById<View>(R.id.ttSetting).isEnabled)
        assertEquals(listOf("IGNITION=ON", "AC=OFF"), ports())

        // A positive header height shows that layout has run, and the peek height must equal the
        // header height plus the handler height.
        val header = activity.findViewById<View>(R.id.tooltipHeader).height
        assertTrue(header > 0)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet().state)
        assertEquals(header + activity.findViewById<View>(R.id.tooltipHandler).height, sheet().peekHeight)
        click(R.id.panelLocation)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet().state)
        // advance(1) followed by waitFor(2) forces a second poll, which checks that a refresh
        // leaves the collapsed sheet collapsed.
        support.advance(1); waitFor(2)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet().state)
        click(R.id.panelLocation)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet().state)
    }

    @Test
    fun personalTrackerLayoutAndDisabledSettings() {
        open(502)
        on(R.id.view_personal_tooltip, R.id.tv_battery_percent_personal)
        off(R.id.view_vts_tooltip, R.id.linear_ttSetting)
        assertEquals("64%", text(R.id.tv_battery_percent_personal))
        assertEquals("PT30", text(R.id.tv_device_type_personal))
        assertFalse(activity.findViewById<View>(R.id.ttSetting).isEnabled)
        // The bottom row's weightSum is 3 while settings are hidden, and 4 once ISIMMOBILIZE true
        // shows linear_ttSetting.
        assertEquals(3f, weight())
        show(""""VEHICLETYPE":"female","BATTERYPERCENT":"NA","ISIMMOBILIZE":"true"""")
        on(R.id.view_personal_tooltip, R.id.linear_ttSetting)
        off(R.id.tv_battery_percent_personal)
        assertEquals(4f, weight())
    }

    @Test
    fun dashesBlanksAndAbsentValuesHidePanels() {
        open(502) { preferences.setParkingObjectIds(arrayListOf("502")) }
        on(R.id.tv_parked)
        off(R.id.ttPOI, R.id.panel_license_date)
        // The values "--", "Na" and "" and isSpeed false each hide their panel, yet an empty
        // licence date still shows panel_license_date.
        show(""""LOCATION":"--","nearestPOI":"Na","VEHICLE_LICENCE_EXPIRE":"","isSpeed":false""")
        off(R.id.panelLocation, R.id.ttPOI, R.id.tv_parked)
        on(R.id.panel_license_date)
        off(R.id.panelSpeed, R.id.panelOdometer, R.id.panelFuel, R.id.panelDuration, R.id.panelDistance, R.id.panelLastKm,
            R.id.panelLastDuration, R.id.panelLastParking, R.id.panelParking, R.id.panel_alert, R.id.badge, R.id.panel_ports)
        // A nearestPOI of one space also hides the POI line.
        show(""""nearestPOI":" """")
        off(R.id.ttPOI)
    }

    @Test
    fun batteryFollowsSettingsAndExternalPowerNa() {
        open(502) { preferences.setIsBatteryPercentage(false); preferences.setIsBatteryVoltage(false) }
        off(R.id.tv_percentage, R.id.tv_voltage, R.id.tvExternalBatteryVoltage, R.id.viewBatteryDivider,
            R.id.tv_percentage_personal, R.id.tv_voltage_personal)
        // Percentage is turned back on before show, so the panel reads preferences again on each
        // update. An externalPower of "NA" hides the external voltage.
        support.preferences.setIsBatteryPercentage(true)
        show(""""INTERNALBATTERYPERCENTAGE":"55","INTERNALBATTERYVOLTAGE":"3.9","sensorData":{"externalPower":"NA"}""")
        assertEquals("55  %", text(R.id.tv_percentage))
        on(R.id.tv_percentage, R.id.tv_percentage_personal, R.id.viewBatteryDivider)
        off(R.id.tv_voltage, R.id.tvExternalBatteryVoltage)
    }

    @Test
    fun portRowsFollowPortInfoAndFuelNeedsFeature1449() {
        open(503, "1002") { preferences.setPortInfo("IGNITION,DOOR,FUEL,TEMP,") }
        // Without feature 1449, FUEL is left out even though it is listed in the port info.
        assertEquals(listOf("IGNITION=OFF", "DOOR=", "TEMP=na"), ports())
        AppConstants.featureIds.add("1449")
        show("\"GPSPORT\":\"ON\"")
        show("\"GPSPORT\":\"ON\"")
        assertEquals(listOf("IGNITION=OFF", "DOOR=", "FUEL=ON", "TEMP=na"), ports())
    }

    @Test
    fun temperatureListForModel1611AndStopSince() {
        open(503, "1002") { AppConstants.deviceModelIds.add("1611") }
        on(R.id.lay_temperature)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rv_temperature).adapter!!.itemCount)
        on(R.id.tvStopSince)
        // The data time is parsed with "hh:mm:ss a" because for this user the panel shows a
        // 12-hour time.
        val data = kolkata(text(R.id.tv_date) + " " + text(R.id.tv_time), "hh:mm:ss a")
        // 15,300,000 ms is 4 h 15 min, so stop-since must be exactly that long before the data
        // time.
        assertEquals(data - 15_300_000, kolkata(text(R.id.tvStopSinceValue)))
        AppConstants.deviceModelIds.clear()
        show(""""VEHICLESTATUS":"RUNNING"""")
        // With the model ids cleared and a RUNNING update, both the temperature list and the
        // stop-since value are hidden.
        off(R.id.lay_temperature, R.id.tvStopSinceValue)
    }

    @Test
    fun driverNameIsLastEntryOrNoData() {
        open(503, "1002")
        assertEquals("Suresh Gowda", text(R.id.tvDriverName))
        val d = """"DRIVER_NO":"1","DRIVER_NO2":"","DRIVERIMG":"0"}"""
        // d closes each driver object, so the array holds A and then B, and the panel is expected
        // to show the last entry.
        show(""""DRIVER_INFO":[{"DRIVER_NAME":"A",$d,{"DRIVER_NAME":"B",$d]""")
        assertEquals("B", text(R.id.tvDriverName))
        show(""""DRIVER_INFO":[]""")
        assertEquals("NODATA", text(R.id.tvDriverName))
    }

    @Test
    fun dateInUsersFormatsAndBadDate() {
        open(501) {
            // Rewrites the format patterns in the login JSON before saving it, so that 01-02-2024
            // 13:05:09 is expected to show as 2024/02/01 and 01:05:09 PM.
            val login = TestSupport.login("1001").replace("HH:mm:ss", "hh:mm a").replace("dd-MM-yyyy", "yyyy/MM/dd")
            preferences.saveLoginDetail(Gson().fromJson(login, LoginDetail::class.java), "secret")
        }
        show(""""AVG_SPEED":"41"""")
        assertEquals("2024/02/01", text(R.id.tv_date))
        assertEquals("01:05:09 PM", text(R.id.tv_time))
        // An unparseable received time raises a toast, but the rest of the item is still applied,
        // as the 42 Km/h average shows.
        show(""""DATA_RECEIVED_TIME":"yesterday","AVG_SPEED":"42"""")
        assertEquals("Improper date format", ShadowToast.getTextOfLatestToast())
        assertEquals("42 Km/h", text(R.id.tv_avg_value))
    }
}
