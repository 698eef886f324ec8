package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatCheckBox
import app.vts.core.data.api.ApiResult
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltator.flitrack.vts.adapters.MapSelectionAdapter
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.GeoUtils
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.MapTypeBean
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.slideDatePicker.DateTimeListener
import com.taltator.flitrack.vts.widgets.base.MapBaseActivity
import com.taltator.skylabgps.vts.R
import h.a.j_2
import java.util.ArrayList
import java.util.Calendar
import java.util.Hashtable

class SingleVehicleActivity : MapBaseActivity(),
    View.OnClickListener {

    private lateinit var calendar: Calendar
    private lateinit var mapSelectionAdapter: MapSelectionAdapter
    private var mapTypeName: String? = null
    private lateinit var dialogView: View
    private var disposable: h.a.p.b? = null
    private var vehicleName: String? = null
    private var dateString = ""

    private var liveItem: LiveTrackingItem? = null

    private var isFirstAPILoad = true
    private var lastPosition: LatLng? = null
    private var searchText: String? = null


    private var dateFormat: String? = "dd-MM-yyyy"
    private var trackingStatus: String? = null
    private var originLatLng: LatLng? = null
    private var destinationLatLng: LatLng? = null
    private var version: String? = null
    private var infoText: String? = null
    private lateinit var imageHelper: ImageHelper
    private var currentLatLng2: LatLng? = null
    private lateinit var htLastLatLng: Hashtable<Int, LatLng>
    private lateinit var htPrevAngle: Hashtable<Int, Int>
    private lateinit var dSetting: i_2
    private lateinit var dialogAddTrip: AlertDialog
    private lateinit var dateTimeListner: DateTimeListener
    private var lastLatitude: Double = 0.toDouble()
    private var lastLongitude: Double = 0.toDouble()
    private var activeRequest: Any? = null

    private var lastUpdateTime: Long = 0
    private var isAnimating: Boolean = false
    private var intervalCount: Int = 0
    private var frameDelay: Int = 0
    private var tooltipItem: TooltipItem? = null
    private lateinit var chBatteryPercentage: AppCompatCheckBox
    private var speedUnit = "Km/h"


    /**
     * Works out the heading to draw for a vehicle's marker and keeps htLastLatLng and htPrevAngle
     * in step for the next update. On any exception, such as a non-numeric ANGLE, the item keeps
     * its incoming ANGLE unchanged.
     */
    private fun updateVehicleAngle(tooltipItem: TooltipItem) {
        try {
            // ANGLE is parsed from its string form, so a value like "12.5" throws and the whole
            // update is skipped.
            var angle = tooltipItem.ANGLE.toString().toInt()
            if (htLastLatLng.containsKey(tooltipItem.VEHICLE_ID)) {
                val distance = GeoUtils.distance(
                    htLastLatLng[tooltipItem.VEHICLE_ID]?.latitude!!,
                    tooltipItem.LAT,
                    htLastLatLng[tooltipItem.VEHICLE_ID]?.longitude!!,
                    tooltipItem.LON
                )


                // Not moved: keep the reported heading, or the previous one if none was reported
                if (!(distance > 0)) {

                    // A reported angle of 0 is treated as no reading, so a stationary vehicle
                    // keeps its last computed heading instead of snapping north.
                    if (angle == 0) {
                        angle = htPrevAngle[tooltipItem.VEHICLE_ID]!!
                    }

                    // Normalises a negative heading into 0..359, e.g. -90 becomes 270.
                    if (angle < 0) {
                        angle = 360 + angle
                    }
                } else {

                    // When the vehicle has moved, the bearing from the last stored point to the
                    // new one overrides the reported angle.
                    angle = GeoUtils.bearing(
                        htLastLatLng[tooltipItem.VEHICLE_ID],
                        tooltipItem.position
                    ).toInt()
                    if (angle < 0) {
                        angle = 360 + angle
                    }
                    // Only headings derived from real movement, or the first sighting, are stored,
                    // so a stationary update never overwrites the remembered heading.
                    htPrevAngle[tooltipItem.VEHICLE_ID] = angle
                }
            } else {
                // First sighting of this vehicle: the reported angle is taken as the baseline for
                // later stationary updates.
                htPrevAngle[tooltipItem.VEHICLE_ID] = angle
            }

            // Stored after the heading is worked out, because the distance and bearing above must
            // compare against the previous point, not this one.
            htLastLatLng[tooltipItem.VEHICLE_ID] = tooltipItem.position
            tooltipItem.ANGLE = angle.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun loadGeofences() {
        try {
            // A cached "[]" means nothing is stored locally, so the geofences are requested
            // instead of parsed.
            if (helper.geofenceData.equals("[]", ignoreCase = true)) {
                fetchGeofences()

            } else {
                val listType = object : TypeToken<ArrayList<GeofenceDataBean>>() {

                }.type
                val list = Gson().fromJson<ArrayList<GeofenceDataBean>>(
                    helper.geofenceData,
                    listType
                )
                drawGeofences(list)
                applyCheckState(helper.isGeofence)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun loadMapTypes() {
        // fromJson returns null for an empty string, which the check below covers, but throws on
        // malformed JSON.
        val mapType = Gson().fromJson(helper.mapProvider, MapTypeBean::class.java)
        if (mapType != null && mapType.types.size > 0) {
            val list = ArrayList<MapTypeBean.TypesEntity>()
            // index of the saved map type within the list
            var selectedPosition = 0

            // A stored position of 0 means no choice has been saved yet, so the first type is
            // saved as the default and selection stays at index 0.
            if (helper.mapTypePosition == 0) {
                helper.mapTypePosition = mapType.types[0].typeId
                list.addAll(mapType.types)
            } else {
                // mapTypePosition holds a typeId, not a list index; selectedPosition is the index
                // of the matching entry, and stays 0 if none matches.
                for (i in mapType.types.indices) {
                    val typeId = mapType.types[i].typeId

                    if (typeId == helper.mapTypePosition) {
                        helper.mapTypePosition = mapType.types[i].typeId
                        selectedPosition = i
                    }
                    list.add(mapType.types[i])
                }
            }

            updateMapTypeView()

            // The selection is set before the items so the adapter has the right position when the
            // new list is bound.
            mapSelectionAdapter.setSelectedPosition(selectedPosition)
            mapSelectionAdapter.setItems(list)

        }
    }

    private fun updateMarkerIcon(icon: String, angle: String) {
        when (VTSApplication.getInstance().mapProvider) {
            // activeRequest holds a marker whose class depends on the map provider, so it is cast
            // to the type matching the provider in use.
            MapProvider.MAP_PROVIDER_GOOGLE -> if (activeRequest != null) {
                (activeRequest as com.google.android.gms.maps.model.Marker).setIcon(
                    BitmapDescriptorFactory.fromResource(imageHelper.markerIcon(angle, icon))
                )
            }
            MapProvider.MAP_PROVIDER_OSM -> if (activeRequest != null) {
                (activeRequest as org.osmdroid.views.overlay.Marker).setIcon(
                    BitmapDrawable(
                        resources,
                        BitmapFactory.decodeResource(
                            resources,
                            imageHelper.markerIcon(angle, icon)
                        )
                    )
                )
            }
            else -> {
            }
        }
    }


    private fun hideAlertPanel() {
        try {
            // The panel stays visible only when the user's rights contain "1212"; otherwise it is
            // hidden.
            if (AppConstants.rights.contains("1212")) {
            } else {
                val panelAlert = findViewById<View>(R.id.panel_alert) as RelativeLayout
                panelAlert.visibility = View.GONE

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * The settings button is enabled only for vehicles with immobilize or security support, and a
     * restricted app also disables it for inactive vehicles.
     */
    private fun updateSettingButton(tooltipItem: TooltipItem) {
        try {
            val btnSetting = findViewById<View>(R.id.ttSetting) as ImageView
            btnSetting.isEnabled = false
            val ISIMMOBILIZE = tooltipItem.ISIMMOBILIZE
            val ISSECURITY = tooltipItem.ISSECURITY

            if (ISIMMOBILIZE.equals("TRUE", ignoreCase = true) || ISSECURITY.equals("TRUE", ignoreCase = true)) {
                btnSetting.isEnabled = true
            }

            // Checked after the enable step so that this rule wins over it.
            if (helper.isRestrictedApp && tooltipItem.VEHICLESTATUS.equals("INACTIVE", ignoreCase = true)) {
                btnSetting.isEnabled = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private var driverNumber2 = "NONUMBER"

    private var doorStatus = ""


    private fun updateTooltipSettings(isChecked: Boolean, isVoltage: Boolean) {
        showProgress(true)
        // The work runs on one scheduler and the result is delivered on another, so the view
        // changes below run where the callback lands.
        apiService.setTooltip("setTooltip", helper.userId, isChecked, isVoltage)
            .M(h.a.v.a.b())
            .E(h.a.o.b.a.a())
            .c(object : j_2<ApiResult> {
                override fun b(d: h.a.p.b) {}
                override fun h(result: ApiResult) {
                    showProgress(false)
                    // Local flags and views change only after the server confirms, so a failed
                    // call leaves the previous state shown.
                    if (result.status == "SUCCESS") {
                        helper.isBatteryPercentage = isChecked
                        helper.isBatteryVoltage = isVoltage
                        val viewBat = findViewById<View>(R.id.tv_percentage) as TextView
                        viewBat.visibility = if (isChecked) View.VISIBLE else View.GONE

                        val viewBatV = findViewById<View>(R.id.tv_voltage) as TextView
                        viewBatV.visibility = if (isVoltage) View.VISIBLE else View.GONE

                        val view1 = findViewById<View>(R.id.tv_percentage_personal) as TextView
                        view1.visibility = if (isChecked) View.VISIBLE else View.GONE

                        val view2 = findViewById<View>(R.id.tv_voltage_personal) as TextView
                        view2.visibility = if (isVoltage) View.VISIBLE else View.GONE

                        // true when no battery value is shown at all
                        setLoadingState(
                            this@SingleVehicleActivity,
                            (findViewById<View>(R.id.tv_percentage) as TextView).visibility == View.GONE
                                    && (findViewById<View>(R.id.tv_voltage) as TextView).visibility == View.GONE
                                    && (findViewById<View>(R.id.tvExternalBatteryVoltage) as TextView).visibility == View.GONE
                        )

                    } else {
                        showMessage(getString(R.string.oops_something_wrong_server))
                    }
                }

                override fun d(e: Throwable) {
                    showProgress(false)
                    showMessage(getString(R.string.oops_something_wrong_server))
                }

                override fun a() {}
            })
    }

    private fun updateGeofenceTooltip(isChecked: Boolean) {
        showProgress(true)
        apiService.setGeofenceTooltip("setGeofenceTooltip", helper.userId, isChecked, helper.isMarkerLabel)
            .E(h.a.o.b.a.a())
            .M(h.a.v.a.b())
            .c(object : j_2<ApiResult> {
                override fun b(d: h.a.p.b) {}
                override fun h(result: ApiResult) {
                    showProgress(false)
                    if (result.status == "SUCCESS") {
                        helper.isGeofence = isChecked
                        // The geofence layer follows the dialog checkbox's current state rather
                        // than the value sent, which can differ if it was toggled while the
                        // request was running.
                        applyCheckState((dialogView.findViewById<View>(R.id.chkGeofenceValue) as AppCompatCheckBox).isChecked)
                    } else showGenericError()
                }

                // On a network error the progress indicator is cleared but no message is shown and
                // the stored flag is left unchanged.
                override fun d(e: Throwable) {
                    showProgress(false)
                }

                override fun a() {}
            })
    }




}
