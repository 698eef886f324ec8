package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatCheckBox
import app.resources.api.ApiResponse
import app.resources.api.ApiResult
import app.resources.map.MapHelper
import app.resources.permission.PermissionUtility
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.adapters.MapSelectionAdapter
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.Utility
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.slideDatePicker.SlideDatePicker
import com.taltator.flitrack.vts.widgets.map.MapBaseActivity
import com.taltator.skylabgps.vts.R

import f.c.d.a.h_2

import h.a.j_2

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale

import n.d_2
import n.f_2
import n.t

class SingleVehicleActivity : MapBaseActivity(), View.OnClickListener {

    private var panelLayout: ViewGroup? = null
    private var isAnimating = false
    private var infoLayout: ViewGroup? = null
    private var previousLatLng: LatLng? = null
    private var isInfoExpanded = false
    private var nextLatLng: LatLng? = null
    private var currentPosition = 0
    private var isDialogVisible = false
    private var currentLatLng: LatLng? = null
    private lateinit var alTooltipData: ArrayList<TooltipItem>
    private var startLatLng: LatLng? = null
    private var tripDialog: AlertDialog? = null
    private lateinit var alDummyLatLng: ArrayList<LatLng>
    private var popupView: View? = null
    private var stepCount = 0
    private var mapSelectionAdapter: MapSelectionAdapter? = null
    private var disposable: h.a.p.b? = null
    private var slideUpAnimation: Animation? = null
    private var lastLatLng: LatLng? = null
    private var slideDownAnimation: Animation? = null
    private var destinationLatLng: LatLng? = null
    private var isTripRunning = false
    private var selectionMarker: Any? = null
    private var vehicleName: String? = null
    private var mapHelper: MapHelper? = null
    private var totalDistance = 0.0
    private var intervalCount = 0
    private var lastUpdateTime = 0L
    private var vehicleStatus: String? = null
    private var speedText: String? = null
    private var vehicleType: String? = null
    private var liveTrackingItem: LiveTrackingItem? = null
    private var latitude = 0.0
    private var longitude = 0.0
    private var temperatureAdapter: TemperatureAdapter? = null
    private var driverName: String? = null
    private var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>? = null
    private var isReplayMode = false
    private var isTripAdded = false
    private lateinit var calAddTrip: Calendar
    private var dateTimeFormat: SimpleDateFormat? = null
    private var datePicker: SlideDatePicker? = null
    private var addTripDialog: AlertDialog? = null
    private var timeFormat: String? = null
    private var circle: Any? = null
    private var etTripName: EditText? = null
    private var selectedMapType = 0
    private var appCompatDialog: i_2? = null
    private var vehicleId: String? = null
    private var etDescription: EditText? = null
    private var imageHelper: ImageHelper? = null
    private var tvTripDate: TextView? = null
    private var markerIndexes: Hashtable<Int, Int>? = null
    private var cbStart: AppCompatCheckBox? = null
    private var markerLatLngs: Hashtable<Int, LatLng>? = null
    private var tripLayout: ViewGroup? = null
    private var originLatLng: LatLng? = null
    private var tripView: View? = null
    private var activeRequest: Any? = null
    private var cbEnd: AppCompatCheckBox? = null
    private var tooltipItem: TooltipItem? = null
    private var cbRoundTrip: AppCompatCheckBox? = null
    private var recordId = "0"
    private var routePoints = ArrayList<LatLng>()
    private var markers = ArrayList<Any>()
    private var autoCenter = true
    private var firstLoad = true
    private var speedUnit = "Km/h"
    private var driverNo1: String = "NONUMBER"
    private var driverNo2: String = "NONUMBER"
    private var addressText = ""
    private var noteText = ""
    private var isFirstTime = true
    private var dateTime = ""
    private var descriptionText = ""
    private var dateFormat = "dd-MM-yyyy"
    private var isFirstLoadData = true
    private var distanceUnit = ""
    private var isFollowVehicle = true
    private var isLiveTracking = true


    private fun dialNumber(number: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
        // permission and places no call by itself.
        intent.data = Uri.parse("tel:$number")
        baseActivity.startActivity(intent)
    }




