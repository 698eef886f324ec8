package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.viewmodel.TimerViewModel
import app.resources.api.ApiResponse
import com.google.android.gms.maps.model.LatLng
import com.taltator.flitrack.vts.adapters.MapSelectionAdapter
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.GeoUtils
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.MapTypeBean
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.base.ActivityHelper
import com.taltator.flitrack.vts.widgets.base.MapBaseActivity
import com.taltator.skylabgps.vts.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale

class SingleVehicleActivity : MapBaseActivity(), View.OnClickListener {

    private lateinit var dialogView: View
    private lateinit var filterDialog: AlertDialog
    private var searchText: String? = null
    private var dateString: String = ""
    private lateinit var edDes: EditText
    private lateinit var colorMap: Hashtable<Int, Int>
    private var panelBatteryVoltage: ViewGroup? = null
    private lateinit var calAddTrip: Calendar
    private lateinit var sdfDisplay: SimpleDateFormat
    private var markers = ArrayList<Any>()
    private var routePoints = ArrayList<LatLng>()
    private var distanceUnit = ""
    private var originLatLng: LatLng? = null
    private var endPosition: LatLng? = null
    private var tooltipItems = ArrayList<TooltipItem>()
    private var tooltipItem: TooltipItem? = null
    private lateinit var lastLatLngs: Hashtable<Int, LatLng>
    private var currentLatLng: LatLng? = null
    private lateinit var mTimerViewModel: TimerViewModel
    private var vehicleId: String? = null
    private var lastPosition: LatLng? = null
    private var activeRequest: Any? = null
    private var speedUnit = "Km/h"
    private var overSpeedLimit = 0
    private var addressText = ""
    private var mapTypeName: String? = null
    private lateinit var slideInAnimation: Animation
    private lateinit var slideCloseAnimation: Animation
    private lateinit var mapSelectionAdapter: MapSelectionAdapter
    private lateinit var temperatureAdapter: TemperatureAdapter
    private var doorStatus = ""
    private lateinit var dummyLatLngs: ArrayList<LatLng>
    private var isAnimating = false
    private var isLiveTracking = true
    private var followVehicle: Boolean = false

    private var collectEnabled: Boolean = false

    private var hasLoaded = false

    private var lastIndex = 0

    private var dateFormat = "dd-MM-yyyy"
    private var currentPage = 0

    private var autoCenter = true
    private var autoCenter2 = true

    private lateinit var imageHelper: ImageHelper
    private var driverImage = "0"
    private var liveItem: LiveTrackingItem? = null
    private var firstLoad = true
    private var intervalCount = 0
    private var appCompatDialog: i_2? = null


