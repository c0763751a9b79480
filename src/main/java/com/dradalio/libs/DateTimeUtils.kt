/*
 * Formats and parses java.util.Date values using fixed patterns kept in the companion object. A
 * new SimpleDateFormat in the default locale is built on every call, so no formatter instance is
 * shared between calls. The "absolute" helpers format a date as yyyy-MM-dd and parse it back,
 * which drops the time of day in the default time zone. Only toISO8601UTC switches the zone to
 * UTC. Every formatter that takes a nullable Date returns an empty string for null.
 */
package com.dradalio.libs

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateTimeUtils {

    companion object {
        private var formatUTC = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        private var formatHumanDate = "yyyy-MMM-dd"
        private var formatHumanTime = "HH:mm:ss"
        private var formatHumanDateTime = "dd-MMM-yyy HH:mm:ss"
        private var formatNormalDate = "yyyy-MM-dd"
        private var formatNormalDateTime = "yyyy-MM-dd HH:mm:ss"
        private var formatYearMonth = "yyyy-MMM"

        fun getSimpleDateFormat(format:String):SimpleDateFormat= SimpleDateFormat(format, Locale.getDefault())

        fun getAbsoluteDate(year:Int, monthOfYear:Int, dayOfMonth:Int):Date?
        {
            // monthOfYear is zero-based like Calendar months, so month 0 and day 5 become
            // "-01-05".
            val month = (monthOfYear + 1).toString().padStart(2,'0')
            val day = dayOfMonth.toString().padStart(2, '0')
            return getSimpleDateFormat(formatNormalDate).parse("${year}-$month-$day")
        }
        fun getAbsoluteToDayDate():Date {
            // The format-then-parse round trip truncates to local midnight, and the fallback
            // returns the current instant, time included.
            return getSimpleDateFormat(formatNormalDate).parse(getSimpleDateFormat(formatNormalDate).format(Date()))?:Date()
        }
        private fun getAbsoluteNextDate(days:Int):Date {
            val cal= Calendar.getInstance()
            cal.time = getAbsoluteToDayDate()
            // Calendar.add rolls over month and year boundaries, and a negative days value moves
            // backwards.
            cal.add(Calendar.DAY_OF_MONTH, days)
            return getSimpleDateFormat(formatNormalDate).parse(getSimpleDateFormat(formatNormalDate).format(cal.time))?:Date()
        }

        fun getAbsoluteTomorrowDateString():String
        {
            return getAbsoluteNextDate(1)?.let {getSimpleDateFormat(formatNormalDate).format(it) }?:""
        }
        fun getAbsoluteNextDateString(days: Int):String
        {
            return getAbsoluteNextDate(days)?.let {getSimpleDateFormat(formatNormalDate).format(it) }?:""
        }

        /**
         * Unlike getAbsoluteNextDate, this returns the parse result as is, so it has no
         * current-time fallback.
         */
        private fun getAbsoluteYesterdayDate():Date? {
            val cal= Calendar.getInstance()
            cal.time = getAbsoluteToDayDate()
            cal.add(Calendar.DAY_OF_MONTH, -1)
            return getSimpleDateFormat(formatNormalDate).parse(getSimpleDateFormat(formatNormalDate).format(cal.time))
        }

        fun getAbsoluteTodayDateString():String
        {
            return getAbsoluteToDayDate()?.let {getSimpleDateFormat(formatNormalDate).format(it) }?:""
        }

        fun toISO8601UTC():String
        {
            return toISO8601UTC(Date())
        }
        /**
         * A null input gives the current time, while unparsable text prints the stack trace and
         * returns null. The expected shape is what toISO8601UTC writes: milliseconds plus a
         * numeric offset such as +0000.
         */
        fun fromISO8601UTC(dateStr:String?): Date? {
            if (dateStr == null)
                return Date()
            try
            {
                return getSimpleDateFormat(formatUTC).parse(dateStr);
            }
            catch (e: ParseException) {
                e.printStackTrace()
            }
            return null
        }
        fun toISO8601UTC(date: Date?): String {

            val utcFormat = getSimpleDateFormat(formatUTC)
            // Forcing UTC makes the output offset +0000. Parsing needs no zone because the offset
            // in the string decides the instant.
            utcFormat.timeZone = TimeZone.getTimeZone("UTC")
            return date?.let {
                utcFormat.format(
                    date
                )
            }?:""
        }
        fun toHumanDate(date: Date?):String
        {
            return date?.let {getSimpleDateFormat(formatHumanDate).format(it) }?:""
        }

        fun toHumanDateTime(date: Date?):String
        {
            return date?.let {getSimpleDateFormat(formatHumanDateTime).format(it) }?:""
        }
        fun toNormalDateTime(date: Date?):String
        {
            return date?.let {getSimpleDateFormat(formatNormalDateTime).format(it) }?:""
        }
        fun toNormalDate(date: Date?):String
        {
            return date?.let {getSimpleDateFormat(formatNormalDate).format(it) }?:""
        }

        fun toYearMonth(date: Date?):String
        {
            return date?.let {getSimpleDateFormat(formatYearMonth).format(it)}?:""
        }

        fun toFormat(date: Date?, format:String): String {
            // This builds the formatter directly, so a malformed pattern makes the
            // SimpleDateFormat constructor throw IllegalArgumentException.
            return date?.let { SimpleDateFormat(format, Locale.getDefault()).format(it)}?:""
        }

        fun toHumanTime(date: Date?):String
        {
            return date?.let {getSimpleDateFormat(
                formatHumanTime
            ).format(it) }?:""
        }

    }
}