    private fun drawGeofences(geofences: ArrayList<GeofenceDataBean>?) {
        try {
            // A null list throws here and is caught below, so nothing is drawn. Any exception also
            // stops the geofences that follow it.
            for (geofence in geofences!!) {
                val geofenceType = geofence.geotype
                val region = geofence.region
                val name = geofence.geoname


                val points = ArrayList<LatLng>()
                for (point in geofence.geopoint) {
                    points.add(LatLng(point.lat, point.lon))
                }
                var fillColor = geofence.fillColor
                var strokeColor = geofence.strokeColor

                // Default colors depend on the geofence type when none is set
                if (fillColor.equals("", ignoreCase = true)) {
                    // Type 1 gets red tones and all other types get blue. The "#80" alpha prefix
                    // makes the fill half transparent.
                    fillColor = if (geofenceType == 1) "#80f99e9e" else "#80a7aff7"
                }

                if (strokeColor.equals("", ignoreCase = true)) {
                    strokeColor = if (geofenceType == 1) "#ff3434" else "#3336a1"
                }

                drawGeofence(points,
                    region,
                    geofenceType,
                    name,
                    fillColor,
                    strokeColor
                )

            }


        } catch (ex: Exception) {
            ex.printStackTrace()
        }


    }




    /**
     * Clears the drawn route, markers and tracking state.
     */
    private fun resetState() {
        autoCenter = false
        firstLoad = true
        originLatLng = null
        advanceRoute()
        selectionMarker?.let {
            removeOverlay(it)
            selectionMarker = null
        }
        for (m in markers) {
            removeOverlay(m)
        }
        circle?.let {
            removeOverlay(it)
            circle = null
        }

        // This must run before markers.clear(), which empties the list it is given.
        removeOverlays(markers)
        markers.clear()
        routePoints.clear()
        alTooltipData.clear()
        alDummyLatLng.clear()
        destinationLatLng = null
        lastLatLng = null
        previousLatLng = null
        nextLatLng = null
        // Both position counters go back to 0 so a new route starts from its first point.
        lastPosition = 0
        currentPosition = 0

        // The hide and refresh steps run only when a request was still pending; with no pending
        // request the reset ends after clearing the data.
        activeRequest?.let {
            cancelRequest(it)
            activeRequest = null
            hideRoute()
            hideProgressDialog()
            refreshRouteState()
        }


    }

    private fun fetchTrackTrip() {
        // Reset to a single space before each request so a response without trip data leaves the
        // previous trip's text behind in neither field.
        descriptionText = " "
        dateTime = " "
        setLoading(true)

        // vehicleId must be set and numeric; toInt runs outside the try, so a bad id throws before
        // any request is sent.
        apiService.getTrip(
            "getTracknovateTrip", helper.userId,
            vehicleId!!.toInt()
        ).O(object : f_2<ApiResult> {

            override fun a(
                call: d_2<ApiResult>,
                response: t<ApiResult>
            ) {
                try {
                    val body = response.a()
                    if (body != null) {
                        setLoading(false)
                        if (body.status == "SUCCESS") {

                            // An empty data list also starts the trip calendar at the current
                            // time.
                            if (body.data.size > 0) {
                                val item = body.data[0]
                                dateTime = item.L("DATETIME").B()
                                descriptionText = item.L("INFORMATION").B()
                                dateFormat = item.L("DATEFORMAT").B()
                                timeFormat = item.L("TIMEFORMAT").B()

                                // Blank and "--" both mean no stored trip time, so the calendar
                                // falls back to the current time.
                                if (!dateTime.equals("", ignoreCase = true) && !dateTime.equals(
                                        "--",
                                        ignoreCase = true
                                    )
                                ) {
                                    // dateTime is parsed as epoch milliseconds; a non-numeric
                                    // value throws here, and the catch below turns it into the
                                    // "error" message with no dialog shown.
                                    calAddTrip.time = Date(java.lang.Long.valueOf(dateTime))
                                } else {
                                    calAddTrip.time =
                                        Date(System.currentTimeMillis())
                                }

                            } else {

                                calAddTrip.time = Date(System.currentTimeMillis())
                            }
                            // The add-trip dialog opens only on a SUCCESS status, after calAddTrip
                            // has been set on every branch above.
                            showAddTripDialog()

                        } else {
                            showMessage(getString(R.string.try_again))
                        }
                    }

                } catch (e: Exception) {
                    setLoading(false)
                    showMessage("error")
                }

            }

            override fun b(call: d_2<ApiResult>, e: Throwable) {
                setLoading(false)
                showMessage(getString(R.string.oops_something_wrong_server_internet))
            }

        })


    }




