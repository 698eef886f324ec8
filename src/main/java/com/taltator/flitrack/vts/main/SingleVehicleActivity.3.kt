package com.taltator.flitrack.vts.main

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.R
import com.taltator.flitrack.vts.adapters.MapSelectionAdapter
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.base.MapBaseActivity
import com.taltator.flitrack.vts.widgets.base.ViewHelper
import java.util.ArrayList
import java.util.Calendar
import java.util.Hashtable

class SingleVehicleActivity : MapBaseActivity(), View.OnClickListener {

    private var dateFormat = "dd-MM-yyyy"

    private lateinit var filterDialog: AlertDialog
    private lateinit var dialogView: View
    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>

    // Tooltip item data
    private var tooltipItem: TooltipItem? = null
    private var descriptionText = ""
    private var mapTypeName: String? = null
    private var autoCenter2 = true
    private var distanceValue = 0.0
    private var intervalCount = 0
    private var pendingRequest: Any? = null
    private lateinit var mapSelectionAdapter: MapSelectionAdapter
    private lateinit var chBatteryPercentage: AppCompatCheckBox
    private lateinit var chBatteryVoltage: AppCompatCheckBox
    private var hasLoaded = false
    private var isLiveMode = false
    private lateinit var chGeofence: AppCompatCheckBox

    private var lastLatLng: LatLng? = null
    private var calendar: Calendar? = null
    private var alertDialog: AlertDialog? = null
    private var progressDialog: i_2? = null
    private var textView: TextView? = null
    private var indexTable: Hashtable<Int, Int>? = null
    private var latLngList = ArrayList<LatLng>()

