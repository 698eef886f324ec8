package com.taltator.flitrack.vts.widgets

/** Units of the ports that report a number. */
class PortHelper {
    fun getPortUnit(port: String, value: String?): String {
        // Only numeric values get a unit. For FUEL, "12.5" gives "L" and "N/A" gives "". Port
        // names match in any case.
        if (value?.toDoubleOrNull() == null) return ""
        return when (port.uppercase()) {
            "FUEL" -> "L"
            "POWER" -> "V"
            else -> ""
        }
    }
}
