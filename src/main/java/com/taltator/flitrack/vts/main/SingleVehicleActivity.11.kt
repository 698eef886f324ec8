package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.GeoUtils
import com.taltator.flitrack.vts.extra.SessionHelper
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.slideDatePicker.DateTimeListener
import com.taltator.flitrack.vts.slideDatePicker.DateTimePicker
import com.taltator.flitrack.vts.widgets.map.MapBaseActivity
import com.taltator.flitrack.vts.widgets.map.MapShapeHelper
import com.taltator.skylabgps.vts.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SingleVehicleActivity : MapBaseActivity(), View.OnClickListener {

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_setting) {
            showFilterDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The layout must be set before the toolbar and base views are looked up, and intent data
     * loads before the timer observer starts.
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

    fun addTooltip(item: TooltipItem?) {
        // A line is drawn only from a previous tooltip position; the first tooltip just records
        // its position. A null item throws at the position access in either case.
        currentLatLng2?.let {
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
        // Each tooltip's position becomes the start of the next segment.
        currentLatLng2 = item!!.position
    }

    /**
     * Removes every segment marker from the map and empties the list, then redraws the route: the
     * existing polyline is updated in place if one exists, otherwise a new one is created and kept
     * for later updates.
     */
    fun flushMarkers() {
        markers.forEach { marker -> removeMapObject(marker) }
        markers.clear()

        pendingSelection?.let {
            updatePolyline(routePoints, it)
        } ?: run {
            pendingSelection = with(MapShapeHelper) {
                this@SingleVehicleActivity.addPolyline(points = routePoints)
            }
        }
    }

    fun showAddTripDialog() {

        var timeFormat = helper.timeFormat
        autoCenter2 = true

        // The 24-hour pattern is used unless the helper's time format is exactly "12"; autoCenter2
        // ends false only in the 12-hour case, since the reset on the earlier line is overwritten
        // here.
        val dateFormatLocal =   dateFormat+" "+ (if(timeFormat=="12"){ autoCenter2=false
            "hh:mm a"
        }  else {
            autoCenter2=true
            "HH:mm"
        } )


        // Dates in the dialog are formatted in the session's time zone, not the device's, so the
        // same instant can show a different clock time than the system clock. A null session
        // instance throws here.
        displayDateFormat = SimpleDateFormat(dateFormatLocal, Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone(SessionHelper.getInstance(this@SingleVehicleActivity)!!.timeZone)
        }
        val builder = AlertDialog.Builder(this,R.style.MyDialogStyle)
        val view: View = LayoutInflater.from(this).inflate(R.layout.dailog_add_trip, null)
        builder.setView(view)
        builder.setCancelable(false)

        val tvDateTime = view.findViewById<TextView>(R.id.tv_date_time)
        descriptionEditText = view.findViewById<EditText>(R.id.ed_description)
        val drawableCalendar = ContextCompat.getDrawable(this,R.drawable.ic_baseline_calendar_month_24)
        // MULTIPLY with black turns every opaque pixel of the icon black while keeping its
        // transparency.
        drawableCalendar!!.setColorFilter(PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY))
        tvDateTime.setCompoundDrawablesWithIntrinsicBounds(drawableCalendar, null, null, null)
        descriptionEditText.setText(descriptionText)
        // The calendar must already be initialised before this dialog opens; otherwise the
        // lateinit access throws.
        tvDateTime.text = displayDateFormat.format(calendar.timeInMillis)
        datePicker = object : DateTimeListener {
            override fun onDateTimeSet(date: Date) {
                // The picked date is stored in the shared calendar, so reopening the dialog starts
                // from the last chosen value.
                calendar.time = date
                tvDateTime.text = displayDateFormat.format(date)
            }
        }
        tvDateTime.setOnClickListener {
            DateTimePicker.Builder(this@SingleVehicleActivity.supportFragmentManager)
                .setListener(datePicker)
                .setInitialDate(getCalAddTrip(this@SingleVehicleActivity).time)
                .setTheme(2)
                .setIs24HourTime(isAutoRefresh(this@SingleVehicleActivity))
                .setMaxDate(GeoUtils.getCurrentCalendar(this@SingleVehicleActivity).time)
                .setIndicatorColor(Color.parseColor("#1B9FCF"))
                .build()
                .show()
        }

        builder.setNegativeButton(getString(R.string.cancel),null)
        builder.setPositiveButton(getString(R.string.save), null)

        alertDialog = builder.create()

        // Button handlers are attached after the dialog is shown, replacing the builder's null
        // listeners, so pressing Save does not dismiss the dialog by itself; only Cancel dismisses
        // it.
        alertDialog.setOnShowListener {
            val positiveButton: Button = getAddTripDialog(this@SingleVehicleActivity).getButton(
                AlertDialog.BUTTON_POSITIVE)
            val negativeButton: Button = getAddTripDialog(this@SingleVehicleActivity).getButton(
                AlertDialog.BUTTON_NEGATIVE
                )

            positiveButton.setOnClickListener {

                if (isNetworkAvailable()) {

                    refreshMarkers(this@SingleVehicleActivity)

                } else {

                    showNoNetworkMessage()

                }

            }
            negativeButton.setOnClickListener {


                GeoUtils.hideKeyboard(this@SingleVehicleActivity, getEdDescription(this@SingleVehicleActivity))

                getAddTripDialog(this@SingleVehicleActivity).dismiss()

            }

        }
        alertDialog.show()


    }

    override fun onResume() {
        super.onResume()
        // Keeps the soft keyboard hidden whenever the screen returns to the foreground.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        applyMapSettings()
        if(isDialogShowing){
            loadGeofences()
        }
    }



    override fun onDestroy() {
        // Cleared before resetState so nothing started from here treats the dialog as still open.
        isDialogShowing=false
        resetState()

        super.onDestroy()

    }

    private var pendingSelection: Any? = null
    private var markers = ArrayList<Any>()
    private var temperatureAdapter: TemperatureAdapter? = null
    private lateinit var calendar: Calendar
    private lateinit var displayDateFormat: SimpleDateFormat
    private var datePicker: DateTimeListener? = null
    private lateinit var descriptionEditText: EditText
    private lateinit var alertDialog: AlertDialog


    private var currentLatLng2: LatLng? = null
    private var autoCenter2 = true
    private var routePoints = ArrayList<LatLng>()
    private var firstLoad = true

    private var disposable: h.a.p.b? = null

    private var dateFormat = "dd-MM-yyyy"


    private var driverNumber2 = "NONUMBER"
    private var doorStatus = ""
    private var descriptionText = ""
    private var vehicleName: String? = null
    private var driverImage = "0"
    private var mapTypeName: String? = null
    private var isDialogShowing = false
}
