package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.PreferencesEditor
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.base.MapBaseActivity
import com.taltator.skylabgps.vts.BuildConfig
import com.taltator.skylabgps.vts.R
import java.util.Calendar

class SingleVehicleActivity : MapBaseActivity(), View.OnClickListener {

    private var speedUnit: String = "Km/h"
    private var displayText: String = ""

    private var lastIndex = 0
    private var currentIndex = 0
    private var endPosition: LatLng? = null
    private var currentLatLng: LatLng? = null
    private lateinit var alTooltipData: ArrayList<TooltipItem>


    private var activeRequest: Any? = null
    private var pendingRequest: Any? = null
    private var lastPosition: LatLng? = null

    private var currentSpeed = 0.0

    private var temperatureAdapter: TemperatureAdapter? = null

    private lateinit var imageHelper: ImageHelper


    private var lastUpdateTime: Long = 0


    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>


    private var calendar: Calendar? = null
    /**
     * Builds a fresh non-cancelable dialog on each call, so it can only be closed through its
     * positive or negative button.
     */
    private fun showSettingsDialog() {
        dSetting = AppCompatDialog(this)
        dSetting.setContentView(R.layout.dialog_live_tracking_playback_setting)
        val window = dSetting.window!!
        val attributes = window.attributes
        attributes.gravity = Gravity.CENTER
        window.attributes = attributes
        dSetting.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Back presses and outside taps are ignored, so the dialog only closes through a button
        // handler, which also saves the speed limit.
        dSetting.setCancelable(false)

        etOverSpeed = dSetting.findViewById(R.id.et_over_speed)!!

        overSpeedMinText = dSetting.findViewById(R.id.tv_over_speed_min)!!

        chGeofence = dSetting.findViewById(R.id.ch_geofence)!!
        // The stoppage panel is always hidden in this dialog.
        dSetting.findViewById<RelativeLayout>(R.id.panel_stoppage)
            ?.setVisibility(
                View.GONE
            )!!

        panelOverSpeed = dSetting.findViewById(R.id.panel_over_speed)!!

        lineGeofence = dSetting.findViewById(R.id.line_geofence)!!

        chBatteryVoltage = dSetting.findViewById(R.id.ch_battery_voltage)!!
        chBatteryPercentage = dSetting.findViewById(R.id.ch_battery_percentage)!!

        panelBatteryPercentage = dSetting.findViewById(R.id.panel_battery_percentage)!!
        panelBatteryVoltage = dSetting.findViewById(R.id.panel_battery_voltage)!!

        dSetting.findViewById<Button>(R.id.btn_positive)?.setOnClickListener {
            if (isRunningOf(this)) {
                // The text is trimmed of spaces and control characters before checking, so an
                // input of only spaces counts as empty.
                val input = etOverSpeed.text.toString().trim { it <= ' ' }

                if (input.trim { it <= ' ' } == "") {
                    showMessage(getString(R.string.please_enter_valid_speed))
                    return@setOnClickListener
                }
                // Only empty input and values above 200 are rejected here. toInt throws
                // NumberFormatException on non-numeric text, and nothing in this block catches it.
                val overSpeedValue = input.toInt()
                if (overSpeedValue > 200) {
                    showMessage(getString(R.string.overspeed_must_be_smaller_than_200))
                    return@setOnClickListener
                }
                // The limit is sent only when isRunningOf(this) holds, but the flags and the saved
                // limit below are handled either way.
                overSpeedRequest().send(overSpeedValue)
            }

            // A customized setup stores the checkbox states; otherwise restoreDefaults() runs and
            // the checkboxes are ignored.
            if (isCustomized) {
                applyPausedFlag(this, chGeofence.isChecked)
                applyStateFlags(
                    this,
                    chBatteryPercentage.isChecked,
                    chBatteryVoltage.isChecked
                )
            } else restoreDefaults()

            // A failure to save is logged and swallowed so the dialog still closes.
            try {
                PreferencesEditor.saveOverSpeedLimit(this, etOverSpeed)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (dSetting.isShowing) dSetting.dismiss()
        }

        // Cancelling also saves whatever is in the speed field, so an edit is kept even without
        // confirming.
        dSetting.findViewById<Button>(R.id.btn_negative)?.setOnClickListener {
            try {
                PreferencesEditor.saveOverSpeedLimit(this, etOverSpeed)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (dSetting.isShowing) dSetting.dismiss()
        }
    }

    private lateinit var dSetting: AppCompatDialog
    private lateinit var alertDialog: AlertDialog
    private lateinit var etOverSpeed: EditText
    private lateinit var edDes: EditText

    private lateinit var vehicleName: String
    private lateinit var doorStatus: String
    private lateinit var overSpeedMinText: TextView
    private lateinit var chGeofence: AppCompatCheckBox
    private lateinit var panelOverSpeed: ViewGroup
    private lateinit var lineGeofence: View
    private lateinit var chBatteryVoltage: AppCompatCheckBox
    private lateinit var chBatteryPercentage: AppCompatCheckBox
    private lateinit var panelBatteryPercentage: ViewGroup
    private lateinit var panelBatteryVoltage: ViewGroup

    /**
     * When true, both the divider and the flow are hidden. When false, only the divider is shown
     * again, and the flow keeps its current visibility.
     */
    private fun updateBatteryViews(visibility: Boolean) {
        val battery = findViewById<View>(R.id.viewBatteryDivider)

        if (visibility) {
            val flow: Flow = findViewById(R.id.flow)
            battery.visibility = View.GONE
            flow.visibility = View.GONE
        } else {
            battery.visibility = View.VISIBLE
        }

    }

    private fun updateTooltipData(item: TooltipItem) {
        // First running update: seed the track with the vehicle's last known location
        if (item.getVEHICLESTATUS().equals("running", ignoreCase = true) && alTooltipData.size == 0) {
            // The clone is changed and stored, so the incoming item keeps its own time and
            // coordinates.
            val tooltipItemClone = item.clone()
            val lastLocation = tooltipItemClone.lastLocation
            if (lastLocation != null) {
                endPosition = LatLng(lastLocation.lat, lastLocation.lon)
                currentLatLng = tooltipItemClone.position
                lastUpdateTime = lastLocation.timeMillis
                tooltipItemClone.dataReceivedMillis = lastLocation.timeMillis
                tooltipItemClone.setLAT(lastLocation.lat)
                tooltipItemClone.setLON(lastLocation.lon)
                alTooltipData.add(tooltipItemClone)
                // Returning here skips the shift, so endPosition holds the last known point rather
                // than the previous position.
                return
            }
        }
        // This shifts positions one step. With a previous position A and a new position B,
        // endPosition becomes A and currentLatLng becomes B. On the first call endPosition becomes
        // null.
        endPosition = currentLatLng
        currentLatLng = item.position
    }

    /**
     * When force is true, the sheet is always expanded. Otherwise, an expanded sheet collapses and
     * any other state only refreshes the peek height.
     */
    private fun toggleTooltipSheet(force: Boolean) {
        try {
            if (force) {
                if (bottomSheetTooltip.state != BottomSheetBehavior.STATE_EXPANDED) bottomSheetTooltip.state =
                        BottomSheetBehavior.STATE_EXPANDED
                // The peek height is the header height plus the handle height, for example 120 +
                // 24 = 144 px. Before layout both heights are 0.
                val height = findViewById<ConstraintLayout>(R.id.tooltipHeader)!!.height + findViewById<View>(R.id.tooltipHandler).height
                bottomSheetTooltip.peekHeight = height
            } else {
                if (bottomSheetTooltip.state == BottomSheetBehavior.STATE_EXPANDED) {
                    val height = findViewById<ConstraintLayout>(R.id.tooltipHeader)!!.height + findViewById<View>(R.id.tooltipHandler).height
                    bottomSheetTooltip.peekHeight = height
                    bottomSheetTooltip.state = BottomSheetBehavior.STATE_COLLAPSED
                    // Only in builds whose application ID contains "sigvts": a visible driver
                    // panel hides the sheet completely instead of leaving a peek.
                    if (BuildConfig.APPLICATION_ID.contains("sigvts")) {
                        if (findViewById<RelativeLayout>(R.id.driver_data_panel).visibility == View.VISIBLE) {
                            bottomSheetTooltip.peekHeight = 0
                            bottomSheetTooltip.setHideable(true)
                            bottomSheetTooltip.state = BottomSheetBehavior.STATE_HIDDEN
                        }
                    }

                } else {
                    val height = findViewById<ConstraintLayout>(R.id.tooltipHeader)!!.height + findViewById<View>(R.id.tooltipHandler).height
                    bottomSheetTooltip.peekHeight = height
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
