/*
 * Shows one vehicle live on a map, polling its tooltip data every 10 seconds and reflecting each
 * answer in a vehicle marker and a bottom-sheet tooltip. In smooth mode each new fix is queued in
 * alTooltipData, and the marker is animated from alTooltipData[prevIndex] to
 * alTooltipData[nextIndex] through intermediate points in alDummyLatLng, drawing short line pieces
 * that flushMarkers later merges into one polyline. In the other modes the marker jumps to each
 * fix. isPollReady keeps polls from overlapping, and firstLoad tells a poll whether an animation
 * is already running. onCreate must call loadIntentData, which creates the lateinit state and
 * sends the first poll, before observeTimer starts the periodic polls. Geofences, map types,
 * settings dialogs, trip entry and driver calls are also handled here.
 */
package com.taltator.flitrack.vts.main

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.api.ApiResponse
import app.resources.api.ApiResult
import app.resources.permission.PermissionUtility
import app.resources.viewmodel.TimerViewModel
import app.tracking.core.data.network.BaseObserver
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.maps.android.SphericalUtil
import com.taltator.flitrack.vts.adapters.MapSelectionAdapter
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.AppPreferences
import com.taltator.flitrack.vts.extra.GeoUtils
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.PreferencesEditor
import com.taltator.flitrack.vts.extra.Utility
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.main.playback.PlaybackActivity
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.MapTypeBean
import com.taltator.flitrack.vts.models.TemperatureItems
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.reports.AlertReport
import com.taltator.flitrack.vts.slideDatePicker.DateTimeListener
import com.taltator.flitrack.vts.slideDatePicker.DateTimePicker
import com.taltator.flitrack.vts.widgets.PortHelper
import com.taltator.flitrack.vts.widgets.TooltipPortView
import com.taltator.flitrack.vts.widgets.base.ActivityHelper
import com.taltator.flitrack.vts.widgets.base.MapBaseActivity
import com.taltator.flitrack.vts.widgets.base.ViewHelper
import com.taltator.flitrack.vts.widgets.map.MapShapeHelper
import com.taltator.skylabgps.vts.BuildConfig
import com.taltator.skylabgps.vts.R
import com.taltator.skylabgps.vts.R.id as ViewIds
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.views.overlay.Marker
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements View.OnClickListener, so a single onClick handles every button registered with `this`
 * in loadIntentData, showMapTypeFilter, showFilterDialog and elsewhere.
 */
class SingleVehicleActivity : MapBaseActivity(), View.OnClickListener {

    private var panelLayout: ViewGroup? = null
    /**
     * Copied from each polled item, together with isEmailConfigured just below.
     */
    private var isSmsConfigured = false
    private var infoLayout: ViewGroup? = null
    /**
     * Point the marker held before the latest animation tick. The tooltip sheet callback recentres
     * on it and returns early while it is still null, that is before the first animated step.
     */
    private var previousLatLng: LatLng? = null
    private var isEmailConfigured = false
    /**
     * Set to lastLatLng on every tick that draws a line, so it always equals the latest step's
     * point.
     */
    private var nextLatLng: LatLng? = null
    private var currentPosition = 0
    private var isDialogVisible = false
    /**
     * Latest polled position. updateTooltip moves its old value into endPosition before replacing
     * it, so comparing the two shows whether the vehicle moved between two polls.
     */
    private var currentLatLng: LatLng? = null
    /**
     * Queue of polled items in smooth mode. The marker moves from the item at prevIndex to the
     * item at nextIndex. Items are only appended, and only resetState clears the list.
     */
    private lateinit var alTooltipData: ArrayList<TooltipItem>
    /**
     * Last position the marker was placed at or stepped to.
     */
    private var startLatLng: LatLng? = null
    private var tripDialog: AlertDialog? = null
    /**
     * Intermediate points of the segment being animated. countSmooth indexes the next point to
     * show, and the list is replaced for each new segment.
     */
    private lateinit var alDummyLatLng: ArrayList<LatLng>
    private var popupView: View? = null
    private var stepCount = 0
    /**
     * Lists the map types. It is created in loadIntentData and filled by loadMapTypes.
     */
    private lateinit var mapSelectionAdapter: MapSelectionAdapter
    /**
     * Subscription of the interval started by animateMarker. Each call replaces it, and
     * stopMarkerAnimation disposes whichever one it holds.
     */
    private var disposable: Disposable? = null
    private var slideUpAnimation: Animation? = null
    /**
     * Point shown on the latest tick. Its old value moves to previousLatLng, and a line piece
     * joins the two.
     */
    private var lastLatLng: LatLng? = null
    private var slideDownAnimation: Animation? = null
    /**
     * Checked in the map-ready block of setupListeners before a fresh poll is sent; resetState
     * sets it back to null.
     */
    private var destinationLatLng: LatLng? = null
    private var isTripRunning = false
    /**
     * Overlay that the next line-drawing tick removes, together with a flush of the pending line
     * pieces; resetState removes it too.
     */
    private var selectionMarker: Any? = null
    private var vehicleName: String? = null
    private var mapHelper: MapShapeHelper? = null
    private var totalDistance = 0.0
    /**
     * Counts smooth-mode polls; from the second one on, the "collecting data" label is hidden.
     */
    private var intervalCount = 0
    /**
     * dataReceivedMillis of the last queued item. A later answer with the same time is not queued,
     * so repeated answers for one fix add no segment.
     */
    private var lastUpdateTime = 0L
    private var vehicleStatus: String? = null
    private var speedText: String? = null
    /**
     * Replaced on every poll. animateMarker reads it with !! to decide whether the icon is fixed;
     * the poll that starts an animation has set it by then.
     */
    private var vehicleType: String? = null
    private var liveTrackingItem: LiveTrackingItem? = null
    private var latitude = 0.0
    private var longitude = 0.0
    private lateinit var temperatureAdapter: TemperatureAdapter
    private var driverName: String? = null
    private var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>? = null
    private var isReplayMode = false
    private var isTripAdded = false
    /**
     * Trip time shown in the add-trip dialog. It is filled from the server's stored time or from
     * now, changed by the picker, and reset to now after a successful submit.
     */
    private lateinit var calAddTrip: Calendar
    private var dateTimeFormat: SimpleDateFormat? = null
    private var datePicker: DateTimeListener? = null
    private var addTripDialog: AlertDialog? = null
    private var timeFormat: String? = null
    private var circle: Any? = null
    private var etTripName: EditText? = null
    private var selectedMapType = 0
    private var appCompatDialog: AppCompatDialog? = null
    private var vehicleId: String? = null
    private var etDescription: EditText? = null
    /**
     * Maps a vehicle type and status pair to a marker icon resource; created in loadIntentData.
     */
    private lateinit var imageHelper: ImageHelper
    private var tvTripDate: TextView? = null
    private var markerIndexes: Hashtable<Int, Int>? = null
    private var cbStart: AppCompatCheckBox? = null
    private var markerLatLngs: Hashtable<Int, LatLng>? = null
    private var tripLayout: ViewGroup? = null
    /**
     * Position where refreshVehicleMarkers first placed the marker. The follow toggle returns the
     * camera there through !!, so a marker must have been placed before that button turns
     * following off.
     */
    private var originLatLng: LatLng? = null
    private var tripView: View? = null
    /**
     * The vehicle marker. It is typed Any because its class depends on the map provider (a Google
     * Maps marker or an osmdroid Marker), so every use casts it to the active provider's type.
     */
    private var mapMarker: Any? = null
    private var cbEnd: AppCompatCheckBox? = null
    /**
     * First item of the latest poll answer. getPortValue, refreshVehicleMarkers and some click
     * cases read it with !!, so they depend on a poll having been answered.
     */
    private var tooltipItem: TooltipItem? = null
    private var cbRoundTrip: AppCompatCheckBox? = null
    private var recordId = "0"
    /**
     * Every point the animation passed through. Once it holds more than 3000 points, the oldest is
     * dropped on each tick; flushMarkers draws the list as the single route polyline.
     */
    private var routePoints = ArrayList<LatLng>()
    /**
     * Line pieces drawn per animation tick, or per poll when smoothing is off. After 50 pieces
     * they are removed and the path is redrawn from routePoints.
     */
    private var markers = ArrayList<Any>()
    /**
     * Starts true, and only resetState sets it false. It decides whether the collecting label
     * shows at start and whether showTooltip resets the peek height for the driver block.
     */
    private var autoCenter = true
    /**
     * True while no animation runs. A poll starts an animation only when it is true, and
     * animateMarker sets it back to true when the queue runs out.
     */
    private var firstLoad = true
    /**
     * Replaced from every poll; distanceUnit is taken from it.
     */
    private var speedUnit = "Km/h"
    /**
     * "NONUMBER" marks a missing number. The driver panels check for it before dialling or listing
     * numbers.
     */
    private var driverNo1: String = "NONUMBER"
    private var driverNo2: String = "NONUMBER"
    /**
     * Directions link built from the latest item's coordinates and opened by the route button;
     * locationUrl below does the same for the location button.
     */
    private var routeUrl = ""
    private var noteText = ""
    private var isFirstTime = true
    /**
     * Stored trip time as epoch milliseconds in text form, or empty or "--" when there is none;
     * fetchTrackTrip parses it.
     */
    private var dateTime = ""
    /**
     * Prefilled into the description field of the add-trip dialog.
     */
    private var descriptionText = ""
    /**
     * Date pattern for the add-trip dialog. The server's DATEFORMAT replaces it when a stored trip
     * comes back.
     */
    private var dateFormat = "dd-MM-yyyy"
    private var isFirstLoadData = true
    /**
     * Text before the first "/" in speedUnit; for example, "Km/h" gives "Km". It stays empty until
     * the first poll, so calculateDistance uses nautical miles until then.
     */
    private var distanceUnit = ""
    /**
     * While true, the camera follows every animation step. A map tap turns it off, and the
     * map-ready block in setupListeners turns it on again when it sends a fresh poll.
     */
    private var isFollowVehicle = true
    /**
     * Taken from helper.isSmooth and sent with every poll. When false, every answer redraws the
     * marker in place with no queue or lines.
     */
    private var isLiveTracking = true

