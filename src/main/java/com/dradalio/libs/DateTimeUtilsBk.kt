/*
 * Date helpers built on shared SimpleDateFormat instances held in the companion object, one
 * instance per pattern and reused by every call. The "absolute" helpers format a moment as
 * yyyy-MM-dd and parse it back, which drops the time of day and leaves midnight in the default
 * time zone. Day offsets are added with Calendar to that midnight before the same round trip. The
 * ISO helpers share one pattern with milliseconds and an offset. Other helpers turn a Date into
 * display strings, returning "" for null.
 */
package com.dradalio.libs

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateTimeUtilsBk {
    companion object {
        /**
         * Shared by the ISO helpers; toISO8601UTC sets its time zone to UTC on each call, and that
         * setting stays on the instance afterwards.
         */
        private var dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault())

        //for output
        private var dateFormatHumanDate = SimpleDateFormat("yyyy-MMM-dd", Locale.getDefault())
        private var dateFormatHumanTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

        //for absolute date
        private var dateFormatAbsolute = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        /**
         * monthOfYear is zero-based, as in Calendar: year 2024, month 0, day 5 builds
         * "2024-01-05". Parsing that gives midnight of that day in the default time zone.
         */
        fun getAbsoluteDate(
            year: Int,
            monthOfYear: Int,
            dayOfMonth: Int
        ): Date? {
            val month = (monthOfYear + 1).toString().padStart(2, '0')
            val day = dayOfMonth.toString().padStart(2, '0')
            val date = "$year-$month-$day"
            return dateFormatAbsolute.parse(date)
        }

        /**
         * Formatting now and parsing the text back strips hours, minutes and seconds.
         */
        fun getAbsoluteToDayDate(): Date? {
            val date: String = dateFormatAbsolute.format(Date())
            return dateFormatAbsolute.parse(date)
        }

        private fun getAbsoluteNextDate(days: Int): Date? {
            val c = Calendar.getInstance()
            c.time = getAbsoluteToDayDate()
            // Calendar.DATE rolls over month and year ends: 2024-01-31 plus 1 is 2024-02-01. A
            // negative count moves back.
            c.add(Calendar.DATE, days)  // number of days to add
            val date = dateFormatAbsolute.format(c.time)
            return dateFormatAbsolute.parse(date)
        }

        /**
         * Returns "" only when the date is null.
         */
        fun getAbsoluteTomorrowDateString(): String {
            val date = getAbsoluteNextDate(1)
            return if (date != null) {
                dateFormatAbsolute.format(date)
            } else {
                ""
            }
        }

        fun getAbsoluteNextDateString(days: Int): String {
            val date = getAbsoluteNextDate(days)
            return if (date != null) {
                dateFormatAbsolute.format(date)
            } else {
                ""
            }
        }

        /**
         * Same round trip as getAbsoluteNextDate with -1.
         */
        private fun getAbsoluteYesterdayDate(): Date? {
            val c = Calendar.getInstance()
            c.time = getAbsoluteToDayDate()
            c.add(Calendar.DATE, -1)  // number of days to add
            val date = dateFormatAbsolute.format(c.time)
            return dateFormatAbsolute.parse(date)
        }

        fun getAbsoluteTodayDateString(): String {
            val date = getAbsoluteToDayDate()
            return if (date != null) {
                dateFormatAbsolute.format(date)
            } else {
                ""
            }
        }

        /**
         * Formats the current moment in UTC.
         */
        fun toISO8601UTC(): String {
            return toISO8601UTC(Date())
        }

        /**
         * A null string yields the current time rather than null. Null comes back only when
         * parsing fails. "2024-01-05T10:00:00.000Z" parses, but "2024-01-05" throws at the missing
         * 'T' and returns null.
         */
        fun fromISO8601UTC(dateStr: String?): Date? {
            if (dateStr == null) {
                return Date()
            } else {
                try {
                    return dateFormat.parse(dateStr)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }

            return null
        }

        /**
         * XXX writes a zero offset as "Z", so output looks like "2024-01-05T10:00:00.000Z".
         */
        fun toISO8601UTC(date: Date?): String {
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return if (date != null) {
                dateFormat.format(date)
            } else {
                ""
            }
        }

        /**
         * The month appears as a name in the default locale, e.g. "2024-Jan-05".
         */
        fun toHumanDate(date: Date?): String {
            return if (date != null) {
                dateFormatHumanDate.format(date)
            } else {
                ""
            }
        }

        /**
         * A new formatter is built on each call, so an invalid pattern throws from the constructor
         * even when date is null.
         */
        fun toFormat(date: Date?, format: String): String {
            val dateFormat = SimpleDateFormat(format, Locale.getDefault())
            return if (date != null) {
                dateFormat.format(date)
            } else {
                ""
            }
        }

        fun toHumanTime(date: Date?): String {
            return if (date != null) {
                dateFormatHumanTime.format(date)
            } else {
                ""
            }
        }
    }
}
