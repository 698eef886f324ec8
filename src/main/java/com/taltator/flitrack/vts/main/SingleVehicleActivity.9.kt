package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltator.flitrack.vts.R
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.models.TemperatureItems
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.map.MapBaseActivity
import org.osmdroid.views.overlay.Marker
import java.util.Calendar

class SingleVehicleActivity : MapBaseActivity(), View.OnClickListener {

    private var mapTypeName: String? = null
    private lateinit var temperatureAdapter: TemperatureAdapter
    private var hasLoaded: Boolean = false
    private var calendar: Calendar? = null
    private var followVehicle = false
    private var isDialogShowing = false
    private var currentPage = 0
    private var progressDialog: i_2? = null
    private var chBatteryPercentage: AppCompatCheckBox? = null
    private var driverName: String? = null
    private var driverImage = "0"
    private var driverNo1 = "NONUMBER"
    private var driverNumber2 = "NONUMBER"
    private var addressText: String = ""
    private var doorStatus: String = ""
    private var alertDialog: AlertDialog? = null
    private var firstLoad2 = true
    private var dateFormat: String = "dd-MM-yyyy"

    fun setTooltipItem(toolResponse: TooltipItem) {
        try {
            // The temperature panel is shown only when the device model list contains "1611" and
            // temperature data is present. An empty list leaves the panel's visibility and the
            // adapter contents as they were.
            if (AppConstants.deviceModelIds.contains("1611") && toolResponse.temperaturE_DATA != null) {
                val list = ArrayList<TemperatureItems>()
                if (toolResponse.temperaturE_DATA.size > 0) {
                    val layTemperature = findViewById<ConstraintLayout>(R.id.lay_temperature)
                    layTemperature.setVisibility(View.VISIBLE)
                    // Each row carries the same bleVoltage from the response, not a value per
                    // sensor.
                    for (i in 0 until toolResponse.temperaturE_DATA.size) {
                        list.add(
                            TemperatureItems(
                                (toolResponse.temperaturE_DATA[i] as TooltipItem.TEMPERATURE_DATA).TEMPERATURE,
                                (toolResponse.temperaturE_DATA[i] as TooltipItem.TEMPERATURE_DATA).TEMPERATURE_PORT,
                                (toolResponse.temperaturE_DATA[i] as TooltipItem.TEMPERATURE_DATA).UNIT,
                                (toolResponse.temperaturE_DATA[i] as TooltipItem.TEMPERATURE_DATA).battery,
                                (toolResponse.temperaturE_DATA[i] as TooltipItem.TEMPERATURE_DATA).batteryPort,
                                toolResponse.bleVoltage
                            )
                        )
                    }
                    temperatureAdapter.submitList(list)
                }
            } else {
                val layTemperature = findViewById<ConstraintLayout>(R.id.lay_temperature)
                layTemperature.setVisibility(View.GONE)
            }


            if (toolResponse.isSpeed) {
                val panelSpeed = findViewById<ConstraintLayout>(R.id.panelSpeed)
                panelSpeed.setVisibility(View.VISIBLE)
            } else {
                val panelSpeed = findViewById<ConstraintLayout>(R.id.panelSpeed)
                panelSpeed.setVisibility(View.GONE)
            }


            val panelPorts = findViewById<LinearLayout>(R.id.panel_ports)
            // allPortCheck is passed straight through, so it must already hold a View visibility
            // constant.
            panelPorts.setVisibility(toolResponse.allPortCheck)



            // For this package id the fuel, last-running and odometer panels are never touched, so
            // they keep their layout visibility.
            if (packageName != "com.taltator.routeinfotechtrackingsolution.vts") {
                val panelFuel = findViewById<ConstraintLayout>(R.id.panelFuel)
                panelFuel.setVisibility(if (toolResponse.FUELPORT != null) View.VISIBLE else View.GONE)
            }



            val panelTravelDuration = findViewById<ConstraintLayout>(R.id.panelDuration)
            panelTravelDuration.setVisibility(if (toolResponse.TRAVELDURATION != null) View.VISIBLE else View.GONE)
            if (packageName != "com.taltator.routeinfotechtrackingsolution.vts") {

                val panelLastRunningDistance =
                    findViewById<ConstraintLayout>(R.id.panelLastKm)
                panelLastRunningDistance.setVisibility(if (toolResponse.LASTRUNNINGDISTANCE != null) View.VISIBLE else View.GONE)


                val panelLastRunningDuration =
                    findViewById<ConstraintLayout>(R.id.panelLastDuration)
                panelLastRunningDuration.setVisibility(if (toolResponse.LASTRUNNINGDURATION != null) View.VISIBLE else View.GONE)


                val panelLastParkDuration = findViewById<ConstraintLayout>(R.id.panelLastParking)
                panelLastParkDuration.setVisibility(if (toolResponse.LASTPARKDURATION != null) View.VISIBLE else View.GONE)
            }

            // When there are several driver entries, each pass overwrites the fields, so the last
            // entry wins.
            if (toolResponse.driveR_INFO != null && toolResponse.driveR_INFO.size > 0) {
                try {
                    for (i in toolResponse.driveR_INFO.indices) {
                        driverName = toolResponse.driveR_INFO[i].driveR_NAME
                        driverNo1 = toolResponse.driveR_INFO[i].driveR_NO
                        driverNumber2 = toolResponse.driveR_INFO[i].driveR_NO2
                        driverImage = toolResponse.driveR_INFO[i].driverimg
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            } else {
                // "NODATA" marks a missing driver. The number and image fields keep their previous
                // values.
                driverName = "NODATA"
            }
            updateDataReceivedTime(toolResponse.datA_RECEIVED_TIME)

            val panelAlert = findViewById<RelativeLayout>(R.id.panel_alert)
            panelAlert.setVisibility(if (toolResponse.ALERT != null) View.VISIBLE else View.GONE)


            val tvBadge = findViewById<TextView>(R.id.badge)
            tvBadge.setVisibility(if (toolResponse.ALERT != null) View.VISIBLE else View.GONE)


            val panelTravelDistance = findViewById<ConstraintLayout>(R.id.panelDistance)
            panelTravelDistance.setVisibility(if (toolResponse.TRAVELDISTANCE != null) View.VISIBLE else View.GONE)


            if (packageName != "com.taltator.routeinfotechtrackingsolution.vts") {
                val panelOdometer = findViewById<ConstraintLayout>(R.id.panelOdometer)
                panelOdometer.setVisibility(if (toolResponse.ODOMETER != null) View.VISIBLE else View.GONE)
            }

            val panelStopDuration = findViewById<ConstraintLayout>(R.id.panelParking)
            panelStopDuration.setVisibility(if (toolResponse.STOPDURATION != null) View.VISIBLE else View.GONE)


            updateSettingButton(toolResponse)
            // Both links are built from the raw lat and lon values, joined as "lat,lon", for
            // example "12.5,77.1".
            addressText = "http://maps.google.com/maps?daddr=" + toolResponse.lat + "," + toolResponse.lon
            doorStatus = "http://maps.google.com/maps?q=loc:" + toolResponse.lat + "," + toolResponse.lon
            val internalBatteryP = toolResponse.internalbatterypercentage
            val internalBatteryV = toolResponse.internalbatteryvoltage
            val tvBatteryPercent = findViewById<TextView>(R.id.tv_percentage)
            // The text shows the value as received, so "NA" reads "NA  %" until the visibility
            // rules below hide it.
            tvBatteryPercent.text = "$internalBatteryP  %"

            val tvBatteryVoltage = findViewById<TextView>(R.id.tv_voltage)
            tvBatteryVoltage.text = "$internalBatteryV v"

            val tvPowerText = findViewById<TextView>(R.id.tvExternalBatteryVoltage)
            tvPowerText.text = toolResponse.sensorData.getExternalPower()

            val personalPercentage = findViewById<TextView>(R.id.tv_percentage_personal)
            personalPercentage.text = "$internalBatteryP  %"

            val personalVoltage = findViewById<TextView>(R.id.tv_voltage_personal)
            personalVoltage.text = "$internalBatteryV v"

            // For this package id the "NA" checks are skipped and only the preference checks below
            // decide visibility.
            if (!appPreferences
                    .getPackageName()
                    .equals("com.taltator.routeinfotechtrackingsolution.vts", ignoreCase = true)
            ) {
                val tvBatteryVoltage = findViewById<TextView>(R.id.tv_voltage)
                tvBatteryVoltage.visibility =
                    if (internalBatteryV.equals("NA", ignoreCase = true)) View.GONE else View.VISIBLE
                val tvBatteryPercent = findViewById<TextView>(R.id.tv_percentage)
                tvBatteryPercent.visibility =
                    if (internalBatteryP.equals("NA", ignoreCase = true)) View.GONE else View.VISIBLE
                val personalVoltage = findViewById<TextView>(R.id.tv_voltage_personal)
                personalVoltage.visibility =
                    if (internalBatteryV.equals("NA", ignoreCase = true)) View.GONE else View.VISIBLE
                val personalPercentage = findViewById<TextView>(R.id.tv_percentage_personal)
                personalPercentage.visibility =
                    if (internalBatteryP.equals("NA", ignoreCase = true)) View.GONE else View.VISIBLE
            }

            // These run after the "NA" checks and overwrite them. Percentage and voltage follow
            // only the user preference, while external power follows its own empty and "NA" test.
            val tvBatteryPercent2 = findViewById<TextView>(R.id.tv_percentage)
            tvBatteryPercent2.setVisibility(if (appPreferences!!.isBatteryPercentage()) View.VISIBLE else View.GONE)
            val tvBatteryVoltage2 = findViewById<TextView>(R.id.tv_voltage)
            tvBatteryVoltage2.setVisibility(if (appPreferences!!.isBatteryVoltage()) View.VISIBLE else View.GONE)
            val tvPowerText2 = findViewById<TextView>(R.id.tvExternalBatteryVoltage)
            tvPowerText2.setVisibility(
                if (toolResponse.sensorData.getExternalPower().length > 0 && toolResponse.sensorData
                        .getExternalPower() != "NA"
                )
                    View.VISIBLE else View.GONE
            )
            // The personal-mode labels follow the same preferences as the main battery labels.
            val rlPersonal = findViewById<TextView>(R.id.tv_percentage_personal)
            rlPersonal.setVisibility(if (appPreferences!!.isBatteryPercentage()) View.VISIBLE else View.GONE)
            val rlPersonal2 = findViewById<TextView>(R.id.tv_voltage_personal)
            rlPersonal2.setVisibility(if (appPreferences!!.isBatteryVoltage()) View.VISIBLE else View.GONE)
            // true when percentage, voltage and external power are all hidden
            val panelBatteryVisible =
                (findViewById<TextView>(R.id.tv_percentage).visibility
                        == View.GONE && findViewById<TextView>(R.id.tv_voltage).visibility
                        == View.GONE
                        && findViewById<TextView>(R.id.tvExternalBatteryVoltage).visibility == View.GONE)
            // The flag must be computed after every visibility change above, because it reads the
            // final state of all three views.
            updateBatteryViews(panelBatteryVisible)
            showTooltip(toolResponse)
            // The tooltip sheet opens automatically only on the first response. Later updates
            // leave it as the user set it.
            if (firstLoad2) {
                toggleTooltipSheet(true)
                firstLoad2 = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the page index only; nothing here scrolls.
     */
    fun setSmoothIndex(i: Int) {
        currentPage = i
    }

    fun setFollowVehicle(followVehicle: Boolean) {
        this.followVehicle = followVehicle
    }

    override fun setupListeners() {
        // Set before the map is ready, so the flag is already true while the queued block below is
        // waiting to run.
        isDialogShowing = true
        loadGeofences()
        // Runs only once the map is ready. Loading the tooltip there needs both the tooltip item
        // and a destination.
        runWhenReady {
            updateRefreshState(false)
            if ("com.taltator.skylabgps.vts".contains("sigvts")) {
                val rlDriverData = findViewById<RelativeLayout>(R.id.driver_data_panel)
                if (rlDriverData.getVisibility() == View.VISIBLE) {

                    val panelTooltip = findViewById<LinearLayout>(R.id.tooltip_data_panel)
                    panelTooltip.setVisibility(View.VISIBLE)

                    val rlDriverData2 = findViewById<RelativeLayout>(R.id.driver_data_panel)
                    rlDriverData2.setVisibility(View.GONE)
                }
            }
            if (getTooltipItem() !== null && getDestinationLatLng() !== null) {
                loadTooltipData()
                setTrackingEnabled(true)
            }
        }
        // The screen starts with following and scrolling off. The follow buttons turn both on
        // together.
        followVehicle = false
        setScrollEnabled(false)
        val mBtnFollow = findViewById<AppCompatImageButton>(R.id.btnFollow)
        mBtnFollow.setOnClickListener {
            setFollowVehicle(true)
            setScrollEnabled(true)
            refreshVehicleMarkers()
        }
        val followVehicleButton = findViewById<AppCompatImageButton>(R.id.btnToggleFollow)
        followVehicleButton.setOnClickListener {
            // When a selection is active, this button cancels following and recenters on the
            // origin. Otherwise it starts following. getOriginLatLng must be non-null in that
            // branch.
            if (isSelectionActive()) {
                setFollowVehicle(false)
                setScrollEnabled(false)
                animateToLocation(
                    getOriginLatLng()!!
                )
            } else {
                setFollowVehicle(true)
                setScrollEnabled(true)
                refreshVehicleMarkers()
            }
        }

        setOnMapReadyListener(MapReadyListener(this))

        // Any map tap turns tracking off and clears the refresh state, whatever following was set.
        setOnMapClickListener {
            setTrackingEnabled(false)
            updateRefreshState(false)
            // The marker cast is valid only for the OSM provider, so it stays inside this check.
            if (VTSApplication.getInstance().getMapProvider() == MapProvider.MAP_PROVIDER_OSM) {
                if ((getMapMarker() as Marker).L()) (getMapMarker() as Marker).y()
            }
        }
        loadMapTypes()
    }
}
