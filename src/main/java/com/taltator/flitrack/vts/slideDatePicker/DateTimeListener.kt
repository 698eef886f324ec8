/*
 * Receives the date and time chosen when the picker's OK button is pressed.
 */
package com.taltator.flitrack.vts.slideDatePicker

import java.util.Date

interface DateTimeListener {
    fun onDateTimeSet(date: Date)
}
