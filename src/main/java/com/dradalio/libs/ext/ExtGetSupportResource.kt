/*
 * Resolves colors and drawables by resource id across API levels. It uses the newer Context call
 * where the device has it and the deprecated Resources call below that.
 */
package com.dradalio.libs.ext

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build

fun getSupportColor(context: Context, id: Int): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        context.getColor(id)
    } else {
        @Suppress("DEPRECATION")
        context.resources.getColor(id)
    }
}

fun getSupportDrawable(context: Context, id: Int): Drawable? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        context.getDrawable(id)
    } else {
        @Suppress("DEPRECATION")
        context.resources.getDrawable(id)
    }
}

/**
 * The argument is passed straight to setTint, so it must already be a color value.
 */
fun Drawable.setSupportTint(id: Int) {
    setTint(id)
}
