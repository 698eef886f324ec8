package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import app.resources.BuildConfig
import app.resources.ViewIds
import app.resources.viewmodel.TimerViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.GeoUtils
import com.taltator.flitrack.vts.extra.SessionHelper
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.TooltipPortView
import com.taltator.flitrack.vts.widgets.base.MapBaseActivity
import com.taltator.skylabgps.vts.R
import java.util.Calendar
import java.util.Hashtable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SingleVehicleActivity : MapBaseActivity(), View.OnClickListener {


    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>

    private var autoCenter = true
    private var doorStatus = ""



    private var tooltipItem :TooltipItem? = null




    private var calendar: Calendar? = null
    private var currentLatLng: LatLng? = null
    private var destinationLatLng: LatLng? = null
    private var mapTypeName: String? = null
    private var progressDialog: i_2? = null
    private var alertDialog: AlertDialog? = null
    private var distanceValue = 0.0
    private var dateFormat: String = "dd-MM-yyyy"


    private var driverImage = "0"
    private var driverName: String? = null
    private var driverNo1 = "NONUMBER"
    private var driverNumber2 = "NONUMBER"
    private var followVehicle = false
    private var panelBatteryVoltage: ViewGroup? = null
    private var timerViewModel: TimerViewModel? = null
    private var colorMap: Hashtable<Int, Int>? = null


    private fun showTooltip(tooltipItem: TooltipItem) {
        try {

            if (BuildConfig.GET_GOOGLE_ADDRESS) {
                // With GET_GOOGLE_ADDRESS set, the text is posted to the main thread and
                // panelLocation visibility is left as it was; only the other branch hides the
                // panel for a "--" location.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        findViewById<TextView>(ViewIds.ttLocation)!!.text = tooltipItem.location
                    }
                }
            } else {
                findViewById<TextView>(ViewIds.ttLocation)!!.text = tooltipItem.location
                findViewById<ConstraintLayout>(ViewIds.panelLocation).visibility = if (tooltipItem.location.equals("--", true)) View.GONE else View.VISIBLE

            }

            //nearest poi
            findViewById<TextView>(ViewIds.ttPOI).visibility = View.GONE
            // A POI value that is null, blank, "na" in any case, or exactly "--" keeps the POI
            // line hidden.
            if(!tooltipItem.nearestPOI.isNullOrBlank() && !tooltipItem.nearestPOI.equals("na", true) && tooltipItem.nearestPOI != "--") {
                findViewById<TextView>(ViewIds.ttPOI).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.ttPOI).text = getString(R.string.poi) + ": " + tooltipItem.nearestPOI
            }

            (findViewById<ConstraintLayout>(ViewIds.panelLocation))?.viewTreeObserver!!.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Peek height equals the location panel plus the drag handle, so the collapsed
                    // sheet shows exactly the address row. Example: a 120 px panel and a 24 px
                    // handle give a peek height of 144 px.
                    bottomSheetTooltip.peekHeight =
                        findViewById<ConstraintLayout>(ViewIds.panelLocation)!!.height +
                            findViewById<View>(ViewIds.tooltipHandler).height
                    (findViewById<ConstraintLayout>(ViewIds.panelLocation))?.viewTreeObserver!!.removeOnGlobalLayoutListener(this)
                }
            })
            // Parking membership is matched on the vehicle id turned into a string, so the ids in
            // parkingObjectIds must be stored in the same string form.
            findViewById<TextView>(ViewIds.tv_parked).visibility = if (helper.parkingObjectIds.contains(tooltipItem.vehiclE_ID.toString())) View.VISIBLE else View.GONE

            //tooltip2
            if (tooltipItem.vehicletype.equals("Personal Tracker", true) ||
                tooltipItem.vehicletype.equals("Male", true) ||
                tooltipItem.vehicletype.equals("Female", true)
            ) {
                //Personal tracker tooltip
                findViewById<LinearLayout>(ViewIds.view_personal_tooltip).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.view_vts_tooltip).visibility = View.GONE
                findViewById<NestedScrollView>(ViewIds.nsv_tooltip).visibility = View.GONE
                findViewById<TextView>(ViewIds.tv_battery_percent_personal).text = "${tooltipItem.batterypercent}%"
                // The text is set before this check, so "NA%" is written but stays hidden when the
                // percentage is "NA".
                findViewById<TextView>(ViewIds.tv_battery_percent_personal).visibility = if (tooltipItem.batterypercent.equals("NA", true)) View.GONE else View.VISIBLE
                findViewById<TextView>(ViewIds.tv_device_type_personal).text = tooltipItem.devicemodel
            } else {
                findViewById<LinearLayout>(ViewIds.view_personal_tooltip).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.view_vts_tooltip).visibility = View.VISIBLE
            }

            if (findViewById<ImageView>(ViewIds.ttSetting)!!.isEnabled) {
                findViewById<ImageView>(ViewIds.ttSetting).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.text_immobilize).visibility = View.VISIBLE
                findViewById<RelativeLayout>(ViewIds.linear_ttSetting).visibility = View.VISIBLE
                // The weight sum tracks how many bottom buttons are visible: the settings button
                // adds one, and the "com.example.fleetapp" package has one more slot than the
                // others (5 or 4 versus 4 or 3).
                findViewById<LinearLayout>(ViewIds.ll_bottom_tooltip).weightSum = if (packageName == "com.example.fleetapp") 5.0f else 4.0f
            } else {
                findViewById<ImageView>(ViewIds.ttSetting).visibility = View.GONE
                findViewById<TextView>(ViewIds.text_immobilize).visibility = View.GONE
                findViewById<RelativeLayout>(ViewIds.linear_ttSetting).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.ll_bottom_tooltip).weightSum =
                    if (packageName == "com.example.fleetapp") {
                        4.0f
                    } else {
                        3.0f
                    }
            }

            findViewById<TextView>(ViewIds.ttOdometer).text = tooltipItem.odometer
            findViewById<TextView>(ViewIds.ttSpeed).text = "${tooltipItem.speed} ${tooltipItem.speedunit}"
            findViewById<TextView>(ViewIds.tvLastDuration).text = tooltipItem.lastrunningduration
            findViewById<TextView>(ViewIds.tvTotalDuration).text = tooltipItem.travelduration
            findViewById<TextView>(ViewIds.tvLastDistance).text = tooltipItem.lastrunningdistance
            findViewById<TextView>(ViewIds.tvTotalDistance).text = tooltipItem.traveldistance
            findViewById<TextView>(ViewIds.tvLastParking).text = tooltipItem.lastparkduration
            findViewById<TextView>(ViewIds.tvTotalParking).text = tooltipItem.stopduration
            findViewById<TextView>(ViewIds.ttFuel).text = tooltipItem.fuel
            findViewById<TextView>(ViewIds.tv_vehicle_no).text = tooltipItem.vehiclE_NUMBER

            // A bad received-time string only shows a toast here; the fields after this block are
            // still filled.
            try {
                findViewById<TextView>(ViewIds.tv_date).text = GeoUtils.formatDate(helper.userDateFormat, tooltipItem.datA_RECEIVED_TIME)
                findViewById<TextView>(ViewIds.tv_time).text =
                    GeoUtils.formatDateTime(
                        "dd-MM-yyyy hh:mm:ss",
                        tooltipItem.datA_RECEIVED_TIME,
                        helper.userTimeFormat
                    )
            } catch (e: Exception) {
                Toast.makeText(this, "Improper date format", Toast.LENGTH_SHORT).show()
            }


            findViewById<TextView>(ViewIds.tv_avg_value).text = "${tooltipItem.avG_SPEED} ${tooltipItem.speedunit}"
            findViewById<TextView>(ViewIds.tv_max_value).text = "${tooltipItem.maX_SPEED} ${tooltipItem.speedunit}"
            findViewById<TextView>(ViewIds.badge).text = tooltipItem.alert

            // Fuel rows are hidden by a substring match on the package name, so any package whose
            // name contains "acme" or "globex" is affected.
            if (packageName.contains("acme") || packageName.contains("globex")) {
                findViewById<TextView>(ViewIds.ttFuel).visibility = View.GONE
                findViewById<ConstraintLayout>(ViewIds.panelFuel).visibility = View.GONE
            }
            // "--" marks a missing licence expiry date; any other value, even an empty string,
            // shows the panel.
            if (tooltipItem.vehiclE_LICENCE_EXPIRE != "--") {
                findViewById<LinearLayout>(ViewIds.panel_license_date).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.tv_vehicle_licence_expire).text = " : ${tooltipItem.vehiclE_LICENCE_EXPIRE}"
            } else {
                findViewById<LinearLayout>(ViewIds.panel_license_date).visibility = View.GONE
            }


            //driver name
            findViewById<TextView>(ViewIds.tvDriverName).text = driverName
            //stop since
            if (tooltipItem.vehiclestatus.equals("stop", true)) {
                findViewById<AppCompatTextView>(ViewIds.tvStopSinceValue).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.tvStopSince).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(ViewIds.tvStopSinceValue).text = tooltipItem.StopSince ?: ""
            } else {
                findViewById<AppCompatTextView>(ViewIds.tvStopSinceValue).visibility = View.GONE
                findViewById<TextView>(ViewIds.tvStopSince).visibility = View.GONE
            }
            // Driver details are filled only for this package and only when the driver panel is
            // already visible; the check does not change that panel's visibility.
            if (packageName.equals("com.example.fleetapp",true) && findViewById<RelativeLayout>(ViewIds.panelDriver)!!.visibility==View.VISIBLE) {
                try {
                    //driver name and number
                    findViewById<TextView>(ViewIds.tv_driver_no_1).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.tv_driver_no_2).visibility = View.VISIBLE

                    findViewById<TextView>(ViewIds.tv_driver_name).text = driverName
                    findViewById<TextView>(ViewIds.tv_driver_no_1).text = driverNo1
                    findViewById<TextView>(ViewIds.tv_driver_no_2).text = driverNumber2

                    // "NONUMBER" is the field's initial value and means no number is known, so
                    // that line is hidden just like an empty one.
                    if (driverNo1.equals("", true) || driverNo1.equals("NONUMBER", true)) {
                        findViewById<TextView>(ViewIds.tv_driver_no_1).visibility = View.GONE
                    }
                    if (driverNumber2.equals("", true) || driverNumber2.equals("NONUMBER", true)) {
                        findViewById<TextView>(ViewIds.tv_driver_no_2).visibility = View.GONE
                    }

                    //driver image
                    if (driverImage == "0") {
                        findViewById<ImageView>(ViewIds.img_driver).setImageResource(R.drawable.delivery_man)
                    } else {
                        var baseUrl = SessionHelper.getInstance(this).baseUrl
                        //append a trailing "/" when the base url does not end with one
                        baseUrl = if (baseUrl[baseUrl.length - 1].toString() == "/") {
                            baseUrl
                        } else {
                            "$baseUrl/"
                        }
                        Glide.with(this).load(baseUrl + "jsp/showimage.jsp?imageId=" + driverImage)
                            .override(200, 200).apply(RequestOptions.o0()).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(findViewById<ImageView>(ViewIds.img_driver))
                    }
                    // This sets the peek height straight away, using the current heights, in
                    // addition to the deferred listener above; before the first layout both
                    // heights may still be 0.
                    if (autoCenter) {
                        bottomSheetTooltip.peekHeight =
                            findViewById<ConstraintLayout>(ViewIds.panelLocation)!!.height +
                                findViewById<View>(ViewIds.tooltipHandler).height
                    }
                } catch (ignored: Exception) {
                    ignored.printStackTrace()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Port rendering has its own try block, so a failure in the tooltip fields above still
        // lets the ports be drawn, and the reverse.
        try {
            val sPortInfo = SessionHelper.getInstance(this).portInfo
            if(sPortInfo != "") {
                // Trailing empty entries are dropped, so "FUEL,AC," yields two ports; empty
                // entries in the middle stay and still produce a port view.
                val portNames = sPortInfo.split((",").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // Old port views are removed first so repeated calls do not stack duplicate rows.
                findViewById<LinearLayout>(ViewIds.llPorts).removeAllViews()

                portNames.forEach {
                    // A FUEL port is shown only when feature id 1449 is present; every other port
                    // name is always shown.
                    if (!it.equals("FUEL", true) || AppConstants.featureIds.contains("1449")) {

                        val portView = TooltipPortView(this)
                        val portValue = getPortValue(it)
                        val unit = portHelper.getPortUnit(it, portValue)
                        portView.setPortData(it, portValue, unit)

                        findViewById<LinearLayout>(ViewIds.llPorts).addView(
                            portView
                        )


                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

}