    /**
     * Any exception while wiring the sheet is only printed, so if the sheet view is missing,
     * bottomSheetTooltip stays uninitialized and any later access to it throws.
     */
    private fun initTooltipSheet(){
        try {
            bottomSheetTooltip = BottomSheetBehavior.from<ViewGroup>(findViewById<ConstraintLayout>(R.id.sheet_tootltip))
        bottomSheetTooltip.n0(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

             @SuppressLint("SwitchIntDef")
             override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        if ("com.taltator.skylabgps.vts".equals("com.taltator.tracknsync.vts", ignoreCase = true)) {
                            findViewById<TextView>(R.id.ttLocation).setSingleLine(true)
                            findViewById<TextView>(R.id.ttLocation).isSelected = true
                            // Peek height covers the tooltip header and the handle once laid out
                            bottomSheet.postDelayed({
                                bottomSheetTooltip.v0(findViewById<ConstraintLayout>(R.id.clTooltipHeader)!!.height + findViewById<View>(R.id.tooltipHandler).height)
                            }, 250L)
                        }
                        Log.e("TAG", "onStateChanged: eeragps")
                        // With no previous position there is nothing to recenter on, so the map
                        // padding is left unchanged.
                        if(previousLatLng==null)
                            return

                        // Bottom padding equals the header height, so the map's visible area ends
                        // where the collapsed sheet begins.
                        setMapPadding(0, 0, 0, findViewById<ConstraintLayout>(R.id.clTooltipHeader)!!.height)
                        // The map is recentered only when no selection is active, so a user's
                        // selection is not overridden by the tracked position.
                        if(!isSelectionActive())
                            updateLocation(previousLatLng!!)
                    }

                    BottomSheetBehavior.STATE_EXPANDED -> {

                        if (packageName == "com.taltator.tracknsync.vts"){
                            findViewById<TextView>(R.id.ttLocation).setSingleLine(false)
                            findViewById<TextView>(R.id.ttLocation).isSelected = false
                        }
                        bottomSheetTooltip.z0(BottomSheetBehavior.STATE_EXPANDED)

                        if(previousLatLng==null)
                            return

                        // Padding is the sheet height minus the handle height. For example, a 600
                        // px sheet with a 24 px handle gives 576 px of bottom padding.
                        setMapPadding(0, 0, 0, findViewById<ConstraintLayout>(R.id.sheet_tootltip).height - findViewById<View>(R.id.tooltipHandler).height)
                        if(!isSelectionActive())
                            updateLocation(previousLatLng!!)
                    }

                    BottomSheetBehavior.STATE_DRAGGING -> {
                        // Keeps the sheet expanded while the overlay is shown
                        if ("com.taltator.skylabgps.vts".contains("sigvts")) {
                            if (findViewById<RelativeLayout>(R.id.rlTooltipOverlay)!!.visibility == View.VISIBLE)
                                bottomSheetTooltip.z0(BottomSheetBehavior.STATE_EXPANDED)
                        }
                    }
                }
            }

        })
        bottomSheetTooltip.v0(0)

    }catch (ex: Exception){
        ex.printStackTrace()
    }
    }

    /**
     * Shows the map type list and preselects the entry matching helper.mapTypePosition. If no
     * entry matches, no selection is made here.
     */
    private fun showMapTypeFilter() {
        with(ViewHelper) { setBottomSheetCallback(show = true) }
        findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvMapType).adapter = mapSelectionAdapter
        findViewById<AppCompatButton>(R.id.btnCancel).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnApply).setOnClickListener(this)
        val mapTypeBeanList = mapSelectionAdapter.items
        // The no-data label is hidden first, so reopening the filter after the list was filled
        // does not leave a stale message.
        findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
        if (mapTypeBeanList.size > 0) {
            for (i in mapTypeBeanList.indices) {
                val id = mapTypeBeanList[i].typeId
                // The loop breaks on the first match, so if typeIds are duplicated, the earliest
                // entry wins.
                if (id == helper.mapTypePosition) {
                   mapSelectionAdapter.selectPosition(i)
                    break
                }
            }
        } else {
            findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
        }
        // A full refresh is needed because the selected position may have changed outside the
        // adapter's own notifications.
        mapSelectionAdapter.notifyDataSetChanged()
    }

    /**
     * Reuses the shared dialog view and switches it to the settings section. Checkbox states are
     * reloaded from helper every time the dialog opens, so toggles that were not applied are
     * discarded on reopen.
     */
    private fun showFilterDialog() {
        // Both sections live in the same dialog view, so the tracking filter must be hidden before
        // the settings section is shown.
        dialogView.findViewById<View>(R.id.layLiveTrackingFilter).visibility = View.GONE
        dialogView.findViewById<View>(R.id.layLiveTrackingSettingFilter).visibility = View.VISIBLE

        val chGeofence = dialogView.findViewById<CheckBox>(R.id.chkGeofenceValue)
        chGeofence.isChecked = helper.isGeofence
        dialogView.findViewById<ViewGroup>(R.id.layBatterPercentage).visibility = View.VISIBLE
        dialogView.findViewById<ViewGroup>(R.id.layBatterVoltage).visibility = View.VISIBLE

        val chBatteryPercentage =
            dialogView.findViewById<CheckBox>(R.id.chkBatterPercentageValue)
        chBatteryPercentage.isChecked = helper.isBatteryPercentage
        val chBatteryVoltage =
            dialogView.findViewById<CheckBox>(R.id.chkBatterVoltageValue)
        chBatteryVoltage.isChecked = helper.isBatteryVoltage

        // Tapping anywhere on a row flips its checkbox. The new state is only read when a done
        // button is handled.
        dialogView.findViewById<View>(R.id.chGeofenceLL).setOnClickListener { dialogView.findViewById<CheckBox>(R.id.chkGeofenceValue).isChecked = !dialogView.findViewById<CheckBox>(R.id.chkGeofenceValue).isChecked }
        dialogView.findViewById<View>(R.id.chBatteryPercentageLL).setOnClickListener { dialogView.findViewById<CheckBox>(R.id.chkBatterPercentageValue).isChecked = !dialogView.findViewById<CheckBox>(R.id.chkBatterPercentageValue).isChecked }
        dialogView.findViewById<View>(R.id.chBatteryVoltageLL).setOnClickListener { dialogView.findViewById<CheckBox>(R.id.chkBatterVoltageValue).isChecked = !dialogView.findViewById<CheckBox>(R.id.chkBatterVoltageValue).isChecked }
        // Both done buttons are routed to this activity's onClick, which tells them apart by view
        // id.
        dialogView.findViewById<AppCompatButton>(R.id.btnFilterDone).setOnClickListener(this)
        dialogView.findViewById<AppCompatButton>(R.id.btnTransitDone).setOnClickListener(this)
        filterDialog.show()
    }
}