    private var initialVehicleType :String?=null
    private var dateString = ""
    private var endDateEdit: EditText? = null
    private var locationUrl = ""
    /**
     * Makes setTooltipItem expand the tooltip sheet only on its first call.
     */
    private var isFirstTooltip = true
    /**
     * Poll gate. It is cleared when a request starts and set again in onResponse, so a slow answer
     * makes the timer skip ticks instead of stacking requests.
     */
    private var isPollReady = true
    /**
     * Built once in loadIntentData around dialogView; the settings menu item shows it.
     */
    private lateinit var filterDialog: AlertDialog
    private lateinit var dialogView: View
    /**
     * Behaviour of the tooltip sheet, set in initTooltipSheet. The peek-height and state changes
     * elsewhere all go through it.
     */
    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>
    /**
     * Chooses the picker's clock mode. showAddTripDialog sets it from the saved time format every
     * time it runs.
     */
    private var is24HourTime = true
    private var distanceValue = 0.0
    private var pendingRequest: Any? = null
    /**
     * These checkboxes, like chGeofence, are bound in showSettingsDialog and filled from saved
     * flags in onClick's img_setting case.
     */
    private lateinit var chBatteryPercentage: AppCompatCheckBox
    private lateinit var chBatteryVoltage: AppCompatCheckBox
    private var hasLoaded = false
    private var isLiveMode = false
    private lateinit var chGeofence: AppCompatCheckBox
    private var calendar: Calendar? = null
    private var progressDialog: AppCompatDialog? = null
    private var textView: TextView? = null
    private var indexTable: Hashtable<Int, Int>? = null
    private var latLngList = ArrayList<LatLng>()
    private lateinit var dialogAddTrip: AlertDialog
    private var liveItem: LiveTrackingItem? = null
    private var isFirstAPILoad = true
    private var lastPosition: LatLng? = null
    private var searchText: String? = null
    private var imeiNo: String? = null
    private var version: String? = null
    private var infoText: String? = null
    private var lastTooltipLatLng: LatLng? = null
    /**
     * Last position per vehicle id. updateVehicleAngle uses it to derive a heading from the
     * movement between fixes.
     */
    private lateinit var htLastLatLng: Hashtable<Int, LatLng>
    /**
     * Last heading worked out per vehicle id. It is reused when a vehicle that has not moved
     * reports an angle of 0.
     */
    private lateinit var htPrevAngle: Hashtable<Int, Int>
    /**
     * Settings dialog built once in loadIntentData through showSettingsDialog and shown by the
     * img_setting click.
     */
    private lateinit var dSetting: AppCompatDialog
    private lateinit var dateTimeListner: DateTimeListener
    /**
     * Coordinates of the latest poll answer, together with lastLongitude.
     */
    private var lastLatitude: Double = 0.toDouble()
    private var lastLongitude: Double = 0.toDouble()
    /**
     * Milliseconds between animation ticks: 10000 divided by the segment's point count, so each
     * segment takes about ten seconds. For example, 250 points give 40 ms.
     */
    private var frameDelay: Int = 0
    /**
     * Second driver number. "NONUMBER" means none, as with driverNo1.
     */
    private var driverNumber2 = "NONUMBER"
    /**
     * "0" means no photo. Any other value is an image id that showTooltip loads from the server.
     */
    private var driverImage = "0"
    /**
     * Returned by isSelectionActive. While it is true, poll handlers and the sheet callback leave
     * the camera alone; the follow buttons switch it together with map scrolling.
     */
    private var followVehicle = false
    private var timerViewModel: TimerViewModel? = null
    private var displayText: String = ""
    private var lastIndex = 0
    private var currentIndex = 0
    /**
     * Position before currentLatLng. It is null until a second poll, or until updateTooltip seeds
     * it from lastLocation; while it is null, the first smooth-mode answer is queued as it is.
     */
    private var endPosition: LatLng? = null
    /**
     * Heading between the last two animation points, or 0.0 for fixed-icon types. It sets both the
     * marker rotation and the camera bearing.
     */
    private var currentHeading = 0.0
    /**
     * Add-trip dialog, rebuilt on every showAddTripDialog call; submitAddTrip dismisses it after a
     * successful save.
     */
    private lateinit var alertDialog: AlertDialog
    private lateinit var etOverSpeed: EditText
    private lateinit var panelOverSpeed: ViewGroup
    private lateinit var lineGeofence: View
    private lateinit var panelBatteryPercentage: ViewGroup
    private lateinit var panelBatteryVoltage: ViewGroup
    private var targetLatLng: LatLng? = null
    private var isDataLoaded = false
    private var detailView: View? = null
    /**
     * Created in loadIntentData. observeTimer reads it, so loadIntentData must run first.
     */
    private lateinit var mTimerViewModel: TimerViewModel
    private var isImmobilize: String? = null
    private var isSecurity: String? = null
    private var isMapReady = false
    private var dialog: AppCompatDialog? = null
    private var inputEditText: EditText? = null
    private var statusMessage: String = ""
    private lateinit var sdfDisplay: SimpleDateFormat
    private var overSpeedLimit = 0
    /**
     * Slide animations for opening and closing the map navigation panel, loaded in loadIntentData.
     */
    private lateinit var slideOpen: Animation
    private lateinit var slideClose: Animation
    /**
     * Taken from helper.isSmooth. Together with isLiveTracking, it selects the queued, animated
     * path in loadTooltipData.
     */
    private var collectEnabled: Boolean = false
    /**
     * Index in alDummyLatLng of the next point to show; set back to 0 for each segment.
     */
    private var countSmooth = 0
    /**
     * True from setupListeners until onDestroy. onResume reloads geofences only while it is set.
     */
    private var isSetUp = false
    /**
     * Bound each time showAddTripDialog runs. submitAddTrip reads it, so a submit can only come
     * from that dialog.
     */
    private lateinit var descriptionEditText: EditText
    private lateinit var tvOverSpeedMin: TextView
    /**
     * Single polyline drawn from routePoints. flushMarkers creates it on first use and updates it
     * after that.
     */
    private var routePolyline: Any? = null
    /**
     * Formats the add-trip time with the saved date pattern and time zone.
     */
    private lateinit var displayDateFormat: SimpleDateFormat

    // Indexes into alTooltipData of the segment the marker moves along.
    private var prevIndex = 0
    private var nextIndex = 0
    /**
     * Supplies the unit shown beside each port value in the tooltip.
     */
    private val portHelper = PortHelper()




    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so it needs no call permission
     * and places no call.
     */
    private fun dialNumber(number: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$number")
        baseActivity.startActivity(intent)
    }




