package com.dradalio.libs.ext

import java.text.DecimalFormat

/**
 * Values not above zero get a leading "0", e.g. format ".00" on 0.0 gives "0.00".
 */
fun Double.toFormat(format: String): String {
    return if (this > 0) {
        DecimalFormat(format).format(this)
    } else {
        "0${DecimalFormat(format).format(this)}"
    }
}

fun Double.toFormat(format: String, suffix: String): String {
    return if (this > 0) {
        "${DecimalFormat(format).format(this)} $suffix"
    } else {
        "0${DecimalFormat(format).format(this)} $suffix"
    }
}

/**
 * Throws NumberFormatException when the string is not a number.
 */
fun String.toFormat(format: String): String {
    return DecimalFormat(format).format(this.toDouble())
}
