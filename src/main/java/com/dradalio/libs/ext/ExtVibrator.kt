/*
 * Vibrates the device for a given number of milliseconds. The Activity and Context helpers fetch
 * the Vibrator through the application context, and both forward to Vibrator.doVibrateTime, which
 * chooses the API call by OS level.
 */
package com.dradalio.libs.ext

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.doVibrateTime(milliseconds: Long) {
    (application.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        .doVibrateTime(milliseconds)
}

fun doVibrateTime(context: Context, milliseconds: Long) {
    (context.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        .doVibrateTime(milliseconds)
}

fun Vibrator.doVibrateTime(milliseconds: Long) {
    // From Android O onward, a one-shot VibrationEffect at the default amplitude is used; older
    // versions fall back to the deprecated millisecond call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrate(
            VibrationEffect.createOneShot(
                milliseconds,
                VibrationEffect.DEFAULT_AMPLITUDE
            )
        )
    } else {
        @Suppress("DEPRECATION")
        vibrate(milliseconds)
    }
}
