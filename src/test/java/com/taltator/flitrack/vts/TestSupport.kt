/*
 * Prepares one test's environment: TrackingServer, Rx scheduler hooks, a fresh AppPreferences
 * holding a signed-in user, and a virtual clock. The constructor must run before any activity is
 * opened, because it installs the hooks and the settings the screen reads at start. open then
 * launches SingleVehicleActivity, advance and idle move time and the main looper, and close stops
 * the server and removes the hooks.
 */
package com.taltator.flitrack.vts

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.taltator.flitrack.vts.extra.AppPreferences
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.main.SingleVehicleActivity
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.LoginDetail
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.TrackingServer
import java.util.concurrent.TimeUnit

/** The tracking server stand-in, a signed-in user's settings and a clock for the screen's timers. */
class TestSupport(
    userId: String = "1001", provider: String = MapProvider.MAP_PROVIDER_OSM, smooth: Boolean = true
) {
    /**
     * Requests port 0; the address actually used is read back through baseUrl.
     */
    val server: TrackingServer = TrackingServer.start(0)
    val clock = TestScheduler()
    val preferences: AppPreferences

    init {
        // Work on the computation scheduler waits on clock, so timed work fires only when advance
        // moves it; io work runs at once on the calling thread through the trampoline.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Each test has a new application: the settings must not come from an earlier one.
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val application = RuntimeEnvironment.getApplication()
        // A device has an Android id; Robolectric's has none until one is set.
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6")
        preferences = AppPreferences.getInstance(application)
        preferences.setBaseUrl(server.baseUrl())
        preferences.setMapProvider(provider)
        preferences.setMapProviderData(
            """{"provider":"$provider","types":[{"typeId":1,"typeName":"Normal"},{"typeId":2,"typeName":"Satellite"}]}"""
        )
        preferences.setIsSmooth(smooth)
        preferences.setPortInfo("IGNITION,AC,FUEL")
        // The login is saved last, after the base URL and map settings are stored.
        preferences.saveLoginDetail(Gson().fromJson(login(userId), LoginDetail::class.java), "secret")
    }

    fun open(vehicleId: Int = 501, number: String = "KA01AB1234", lat: Double = 12.9756, lon: Double = 77.6050):
        ActivityController<SingleVehicleActivity> {
        val item = LiveTrackingItem()
        item.vehicleId = vehicleId
        item.vehicleNumber = number
        item.vehicleType = "Car"
        item.lat = lat
        item.lon = lon
        val intent = Intent(RuntimeEnvironment.getApplication(), SingleVehicleActivity::class.java)
            .putExtra("openTooltipModel", item)
        // setup() takes the activity through creation, start and resume, and idle then runs what
        // those steps posted.
        val controller = Robolectric.buildActivity(SingleVehicleActivity::class.java, intent).setup()
        idle()
        return controller
    }

    /** Lets [seconds] of timer time pass and the main thread run what is due. */
    fun advance(seconds: Long) {
        // Steps one second at a time with an idle between steps, so main-thread work from each
        // tick runs before the next tick; advancing the whole span at once would fire every due
        // tick first.
        for (i in 0 until seconds) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            idle()
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun close() {
        server.stop()
        // Removes the scheduler hooks so the next test's TestSupport installs its own.
        RxJavaPlugins.reset()
    }

    companion object {
        /**
         * User 1002 gets a 12-hour time pattern and every other user the 24-hour one; all other
         * values are the same for every user.
         */
        fun login(userId: String) = """{"userId":"$userId","userGroupId":"2","userName":"Meera Rao","userType":"NormalUser",
            "reSellerId":"301","timeZone":"Asia/Kolkata","serverTime":0,"timeFormate":"${if (userId == "1002") "hh:mm:ss a" else "HH:mm:ss"}",
            "userRights":{"sUserDateFormate":"dd-MM-yyyy","sUserLevelRights":5},"isGeofence":true,
            "isBatteryVoltage":true,"isBatteryPercentage":true,"showMarkerLabel":false}"""
    }
}
