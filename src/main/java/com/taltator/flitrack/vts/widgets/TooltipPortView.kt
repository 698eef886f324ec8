package com.taltator.flitrack.vts.widgets

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.taltator.skylabgps.vts.R

/** One port of the vehicle panel: the port's name and its value, styled as the panel's labels and values. */
class TooltipPortView(context: Context) : LinearLayout(context) {

    /**
     * The four-argument TextView constructor applies the style as its defStyleRes and needs API
     * 21.
     */
    val nameView = TextView(context, null, 0, R.style.TooltipLabel)
    val valueView = TextView(context, null, 0, R.style.TooltipValue)

    init {
        orientation = HORIZONTAL
        // The panel's gaps: 6dp between a label and its value, 16dp between the battery values.
        val dp = resources.displayMetrics.density
        // (16 * dp).toInt() truncates. At density 2.625, 16dp is 42 px.
        setPadding(0, 0, (16 * dp).toInt(), 0)
        addView(nameView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(valueView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = (6 * dp).toInt()
        })
    }

    fun setPortData(name: String, value: String?, unit: String) {
        nameView.text = name
        // With value "12.5" and unit "L" it shows "12.5 L". An empty unit shows the value alone.
        valueView.text = if (unit.isEmpty()) value else "$value $unit"
    }
}
