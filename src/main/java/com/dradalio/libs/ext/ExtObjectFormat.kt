package com.dradalio.libs.ext

import java.text.DecimalFormat

/**
 * A result that starts at the decimal point gets a "0" before it, e.g. format ".00" on 0.0 gives
 * "0.00" and on -0.5 gives "-0.50".
 */
fun Double.toFormat(format: String): String {
    return if (!DecimalFormat(format).format(this).removePrefix("-").startsWith(".")) {
        DecimalFormat(format).format(this)
    } else {
        DecimalFormat(format).format(this).replaceFirst(".", "0.")
    }
}

fun Double.toFormat(format: String, suffix: String): String {
    return if (!DecimalFormat(format).format(this).removePrefix("-").startsWith(".")) {
        "${DecimalFormat(format).format(this)} $suffix"
    } else {
        "${DecimalFormat(format).format(this).replaceFirst(".", "0.")} $suffix"
    }
}

/**
 * Throws NumberFormatException when the string is not a number.
 */
fun String.toFormat(format: String): String {
    return DecimalFormat(format).format(this.toDouble())
}
