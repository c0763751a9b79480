/*
 * Converts dp to rounded pixels using the screen's horizontal dpi over 160; for example, an xdpi
 * of 320 turns 10 dp into 20 px.
 */
package com.dradalio.libs.ext

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics

fun convertDpToPx(context: Context, dpSize: Int): Int {
    val r: Resources = context.resources
    return Math.round(dpSize * (r.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
}
