package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.maps.model.LatLng
import com.taltator.flitrack.vts.R
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.GeoUtils
import com.taltator.flitrack.vts.timer.TimerViewModel
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.flitrack.vts.widgets.map.RouteHelper
import f.c.d.a.h_2
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private var targetLatLng: LatLng? = null
    private var isDataLoaded = false
    private var detailView: View? = null
    private var frameDelay: Int = 0
    private lateinit var mTimerViewModel: TimerViewModel
    private var lastUpdateTime: Long = 0
    private var vehicleName: String? = null
    private var fromDate: String? = null
    private var isMapReady = false
    private var alertDialog: AlertDialog? = null
    private var dialog: i_2? = null
    private var inputEditText: EditText? = null
    private var panelOverSpeed: ViewGroup? = null
    private var currentLatLng: LatLng? = null
    private var firstLoad = true
    private var speedUnit: String = "Km/h"
    private var doorStatus: String = ""
    private var addressText: String = ""
    private var firstLoad2 = true
    private var distanceUnit: String = ""
    private var dateFormat: String = "dd-MM-yyyy"
    private var statusMessage: String = ""
    private var isGeofenceVisible = true

    // Moves the marker one step along alDummyLatLng on every tick.
    private fun scheduleTicker(duration: Int) {
        Observable.interval(0, duration.toLong(), TimeUnit.MILLISECONDS)
            .M(Schedulers.b())
            .E(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    setDisposable(d)
                }

                override fun onNext(number: Long) {
                    Log.e("TIME","Call : " + number)
                    try {
                        // Runs only while interpolated points remain and a marker exists;
                        // countSmooth indexes alDummyLatLng, so it must stay below its size before
                        // the reads that follow.
                        if (alDummyLatLng.size > 0 && countSmooth < alDummyLatLng.size && mapMarker != null) {
                            findViewById<AppCompatTextView>(R.id.tvCollectData).visibility = View.GONE
                            Log.e("TIME", "Marker")
                            mapCenter = lastLatLng
                            selectedLatLng = alDummyLatLng[countSmooth]
                            if (lastLatLng != null && startPosition != null) {
                                if (selectedMarker != null) {
                                    removeMarker(selectedMarker!!)
                                    flushMarkers()
                                    selectedItem = null
                                }
                                // Caps the trail of route markers: once more than 50 are held they
                                // are flushed before the next one is added.
                                if (markers.size > 50)
                                    flushMarkers()
                                markers.add(RouteHelper.createMarker(this@SingleVehicleActivity, startPosition!!, lastLatLng!!))
                                polylinePoints.add(alDummyLatLng[countSmooth])
                                markerLatLng = lastLatLng!!
                                startLatLng = lastLatLng
                                // Zoom is derived only when the two positions differ; for the
                                // special vehicle type it is forced to 0.0.
                                if (startPosition != lastLatLng) {
                                    zoomLevel = h_2.c(startPosition!!, lastLatLng!!).toDouble()
                                    if (GeoUtils.isSpecialType(this@SingleVehicleActivity.vehicleType!!))
                                        zoomLevel = 0.0
                                }
                            }
                            if (isCameraFollowing)
                                moveCamera(alDummyLatLng[countSmooth], speed.toFloat(),
                                    getGoogleMap()?.h()?.f?: 15.6f)

                            if (mapMarker != null) {
                                updateMarker(mapMarker!!, alDummyLatLng[countSmooth],
                                    imageHelper.getMarkerIcon(tooltipItem?.vehicletype, "RUNNING"),
                                    if (GeoUtils.isSpecialType(tooltipItem?.vehicletype)) 0.0f else speed.toFloat())
                            }

                            // Advancing here means the segment-end check below sees the count
                            // after this tick's point was drawn.
                            countSmooth = countSmooth + 1

                            // Keeps the polyline bounded: past 3000 points the oldest is dropped,
                            // one per tick.
                            if (polylinePoints.size > 3000) {
                                polylinePoints.removeAt( 0)
                            }
                            // The last interpolated point of the current segment was just drawn;
                            // switch to the next tooltip record or stop.
                            if (countSmooth == alDummyLatLng.size) {
                                if (alTooltipData[nextIndex] != null) {
                                    updateValues(alTooltipData[nextIndex].vehiclestatus!!, alTooltipData[nextIndex].vehicletype!!)
                                    updateTooltip(alTooltipData[nextIndex])
                                }
                                // Cleared before rebuilding so the next segment starts with no
                                // leftover points.
                                alDummyLatLng.clear()
                                // More records follow, so a new segment is built between the
                                // previous and next positions.
                                if (alTooltipData.size > nextIndex + 1) {
                                    Log.d("start", "ListSize Timer" +alTooltipData.size)
                                    selectedIndex = nextIndex
                                    overSpeedLimit = nextIndex + 1
                                    // Every status other than RUNNING is shown as RUNNING while
                                    // the marker is moving between points.
                                    val status = if (alTooltipData[nextIndex].vehiclestatus.equals("RUNNING", ignoreCase = true)) alTooltipData[nextIndex].vehiclestatus else "RUNNING"
                                    updateValues(status, alTooltipData[nextIndex].vehicletype)
                                    updateTooltip(alTooltipData[nextIndex])
                                    alDummyLatLng = GeoUtils.getRoutePoints(alTooltipData[prevIndex].position, alTooltipData[nextIndex].position)
                                    advanceRoute()
                                    // Reset after the new point list is assigned so the next tick
                                    // starts at its first point.
                                    countSmooth = 0

                                    // Spreads about 10 seconds over the segment, e.g. 200 points
                                    // gives 10000/200 = 50 ms per step. An empty point list would
                                    // divide by zero; the catch below then absorbs the
                                    // ArithmeticException.
                                    refreshInterval =  10000/alDummyLatLng.size
                                    updateSelectedIndex(frameDelay)
                                } else {
                                    Log.d("start", "isStop" + isActive)
                                    firstLoad = true
                                    selectedIndex = nextIndex
                                    overSpeedLimit = nextIndex + 1
                                    updateValues(alTooltipData[alTooltipData.size - 1].vehiclestatus, alTooltipData[alTooltipData.size - 1].vehicletype)
                                    updateTooltip(alTooltipData[alTooltipData.size - 1])
                                    advanceRoute()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun onError(e: Throwable) {
                    Log.d("start", "ListSize " +e.message)
                }

                override fun onComplete() {
                    Log.e("TIME","Call : onComplete")
                }
            })
    }

    /** Observes the timer view model's ticks and starts the timer with a 10 second period. */
    private fun observeTimer() {
        mTimerViewModel.getTimerData().observe(this, androidx.lifecycle.Observer<Long> { count ->
            if (count != null) {
                count.toLong()
                // The display text is shown only on the first refresh after isGeofenceVisible is
                // set; the flag is then cleared.
                if (canRefresh()) {
                    var disPlayText = vehicleId
                    if (isGeofenceVisible) {
                        showDisplayText(disPlayText)
                        isGeofenceVisible = false
                    }
                    // Clears the stored tick so an already handled value is not acted on again.
                    mTimerViewModel.getTimerData().m(null)
                }
            }
        })
        // Starts with no initial delay and a 10000 ms period, matching the 10 second span the
        // route steps are spread across.
        mTimerViewModel.startTimer(0, 10000L)
    }
}