    private fun loadIntentData() {
        if (intent != null) {
            liveItem =
                intent.getSerializableExtra("openTooltipModel") as LiveTrackingItem
            // If liveItem is null, toString() on the null id gives the text "null", and
            // submitAddTrip's toInt() on that would throw.
            vehicleId = liveItem?.vehicleId.toString()
            title = liveItem?.vehicleNumber
            mapTypeName = liveItem?.vehicleType
            // Both flags start from the same helper setting, so live tracking and data collection
            // are switched on or off together.
            collectEnabled = helper.isSmooth
            isLiveTracking = helper.isSmooth
            // Fails fast when the opened item carries no coordinates
            liveItem?.lat!!
            liveItem?.lon!!
            if (collectEnabled && autoCenter) {
                // The value is lowercased and then compared with ignoreCase, so only its letters
                // matter, not their case.
                if (liveItem?.vehicleType?.lowercase(Locale.ENGLISH)
                        ?.equals("running", ignoreCase = true) == true
                ) {
                    // The collect-data label is shown only when collection is on, auto-centering
                    // is on, and the vehicle type reads "running".
                    findViewById<AppCompatTextView>(R.id.tvCollectData).visibility = View.VISIBLE
                }
            }
            // Passing a null vehicle number shows the text "null".
            setVehicleNumber(liveItem?.vehicleNumber.toString())
        }

        // The provider hands back the same TimerViewModel for this activity across configuration
        // changes.
        mTimerViewModel = ViewModelProvider(this).get(TimerViewModel::class.java)

        imageHelper = ImageHelper(this)

        lastLatLngs = Hashtable()
        colorMap = Hashtable()

        tooltipItems = ArrayList()

        dummyLatLngs = ArrayList()
        ActivityHelper.setup(this, true)
        showSettingsDialog()

        initializeFilterDialog()

        setRefreshing(true)

        // The filter dialog is built here, after initializeFilterDialog() has already run, so
        // edDes and the dialog view must not be needed before this point.
        filterDialog = AlertDialog.Builder(this, R.style.AlerDialogTheme).create()
        dialogView = View.inflate(this, R.layout.lay_dialog, null)
        filterDialog.setView(dialogView)
        // Cancelling by touching outside is turned off, so the dialog closes only through an
        // explicit dismiss, such as a successful trip submission.
        filterDialog.setCancelable(false)

        mapSelectionAdapter = MapSelectionAdapter()
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right)
        slideCloseAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left)
        // Selecting a map type applies that entity's typeId to the map. The position argument is
        // ignored.
        mapSelectionAdapter.setOnItemClickListener { _: Int, data: MapTypeBean.TypesEntity ->
            changeMapType(
                data.typeId
            )
        }
        // The add-trip button stays hidden unless the package name matches this one, compared
        // without regard to case.
        if (helper.packageName.equals("com.taltator.tracknovate.vts", ignoreCase = true)) {

            findViewById<AppCompatImageView>(R.id.iv_add_trip).visibility = View.VISIBLE
        }
        temperatureAdapter = TemperatureAdapter(this)
        // The temperature list scrolls sideways in layout order, not reversed.
        findViewById<RecyclerView>(R.id.rv_temperature).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_temperature).adapter = temperatureAdapter
        calAddTrip = GeoUtils.createCalendar(this)

        (findViewById<View>(R.id.idUpperB1) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.idUpperJ1) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.idUpperK1) as ConstraintLayout).setOnClickListener(this)
        (findViewById<View>(R.id.idLowerV2) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.idLowerR2) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.idLowerJ2) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.idUpperH) as AppCompatImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.idUpperG) as AppCompatImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.iv_add_trip) as AppCompatImageView).setOnClickListener(this)
        (findViewById<View>(R.id.idLowerQ6) as TextView).setOnClickListener(this)
        (findViewById<View>(R.id.idLowerR6) as TextView).setOnClickListener(this)
        (findViewById<View>(R.id.idLowerG1) as ImageView).setOnClickListener(this)
        (findViewById<View>(R.id.idLowerE2) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.idUpperV1) as ConstraintLayout).setOnClickListener(this)
        (findViewById<View>(R.id.idUpperG0) as AppCompatImageView).setOnClickListener(this)
        (findViewById<View>(R.id.idLowerX) as AppCompatImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.idLowerW) as AppCompatImageView).setOnClickListener(this)
        // Vehicle data loads only after every click listener and adapter is set, so results can be
        // bound straight to the views.
        loadVehicleData()

    }

    fun getMarkers(): ArrayList<Any> {
        return markers
    }

    fun getPolylinePoints(): ArrayList<LatLng> = routePoints
    fun getCurrentPage(): Int {
        return currentPage
    }

    override fun getMapContainerId(): Int {
        return R.id.map_container
    }

    override fun getMapDialogContainerId(): Int {
        return R.id.mapDialogContainer
    }

    fun isSelectionActive(): Boolean = followVehicle
    /**
     * Runs only while no marker is active, so a marker placed earlier is never replaced here. The
     * removeMarker call therefore always receives null.
     */
    private fun applyTooltipPosition() {
        if (activeRequest == null) {
            removeMarker(activeRequest)

            // tooltipItem and its position must be non-null, or the !! throws
            // NullPointerException.
            val position = tooltipItem?.position!!
            val markerIcon = imageHelper.getMarkerIcon(
                tooltipItem?.VEHICLETYPE, tooltipItem?.VEHICLESTATUS
            )

            // Fixed-icon vehicle types are drawn with no rotation. All other types are rotated by
            // their ANGLE, which must be present and numeric.
            val angle = if (GeoUtils.isFixedIcon(tooltipItem!!.VEHICLETYPE)) {
                0f
            } else {
                tooltipItem?.ANGLE!!.toFloat()
            }

            // The anchor is at 0.5, 0.5, the icon's center, so rotation turns the icon about the
            // vehicle's exact position.
            activeRequest = addMarker(position, markerIcon, 0.5f, 0.5f, angle)

            moveCamera(tooltipItem!!.position)
            currentLatLng = tooltipItem?.position!!
            // The current and origin points both start at the tooltip position.
            originLatLng = tooltipItem?.position!!

        }
    }

    private fun submitAddTrip() {
        // The submitting state is cleared on failure, on an exception, and on any non-null body.
        // With a null body it stays on.
        setSubmitting(true)
        val remarks: String? = edDes.text.toString()
        // vehicleId must hold an integer string, or toInt() throws before the request is sent. The
        // trip time is calAddTrip's epoch milliseconds.
        apiService.submitTrip(
            "addTrip", helper.userId, vehicleId!!.toInt(),
            calAddTrip.timeInMillis, remarks
        ).enqueue(
            object : Callback<ApiResponse> {
                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                    try {
                        val body = response.body()
                        if (body != null) {
                            setSubmitting(false)
                            // Only the exact, case-sensitive "SUCCESS" counts as success. Any
                            // other status keeps the dialog open with its input, so the user can
                            // retry.
                            if (body.status == "SUCCESS") {
                                edDes.setText("")
                                // After success the trip time resets to now for the next entry.
                                calAddTrip.time = Date(System.currentTimeMillis())
                                showToast(getString(R.string.success))
                                GeoUtils.hideKeyboard(
                                    this@SingleVehicleActivity, edDes
                                )
                                filterDialog.dismiss()
                            } else {
                                showToast(getString(R.string.try_again))
                            }
                        }
                    } catch (e: Exception) {
                        setSubmitting(false)
                        showToast("error")
                    }
                }

                // Called on network or conversion failure. HTTP error codes go to onResponse
                // instead, where their body is usually null.
                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    setSubmitting(false)
                    showToast(getString(R.string.oops_something_wrong_server_internet))
                }
            }
        )
    }
}
