package com.dradalio.libs.ext

import com.dradalio.libs.NumberFormatter
import java.text.DecimalFormat

/**
 * As NumberFormatter.doFormat: a result that starts at the decimal point gets a "0" before it,
 * e.g. format ".00" on 0.0 gives "0.00" and on -0.5 gives "-0.50".
 */
fun Double.toFormat(format: String): String = NumberFormatter.doFormat(this, format)

fun Double.toFormat(format: String, suffix: String): String = "${toFormat(format)} $suffix"

/**
 * Throws NumberFormatException when the string is not a number.
 */
fun String.toFormat(format: String): String {
    return DecimalFormat(format).format(this.toDouble())
}
