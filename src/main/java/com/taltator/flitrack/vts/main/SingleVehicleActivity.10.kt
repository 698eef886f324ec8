package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.adapters.MapSelectionAdapter
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.main.playback.PlaybackActivity
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.reports.AlertReport
import com.taltator.flitrack.vts.widgets.base.MapBaseActivity
import com.taltator.skylabgps.vts.R
import app.resources.ViewIds

class SingleVehicleActivity : MapBaseActivity(), View.OnClickListener {

    private var vehicleId: String? = null
    private var vehicleName: String? = null
    private var mapTypeName: String? = null
    private lateinit var chBatteryVoltage: AppCompatCheckBox
    private lateinit var chBatteryPercentage: AppCompatCheckBox
    private lateinit var etOverSpeed: EditText
    private var addressText = ""
    private var doorStatus = ""
    private lateinit var descriptionEditText: EditText

    private lateinit var dSetting: i_2
    private lateinit var filterDialog: AlertDialog
    private lateinit var dialogView: View
    private var dateFormat = "dd-MM-yyyy"
    private var markers = ArrayList<Any>()
    private var tooltipItem: TooltipItem? = null
    private var speedUnit = "Km/h"
    private lateinit var tvOverSpeedMin: TextView
    private var driverNo1: String = "NONUMBER"
    private var driverNumber2: String = "NONUMBER"


    private var disposable: h.a.p.b? = null
    private lateinit var slideOpen: Animation
    private lateinit var slideClose: Animation

    private lateinit var panelOverSpeed: ViewGroup
    private lateinit var panelBatteryVoltage: ViewGroup
    private lateinit var lineGeofence: View
    private lateinit var panelBatteryPercentage: ViewGroup
    private lateinit var chGeofence: AppCompatCheckBox

    private lateinit var mapSelectionAdapter: MapSelectionAdapter

    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>

    private lateinit var temperatureAdapter: TemperatureAdapter

