package com.taltator.flitrack.vts.extra

/** Names of the map providers that the settings can hold. */
object MapProvider {
    /**
     * These strings are stored and compared as the provider setting. VTSApplication uses OSM when
     * none is stored.
     */
    const val MAP_PROVIDER_GOOGLE = "google"
    const val MAP_PROVIDER_OSM = "osm"
}