    /**
     * Distance in the selected unit; nautical miles when the unit is neither km nor miles.
     */
    private fun calculateDistance(startPoint: LatLng, secondpoint: LatLng): Double {

        val distanceInMeter = h_2.b(startPoint, secondpoint)
        // For 5000 m: "km" gives 5.0, "miles" gives about 3.107. Those two results pass through
        // Float, so they keep only float precision.
        val distanceInKm = if (distanceUnit.equals("km", ignoreCase = true)) {
            (distanceInMeter / 1000).toFloat().toDouble()
        } else if (distanceUnit.equals(
                "miles",
                ignoreCase = true
            )
        ) {
            (distanceInMeter / 1609.34).toFloat().toDouble()
        } else {
            // Any other unit is treated as nautical miles, so 1000 m gives about 0.54.
            distanceInMeter * 0.000539957
        }
        return distanceInKm

    }




    private fun requestLocationPermission() {
        f.g.a.b(this).l(
            "android.permission.ACCESS_FINE_LOCATION"
        ).c(object : j_2<f.g.a.a> {

            override fun a() {}

            override fun b(d: h.a.p.b) {
            }

            override fun h(permission: f.g.a.a) {
                // A granted permission enables the location layer. When neither flag is set, the
                // user is sent to settings, and the other outcomes do nothing.
                if (permission.b) {
                    setMyLocationEnabled(isLocationGranted)
                } else if (!permission.c) {
                    PermissionUtility.showSettingsAlert(
                        this@SingleVehicleActivity,
                        getString(R.string.gps_location_permission),
                        getString(R.string.you_must_enable_current_location_permission),
                        getString(R.string.go_to_settings),
                        getString(R.string.cancel),
                        false, object :
                            PermissionUtility.AlertCallback {
                            override fun onNegativeClick() {}

                            override fun onPositiveClick() {
                                openLocationSettings()
                            }
                        })
                }
            }

            override fun d(e: Throwable) {}
        })
    }

    private fun checkLocationPermission() {

        // The system request only runs after the user accepts the explanation alert. When the
        // permission is already held, the location layer is enabled directly.
        val deniedPermissions =
            !Utility.hasPermissions(this, arrayOf("android.permission.ACCESS_FINE_LOCATION"))
        if (deniedPermissions) {
            PermissionUtility.showPermissionAlert(this,
                getString(R.string.gps_location_permission),
                getString(R.string.you_must_enable_current_location_permission),
                getString(R.string.enable),
                true, object : PermissionUtility.EnableCallback {
                    override fun onPositiveClick() {
                        requestLocationPermission()
                    }
                })

        } else {
            setMyLocationEnabled(isLocationGranted)
        }
    }


    private fun fetchGeofences() {
        if (isInternetAvailable()) {
            apiService.getGeofenceData(
                "getGeofenceData", helper.userId, "Open", helper.companyId,
                "Overview", 0, helper.projectId
            ).M(h.a.v.a.b()).E(h.a.o.b.a.a())
                .c(object : j_2<ApiResponse<ArrayList<GeofenceDataBean>>> {

                    override fun a() {}

                    override fun b(d: h.a.p.b) {
                    }

                    override fun h(response: ApiResponse<ArrayList<GeofenceDataBean>>) {
                        // Old geofences are cleared before the new ones are drawn, so repeated
                        // fetches never stack duplicate shapes.
                        hideProgressDialog()
                        clearGeofences()
                        drawGeofences(response.data)
                        // Visibility is applied after drawing so the new shapes follow the saved
                        // show-geofence setting.
                        setGeofenceVisibility(helper.isShowGeofence)
                        // The fetched list is stored as serialized text after it has been drawn.
                        helper.saveGeofenceData(f.c.c.f_2().s(response.data))
                    }

                    override fun d(e: Throwable) {}
                })
        } else {
            showNoInternetDialog()
        }
    }


    /**
     * Port value of the current tooltip item for the given sensor type, "na" if unknown.
     */
    private fun getPortName(type: String): String {
        // Locale.ENGLISH keeps lowercasing independent of the device language, so the type names
        // always match the cases below.
        return when (type.toLowerCase(Locale.ENGLISH)) {
            "ignition" -> tooltipItem!!.ignitionport
            "ac" -> tooltipItem!!.acport
            "gps" -> tooltipItem!!.gpsport
            "door" -> tooltipItem!!.doorport
            "fuel" -> tooltipItem!!.fuelport
            "power" -> tooltipItem!!.powerport
            "seatbelt" -> tooltipItem!!.seatport
            else -> "na"
        }
    }


}
