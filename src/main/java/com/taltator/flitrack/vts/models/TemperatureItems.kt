package com.taltator.flitrack.vts.models

/** One temperature sensor's reading as the temperature list shows it. */
data class TemperatureItems(
    val temperature: String?, val port: String?, val unit: String?,
    val battery: String?, val batteryPort: String?, val bleVoltage: String?
)
