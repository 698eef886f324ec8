/*
 * Hosts one of two map libraries behind a single set of calls. initBaseViews builds either a
 * Google MapView or an osmdroid MapView. Each drawing, camera and settings method then acts on
 * whichever of googleMap and osmMap is set, trying googleMap first where a result is returned.
 * Markers and shapes come back as Any, and the update, remove and visibility methods tell the two
 * kinds apart by type checks. Work that needs the map goes through runWhenReady, which queues it
 * until onMapLoaded runs setupListeners, the ready listener and the queue, in that order and only
 * once. onCreate has to run before the map loads, since the ready listener reads the map type from
 * helper.
 */
package com.taltator.flitrack.vts.widgets.base

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.resources.api.ApiService
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.taltator.flitrack.vts.extra.AppPreferences
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.skylabgps.vts.R
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Screen with a map: hosts the map of the provider the settings name (Google or OSM) in the
 * container the screen gives, and draws markers, lines and geofences on it for the screen.
 */
abstract class MapBaseActivity : AppCompatActivity() {

    /**
     * Set in onCreate; reading it, or appPreferences, before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var helper: AppPreferences
    val appPreferences: AppPreferences get() = helper
    /**
     * Built once in onCreate from the stored base URL, so a base URL changed later only takes
     * effect in a screen created after the change.
     */
    lateinit var apiService: ApiService
    val baseActivity: MapBaseActivity get() = this

    /**
     * initBaseViews sets at most one of googleMap and osmMap, chosen by the provider, and the
     * other stays null, so the ?. calls below act only on the live map.
     */
    var googleMap: GoogleMap? = null
    var osmMap: MapView? = null
    /**
     * Turns true once in onMapLoaded and never goes back to false, which makes any later call of
     * onMapLoaded do nothing.
     */
    var isMapLoaded = false
    /**
     * Blocks passed to runWhenReady before the map loaded, run in the order they were added.
     */
    private val pending = ArrayList<() -> Unit>()
    private var mapReadyListener: MapReadyListener? = null
    private var mapClickListener: ((LatLng) -> Unit)? = null
    /**
     * Read by the OSM touch listener on each event; the Google map gets the same setting through
     * its UI settings in setScrollEnabled.
     */
    private var scrollEnabled = true
    private var progress: AppCompatDialog? = null
    /**
     * Holds Google Polygon or osmdroid Polygon objects, one per drawGeofence call made while a map
     * was up, until clearGeofences empties it.
     */
    private val geofences = ArrayList<Any>()
    /**
     * Keeps the view found on the first lookup of each id, so later calls return it without
     * searching the view tree again.
     */
    private val viewCache = HashMap<Int, View>()

    /**
     * Id of the ViewGroup that initBaseViews fills with the map view.
     */
    abstract fun getMapContainerId(): Int

    abstract fun getMapDialogContainerId(): Int

