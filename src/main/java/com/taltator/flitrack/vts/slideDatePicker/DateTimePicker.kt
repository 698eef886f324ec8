/*
 * Builder fills in one DateTimePicker's settings, and build attaches the FragmentManager that show
 * needs; show then displays the picker under a fixed tag. onCreateDialog lays a DatePicker over a
 * TimePicker in a scrolling dialog, both starting at initialDate. OK combines their values into
 * one Date for the listener.
 */
package com.taltator.flitrack.vts.slideDatePicker

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.Calendar
import java.util.Date

/** Picks a date and a time of day and hands them to its listener. */
class DateTimePicker : DialogFragment() {

    var listener: DateTimeListener? = null
    var initialDate = Date()
    var maxDate: Date? = null
    var is24HourTime = false
    var indicatorColor = 0
    var pickerTheme = 0
    /**
     * Set by build, so calling show on a picker not made by the Builder throws, because the
     * property is still uninitialized.
     */
    lateinit var manager: FragmentManager

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the device's default time zone, so initialDate's fields and the returned Date are
        // both read in that zone.
        val calendar = Calendar.getInstance()
        calendar.time = initialDate
        val datePicker = DatePicker(requireContext())
        // Calendar months run from 0, as DatePicker expects, so no shift is needed: March is 2 on
        // both sides.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null)
        maxDate?.let { datePicker.maxDate = it.time }
        val timePicker = TimePicker(requireContext())
        timePicker.setIs24HourView(is24HourTime)
        timePicker.hour = calendar.get(Calendar.HOUR_OF_DAY)
        timePicker.minute = calendar.get(Calendar.MINUTE)
        val content = LinearLayout(requireContext())
        content.orientation = LinearLayout.VERTICAL
        content.addView(datePicker)
        content.addView(timePicker)
        // Theme 1 selects the dark device theme; every other value, 0 included, selects the light
        // one.
        val dialog = AlertDialog.Builder(requireContext(), if (pickerTheme == 1) AlertDialog.THEME_DEVICE_DEFAULT_DARK else AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
            .setView(ScrollView(requireContext()).apply { addView(content) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                calendar.set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute, 0)
                // Seconds were just set to 0, while milliseconds keep initialDate's value; with no
                // listener, the choice is dropped.
                listener?.onDateTimeSet(calendar.time)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The buttons exist only once the dialog is shown, so the color is set in the show
        // listener.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(indicatorColor) }
        return dialog
    }

    fun show() = show(manager, "DateTimePicker")

    class Builder(private val fragmentManager: FragmentManager) {
        private val picker = DateTimePicker()

        fun setListener(listener: DateTimeListener?) = apply { picker.listener = listener }
        fun setInitialDate(date: Date) = apply { picker.initialDate = date }
        fun setTheme(theme: Int) = apply { picker.pickerTheme = theme }
        fun setIs24HourTime(is24HourTime: Boolean) = apply { picker.is24HourTime = is24HourTime }
        fun setMaxDate(date: Date) = apply { picker.maxDate = date }
        fun setIndicatorColor(color: Int) = apply { picker.indicatorColor = color }
        fun build(): DateTimePicker = picker.also { it.manager = fragmentManager }
    }
}