    override fun onClick(v: View) {
        when (v.id) {

            R.id.img_setting -> {
                chGeofence.isChecked = helper.isGeofence
                etOverSpeed.setText(helper.overSpeed.toString())
                panelBatteryPercentage.visibility = View.VISIBLE
                panelBatteryVoltage.visibility = View.VISIBLE
                chBatteryPercentage.isChecked = helper.isBatteryPercentage
                chBatteryVoltage.isChecked = helper.isBatteryVoltage
                panelOverSpeed.visibility = View.GONE
                lineGeofence.visibility = View.GONE
                if (!this.dSetting.isShowing) {
                    this.dSetting.show()
                    tvOverSpeedMin.text = if (tooltipItem != null) tooltipItem!!.SPEEDUNIT else ""
                }

                // This second show() always runs, also after the guarded show() above, so the
                // dialog is shown and the speed unit label set on every tap.
                this.dSetting.show()
                tvOverSpeedMin.text = if (tooltipItem != null) tooltipItem!!.SPEEDUNIT else ""

            }

            R.id.panel_alert -> tooltipItem?.let {
                // An ALERT value of "0" means there are no alerts to show, so the report screen is
                // not opened.
                if (it.ALERT == "0") {
                    Toast.makeText(
                        this,
                        getString(R.string.no_alert_is_available),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    val intent = Intent(this, AlertReport::class.java).apply {
                        putExtra(
                            "vehicleId", vehicleId!!
                        )
                    }

                    startActivity(intent)
                }

            }


            R.id.panel_share -> {
                // The share flag is reset before the share screen starts so it begins from a
                // cleared state.
                AppConstants.shareLocationFlag = false
                val sharingIntent =
                    Intent(this, ShareLocationActivity::class.java).putExtra(
                        "location",
                        tooltipItem?.LOCATION
                    ).putExtra("vehicleId", vehicleId).putExtra("vehicleNumber", title)
                startActivity(sharingIntent)

            }


            R.id.panel_play_back ->

                tooltipItem?.let {
                    val playbackIntent = Intent(this, PlaybackActivity::class.java).apply {
                        putExtra("vehicletype", it.VEHICLETYPE)
                        // The speed unit extra is keyed by a single space, so the receiving screen
                        // must read it with that same key.
                        putExtra(" ", it.SPEEDUNIT)
                        // The vehicle id is passed as an Int here but as a String elsewhere; a
                        // missing or non-numeric id throws at this point.
                        putExtra("vehicleId", vehicleId!!.toInt())
                    }

                    startActivity(playbackIntent)
                }

            R.id.panelLocation -> {
                // Any state other than collapsed, including dragging or settling, collapses the
                // sheet.
                if (bottomSheetTooltip.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetTooltip.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    bottomSheetTooltip.state = BottomSheetBehavior.STATE_COLLAPSED
                }


            }

            R.id.panelStoppage -> {
                if (isOnline()) {
                    // The stoppage summary opens only when online and the user rights contain
                    // "1217"; otherwise the tap does nothing.
                    if (AppConstants.userRights.contains("1217")) {
                        val routeIntent = Intent(this, RoutInfoReportsActivity::class.java)
                            .putExtra("ScreenName", "stoppageSummary")
                            .putExtra("vehicleId", vehicleId)
                        startActivity(routeIntent)
                    }


                }


            }

            R.id.panelDriver -> {
                // This build shows the driver details inline instead of opening DriverActivity
                if (packageName.equals("com.taltator.rychletracking.vts", ignoreCase = true)) {
                    (findCachedView(ViewIds.driver_data_panel) as RelativeLayout).visibility =
                        View.VISIBLE
                    (findCachedView(ViewIds.tooltip_data_panel) as LinearLayout).visibility = View.GONE
                    tooltipItem?.let { showTooltip(it) }
                }else{
                    // The driver screen opens when at least one of the two numbers is set;
                    // "NONUMBER" in either field, compared without case, marks it as absent.
                    if (!driverNo1.equals("NONUMBER", ignoreCase = true) || !driverNumber2.equals(
                            "NONUMBER", ignoreCase = true)){
                        tooltipItem?.let {
                            val DriverIntent = Intent(this, DriverActivity::class.java)
                            DriverIntent.putExtra("DRIVER_INFO",
                                it
                            )
                            startActivity(DriverIntent)
                        }
                    }else {
                        showAlert(getString(R.string.driver_number_not_available))
                    }
                }

            }

            R.id.linear_ttSetting -> {
                if (isOnline()) {
                    tooltipItem?.let {
                        val immobilizerIntent = Intent(this, ImmobilizeActivity::class.java)
                            .apply {
                                putExtra("vehicleNumber", it.VEHICLE_NUMBER)
                                putExtra("imeiNo", it.IMEINO)
                                putExtra("isImmobilize", it.ISIMMOBILIZE)
                                putExtra("isSecurity", it.ISSECURITY)
                                putExtra("vehicleId", vehicleId)
                            }
                        startActivity(immobilizerIntent)
                    }
                } else {
                    showNetworkError()
                }
            }

            R.id.iv_close_driver -> {
                (findCachedView(ViewIds.driver_data_panel) as RelativeLayout).visibility = View.GONE
                (findCachedView(ViewIds.tooltip_data_panel) as LinearLayout).visibility = View.VISIBLE
                // tooltipItem must be non-null here; closing the driver panel before any tooltip
                // data arrives throws.
                showTooltip(tooltipItem!!)
                toggleTooltipSheet(true)
            }

            R.id.btn_google_map_route -> {
                // An empty or malformed URI, or no app to handle the view intent, is caught and
                // only logged, so the tap does nothing.
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(addressText)
                    )
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            R.id.btn_google_map -> {
                // doorStatus is parsed as the URI for the map view; failures are logged and
                // ignored as for the route button.
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(doorStatus)
                    )
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            R.id.iv_add_trip -> {
                fetchTrackTrip()
            }

            R.id.btnCancelSetting -> {
                filterDialog.dismiss()
            }
            R.id.btnApplySetting -> {
                if (isOnline()) {
                    // Checkbox values are read from the dialog view at apply time, so unapplied
                    // changes are dropped on cancel.
                    updateGeofenceTooltip(dialogView.findViewById<AppCompatCheckBox>(ViewIds.chkGeofenceValue).isChecked)
                    updateTooltipSettings(
                        dialogView.findViewById<AppCompatCheckBox>(ViewIds.chkBatterPercentageValue).isChecked,
                        dialogView.findViewById<AppCompatCheckBox>(ViewIds.chkBatterVoltageValue).isChecked
                    )

                } else {
                    showNetworkError()
                }
                // The dialog is dismissed whether or not the device is online, so settings are not
                // kept pending when the network is down.
                filterDialog.dismiss()
            }

            R.id.btnCancelMapType -> {
                findCachedView(ViewIds.layLiveTrackingMapFilter).visibility = View.GONE
            }

            R.id.btnApplyMapType -> {
                // With no map type selected the stored position is left unchanged, but the filter
                // panel still closes.
                mapSelectionAdapter.selectedType()?.let {
                    helper.setMapTypePosition(it.typeId)
                    refreshMapType()
                }
                findCachedView(ViewIds.layLiveTrackingMapFilter).visibility = View.GONE
            }

            R.id.btnMapType -> {
                showMapTypeFilter()
            }

            R.id.btnMapNavigation -> {
                // The open branch makes the panel visible at once and turns the arrow to -90
                // degrees; the close branch defers both to the animation end.
                if ((findCachedView(ViewIds.layMapNavigation) as ConstraintLayout).visibility != View.VISIBLE) {
                    (findCachedView(ViewIds.layMapNavigation) as ConstraintLayout).startAnimation(
                        slideOpen
                    )
                    (findCachedView(ViewIds.layMapNavigation) as ConstraintLayout).visibility =
                        View.VISIBLE
                    (findCachedView(ViewIds.btnMapNavigation) as AppCompatImageView).rotation =
                        -90f
                } else {
                    (findCachedView(ViewIds.layMapNavigation) as ConstraintLayout).startAnimation(
                        slideClose
                    )
                    // The listener is set after the close animation starts; the panel is hidden
                    // and the arrow turned back to 90 degrees only when the animation ends, so the
                    // slide stays visible while it runs.
                    slideClose.setAnimationListener(object :
                        Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            (findCachedView(ViewIds.layMapNavigation) as ConstraintLayout).visibility =
                                View.GONE
                            (findCachedView(ViewIds.btnMapNavigation) as AppCompatImageView).rotation =
                                90f
                        }

                        override fun onAnimationRepeat(animation: Animation?) {
                        }
                    })


                }
            }

            R.id.tv_driver_no_1 -> {
                val intent = Intent(Intent.ACTION_DIAL)
                // The number is placed into the dial intent unchecked, so "NONUMBER" would be
                // offered to the dialer if this view is tapped without a number.
                intent.data = Uri.parse("tel:$driverNo1")
                startActivity(intent)
            }

            R.id.tv_driver_no_2 -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$driverNumber2")
                startActivity(intent)
            }

