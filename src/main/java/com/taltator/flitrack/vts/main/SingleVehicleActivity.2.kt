package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.tracking.core.data.api.ApiResponse
import app.tracking.core.data.network.BaseObserver
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.extra.GeoUtils
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.base.MapBaseActivity
import f.c.d.a.h_2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_single_vehicle.*
import java.util.Calendar

class SingleVehicleActivity : MapBaseActivity(),
    View.OnClickListener {

    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>
    private lateinit var calAddTrip: Calendar

    private var mapTypeName :String?=null
    private var dateString = ""
    private var dialogView: View ?= null
    private var endDateEdit: EditText? = null
    private var disposable: Disposable? = null
    private var alertDialog :AlertDialog?= null
    private var driverName :String? = null

    private var speedUnit = "Km/h"
    private var addressText = ""

    private var doorStatus = ""
    private var overSpeedMinText: TextView? = null
    private var firstLoad2 = true
    private var isGeofenceVisible = true
    private var isLiveTracking: Boolean = true
    private var intervalCount: Int = 0

    private fun loadTooltipData(vehicleNo: String) {
        // Geofence display is turned off as soon as a tooltip load starts.
        isGeofenceVisible = false

            apiService.getTooltipData(
                "getToolTipData", helper.userId, vehicleNo, "VTS","SingleVehicle",
                GeoUtils.getDeviceId(),isLiveTracking
            )
                .M(Schedulers.io())
                .E(AndroidSchedulers.mainThread())
                .c(object : BaseObserver<ApiResponse<ArrayList<TooltipItem>>>(this) {
                    override fun onResponse(response: ApiResponse<ArrayList<TooltipItem>>?) {
                        var status = "RUNNING"
                        // The tooltip is marked as shown even when the response has no data.
                        shouldShowTooltip = true
                        try {
                            // A null response or null data leaves all state untouched. Map
                            // readiness is cleared only when data arrives.
                            response?.getData()?.let { list ->
                                mapReady = false
                                // Only the first item is used. An empty list changes nothing but
                                // the readiness flag.
                                if (list.isNotEmpty()) {
                                    tooltipItem = list[0]
                                    val item = tooltipItem
                                    if (item != null) {
                                        lastLatitude = item.LAT
                                        lastLongitude = item.LON
                                        isAnimating = item.isSMSConfigured
                                        isBottomSheetExpanded = item.isEmailConfigured
                                        speedUnit = item.speedunit.toString()
                                        // The text before the slash is kept, so "Km/h" gives "Km".
                                        pendingStatus = speedUnit.split("/")[0]
                                        showTooltip(item)
                                        refreshView()
                                        trackingStatus = item.imeino
                                        // A null value keeps the previous date instead of clearing
                                        // it.
                                        if (item.isimmobilize != null) {
                                            fromDate = item.isimmobilize!!
                                        }
                                        if (item.issecurity != null) {
                                            toDate = item.issecurity!!
                                        }
                                        vehicleNumber = item.vehicletype
                                        if (isRunning) {
                                            if (isRefreshing) {
                                                updateTooltip(item)
                                                selectedIndex++
                                                if (selectedIndex >1){
                                                    tvCollectData.visibility = View.GONE
                                                }

                                                if (endPosition != null) {
                                                    // A point is queued only when the marker has moved
                                                    // and the timestamp is new, so repeated polls of the
                                                    // same fix never add duplicate points.
                                                    if (endPosition != currentLatlng && lastUpdateTime != item.dataReceivedMillis) {
                                                        alTooltipData.add(item)
                                                        lastUpdateTime = item.dataReceivedMillis
                                                    } else if (alTooltipData.size < 2) {
                                                        setTooltipItem(item)
                                                        // A null status or vehicle type throws here. The
                                                        // catch below shows the message, and any fields
                                                        // already assigned stay as set.
                                                        updateValues(item.vehiclestatus!!, item.vehicletype!!)
                                                    }
                                                } else if (alTooltipData.size == 0) {
                                                    lastUpdateTime = item.dataReceivedMillis
                                                    alTooltipData.add(item)
                                                    updateValues(item.vehiclestatus!!, item.vehicletype!!)
                                                    setTooltipItem(item)
                                                }

                                                // Animation needs at least two queued points, a
                                                // start and an end.
                                                if (alTooltipData.size > 1 && isActive) {
                                                    if (alTooltipData.size > nextIndex + 1) {
                                                        setSmoothIndex(0)
                                                        // When the index is still 0, moving it to 1 keeps
                                                        // the start and end points apart.
                                                        if (nextIndex == 0) {
                                                            nextIndex++
                                                        }
                                                        // Points between the previous and the next position, used to animate the marker
                                                        dummyLatLngs = GeoUtils.getIntermediatePoints(alTooltipData[prevIndex].position,alTooltipData[nextIndex].position)

                                                        // Each animation spans about 10000 ms split across
                                                        // the intermediate points, so 20 points give 500 ms
                                                        // per step. An empty point list divides by zero, and
                                                        // the catch below turns that into the error message.
                                                        refreshInterval = 10000 / dummyLatLngs.size

                                                        if (frameDelay < 5000) {
                                                            // The status passed on stays "RUNNING" unless the
                                                            // next point reports a running status in any letter
                                                            // case, so this step always shows a running value.
                                                            if (alTooltipData[nextIndex].vehiclestatus.equals("RUNNING", ignoreCase = true)) {
                                                                status = alTooltipData[nextIndex].vehiclestatus
                                                            }
                                                            setTooltipItem(item)
                                                            updateValues(status, item.vehicletype!!)
                                                        }
                                                        if (frameDelay > 1) {
                                                            if (isLiveTrackingOpen()) {
                                                                animateCamera(
                                                                    alTooltipData[prevIndex].position,
                                                                    h_2.c(
                                                                        alTooltipData[prevIndex].position,
                                                                        alTooltipData[nextIndex].position
                                                                    ).toFloat(),
                                                                    googleMap?.h()?.f ?: 15.6f
                                                                )
                                                            }
                                                            // Clearing this sends later responses to the branch
                                                            // that redraws a static marker, not the animation
                                                            // path.
                                                            isRunning = false

                                                            updateSelectedIndex(frameDelay)
                                                        }
                                                    } else {
                                                        setTooltipItem(item)
                                                        updateValues(item.vehiclestatus!!, item.vehicletype!!)
                                                    }
                                                }
                                            } else {
                                                // When not refreshing, the point is queued and the
                                                // marker is redrawn at its reported position and
                                                // angle.
                                                alTooltipData.add(item)
                                                addTooltip(item)
                                                // The old marker is removed first so only one
                                                // vehicle marker stays on the map.
                                                removeMarker(mapMarker)
                                                mapMarker = addMarker(
                                                    item.position!!, imageHelper.getMarkerIcon(item.vehicletype,item.vehiclestatus), 0.5f, 0.5f,
                                                    if (GeoUtils.isFixedIcon(item.vehicletype)) 0.0f else (item.angle).toFloat()
                                                )
                                                setTooltipItem(item)
                                                // The camera follows the vehicle only while the user
                                                // has no active selection.
                                                if (!isSelectionActive()){
                                                    moveCamera(item.position)
                                                    startLatLng = item.position
                                                }
                                            }
                                        }else{
                                            removeMarker(mapMarker)
                                            mapMarker = addMarker(
                                                item.position!!, imageHelper.getMarkerIcon(item.vehicletype,item.vehiclestatus), 0.5f, 0.5f,
                                                if (GeoUtils.isFixedIcon(item.vehicletype)) 0.0f else (item.angle).toFloat()
                                            )
                                            setTooltipItem(item)
                                            if (!isSelectionActive()){
                                                moveCamera(item.position)

                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showMessage("Error in Tooltip")
                        }
                    }

                })
    }

}
