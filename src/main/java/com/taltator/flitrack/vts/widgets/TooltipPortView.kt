package com.taltator.flitrack.vts.widgets

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

/** One port row of the vehicle panel: the port's name and its value. */
class TooltipPortView(context: Context) : LinearLayout(context) {

    val nameView = TextView(context)
    val valueView = TextView(context)

    init {
        orientation = HORIZONTAL
        addView(nameView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(valueView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setPortData(name: String, value: String?, unit: String) {
        nameView.text = name
        valueView.text = if (unit.isEmpty()) value else "$value $unit"
    }
}