            R.id.panelDriverDetail -> {
                // Both numbers absent shows an alert; exactly one present dials it directly; both
                // present offers a single-choice list with the first number preselected.
                if (driverNo1.equals("NONUMBER", ignoreCase = true) && driverNumber2.equals(
                        "NONUMBER", ignoreCase = true
                    )
                ) {
                    showAlert(getString(R.string.driver_number_not_available))
                } else if (driverNo1.equals("NONUMBER", ignoreCase = true) || driverNumber2.equals(
                        "NONUMBER", ignoreCase = true
                    )
                ) {
                    if (!driverNo1.equals("NONUMBER", ignoreCase = true)) {
                        dialNumber(driverNo1)
                    } else if (!driverNumber2.equals("NONUMBER", ignoreCase = true)) {
                        dialNumber(driverNumber2)
                    }
                } else {
                    val list = arrayOf(driverNo1, driverNumber2)
                    AlertDialog.Builder(this, R.style.SingleChoiceDialog)
                        .setSingleChoiceItems(list, 0, null)
                        .setPositiveButton(R.string.call, DialogInterface.OnClickListener { dialog, _ ->
                            val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                            callPhone(this, list[selectedPosition])
                            dialog.dismiss()
                        })
                        .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                        })
                        .show()
                }
            }
        }

    }

    fun advanceRoute() {
        // Does nothing when no disposable has been assigned.
        disposable?.e()
    }

}