    /** Runs once the map is there, before the work queued with [runWhenReady]. */
    abstract fun setupListeners()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // helper is set first because apiService is built from its base URL.
        helper = AppPreferences.getInstance(this)
        apiService = ApiService.create(helper.baseUrl)
    }

    /**
     * Needs a Toolbar with the id toolbar in the layout the subclass has set.
     */
    fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    }

    /** The toolbar's back arrow closes the screen, as the system back does. */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /** Puts the provider's map into the map container. */
    fun initBaseViews() {
        // The container has to be in the current layout already, so the subclass must set its
        // content view before calling this.
        val container = findViewById<ViewGroup>(getMapContainerId())
        val match = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The provider is read from the application object, and any value other than the Google
        // provider gets the osmdroid map.
        if (VTSApplication.getInstance().mapProvider == MapProvider.MAP_PROVIDER_GOOGLE) {
            val mapView = com.google.android.gms.maps.MapView(this)
            container.addView(mapView, match)
            // The Google map arrives later through this callback, so googleMap stays null until it
            // runs. Clicks read mapClickListener at click time, so a listener set after loading
            // still receives them.
            mapView.getMapAsync { map ->
                googleMap = map
                map.setOnMapClickListener { mapClickListener?.invoke(it) }
                onMapLoaded()
            }
        } else {
            // osmdroid's configuration is set before the MapView is built: the package name as the
            // user agent for tile requests, and the app cache directory for stored tiles.
            Configuration.getInstance().userAgentValue = packageName
            Configuration.getInstance().osmdroidBasePath = cacheDir
            Configuration.getInstance().osmdroidTileCache = cacheDir
            val mapView = MapView(this)
            mapView.setMultiTouchControls(true)
            // Starting zoom for the OSM map only; the Google map keeps its own default.
            mapView.controller.setZoom(15.6)
            // A confirmed single tap becomes a LatLng for the same click listener the Google path
            // uses. Long presses return false and are left unhandled.
            mapView.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                    mapClickListener?.invoke(LatLng(p.latitude, p.longitude))
                    return true
                }

                override fun longPressHelper(p: GeoPoint) = false
            }))
            // Returns true, consuming the event, only for ACTION_MOVE while scrolling is off.
            // Dragging then cannot pan the map, but taps still reach the overlays.
            mapView.setOnTouchListener { _, event -> !scrollEnabled && event.action == MotionEvent.ACTION_MOVE }
            container.addView(mapView, match)
            osmMap = mapView
            // Posted to the main looper instead of called directly, so that, as with the Google
            // callback, the caller finishes its own setup before setupListeners and the queued
            // work run.
            Handler(Looper.getMainLooper()).post { onMapLoaded() }
        }
    }

    /**
     * The map is marked loaded before any work runs, so a queued block that calls runWhenReady
     * runs at once instead of adding to the list being walked. On a finishing screen none of this
     * runs and the map stays not loaded.
     */
    private fun onMapLoaded() {
        if (isFinishing || isMapLoaded) return
        isMapLoaded = true
        setupListeners()
        mapReadyListener?.onMapReady()
        pending.forEach { it() }
        pending.clear()
    }

    /**
     * Before loading, the block waits in pending; after loading, it runs right away on the
     * caller's thread.
     */
    fun runWhenReady(block: () -> Unit) {
        if (isMapLoaded) block() else pending.add(block)
    }

    /**
     * Only one listener is kept, so a second call replaces the first. It is called after
     * setupListeners and before the queued blocks.
     */
    fun setOnMapReadyListener(listener: MapReadyListener) {
        mapReadyListener = listener
    }

    fun setOnMapClickListener(listener: (LatLng) -> Unit) {
        mapClickListener = listener
    }

    fun findCachedView(id: Int): View = viewCache.getOrPut(id) { findViewById(id) }

    /**
     * Returns the Google Marker or an osmdroid Marker as a handle for updateMarker and
     * removeMapObject, or null when neither map is up. The anchors are fractions of the icon, so
     * 0.5 and 1.0 pin the bottom centre of the icon to the position.
     */
    fun addMarker(position: LatLng, icon: Int, anchorU: Float, anchorV: Float, rotation: Float): Any? {
        googleMap?.let {
            return it.addMarker(
                MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(icon))
                    .anchor(anchorU, anchorV).rotation(rotation)
            )
        }
        val map = osmMap ?: return null
        val marker = Marker(map)
        marker.position = GeoPoint(position.latitude, position.longitude)
        marker.icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, icon))
        marker.setAnchor(anchorU, anchorV)
        // osmdroid gets the negated angle, so a rotation of 30 is set as -30; updateMarker does
        // the same.
        marker.rotation = -rotation
        map.overlays.add(marker)
        // invalidate redraws the OSM view so the new overlay shows; the Google map needs no such
        // call here.
        map.invalidate()
        return marker
    }

    /**
     * A handle that is neither kind of marker is left alone without error.
     */
    fun updateMarker(marker: Any, position: LatLng, icon: Int, rotation: Float) {
        if (marker is com.google.android.gms.maps.model.Marker) {
            marker.position = position
            marker.setIcon(BitmapDescriptorFactory.fromResource(icon))
            marker.rotation = rotation
        } else if (marker is Marker) {
            marker.position = GeoPoint(position.latitude, position.longitude)
            marker.icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, icon))
            marker.rotation = -rotation
            osmMap?.invalidate()
        }
    }

    /** Takes a marker, line or shape off the map, whichever provider drew it. */
    fun removeMapObject(item: Any?) {
        // osmdroid Marker, Polyline and Polygon all match the Overlay branch. Null or any other
        // object does nothing.
        when (item) {
            is com.google.android.gms.maps.model.Marker -> item.remove()
            is com.google.android.gms.maps.model.Polyline -> item.remove()
            is com.google.android.gms.maps.model.Polygon -> item.remove()
            is Overlay -> osmMap?.let {
                it.overlays.remove(item)
                it.invalidate()
            }
        }
    }

    fun removeMarker(marker: Any?) = removeMapObject(marker)

    fun removeOverlay(overlay: Any) = removeMapObject(overlay)

    fun removeOverlays(overlays: List<Any>) = overlays.forEach { removeMapObject(it) }

    /**
     * Unlike addMarker, this throws IllegalStateException when neither map is up, so callers need
     * the map loaded first, for example through runWhenReady.
     */
    fun addPolyline(points: List<LatLng>, color: Int = Color.parseColor("#1B9FCF"), width: Float = 8f): Any {
        googleMap?.let {
            return it.addPolyline(PolylineOptions().addAll(points).color(color).width(width))
        }
        val map = osmMap ?: error("The map is not there yet")
        val line = Polyline(map)
        line.setPoints(points.map { GeoPoint(it.latitude, it.longitude) })
        line.outlinePaint.color = color
        line.outlinePaint.strokeWidth = width
        map.overlays.add(line)
        map.invalidate()
        return line
    }

    /**
     * The new points replace the old ones, and the line keeps its colour and width.
     */
    fun updatePolyline(points: List<LatLng>, polyline: Any) {
        if (polyline is com.google.android.gms.maps.model.Polyline) {
            polyline.points = points
        } else if (polyline is Polyline) {
            polyline.setPoints(points.map { GeoPoint(it.latitude, it.longitude) })
            osmMap?.invalidate()
        }
    }

    /**
     * region, type and name reach only the OSM polygon, as its title and a sub-description such as
     * "polygon 1" for region polygon and type 1. Both colour strings go through Color.parseColor,
     * which throws IllegalArgumentException on text it cannot read. When neither map is up,
     * nothing is drawn or stored.
     */
    fun drawGeofence(
        points: List<LatLng>, region: String?, type: Int, name: String?, fillColor: String, strokeColor: String
    ) {
        // The Google polygon gets a 3 px outline; the OSM branch sets no width.
        googleMap?.let {
            geofences.add(
                it.addPolygon(
                    PolygonOptions().addAll(points).fillColor(Color.parseColor(fillColor))
                        .strokeColor(Color.parseColor(strokeColor)).strokeWidth(3f)
                )
            )
            return
        }
        val map = osmMap ?: return
        val polygon = Polygon(map)
        polygon.points = points.map { GeoPoint(it.latitude, it.longitude) }
        polygon.fillPaint.color = Color.parseColor(fillColor)
        polygon.outlinePaint.color = Color.parseColor(strokeColor)
        polygon.title = name
        polygon.subDescription = "$region $type"
        map.overlays.add(polygon)
        map.invalidate()
        geofences.add(polygon)
    }

    /**
     * Each shape is taken off its map before the list is emptied, so shapes drawn afterwards do
     * not stack on the old ones.
     */
    fun clearGeofences() {
        geofences.forEach { removeMapObject(it) }
        geofences.clear()
    }

    /**
     * Google polygons switch isVisible. osmdroid ones switch isEnabled, which stops the overlay
     * from drawing, and then a single invalidate redraws the OSM map.
     */
    fun setGeofenceVisibility(visible: Boolean) {
        geofences.forEach {
            if (it is com.google.android.gms.maps.model.Polygon) it.isVisible = visible
            else if (it is Polygon) it.isEnabled = visible
        }
        osmMap?.invalidate()
    }

    fun applyCheckState(visible: Boolean) = setGeofenceVisibility(visible)

    /**
     * Returns the live list, not a copy, so it follows later draws and clears.
     */
    fun getGeofences(): List<Any> = geofences

    /**
     * A null position is ignored; otherwise the camera recentres and keeps its zoom and bearing.
     */
    fun moveCamera(latLng: LatLng?) {
        if (latLng == null) return
        googleMap?.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        osmMap?.controller?.setCenter(GeoPoint(latLng.latitude, latLng.longitude))
    }

    fun updateLocation(latLng: LatLng) = moveCamera(latLng)

    /**
     * Google gets a CameraPosition with tilt 0. osmdroid gets the same zoom and centre, with the
     * negated bearing as map orientation, so a bearing of 90 sets the orientation to -90.
     */
    fun moveCamera(latLng: LatLng, bearing: Float, zoom: Float) {
        googleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(latLng, zoom, 0f, bearing)))
        osmMap?.let {
            it.controller.setZoom(zoom.toDouble())
            it.controller.setCenter(GeoPoint(latLng.latitude, latLng.longitude))
            it.mapOrientation = -bearing
        }
    }

    /**
     * Animated form of the call above; osmdroid is passed null for the speed.
     */
    fun animateCamera(latLng: LatLng, bearing: Float, zoom: Float) {
        googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(latLng, zoom, 0f, bearing)))
        osmMap?.controller?.animateTo(GeoPoint(latLng.latitude, latLng.longitude), zoom.toDouble(), null, -bearing)
    }

    fun setMapPadding(left: Int, top: Int, right: Int, bottom: Int) {
        googleMap?.setPadding(left, top, right, bottom)
        osmMap?.setPadding(left, top, right, bottom)
    }

    /**
     * For OSM only the field changes, and the touch listener reads it on each move event.
     */
    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
        googleMap?.uiSettings?.isScrollGesturesEnabled = enabled
    }

    /**
     * Checks only fine location, so a grant of coarse location alone reads as false.
     */
    val isLocationGranted: Boolean
        get() = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") ==
            PackageManager.PERMISSION_GRANTED

    /**
     * On Google, turning on the my-location layer without location permission throws
     * SecurityException. On OSM, any location overlays are removed first, so repeated calls keep
     * at most one, and disabling leaves none.
     */
    fun setMyLocationEnabled(enabled: Boolean) {
        googleMap?.isMyLocationEnabled = enabled
        osmMap?.let { map ->
            map.overlays.removeAll { it is MyLocationNewOverlay }
            if (enabled) {
                val overlay = MyLocationNewOverlay(GpsMyLocationProvider(this), map)
                overlay.enableMyLocation()
                map.overlays.add(overlay)
            }
        }
    }

    /**
     * Opens this app's details page in system settings, where its permissions can be changed.
     */
    fun openLocationSettings() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    /** Shows the map type with the given id: Google's map type, or an OSM tile source. */
    fun changeMapType(typeId: Int) {
        // Google takes the id as its map type as it stands. OSM maps 2 to USGS_SAT, 3 to OpenTopo
        // and every other id to MAPNIK, so an id of 1 or 4 shows MAPNIK.
        googleMap?.mapType = typeId
        osmMap?.setTileSource(
            when (typeId) {
                2 -> TileSourceFactory.USGS_SAT
                3 -> TileSourceFactory.OpenTopo
                else -> TileSourceFactory.MAPNIK
            }
        )
    }

    fun refreshMapType() {
        // A stored position of 0 leaves the current map type in place instead of switching.
        if (helper.mapTypePosition != 0) changeMapType(helper.mapTypePosition)
    }

    fun updateMapTypeView() = refreshMapType()

    fun applyMapSettings() = refreshMapType()

    /**
     * False when there is no active network or it is not connected.
     */
    fun isOnline(): Boolean {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun isNetworkAvailable() = isOnline()

    fun isInternetAvailable() = isOnline()

    fun showMessage(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun showToast(message: String?) = showMessage(message)

    fun showGenericError() = showMessage(getString(R.string.oops_something_wrong_server))

    fun showAlert(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show()
    }

    fun showNetworkError() {
        showMessage(getString(R.string.no_internet))
    }

    fun showNoNetworkMessage() = showNetworkError()

    fun showNoInternetDialog() {
        AlertDialog.Builder(this).setTitle(R.string.no_internet)
            .setMessage(R.string.oops_something_wrong_server_internet)
            .setPositiveButton(R.string.ok, null).show()
    }

    /**
     * The dialog is built on the first show and reused after that. It cannot be cancelled by the
     * user, and showing is skipped while the screen is finishing. Hiding before any show does
     * nothing.
     */
    fun showProgress(show: Boolean) {
        if (show) {
            if (progress == null) {
                progress = AppCompatDialog(this).apply {
                    setContentView(ProgressBar(this@MapBaseActivity))
                    setCancelable(false)
                }
            }
            if (!isFinishing) progress?.show()
        } else {
            progress?.dismiss()
        }
    }

    fun setLoading(loading: Boolean) = showProgress(loading)

    fun setSubmitting(submitting: Boolean) = showProgress(submitting)

    fun hideProgressDialog() = showProgress(false)

    /**
     * Dismisses the progress dialog so it does not outlive the screen's window, and detaches the
     * OSM view so it releases its resources, before the superclass tears down.
     */
    override fun onDestroy() {
        progress?.dismiss()
        osmMap?.onDetach()
        super.onDestroy()
    }

    /** Applies the stored map type once the map is there. */
    class MapReadyListener(private val activity: MapBaseActivity) {
        /**
         * Goes through refreshMapType, so a stored position of 0 changes nothing.
         */
        fun onMapReady() {
            activity.refreshMapType()
        }
    }
}
