// A small replacement written for this project, not the MonthPicker library: an AlertDialog with a
// month and a year NumberPicker, with only the members the app calls. Months are 0-11 as in
// java.util.Calendar.
package com.whiteelephant.monthpicker

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormatSymbols

class MonthPickerDialog private constructor(context: Context) : AlertDialog(context) {

    fun interface OnDateSetListener {
        fun onDateSet(selectedMonth: Int, selectedYear: Int)
    }

    class Builder(
        private val context: Context,
        private val listener: OnDateSetListener,
        private val year: Int,
        private val month: Int
    ) {
        private var title: String? = null
        private var minYear = year
        private var maxYear = year
        private var onMonthChanged: ((Int) -> Unit)? = null
        private var onYearChanged: ((Int) -> Unit)? = null

        fun setTitle(title: String) = apply { this.title = title }

        fun setYearRange(minYear: Int, maxYear: Int) = apply {
            this.minYear = minYear
            this.maxYear = maxYear
        }

        /** Called with the month each time the month picker changes. */
        fun setOnMonthChangedListener(listener: (Int) -> Unit) = apply { onMonthChanged = listener }

        /** Called with the year each time the year picker changes. */
        fun setOnYearChangedListener(listener: (Int) -> Unit) = apply { onYearChanged = listener }

        /** OK calls the date-set listener with the picked month and year; Cancel just closes. */
        fun build(): MonthPickerDialog {
            val monthPicker = NumberPicker(context).apply {
                minValue = 0
                maxValue = 11
                displayedValues = DateFormatSymbols().shortMonths.copyOf(12)
                value = month
                setOnValueChangedListener { _, _, newMonth -> onMonthChanged?.invoke(newMonth) }
            }
            val yearPicker = NumberPicker(context).apply {
                minValue = minYear
                maxValue = maxYear
                value = year
                setOnValueChangedListener { _, _, newYear -> onYearChanged?.invoke(newYear) }
            }
            val pickers = LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(monthPicker)
                addView(yearPicker)
            }
            return MonthPickerDialog(context).apply {
                setTitle(title)
                setView(pickers)
                setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ ->
                    listener.onDateSet(monthPicker.value, yearPicker.value)
                }
                setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> }
            }
        }
    }
}