    /**
     * Turns each geofence's points into LatLng values and passes them, with its region, type, name
     * and colours, to drawGeofence. A null list throws at !!; that failure, like any other, is
     * only logged, and geofences drawn before it stay on the map.
     */
    private fun drawGeofences(geofences: ArrayList<GeofenceDataBean>?) {
        try {
            for (geofence in geofences!!) {
                val geofenceType = geofence.geotype
                val region = geofence.region
                val name = geofence.geoname


                val points = ArrayList<LatLng>()
                // Points keep the server's order, and drawGeofence receives them in that order.
                for (point in geofence.geopoint) {
                    points.add(LatLng(point.lat, point.lon))
                }
                var fillColor = geofence.fillColor
                var strokeColor = geofence.strokeColor

                // Default colors depend on the geofence type when none is set
                if (fillColor.equals("", ignoreCase = true)) {
                    // Only empty strings are replaced, with one default for type 1 and another for
                    // every other type; any non-empty value is passed on unchanged.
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
        // With autoCenter false, showTooltip no longer resets the peek height for the driver
        // block.
        autoCenter = false
        // firstLoad true lets the next poll start a new animation from an empty queue.
        firstLoad = true
        originLatLng = null
        // The interval is stopped before the lists it reads are cleared, so no tick runs against
        // emptied data.
        stopMarkerAnimation()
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

        // The pieces were already removed one by one above; the list is also handed to
        // removeOverlays before it is emptied.
        removeOverlays(markers)
        markers.clear()
        routePoints.clear()
        alTooltipData.clear()
        alDummyLatLng.clear()
        destinationLatLng = null
        lastLatLng = null
        previousLatLng = null
        nextLatLng = null
        // Indices go back to the start, matching the emptied alTooltipData.
        prevIndex = 0
        nextIndex = 0

        // The marker, the route line and the progress are cleared only when a marker was drawn;
        // with no marker the reset ends after clearing the data.
        mapMarker?.let {
            removeMapObject(it)
            mapMarker = null
            removeMapObject(routePolyline)
            hideProgressDialog()
            routePolyline = null
        }


    }

    /**
     * Loads the stored trip of this vehicle and opens the add-trip dialog with its time and
     * description. dateTime and descriptionText are blanked first, so a failed call shows no old
     * values. On SUCCESS, the first row's DATETIME, INFORMATION, DATEFORMAT and TIMEFORMAT fill
     * the fields; with no row, the dialog starts at the current time. Any other status shows a
     * retry message and opens nothing. vehicleId must be numeric text, because toInt throws before
     * any request otherwise.
     */
    private fun fetchTrackTrip() {
        descriptionText = " "
        dateTime = " "
        setLoading(true)

        apiService.getTrip(
            "getTracknovateTrip", helper.userId,
            vehicleId!!.toInt()
        ).enqueue(object : Callback<ApiResult> {

            override fun onResponse(
                call: Call<ApiResult>,
                response: Response<ApiResult>
            ) {
                try {
                    val body = response.body()
                    if (body != null) {
                        setLoading(false)
                        if (body.status == "SUCCESS") {

                            if (body.data.size > 0) {
                                val item = body.data[0]
                                dateTime = item.get("DATETIME").asString
                                descriptionText = item.get("INFORMATION").asString
                                dateFormat = item.get("DATEFORMAT").asString
                                timeFormat = item.get("TIMEFORMAT").asString

                                // Anything other than an empty or "--" value is read as a Long of
                                // milliseconds. A non-numeric value throws into the catch below,
                                // which shows "error" and skips the dialog.
                                if (!dateTime.equals("", ignoreCase = true) && !dateTime.equals(
                                        "--",
                                        ignoreCase = true
                                    )
                                ) {
                                    calAddTrip.time = Date(java.lang.Long.valueOf(dateTime))
                                } else {
                                    calAddTrip.time =
                                        Date(System.currentTimeMillis())
                                }

                            } else {

                                // No stored trip: the picker starts at the current time.
                                calAddTrip.time = Date(System.currentTimeMillis())
                            }
                            showAddTripDialog()

                        } else {
                            showMessage(getString(R.string.try_again))
                        }
                    } else {
                        // An HTTP error status has no body.
                        setLoading(false)
                        showGenericError()
                    }

                } catch (e: Exception) {
                    setLoading(false)
                    showMessage("error")
                }

            }

            override fun onFailure(call: Call<ApiResult>, e: Throwable) {
                setLoading(false)
                showMessage(getString(R.string.oops_something_wrong_server_internet))
            }

        })


    }




    /**
     * Distance in the selected unit; nautical miles when the unit is neither km nor miles.
     */
    private fun calculateDistance(startPoint: LatLng, secondpoint: LatLng): Double {

        val distanceInMeter = SphericalUtil.computeDistanceBetween(startPoint, secondpoint)
        // Example: 5000 m gives 5.0 in km, about 3.107 in miles and about 2.6998 in nautical miles
        // (5000 × 0.000539957). The km and miles results pass through Float, so they keep only
        // about seven significant digits.
        val distance = if (distanceUnit.equals("km", ignoreCase = true)) {
            (distanceInMeter / 1000).toFloat().toDouble()
        } else if (distanceUnit.equals(
                "miles",
                ignoreCase = true
            )
        ) {
            (distanceInMeter / 1609.34).toFloat().toDouble()
        } else {
            distanceInMeter * 0.000539957
        }
        return distance

    }




    /**
     * Asks for fine location through RxPermissions. A grant turns on the my-location layer. A
     * denial with no rationale to show, which is the "don't ask again" case, offers a shortcut to
     * the app settings. A plain denial does nothing, so the user can be asked again later. Errors
     * and completion are ignored.
     */
    private fun requestLocationPermission() {
        RxPermissions(this).requestEach(
            "android.permission.ACCESS_FINE_LOCATION"
        ).subscribe(object : Observer<Permission> {

            override fun onComplete() {}

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(permission: Permission) {
                if (permission.granted) {
                    setMyLocationEnabled(isLocationGranted)
                } else if (!permission.shouldShowRequestPermissionRationale) {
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

            override fun onError(e: Throwable) {}
        })
    }

    /**
     * When the permission is missing, an explanation alert comes first, and only its positive
     * button goes on to the system request. When the permission is already granted, the location
     * layer is enabled straight away.
     */
    private fun checkLocationPermission() {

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


    /**
     * Fetches open geofences on an IO thread and handles the answer on the main thread. The old
     * shapes are cleared before the new list is drawn, visibility follows the saved geofence flag,
     * and the list is cached as JSON so loadGeofences can redraw it later without the network.
     * Without internet, a dialog shows and nothing is requested.
     */
    private fun fetchGeofences() {
        if (isInternetAvailable()) {
            apiService.getGeofenceData(
                "getGeofenceData", helper.userId, "Open", helper.resellerId,
                "Overview", 0, helper.projectId
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ApiResponse<ArrayList<GeofenceDataBean>>> {

                    override fun onComplete() {}

                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(response: ApiResponse<ArrayList<GeofenceDataBean>>) {
                        hideProgressDialog()
                        // Clearing first keeps a reload from stacking a second copy of every
                        // shape.
                        clearGeofences()
                        drawGeofences(response.data)
                        setGeofenceVisibility(helper.isGeofence)
                        // The cache is written after drawing, so loadGeofences finds it non-empty
                        // next time.
                        helper.setGeofenceData(Gson().toJson(response.data))
                    }

                    override fun onError(e: Throwable) {
                        hideProgressDialog()
                        showGenericError()
                    }
                })
        } else {
            showNoInternetDialog()
        }
    }


    /**
     * Port value of the current tooltip item for the given sensor type, "na" if unknown.
     */
    private fun getPortValue(type: String): String? {
        // Lowercasing with Locale.ENGLISH keeps the match independent of the device language, so
        // "IGNITION" and "Ignition" both return ignitionport.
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







    /**
     * Polls the server for the vehicle's tooltip data and uses the first item of the answer. Each
     * answer updates the coordinates, units, tooltip views and heading, and places the marker on
     * the first answer. In smooth mode, a changed position is queued in alTooltipData, and the
     * marker starts moving when no animation is running. In the other modes, the marker is redrawn
     * at the new position at once. An empty list leaves everything as it was.
     */
    private fun loadTooltipData(vehicleNo: String) {
        // No other poll starts while this one is under way.
        isPollReady = false

            // The request runs on IO and the answer is handled on the main thread, so the handler
            // can change views and map objects directly.
            apiService.getTooltipData(
                "getToolTipData", helper.userId, vehicleNo, "VTS","SingleVehicle",
                helper.deviceId,isLiveTracking
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<ArrayList<TooltipItem>>>(this) {
                    override fun onResponse(response: ApiResponse<ArrayList<TooltipItem>>?) {
                        // Icon status used while a segment animates. It stays "RUNNING" unless the
                        // target item's status is a case variant of it, so a moving marker always
                        // shows the running icon.
                        var status = "RUNNING"
                        // The next poll may start, even when the response has no data.
                        isPollReady = true
                        try {
                            response?.getData()?.let { list ->
                                isMapReady = false
                                if (list.isNotEmpty()) {
                                    tooltipItem = list[0]
                                    val item = tooltipItem
                                    if (item != null) {
                                        lastLatitude = item.LAT
                                        lastLongitude = item.LON
                                        isSmsConfigured = item.isSMSConfigured
                                        isEmailConfigured = item.isEmailConfigured
                                        speedUnit = item.speedunit.toString()
                                        // Example: "Km/h" gives "Km". A unit with no "/" is used
                                        // whole.
                                        distanceUnit = speedUnit.split("/")[0]
                                        showTooltip(item)
                                        // Rewrites item.ANGLE from the movement since the last
                                        // fix; it runs before refreshVehicleMarkers so a newly
                                        // placed marker gets that heading.
                                        updateVehicleAngle(item)
                                        // The vehicle's marker is placed on its first data.
                                        refreshVehicleMarkers()
                                        imeiNo = item.imeino
                                        // A null value keeps the previous value instead of
                                        // clearing it.
                                        if (item.isimmobilize != null) {
                                            isImmobilize = item.isimmobilize!!
                                        }
                                        if (item.issecurity != null) {
                                            isSecurity = item.issecurity!!
                                        }
                                        vehicleType = item.vehicletype
                                        if (isLiveTracking) {
                                            if (collectEnabled) {
                                                // Shifts currentLatLng into endPosition. On the
                                                // first running poll, it instead queues a copy of
                                                // the item moved to the lastLocation fix and sets
                                                // endPosition to that fix.
                                                updateTooltip(item)
                                                intervalCount++
                                                if (intervalCount >1){
                                                    findViewById<AppCompatTextView>(R.id.tvCollectData).visibility = View.GONE
                                                }

                                                // With an earlier position known, the item is queued
                                                // only if the position changed and the fix time is
                                                // new. Otherwise, while fewer than two items are
                                                // queued, only the tooltip and icon are refreshed.
                                                if (endPosition != null) {
                                                    if (endPosition != currentLatLng && lastUpdateTime != item.dataReceivedMillis) {
                                                        alTooltipData.add(item)
                                                        lastUpdateTime = item.dataReceivedMillis
                                                    } else if (alTooltipData.size < 2) {
                                                        setTooltipItem(item)
                                                        updateMarkerIcon(item.vehiclestatus!!, item.vehicletype!!)
                                                    }
                                                } else if (alTooltipData.size == 0) {
                                                    lastUpdateTime = item.dataReceivedMillis
                                                    alTooltipData.add(item)
                                                    updateMarkerIcon(item.vehiclestatus!!, item.vehicletype!!)
                                                    setTooltipItem(item)
                                                }

                                                // An animation starts only with at least two queued
                                                // items and none already running.
                                                if (alTooltipData.size > 1 && firstLoad) {
                                                    // Example: after a run over three items, prevIndex
                                                    // is 2 and nextIndex is 3. A fourth queued item
                                                    // makes the size 4, so the segment from item 2 to
                                                    // item 3 starts.
                                                    if (alTooltipData.size > nextIndex) {
                                                        // Each new segment starts from its first
                                                        // intermediate point.
                                                        setSmoothIndex(0)
                                                        // On the very first run, prevIndex and nextIndex are
                                                        // both 0. Moving nextIndex to 1 makes the first
                                                        // segment run from item 0 to item 1.
                                                        if (nextIndex == 0) {
                                                            nextIndex++
                                                        }
                                                        // Points between the previous and the next position, used to animate the marker
                                                        alDummyLatLng = GeoUtils.getRoutePoints(alTooltipData[prevIndex].position,alTooltipData[nextIndex].position)

                                                        frameDelay = 10000 / alDummyLatLng.size

                                                        // frameDelay below 5000 means more than two
                                                        // intermediate points (10000 / 3 = 3333). The
                                                        // tooltip and icon then switch to the new item when
                                                        // the segment starts.
                                                        if (frameDelay < 5000) {
                                                            if (alTooltipData[nextIndex].vehiclestatus.equals("RUNNING", ignoreCase = true)) {
                                                                status = alTooltipData[nextIndex].vehiclestatus
                                                            }
                                                            setTooltipItem(item)
                                                            updateMarkerIcon(status, item.vehicletype!!)
                                                        }
                                                        // frameDelay above 1 means at most 5000 points
                                                        // (10000 / 5000 = 2, 10000 / 5001 = 1). Longer
                                                        // segments are not animated and firstLoad stays
                                                        // true, so the next poll tries again.
                                                        if (frameDelay > 1) {
                                                            if (isFollowVehicle) {
                                                                // The camera jumps to the segment start, turned to
                                                                // the segment's heading. It keeps the current zoom,
                                                                // or uses 15.6 when no Google map camera is
                                                                // available.
                                                                animateCamera(
                                                                    alTooltipData[prevIndex].position,
                                                                    SphericalUtil.computeHeading(
                                                                        alTooltipData[prevIndex].position,
                                                                        alTooltipData[nextIndex].position
                                                                    ).toFloat(),
                                                                    googleMap?.cameraPosition?.zoom ?: 15.6f
                                                                )
                                                            }
                                                            // The animation runs: later positions are queued
                                                            // until it ends.
                                                            firstLoad = false

                                                            animateMarker(frameDelay)
                                                        }
                                                    } else {
                                                        // No item is queued at nextIndex yet, so only the
                                                        // tooltip and icon change.
                                                        setTooltipItem(item)
                                                        updateMarkerIcon(item.vehiclestatus!!, item.vehicletype!!)
                                                    }
                                                }
                                            } else {
                                                // Live tracking without smoothing: every answer is
                                                // queued, joined to the previous one by a straight
                                                // line, and the marker is replaced at the new
                                                // position.
                                                alTooltipData.add(item)
                                                addTooltip(item)
                                                // The old marker is removed before the new one is
                                                // added, so only one vehicle marker is on the map;
                                                // fixed-icon types are drawn without rotation.
                                                removeMarker(mapMarker)
                                                mapMarker = addMarker(
                                                    item.position!!, imageHelper.getMarkerIcon(item.vehicletype,item.vehiclestatus), 0.5f, 0.5f,
                                                    if (GeoUtils.isFixedIcon(item.vehicletype)) 0.0f else (item.angle).toFloat()
                                                )
                                                setTooltipItem(item)
                                                // While followVehicle is set, the camera is left
                                                // where it is.
                                                if (!isSelectionActive()){
                                                    moveCamera(item.position)
                                                    startLatLng = item.position
                                                }
                                            }
                                        }else{
                                            // Not live tracking: the marker is redrawn for every
                                            // answer, with no queue and no line.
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




    // Tooltip item data


    private fun initTooltipSheet(){
        try {
            bottomSheetTooltip = BottomSheetBehavior.from<ViewGroup>(findViewById<ConstraintLayout>(R.id.sheet_tootltip))
        bottomSheetTooltip.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

             @SuppressLint("SwitchIntDef")
             override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        // For one application id, the location line becomes a single selected line
                        // when the sheet collapses and wraps again when it expands.
                        if (BuildConfig.APPLICATION_ID.equals("com.taltator.tracknsync.vts", ignoreCase = true)) {
                            findViewById<TextView>(R.id.ttLocation).setSingleLine(true)
                            findViewById<TextView>(R.id.ttLocation).isSelected = true
                            // Peek height covers the tooltip header and the handle once laid out
                            bottomSheet.postDelayed({
                                bottomSheetTooltip.peekHeight = findViewById<ConstraintLayout>(R.id.tooltipHeader)!!.height + findViewById<View>(R.id.tooltipHandler).height
                            }, 250L)
                        }
                        Log.e("TAG", "onStateChanged: eeragps")
                        // Before the first animation step there is no point to recentre on, so the
                        // padding is left as it was too.
                        if(previousLatLng==null)
                            return

                        // Collapsed: the padding equals the header height, the part of the sheet
                        // still on screen.
                        setMapPadding(0, 0, 0, findViewById<ConstraintLayout>(R.id.tooltipHeader)!!.height)
                        if(!isSelectionActive())
                            updateLocation(previousLatLng!!)
                    }

                    BottomSheetBehavior.STATE_EXPANDED -> {

                        if (packageName == "com.taltator.tracknsync.vts"){
                            findViewById<TextView>(R.id.ttLocation).setSingleLine(false)
                            findViewById<TextView>(R.id.ttLocation).isSelected = false
                        }
                        bottomSheetTooltip.state = BottomSheetBehavior.STATE_EXPANDED

                        if(previousLatLng==null)
                            return

                        // Expanded: the padding is the whole sheet minus its handle.
                        setMapPadding(0, 0, 0, findViewById<ConstraintLayout>(R.id.sheet_tootltip).height - findViewById<View>(R.id.tooltipHandler).height)
                        if(!isSelectionActive())
                            updateLocation(previousLatLng!!)
                    }

                    BottomSheetBehavior.STATE_DRAGGING -> {
                        // Keeps the sheet expanded while the overlay is shown
                        if (BuildConfig.APPLICATION_ID.contains("sigvts")) {
                            if (findViewById<RelativeLayout>(R.id.rlTooltipOverlay)!!.visibility == View.VISIBLE)
                                bottomSheetTooltip.state = BottomSheetBehavior.STATE_EXPANDED
                        }
                    }
                }
            }

        })
        bottomSheetTooltip.peekHeight = 0

    }catch (ex: Exception){
        ex.printStackTrace()
    }
    }

    /**
     * Shows the map type panel with the saved type selected. The selection is matched by typeId
     * against helper.mapTypePosition; with no match, the adapter keeps its earlier selection. An
     * empty list shows the no-data label instead.
     */
    private fun showMapTypeFilter() {
        with(ViewHelper) { setBottomSheetCallback(show = true) }
        findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvMapType).adapter = mapSelectionAdapter
        findViewById<AppCompatButton>(R.id.btnCancelMapType).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnApplyMapType).setOnClickListener(this)
        val mapTypeBeanList = mapSelectionAdapter.items
        findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
        if (mapTypeBeanList.size > 0) {
            for (i in mapTypeBeanList.indices) {
                val id = mapTypeBeanList[i].typeId
                if (id == helper.mapTypePosition) {
                   mapSelectionAdapter.setSelectedPosition(i)
                    break
                }
            }
        } else {
            findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
        }
        mapSelectionAdapter.notifyDataSetChanged()
    }

    /**
     * Opens the settings part of the shared filter dialog, with the checkboxes set from the saved
     * flags. Tapping a whole row toggles its checkbox. Apply and Cancel are handled in onClick,
     * which sends or discards the checked values.
     */
    private fun showFilterDialog() {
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

        dialogView.findViewById<View>(R.id.chGeofenceLL).setOnClickListener { dialogView.findViewById<CheckBox>(R.id.chkGeofenceValue).isChecked = !dialogView.findViewById<CheckBox>(R.id.chkGeofenceValue).isChecked }
        dialogView.findViewById<View>(R.id.chBatteryPercentageLL).setOnClickListener { dialogView.findViewById<CheckBox>(R.id.chkBatterPercentageValue).isChecked = !dialogView.findViewById<CheckBox>(R.id.chkBatterPercentageValue).isChecked }
        dialogView.findViewById<View>(R.id.chBatteryVoltageLL).setOnClickListener { dialogView.findViewById<CheckBox>(R.id.chkBatterVoltageValue).isChecked = !dialogView.findViewById<CheckBox>(R.id.chkBatterVoltageValue).isChecked }
        dialogView.findViewById<AppCompatButton>(R.id.btnApplySetting).setOnClickListener(this)
        dialogView.findViewById<AppCompatButton>(R.id.btnCancelSetting).setOnClickListener(this)
        filterDialog.show()
    }








    /**
     * Rewrites item.ANGLE as a heading from 0 to 359 based on the movement since the previous fix
     * of the same vehicle id. A vehicle that moved gets the heading from the old to the new
     * position, and that heading is remembered. One that did not move keeps its reported angle, or
     * the remembered one when it reports 0. A vehicle's first fix keeps and records its reported
     * angle. A non-numeric ANGLE throws, and then nothing is stored and the item is left
     * unchanged.
     */
    private fun updateVehicleAngle(tooltipItem: TooltipItem) {
        try {
            var angle = tooltipItem.ANGLE.toString().toInt()
            if (htLastLatLng.containsKey(tooltipItem.VEHICLE_ID)) {
                val distance = calculateDistance(
                    htLastLatLng[tooltipItem.VEHICLE_ID]!!,
                    tooltipItem.position
                )


                // Not moved: keep the reported heading, or the previous one if none was reported
                if (!(distance > 0)) {

                    if (angle == 0) {
                        // The first fix writes both tables, so a vehicle found in htLastLatLng
                        // also has an entry here.
                        angle = htPrevAngle[tooltipItem.VEHICLE_ID]!!
                    }

                    if (angle < 0) {
                        // Example: a reported −90 becomes 270.
                        angle = 360 + angle
                    }
                } else {

                    // computeHeading returns −180 to 180 degrees clockwise from north; the
                    // negative half is shifted into 180 to 359 below.
                    angle = SphericalUtil.computeHeading(
                        htLastLatLng[tooltipItem.VEHICLE_ID]!!,
                        tooltipItem.position
                    ).toInt()
                    if (angle < 0) {
                        angle = 360 + angle
                    }
                    // Only headings from real movement are stored, so repeated 0 reports from a
                    // parked vehicle keep showing its last moving direction.
                    htPrevAngle[tooltipItem.VEHICLE_ID] = angle
                }
            } else {
                htPrevAngle[tooltipItem.VEHICLE_ID] = angle
            }

            htLastLatLng[tooltipItem.VEHICLE_ID] = tooltipItem.position
            tooltipItem.ANGLE = angle.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Redraws geofences from the JSON cached by fetchGeofences. It fetches from the server only
     * when the cache holds the empty list "[]". The saved checkbox state then decides whether they
     * show. Malformed JSON is caught and logged, and nothing is drawn.
     */
    private fun loadGeofences() {
        try {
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

    /**
     * Reads the provider's map types from the saved JSON and fills the adapter with the saved type
     * selected. With no saved type (0), the first type's id is saved and index 0 selected.
     * Otherwise, the index whose typeId matches is selected, or 0 if none matches. For example,
     * ids [3, 5, 7] with 5 saved select index 1. A null or empty list leaves the adapter
     * unchanged.
     */
    private fun loadMapTypes() {
        val mapType = Gson().fromJson(helper.mapProviderData, MapTypeBean::class.java)
        if (mapType != null && mapType.types.size > 0) {
            val list = ArrayList<MapTypeBean.TypesEntity>()
            // index of the saved map type within the list
            var selectedPosition = 0

            if (helper.mapTypePosition == 0) {
                helper.mapTypePosition = mapType.types[0].typeId
                list.addAll(mapType.types)
            } else {
                for (i in mapType.types.indices) {
                    val typeId = mapType.types[i].typeId

                    if (typeId == helper.mapTypePosition) {
                        // Writes back the id it just matched, so the saved value stays the same.
                        helper.mapTypePosition = mapType.types[i].typeId
                        selectedPosition = i
                    }
                    list.add(mapType.types[i])
                }
            }

            updateMapTypeView()

            mapSelectionAdapter.setSelectedPosition(selectedPosition)
            mapSelectionAdapter.setItems(list)

        }
    }

    /**
     * Swaps the vehicle marker's icon for the one matching type and status, keeping its position
     * and rotation. Without a marker, or with another provider, nothing happens.
     */
    private fun updateMarkerIcon(status: String, vehicleType: String) {
        when (VTSApplication.getInstance().mapProvider) {
            // mapMarker holds a marker whose class depends on the map provider, so it is cast
            // to the type matching the provider in use.
            MapProvider.MAP_PROVIDER_GOOGLE -> if (mapMarker != null) {
                (mapMarker as com.google.android.gms.maps.model.Marker).setIcon(
                    BitmapDescriptorFactory.fromResource(imageHelper.getMarkerIcon(vehicleType, status))
                )
            }
            // osmdroid markers take a Drawable, so the icon resource is decoded to a bitmap and
            // wrapped in a BitmapDrawable.
            MapProvider.MAP_PROVIDER_OSM -> if (mapMarker != null) {
                (mapMarker as org.osmdroid.views.overlay.Marker).setIcon(
                    BitmapDrawable(
                        resources,
                        BitmapFactory.decodeResource(
                            resources,
                            imageHelper.getMarkerIcon(vehicleType, status)
                        )
                    )
                )
            }
            else -> {
            }
        }
    }


    /**
     * Hides the alert panel unless the user rights list contains "1212". A missing view, or one of
     * another type, is only logged.
     */
    private fun hideAlertPanel() {
        try {
            if (AppConstants.userRights.contains("1212")) {
            } else {
                val panelAlert = findViewById<View>(R.id.panel_alert) as RelativeLayout
                panelAlert.visibility = View.GONE

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Enables the immobilizer setting button only when the item reports immobilize or security as
     * "TRUE" in any case. In partner apps, it stays disabled for inactive vehicles. showTooltip
     * reads isEnabled to show or hide the button and its panel, so this must run before
     * showTooltip, as it does in setTooltipItem.
     */
    private fun updateSettingButton(tooltipItem: TooltipItem) {
        try {
            val btnSetting = findViewById<View>(R.id.ttSetting) as ImageView
            // Starts disabled, so every item decides again instead of keeping the last item's
            // state.
            btnSetting.isEnabled = false
            val ISIMMOBILIZE = tooltipItem.ISIMMOBILIZE
            val ISSECURITY = tooltipItem.ISSECURITY

            if (ISIMMOBILIZE.equals("TRUE", ignoreCase = true) || ISSECURITY.equals("TRUE", ignoreCase = true)) {
                btnSetting.isEnabled = true
            }

            if (helper.isPartnerApp && tooltipItem.VEHICLESTATUS.equals("INACTIVE", ignoreCase = true)) {
                btnSetting.isEnabled = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }




    /**
     * Saves the battery percentage and voltage flags on the server. Only after SUCCESS are they
     * stored locally and the four battery labels, for both tooltip layouts, shown or hidden. Any
     * other answer, or an error, leaves the local flags unchanged and shows a server message.
     */
    private fun updateTooltipSettings(isChecked: Boolean, isVoltage: Boolean) {
        showProgress(true)
        apiService.setTooltip("setTooltip", helper.userId, isChecked, isVoltage)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ApiResult> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(result: ApiResult) {
                    showProgress(false)
                    if (result.status == "SUCCESS") {
                        helper.setIsBatteryPercentage(isChecked)
                        helper.setIsBatteryVoltage(isVoltage)
                        val viewBat = findViewById<View>(R.id.tv_percentage) as TextView
                        viewBat.visibility = if (isChecked) View.VISIBLE else View.GONE

                        val viewBatV = findViewById<View>(R.id.tv_voltage) as TextView
                        viewBatV.visibility = if (isVoltage) View.VISIBLE else View.GONE

                        val view1 = findViewById<View>(R.id.tv_percentage_personal) as TextView
                        view1.visibility = if (isChecked) View.VISIBLE else View.GONE

                        val view2 = findViewById<View>(R.id.tv_voltage_personal) as TextView
                        view2.visibility = if (isVoltage) View.VISIBLE else View.GONE

                        // true when no battery value is shown at all
                        updateBatteryViews(
                            (findViewById<View>(R.id.tv_percentage) as TextView).visibility == View.GONE
                                    && (findViewById<View>(R.id.tv_voltage) as TextView).visibility == View.GONE
                                    && (findViewById<View>(R.id.tvExternalBatteryVoltage) as TextView).visibility == View.GONE
                        )

                    } else {
                        showMessage(getString(R.string.oops_something_wrong_server))
                    }
                }

                override fun onError(e: Throwable) {
                    showProgress(false)
                    showMessage(getString(R.string.oops_something_wrong_server))
                }

                override fun onComplete() {}
            })
    }

    /**
     * Sends the geofence flag together with the saved marker-label flag. On SUCCESS, the local
     * flag is stored and applyCheckState shows or hides the geofences; errors only hide the
     * progress.
     */
    private fun updateGeofenceTooltip(isChecked: Boolean) {
        showProgress(true)
        // In RxJava the order of observeOn and subscribeOn does not change the outcome here: the
        // request still runs on IO and the answer arrives on the main thread.
        apiService.setGeofenceTooltip("setGeofenceTooltip", helper.userId, isChecked, helper.showMarkerLabel)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiResult> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(result: ApiResult) {
                    showProgress(false)
                    if (result.status == "SUCCESS") {
                        helper.setIsGeofence(isChecked)
                        // This reads the filter dialog's checkbox, not isChecked. The settings
                        // dialog copies its own state into that checkbox before calling, so both
                        // paths agree.
                        applyCheckState((dialogView.findViewById<View>(R.id.chkGeofenceValue) as AppCompatCheckBox).isChecked)
                    } else showGenericError()
                }

                override fun onError(e: Throwable) {
                    showProgress(false)
                }

                override fun onComplete() {}
            })
    }


















    /**
     * Fills the tooltip sheet from one item: location, nearest point of interest, parked badge,
     * personal or vehicle layout, figures, date and time, licence expiry, stop-since, driver
     * details for one build, and a row for each configured port. Ports have their own try, so a
     * failure in the first part still leaves them updated. It runs on every poll and again from
     * setTooltipItem, so every view is overwritten rather than added to.
     */
    private fun showTooltip(tooltipItem: TooltipItem) {
        try {

            if (BuildConfig.GET_GOOGLE_ADDRESS) {
                // When this build flag is set, the location text is posted through a coroutine on
                // the main dispatcher and the location panel's visibility is not touched.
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
            // The point of interest shows only when present and not "na" (any case) or "--".
            if(!tooltipItem.nearestPOI.isNullOrBlank() && !tooltipItem.nearestPOI.equals("na", true) && tooltipItem.nearestPOI != "--") {
                findViewById<TextView>(ViewIds.ttPOI).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.ttPOI).text = getString(R.string.poi) + ": " + tooltipItem.nearestPOI
            }

            (findViewById<ConstraintLayout>(ViewIds.panelLocation))?.viewTreeObserver!!.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    bottomSheetTooltip.peekHeight =
                        findViewById<ConstraintLayout>(ViewIds.panelLocation)!!.height +
                            findViewById<View>(ViewIds.tooltipHandler).height
                    (findViewById<ConstraintLayout>(ViewIds.panelLocation))?.viewTreeObserver!!.removeOnGlobalLayoutListener(this)
                }
            })
            // The parked badge shows when the vehicle id is in the saved parking list.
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
                findViewById<TextView>(ViewIds.tv_battery_percent_personal).visibility = if (tooltipItem.batterypercent.equals("NA", true)) View.GONE else View.VISIBLE
                findViewById<TextView>(ViewIds.tv_device_type_personal).text = tooltipItem.devicemodel
            } else {
                findViewById<LinearLayout>(ViewIds.view_personal_tooltip).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.view_vts_tooltip).visibility = View.VISIBLE
            }

            // The bottom bar's weightSum counts the setting cell only while that cell is shown;
            // one package has one more cell in both cases.
            if (findViewById<ImageView>(ViewIds.ttSetting)!!.isEnabled) {
                findViewById<ImageView>(ViewIds.ttSetting).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.text_immobilize).visibility = View.VISIBLE
                findViewById<RelativeLayout>(ViewIds.linear_ttSetting).visibility = View.VISIBLE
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

            try {
                // A time the GeoUtils formatters cannot handle shows a toast, and any field not
                // yet set keeps its previous text.
                findViewById<TextView>(ViewIds.tv_date).text = GeoUtils.formatDate(helper.dateFormat, tooltipItem.datA_RECEIVED_TIME)
                findViewById<TextView>(ViewIds.tv_time).text =
                    GeoUtils.formatDateTime(
                        "dd-MM-yyyy HH:mm:ss",
                        tooltipItem.datA_RECEIVED_TIME,
                        helper.timeFormat
                    )
            } catch (e: Exception) {
                Toast.makeText(this, "Improper date format", Toast.LENGTH_SHORT).show()
            }


            findViewById<TextView>(ViewIds.tv_avg_value).text = "${tooltipItem.avG_SPEED} ${tooltipItem.speedunit}"
            findViewById<TextView>(ViewIds.tv_max_value).text = "${tooltipItem.maX_SPEED} ${tooltipItem.speedunit}"
            findViewById<TextView>(ViewIds.badge).text = tooltipItem.alert

            // Some builds never show fuel, whatever the item carries.
            if (packageName.contains("acme") || packageName.contains("globex")) {
                findViewById<TextView>(ViewIds.ttFuel).visibility = View.GONE
                findViewById<ConstraintLayout>(ViewIds.panelFuel).visibility = View.GONE
            }
            // The licence panel is hidden only for the exact value "--".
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
            // For one package, with the driver panel visible, the driver's name, numbers and photo
            // are filled in; an empty or "NONUMBER" number is hidden.
            if (packageName.equals("com.example.fleetapp",true) && findViewById<RelativeLayout>(ViewIds.panelDriver)!!.visibility==View.VISIBLE) {
                try {
                    //driver name and number
                    findViewById<TextView>(ViewIds.tv_driver_no_1).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.tv_driver_no_2).visibility = View.VISIBLE

                    findViewById<TextView>(ViewIds.tv_driver_name).text = driverName
                    findViewById<TextView>(ViewIds.tv_driver_no_1).text = driverNo1
                    findViewById<TextView>(ViewIds.tv_driver_no_2).text = driverNumber2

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
                        var baseUrl = AppPreferences.getInstance(this).baseUrl
                        //append a trailing "/" when the base url does not end with one
                        baseUrl = if (baseUrl[baseUrl.length - 1].toString() == "/") {
                            baseUrl
                        } else {
                            "$baseUrl/"
                        }
                        Glide.with(this).load(baseUrl + "jsp/showimage.jsp?imageId=" + driverImage)
                            .override(200, 200).apply(RequestOptions.circleCropTransform()).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(findViewById<ImageView>(ViewIds.img_driver))
                    }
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
        try {
            // portInfo is a comma-separated list of port names. When it is empty, the block is
            // skipped and the previous rows stay.
            val sPortInfo = AppPreferences.getInstance(this).portInfo
            if(sPortInfo != "") {
                // Example: "IGNITION,AC," gives ["IGNITION", "AC"], because trailing empty parts
                // are dropped.
                val portNames = sPortInfo.split((",").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // Rows are cleared first, so repeated calls do not pile up duplicates.
                findViewById<LinearLayout>(ViewIds.llPorts).removeAllViews()

                portNames.forEach {
                    // FUEL gets a row only when the feature list contains "1449"; every other name
                    // always gets one.
                    if (!it.equals("FUEL", true) || AppConstants.featureIds.contains("1449")) {

                        val portView = TooltipPortView(this)
                        // Names that getPortValue does not know get "na".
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














    /**
     * Builds the settings dialog once, centred and full width, and wires its buttons; the
     * img_setting click fills and shows it. Because it cannot be cancelled, only the two buttons
     * close it. The positive button checks and sends the over-speed limit, sends the checkbox
     * flags when online, saves the limit locally and closes. The negative button saves the limit
     * and closes without sending anything.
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
        dSetting.setCancelable(false)

        etOverSpeed = dSetting.findViewById(R.id.et_over_speed)!!

        tvOverSpeedMin = dSetting.findViewById(R.id.tv_over_speed_min)!!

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
            if (isOnline()) {
                val input = etOverSpeed.text.toString().trim { it <= ' ' }

                // An empty entry keeps the dialog open with a message, and so does any value above
                // 200: 201 is refused, 200 accepted.
                if (input.trim { it <= ' ' } == "") {
                    showMessage(getString(R.string.please_enter_valid_speed))
                    return@setOnClickListener
                }
                val overSpeedValue = input.toInt()
                if (overSpeedValue > 200) {
                    showMessage(getString(R.string.overspeed_must_be_smaller_than_200))
                    return@setOnClickListener
                }
                // The limit is sent only when online, but the flags and the saved
                // limit below are handled either way.
                overSpeedRequest().send(overSpeedValue)
            }

            // Online, the checkbox states are sent to the server; offline, the network error shows
            // and the checkboxes are ignored.
            if (isOnline()) {
                dialogView.findViewById<CheckBox>(R.id.chkGeofenceValue).isChecked = chGeofence.isChecked
                updateGeofenceTooltip(chGeofence.isChecked)
                updateTooltipSettings(
                    chBatteryPercentage.isChecked,
                    chBatteryVoltage.isChecked
                )
            } else showNetworkError()

            try {
                // The limit is saved from the text field whatever the request returns; a failure
                // while saving is only logged.
                PreferencesEditor.saveOverSpeedLimit(this, etOverSpeed)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (dSetting.isShowing) dSetting.dismiss()
        }

        dSetting.findViewById<Button>(R.id.btn_negative)?.setOnClickListener {
            try {
                PreferencesEditor.saveOverSpeedLimit(this, etOverSpeed)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (dSetting.isShowing) dSetting.dismiss()
        }
    }



    /** Sends the over-speed limit of this vehicle to the server. */
    private fun overSpeedRequest() = object {
        // Only a null answer or a non-SUCCESS status shows a message; nothing is stored locally
        // here.
        fun send(overSpeed: Int) {
            apiService.setOverSpeed("setOverSpeed", helper.userId, vehicleId!!, overSpeed)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResult>(this@SingleVehicleActivity) {
                    override fun onResponse(response: ApiResult?) {
                        if (response?.status != "SUCCESS") showMessage(getString(R.string.oops_something_wrong_server))
                    }
                })
        }
    }


    /**
     * Shows the battery divider only when some battery value is visible. The flow row is hidden
     * along with it, but is never made visible again here.
     */
    private fun updateBatteryViews(noBatteryShown: Boolean) {
        val battery = findViewById<View>(R.id.viewBatteryDivider)

        if (noBatteryShown) {
            val flow: Flow = findViewById(R.id.flow)
            battery.visibility = View.GONE
            flow.visibility = View.GONE
        } else {
            battery.visibility = View.VISIBLE
        }

    }

    /**
     * Moves the endPosition/currentLatLng pair on by one poll: the old current position becomes
     * endPosition, and the item's position becomes current. If the queue is still empty and the
     * vehicle is running with a lastLocation, a copy of the item moved to that fix is queued
     * instead. The following queue check then adds the item itself, which gives two entries and
     * lets the first animation start from where the vehicle was before.
     */
    private fun updateTooltip(item: TooltipItem) {
        // First running update: seed the track with the vehicle's last known location
        if (item.getVEHICLESTATUS().equals("running", ignoreCase = true) && alTooltipData.size == 0) {
            // A clone is edited, so the polled item keeps its own coordinates and time.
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
                return
            }
        }
        endPosition = currentLatLng
        currentLatLng = item.position
    }

    /**
     * With force set, the sheet is expanded. Otherwise an expanded sheet collapses and a collapsed
     * one stays. Both paths set the peek height to header plus handle, so a collapsed sheet still
     * shows the header. For certain application ids, with the driver panel open, collapsing hides
     * the sheet completely.
     */
    private fun toggleTooltipSheet(force: Boolean) {
        try {
            if (force) {
                if (bottomSheetTooltip.state != BottomSheetBehavior.STATE_EXPANDED) bottomSheetTooltip.state =
                        BottomSheetBehavior.STATE_EXPANDED
                val height = findViewById<ConstraintLayout>(R.id.tooltipHeader)!!.height + findViewById<View>(R.id.tooltipHandler).height
                bottomSheetTooltip.peekHeight = height
            } else {
                if (bottomSheetTooltip.state == BottomSheetBehavior.STATE_EXPANDED) {
                    val height = findViewById<ConstraintLayout>(R.id.tooltipHeader)!!.height + findViewById<View>(R.id.tooltipHandler).height
                    bottomSheetTooltip.peekHeight = height
                    bottomSheetTooltip.state = BottomSheetBehavior.STATE_COLLAPSED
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



    // Moves the marker one step along alDummyLatLng on every tick.
    private fun animateMarker(duration: Int) {
        // Ticks start at once and repeat every duration ms. They are handled on the main thread
        // because they move map objects and change views.
        Observable.interval(0, duration.toLong(), TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    // Stored so stopMarkerAnimation can end this interval.
                    disposable = d
                }

                override fun onNext(number: Long) {
                    Log.e("TIME","Call : " + number)
                    try {
                        // Ticks after the segment's last point, or while there is no marker, do
                        // nothing.
                        if (alDummyLatLng.size > 0 && countSmooth < alDummyLatLng.size && mapMarker != null) {
                            findViewById<AppCompatTextView>(R.id.tvCollectData).visibility = View.GONE
                            Log.e("TIME", "Marker")
                            previousLatLng = lastLatLng
                            lastLatLng = alDummyLatLng[countSmooth]
                            // The very first tick of a run has no previous point, so it draws no
                            // line and sets no heading, but the marker still moves.
                            if (lastLatLng != null && previousLatLng != null) {
                                // A pending selection overlay is removed and the line pieces are
                                // flushed into the polyline before drawing goes on.
                                if (selectionMarker != null) {
                                    removeMarker(selectionMarker)
                                    flushMarkers()
                                    selectionMarker = null
                                }
                                // Past 50 pieces, they are merged into the polyline, so the map
                                // holds at most about fifty separate lines.
                                if (markers.size > 50)
                                    flushMarkers()
                                markers.add(with(MapShapeHelper) { addLine(previousLatLng!!, lastLatLng!!) })
                                routePoints.add(alDummyLatLng[countSmooth])
                                nextLatLng = lastLatLng!!
                                startLatLng = lastLatLng
                                // The heading is worked out only when the two positions differ;
                                // for a fixed-icon vehicle type it is 0.0.
                                if (previousLatLng != lastLatLng) {
                                    currentHeading = SphericalUtil.computeHeading(previousLatLng!!, lastLatLng!!).toDouble()
                                    if (GeoUtils.isFixedIcon(this@SingleVehicleActivity.vehicleType!!))
                                        currentHeading = 0.0
                                }
                            }
                            if (isFollowVehicle)
                                // The camera follows each step, using the heading as bearing and
                                // keeping the zoom, or 15.6 without a Google camera.
                                moveCamera(alDummyLatLng[countSmooth], currentHeading.toFloat(),
                                    googleMap?.cameraPosition?.zoom?: 15.6f)

                            if (mapMarker != null) {
                                updateMarker(mapMarker!!, alDummyLatLng[countSmooth],
                                    imageHelper.getMarkerIcon(tooltipItem?.vehicletype, "RUNNING"),
                                    if (GeoUtils.isFixedIcon(tooltipItem?.vehicletype)) 0.0f else currentHeading.toFloat())
                            }

                            countSmooth = countSmooth + 1

                            // Past 3000 points, the oldest is dropped, one per tick, so the
                            // polyline shows roughly the latest 3000 points.
                            if (routePoints.size > 3000) {
                                routePoints.removeAt( 0)
                            }
                            // Segment finished: the target item's icon and positions are applied.
                            // Then either the next queued segment starts or the run ends.
                            if (countSmooth == alDummyLatLng.size) {
                                if (alTooltipData[nextIndex] != null) {
                                    updateMarkerIcon(alTooltipData[nextIndex].vehiclestatus!!, alTooltipData[nextIndex].vehicletype!!)
                                    updateTooltip(alTooltipData[nextIndex])
                                }
                                alDummyLatLng.clear()
                                // A further item is queued, so the segment window moves one step,
                                // the next points are built, and a new interval starts with a
                                // delay fitted to the new point count.
                                if (alTooltipData.size > nextIndex + 1) {
                                    Log.d("start", "ListSize Timer" +alTooltipData.size)
                                    prevIndex = nextIndex
                                    nextIndex = nextIndex + 1
                                    val status = if (alTooltipData[nextIndex].vehiclestatus.equals("RUNNING", ignoreCase = true)) alTooltipData[nextIndex].vehiclestatus else "RUNNING"
                                    updateMarkerIcon(status, alTooltipData[nextIndex].vehicletype)
                                    updateTooltip(alTooltipData[nextIndex])
                                    alDummyLatLng = GeoUtils.getRoutePoints(alTooltipData[prevIndex].position, alTooltipData[nextIndex].position)
                                    // This interval is disposed before the new one starts, because
                                    // the new subscription replaces disposable and this one could
                                    // not be stopped later.
                                    stopMarkerAnimation()
                                    countSmooth = 0

                                    frameDelay =  10000/alDummyLatLng.size
                                    animateMarker(frameDelay)
                                } else {
                                    // Queue used up. firstLoad lets the next poll restart the
                                    // animation. nextIndex moves one past the end, so the next
                                    // queued item becomes the target with the last item as start;
                                    // for example, with three items, prevIndex is 2 and nextIndex
                                    // is 3.
                                    Log.d("start", "isStop" + firstLoad)
                                    firstLoad = true
                                    prevIndex = nextIndex
                                    nextIndex = nextIndex + 1
                                    updateMarkerIcon(alTooltipData[alTooltipData.size - 1].vehiclestatus, alTooltipData[alTooltipData.size - 1].vehicletype)
                                    updateTooltip(alTooltipData[alTooltipData.size - 1])
                                    stopMarkerAnimation()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun onError(e: Throwable) {
                    // Errors are only logged, and the marker stays where the last tick left it.
                    Log.d("start", "ListSize " +e.message)
                }

                override fun onComplete() {
                    Log.e("TIME","Call : onComplete")
                }
            })
    }

    /** Observes the timer view model's ticks and starts the timer with a 10 second period. */
    private fun observeTimer() {
        // The LiveData value is set back to null after each tick handled online, so one tick is
        // acted on only once. While offline, the value is left set.
        mTimerViewModel.getTimerData().observe(this, androidx.lifecycle.Observer<Long> { count ->
            if (count != null) {
                // A poll starts only once the previous one was answered (isPollReady); the
                // flag is then cleared.
                if (isOnline()) {
                    if (isPollReady) {
                        loadTooltipData(vehicleId!!)
                        isPollReady = false
                    }
                    mTimerViewModel.getTimerData().value = null
                }
            }
        })
        mTimerViewModel.startTimer(0, 10000L)
    }









    /**
     * Reads the opened vehicle from the intent, then creates what the rest of the screen needs:
     * view model, icon helper, heading tables, queues, tooltip sheet, settings and filter dialogs,
     * adapters, the add-trip calendar and the click listeners. The first poll is sent last, after
     * the lateinit fields it reads are set; sending it earlier would hit uninitialised properties.
     * The intent must carry "openTooltipModel", because the cast throws otherwise.
     */
    private fun loadIntentData() {
        if (intent != null) {
            liveItem =
                intent.getSerializableExtra("openTooltipModel") as LiveTrackingItem
            vehicleId = liveItem?.vehicleId.toString()
            title = liveItem?.vehicleNumber
            initialVehicleType = liveItem?.vehicleType
            // Both modes come from the same saved smooth setting.
            collectEnabled = helper.isSmooth
            isLiveTracking = helper.isSmooth
            // Fails fast when the opened item carries no coordinates
            liveItem?.lat!!
            liveItem?.lon!!
            // The collecting label shows at start only in smooth mode, and only when the item's
            // vehicleType field reads "running" in any case.
            if (collectEnabled && autoCenter) {
                if (liveItem?.vehicleType?.lowercase(Locale.ENGLISH)
                        ?.equals("running", ignoreCase = true) == true
                ) {
                    findViewById<AppCompatTextView>(R.id.tvCollectData).visibility = View.VISIBLE
                }
            }
            findViewById<TextView>(R.id.tv_vehicle_no).text = liveItem?.vehicleNumber.toString()
        }

        mTimerViewModel = ViewModelProvider(this).get(TimerViewModel::class.java)

        imageHelper = ImageHelper(this)

        htLastLatLng = Hashtable()
        htPrevAngle = Hashtable()

        alTooltipData = ArrayList()

        alDummyLatLng = ArrayList()
        ActivityHelper.setup(this, true)
        initTooltipSheet()
        // The settings dialog is built now, so the img_setting click can fill and show it later.
        showSettingsDialog()

        hideAlertPanel()

        isFollowVehicle = true

        // The filter dialog is built here, so its view must not be needed before this point.
        filterDialog = AlertDialog.Builder(this, R.style.AlerDialogTheme).create()
        dialogView = View.inflate(this, R.layout.lay_dialog, null)
        filterDialog.setView(dialogView)
        // Cancelling by touching outside is turned off, so the dialog closes only through its
        // buttons.
        filterDialog.setCancelable(false)

        mapSelectionAdapter = MapSelectionAdapter()
        slideOpen = AnimationUtils.loadAnimation(this, R.anim.slide_right)
        slideClose = AnimationUtils.loadAnimation(this, R.anim.slide_left)
        // A tapped map type is applied at once through changeMapType; the Apply button also saves
        // it.
        mapSelectionAdapter.setOnItemClickListener { _: Int, data: MapTypeBean.TypesEntity ->
            changeMapType(
                data.typeId
            )
        }
        // The add-trip icon is shown for one package only.
        if (helper.packageName.equals("com.taltator.tracknovate.vts", ignoreCase = true)) {

            findViewById<AppCompatImageView>(R.id.iv_add_trip).visibility = View.VISIBLE
        }
        temperatureAdapter = TemperatureAdapter(this)
        findViewById<RecyclerView>(R.id.rv_temperature).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_temperature).adapter = temperatureAdapter
        // The calendar must exist before fetchTrackTrip or showAddTripDialog writes into it.
        calAddTrip = GeoUtils.createCalendar(this)

        findViewById<View>(R.id.idUpperB1).setOnClickListener(this)
        findViewById<View>(R.id.idUpperJ1).setOnClickListener(this)
        findViewById<View>(R.id.idUpperK1).setOnClickListener(this)
        findViewById<View>(R.id.idLowerV2).setOnClickListener(this)
        findViewById<View>(R.id.idLowerR2).setOnClickListener(this)
        findViewById<View>(R.id.idLowerJ2).setOnClickListener(this)
        findViewById<View>(R.id.idUpperH).setOnClickListener(this)
        findViewById<View>(R.id.idUpperG).setOnClickListener(this)
        findViewById<View>(R.id.iv_add_trip).setOnClickListener(this)
        findViewById<View>(R.id.idLowerQ6).setOnClickListener(this)
        findViewById<View>(R.id.idLowerR6).setOnClickListener(this)
        findViewById<View>(R.id.idLowerG1).setOnClickListener(this)
        findViewById<View>(R.id.idLowerE2).setOnClickListener(this)
        findViewById<View>(R.id.idUpperV1).setOnClickListener(this)
        findViewById<View>(R.id.idUpperG0).setOnClickListener(this)
        findViewById<View>(R.id.idLowerX).setOnClickListener(this)
        findViewById<View>(R.id.idLowerW).setOnClickListener(this)
        // vehicleId must be set from the intent by now, or !! throws.
        loadTooltipData(vehicleId!!)

    }

    /**
     * Returns the live list itself, so callers that change it change what flushMarkers removes.
     */
    fun getMarkers(): ArrayList<Any> {
        return markers
    }

    /**
     * Like getMarkers, this returns the list itself, the same one flushMarkers draws.
     */
    fun getPolylinePoints(): ArrayList<LatLng> = routePoints
    fun getSmoothIndex(): Int {
        return countSmooth
    }

    override fun getMapContainerId(): Int {
        return R.id.map_container
    }

    override fun getMapDialogContainerId(): Int {
        return R.id.mapDialogContainer
    }

    /**
     * Reports followVehicle. While it is true, poll handlers and the sheet callback skip camera
     * moves.
     */
    fun isSelectionActive(): Boolean = followVehicle
    /**
     * Places the vehicle marker from tooltipItem only when none exists yet, then moves the camera
     * there and records the position as currentLatLng and originLatLng. With a marker present, it
     * does nothing. tooltipItem must be set, because the !! calls throw before the first poll
     * answer.
     */
    private fun refreshVehicleMarkers() {
        if (mapMarker == null) {
            removeMarker(mapMarker)

            val position = tooltipItem?.position!!
            val markerIcon = imageHelper.getMarkerIcon(
                tooltipItem?.VEHICLETYPE, tooltipItem?.VEHICLESTATUS
            )

            val angle = if (GeoUtils.isFixedIcon(tooltipItem!!.VEHICLETYPE)) {
                0f
            } else {
                tooltipItem?.ANGLE!!.toFloat()
            }

            mapMarker = addMarker(position, markerIcon, 0.5f, 0.5f, angle)

            moveCamera(tooltipItem!!.position)
            currentLatLng = tooltipItem?.position!!
            originLatLng = tooltipItem?.position!!

        }
    }

    /**
     * Sends the chosen trip time, as calAddTrip in milliseconds, with the description text. On
     * SUCCESS, the description and time are reset, the keyboard hidden and the dialog closed.
     * Other statuses keep the dialog open with a retry toast, so the user can submit again.
     */
    private fun submitAddTrip() {
        // The submitting state is cleared on every answer, failure and exception.
        setSubmitting(true)
        val remarks: String? = descriptionEditText.text.toString()
        apiService.submitTrip(
            "addTrip", helper.userId, vehicleId!!.toInt(),
            calAddTrip.timeInMillis, remarks
        ).enqueue(
            object : Callback<ApiResult> {
                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                    try {
                        val body = response.body()
                        if (body != null) {
                            setSubmitting(false)
                            if (body.status == "SUCCESS") {
                                descriptionEditText.setText("")
                                calAddTrip.time = Date(System.currentTimeMillis())
                                showToast(getString(R.string.success))
                                GeoUtils.hideKeyboard(
                                    this@SingleVehicleActivity, descriptionEditText
                                )
                                alertDialog.dismiss()
                            } else {
                                showToast(getString(R.string.try_again))
                            }
                        } else {
                            setSubmitting(false)
                            showGenericError()
                        }
                    } catch (e: Exception) {
                        setSubmitting(false)
                        showToast("error")
                    }
                }

                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    setSubmitting(false)
                    showToast(getString(R.string.oops_something_wrong_server_internet))
                }
            }
        )
    }


    /**
     * Applies one item to the tooltip views: temperature list, panel visibility for each figure,
     * driver details, navigation links and battery labels. It then refreshes the text through
     * showTooltip and expands the sheet on the first call only. Most panels show only when their
     * field is non-null, so a field missing from the answer hides its panel. Any failure is logged
     * and the remaining steps are skipped.
     */
    fun setTooltipItem(toolResponse: TooltipItem) {
        try {
            // The temperature list needs the device model list to contain "1611" and data present.
            // An empty data list leaves the panel as it was.
            if (AppConstants.deviceModelIds.contains("1611") && toolResponse.temperaturE_DATA != null) {
                val list = ArrayList<TemperatureItems>()
                if (toolResponse.temperaturE_DATA.size > 0) {
                    val layTemperature = findViewById<ConstraintLayout>(R.id.lay_temperature)
                    layTemperature.setVisibility(View.VISIBLE)
                    for (i in 0 until toolResponse.temperaturE_DATA.size) {
                        list.add(
                            TemperatureItems(
                                toolResponse.temperaturE_DATA[i].TEMPERATURE,
                                toolResponse.temperaturE_DATA[i].TEMPERATURE_PORT,
                                toolResponse.temperaturE_DATA[i].UNIT,
                                toolResponse.temperaturE_DATA[i].battery,
                                toolResponse.temperaturE_DATA[i].batteryPort,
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
            // allPortCheck is passed straight to setVisibility, so it has to carry one of View's
            // visibility constants.
            panelPorts.setVisibility(toolResponse.allPortCheck)



            // For one package, the fuel, distance, duration and odometer panels are left as laid
            // out.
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

            if (toolResponse.driveR_INFO != null && toolResponse.driveR_INFO.size > 0) {
                try {
                    // Every entry overwrites the same fields, so the last driver in the list wins.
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
                // Only the name is reset; the numbers and photo keep whatever an earlier item set.
                driverName = "NODATA"
            }
            dateString = toolResponse.datA_RECEIVED_TIME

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
            // Both links use the item's lat and lon; the route and location buttons open them.
            routeUrl = "http://maps.google.com/maps?daddr=" + toolResponse.lat + "," + toolResponse.lon
            locationUrl = "http://maps.google.com/maps?q=loc:" + toolResponse.lat + "," + toolResponse.lon
            val internalBatteryP = toolResponse.internalbatterypercentage
            val internalBatteryV = toolResponse.internalbatteryvoltage
            val tvBatteryPercent = findViewById<TextView>(R.id.tv_percentage)
            tvBatteryPercent.text = "$internalBatteryP  %"

            val tvBatteryVoltage = findViewById<TextView>(R.id.tv_voltage)
            tvBatteryVoltage.text = "$internalBatteryV v"

            val tvPowerText = findViewById<TextView>(R.id.tvExternalBatteryVoltage)
            tvPowerText.text = toolResponse.sensorData.getExternalPower()

            val personalPercentage = findViewById<TextView>(R.id.tv_percentage_personal)
            personalPercentage.text = "$internalBatteryP  %"

            val personalVoltage = findViewById<TextView>(R.id.tv_voltage_personal)
            personalVoltage.text = "$internalBatteryV v"

            // Outside one package, each battery label is hidden when its value is "NA" in any
            // case.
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

            // These lines run last, so the saved preference flags decide the final visibility of
            // the percentage and voltage labels, overriding the "NA" checks above.
            val tvBatteryPercent2 = findViewById<TextView>(R.id.tv_percentage)
            tvBatteryPercent2.setVisibility(if (appPreferences.isBatteryPercentage()) View.VISIBLE else View.GONE)
            val tvBatteryVoltage2 = findViewById<TextView>(R.id.tv_voltage)
            tvBatteryVoltage2.setVisibility(if (appPreferences.isBatteryVoltage()) View.VISIBLE else View.GONE)
            val tvPowerText2 = findViewById<TextView>(R.id.tvExternalBatteryVoltage)
            // External power shows when it is non-empty and not exactly "NA".
            tvPowerText2.setVisibility(
                if (toolResponse.sensorData.getExternalPower().length > 0 && toolResponse.sensorData
                        .getExternalPower() != "NA"
                )
                    View.VISIBLE else View.GONE
            )
            val rlPersonal = findViewById<TextView>(R.id.tv_percentage_personal)
            rlPersonal.setVisibility(if (appPreferences.isBatteryPercentage()) View.VISIBLE else View.GONE)
            val rlPersonal2 = findViewById<TextView>(R.id.tv_voltage_personal)
            rlPersonal2.setVisibility(if (appPreferences.isBatteryVoltage()) View.VISIBLE else View.GONE)
            // true when percentage, voltage and external power are all hidden
            val panelBatteryVisible =
                (findViewById<TextView>(R.id.tv_percentage).visibility
                        == View.GONE && findViewById<TextView>(R.id.tv_voltage).visibility
                        == View.GONE
                        && findViewById<TextView>(R.id.tvExternalBatteryVoltage).visibility == View.GONE)
            updateBatteryViews(panelBatteryVisible)
            showTooltip(toolResponse)
            // Only the first call expands the sheet; later polls leave it in whatever state the
            // user chose.
            if (isFirstTooltip) {
                toggleTooltipSheet(true)
                isFirstTooltip = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets the step within the current segment of alDummyLatLng; nothing here moves the marker.
     */
    fun setSmoothIndex(i: Int) {
        countSmooth = i
    }

    /**
     * Changes only the flag; camera and scrolling are set by the callers.
     */
    fun setFollowVehicle(followVehicle: Boolean) {
        this.followVehicle = followVehicle
    }

    override fun setupListeners() {
        // Set before the map is ready, so later resumes load the geofences again, also while the
        // queued block below is waiting to run.
        isSetUp = true
        // Geofences load straight away from the cache; only the work below waits for the map.
        loadGeofences()
        runWhenReady {
            // When the map is ready: following is turned off, location permission is checked, the
            // driver panel is swapped back for some builds, and a fresh poll is sent once
            // tooltipItem and destinationLatLng exist.
            setFollowVehicle(false)
            checkLocationPermission()
            if (BuildConfig.APPLICATION_ID.contains("sigvts")) {
                val rlDriverData = findViewById<RelativeLayout>(R.id.driver_data_panel)
                if (rlDriverData.getVisibility() == View.VISIBLE) {

                    val panelTooltip = findViewById<LinearLayout>(R.id.tooltip_data_panel)
                    panelTooltip.setVisibility(View.VISIBLE)

                    val rlDriverData2 = findViewById<RelativeLayout>(R.id.driver_data_panel)
                    rlDriverData2.setVisibility(View.GONE)
                }
            }
            if (tooltipItem !== null && destinationLatLng !== null) {
                loadTooltipData(vehicleId!!)
                isFollowVehicle = true
            }
        }
        // Following and scrolling start off at once, before the map is ready.
        followVehicle = false
        setScrollEnabled(false)
        val mBtnFollow = findViewById<AppCompatImageButton>(R.id.btnFollow)
        // This button only turns following on and places the marker if it is missing; the toggle
        // below switches both ways.
        mBtnFollow.setOnClickListener {
            setFollowVehicle(true)
            setScrollEnabled(true)
            refreshVehicleMarkers()
        }
        val followVehicleButton = findViewById<AppCompatImageButton>(R.id.btnToggleFollow)
        followVehicleButton.setOnClickListener {
            if (isSelectionActive()) {
                setFollowVehicle(false)
                setScrollEnabled(false)
                // Turning following off returns the camera to originLatLng, which
                // refreshVehicleMarkers must have set.
                moveCamera(
                    originLatLng!!
                )
            } else {
                setFollowVehicle(true)
                setScrollEnabled(true)
                refreshVehicleMarkers()
            }
        }

        setOnMapReadyListener(MapReadyListener(this))

        // A map tap stops the camera following each step; on OSM it also closes the marker's open
        // info window.
        setOnMapClickListener {
            isFollowVehicle = false
            setFollowVehicle(false)
            if (VTSApplication.getInstance().getMapProvider() == MapProvider.MAP_PROVIDER_OSM) {
                if ((mapMarker as Marker).isInfoWindowShown) (mapMarker as Marker).closeInfoWindow()
            }
        }
        // Map types load last, after all listeners are in place.
        loadMapTypes()
    }









    /**
     * Routes clicks from the tooltip sheet, the dialogs and the map controls. Cases that use
     * tooltipItem through ?.let do nothing until a poll has answered, and ids without a case are
     * ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {

            // Fills the settings dialog from saved values. The over-speed panel and the geofence
            // divider are hidden, so only the geofence and battery options are offered.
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
                    // The speed unit label is empty until the first poll answer.
                    tvOverSpeedMin.text = if (tooltipItem != null) tooltipItem!!.SPEEDUNIT else ""
                }

                this.dSetting.show()
                tvOverSpeedMin.text = if (tooltipItem != null) tooltipItem!!.SPEEDUNIT else ""

            }

            R.id.panel_alert -> tooltipItem?.let {
                // An ALERT value of "0" shows a toast instead of opening the report.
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
                // The share flag is cleared before the share screen opens.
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
                    // Playback needs vehicleId as a number, because toInt throws otherwise.
                    val playbackIntent = Intent(this, PlaybackActivity::class.java).apply {
                        putExtra("vehicletype", it.VEHICLETYPE)
                        putExtra(" ", it.SPEEDUNIT)
                        putExtra("vehicleId", vehicleId!!.toInt())
                    }

                    startActivity(playbackIntent)
                }

            R.id.panelLocation -> {
                // A collapsed sheet expands; any other state collapses.
                if (bottomSheetTooltip.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetTooltip.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    bottomSheetTooltip.state = BottomSheetBehavior.STATE_COLLAPSED
                }


            }

            R.id.panelStoppage -> {
                if (isOnline()) {
                    // The stoppage report opens only online and with the right "1217"; otherwise
                    // the tap does nothing.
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
                    // Opens the driver screen with the whole item when at least one number is
                    // known; with both set to "NONUMBER", an alert shows instead.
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
                // The immobilizer screen needs the network and gets the item's immobilize and
                // security flags.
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
                // Closing the driver panel refreshes the tooltip from tooltipItem and expands the
                // sheet.
                showTooltip(tooltipItem!!)
                toggleTooltipSheet(true)
            }

            R.id.btn_google_map_route -> {
                // A link that no app can open throws; the exception is only logged.
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(routeUrl)
                    )
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            R.id.btn_google_map -> {
                // locationUrl is parsed as the URI for the map view; failures are logged and
                // ignored as for the route button.
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(locationUrl)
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
            // Both settings are sent only when online, and the dialog closes either way, so
            // choices made offline are discarded.
            R.id.btnApplySetting -> {
                if (isOnline()) {
                    updateGeofenceTooltip(dialogView.findViewById<AppCompatCheckBox>(ViewIds.chkGeofenceValue).isChecked)
                    updateTooltipSettings(
                        dialogView.findViewById<AppCompatCheckBox>(ViewIds.chkBatterPercentageValue).isChecked,
                        dialogView.findViewById<AppCompatCheckBox>(ViewIds.chkBatterVoltageValue).isChecked
                    )

                } else {
                    showNetworkError()
                }
                filterDialog.dismiss()
            }

            R.id.btnCancelMapType -> {
                findCachedView(ViewIds.layLiveTrackingMapFilter).visibility = View.GONE
            }

            R.id.btnApplyMapType -> {
                // The selected type id is saved and the map refreshed; with nothing selected, the
                // panel just closes.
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
                // Opening rotates the arrow at once. Closing waits for the slide-out to end before
                // hiding the panel, so it stays visible while it slides.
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
                intent.data = Uri.parse("tel:$driverNo1")
                startActivity(intent)
            }

            R.id.tv_driver_no_2 -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$driverNumber2")
                startActivity(intent)
            }

            // Both numbers missing: an alert. One missing: the other is dialled directly. Both
            // known: a single-choice list with the first preselected, and Call dials the checked
            // one.
            R.id.panelDriverDetail -> {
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
                            dialNumber(list[selectedPosition])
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

    fun stopMarkerAnimation() {
        // Disposing an already disposed subscription does nothing, so this can be called at any
        // time.
        disposable?.dispose()
    }


    /**
     * The settings menu item opens the filter dialog; the event still goes on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_setting) {
            showFilterDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Order matters: layout and toolbar first, then loadIntentData creates the view model and
     * lateinit state that observeTimer and the first poll rely on.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_single_vehicle)
        initToolbar()
        initBaseViews()
        loadIntentData()
        observeTimer()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_vehicle_screen, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Draws a line from the previous polled position to this one and remembers this one; the first
     * call only records the start point. A null item throws at !!.
     */
    fun addTooltip(item: TooltipItem?) {
        lastTooltipLatLng?.let {
            // Line colour and width keep the helper's defaults
            markers.add(
                with(MapShapeHelper) {
                    this@SingleVehicleActivity.addLine(
                        it,
                        item!!.position
                    )
                }
            )
        }
        lastTooltipLatLng = item!!.position
    }

    /**
     * Removes every line piece and draws routePoints as the single route polyline, creating it on
     * first use and updating it after that.
     */
    fun flushMarkers() {
        markers.forEach { marker -> removeMapObject(marker) }
        markers.clear()

        routePolyline?.let {
            updatePolyline(routePoints, it)
        } ?: run {
            routePolyline = with(MapShapeHelper) {
                this@SingleVehicleActivity.addPolyline(points = routePoints)
            }
        }
    }

    /**
     * Builds and shows a new add-trip dialog on every call, showing calAddTrip in the saved date
     * pattern plus a 12- or 24-hour time in the saved time zone. Tapping the date opens a picker
     * capped at now. The Save and Cancel actions are attached in onShowListener instead of the
     * builder, because builder listeners close the dialog on any tap; this way, a failed save
     * keeps it open.
     */
    fun showAddTripDialog() {

        var timeFormat = helper.timeFormat
        is24HourTime = true

        // The 24-hour pattern is used unless the helper's time format is exactly "12"; is24HourTime
        // ends false only in the 12-hour case.
        val dateFormatLocal =   dateFormat+" "+ (if(timeFormat=="12"){ is24HourTime=false
            "hh:mm a"
        }  else {
            is24HourTime=true
            "HH:mm"
        } )


        displayDateFormat = SimpleDateFormat(dateFormatLocal, Locale.ENGLISH).apply {
            // The saved zone is used, so shown times follow it rather than the device's zone.
            timeZone = TimeZone.getTimeZone(AppPreferences.getInstance(this@SingleVehicleActivity)!!.timeZone)
        }
        val builder = AlertDialog.Builder(this,R.style.MyDialogStyle)
        val view: View = LayoutInflater.from(this).inflate(R.layout.dailog_add_trip, null)
        builder.setView(view)
        builder.setCancelable(false)

        val tvDateTime = view.findViewById<TextView>(R.id.tv_date_time)
        descriptionEditText = view.findViewById<EditText>(R.id.ed_description)
        val drawableCalendar = ContextCompat.getDrawable(this,R.drawable.ic_baseline_calendar_month_24)
        // The calendar icon is tinted black before being placed at the start of the date text.
        drawableCalendar!!.setColorFilter(PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY))
        tvDateTime.setCompoundDrawablesWithIntrinsicBounds(drawableCalendar, null, null, null)
        descriptionEditText.setText(descriptionText)
        // SimpleDateFormat.format accepts a Number, so the milliseconds can be passed directly.
        tvDateTime.text = displayDateFormat.format(calAddTrip.timeInMillis)
        // A picked date updates both the calendar and the shown text.
        datePicker = object : DateTimeListener {
            override fun onDateTimeSet(date: Date) {
                calAddTrip.time = date
                tvDateTime.text = displayDateFormat.format(date)
            }
        }
        tvDateTime.setOnClickListener {
            DateTimePicker.Builder(this@SingleVehicleActivity.supportFragmentManager)
                .setListener(datePicker)
                .setInitialDate(calAddTrip.time)
                .setTheme(2)
                .setIs24HourTime(is24HourTime)
                .setMaxDate(GeoUtils.createCalendar(this@SingleVehicleActivity).time)
                .setIndicatorColor(Color.parseColor("#1B9FCF"))
                .build()
                .show()
        }

        builder.setNegativeButton(getString(R.string.cancel),null)
        builder.setPositiveButton(getString(R.string.save), null)

        alertDialog = builder.create()

        alertDialog.setOnShowListener {
            val positiveButton: Button = alertDialog.getButton(
                AlertDialog.BUTTON_POSITIVE)
            val negativeButton: Button = alertDialog.getButton(
                AlertDialog.BUTTON_NEGATIVE
                )

            positiveButton.setOnClickListener {

                // Without a network, a message shows and the dialog stays open.
                if (isNetworkAvailable()) {

                    submitAddTrip()

                } else {

                    showNoNetworkMessage()

                }

            }
            negativeButton.setOnClickListener {


                GeoUtils.hideKeyboard(this@SingleVehicleActivity, descriptionEditText)

                alertDialog.dismiss()

            }

        }
        alertDialog.show()


    }

    override fun onResume() {
        super.onResume()
        // Keeps the soft keyboard hidden whenever the screen comes back.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        applyMapSettings()
        // Geofences reload on resume only after setupListeners has run.
        if(isSetUp){
            loadGeofences()
        }
    }



    override fun onDestroy() {
        // Cleared before resetState so nothing started from here treats the screen as set up.
        isSetUp=false
        // resetState disposes the animation interval, so no tick touches views or map objects
        // after the screen is gone.
        resetState()

        super.onDestroy()

    }






}
