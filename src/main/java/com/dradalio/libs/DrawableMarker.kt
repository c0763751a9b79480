/*
 * Builds a square marker bitmap from two drawable resources. A blank square is scaled to the full
 * size and tinted white. An account icon is scaled to the inner size, tinted with the given colour
 * and drawn inset by the border, so the white shows as a frame around it.
 */
package com.dradalio.libs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

import com.dradalio.libs.ext.convertDpToPx
import com.dradalio.mojoposlite.R

class DrawableMarker(var context: Context) {

    fun getDrawableCustomerBitmap(centerColor: Int, size: Int, borderDpSize: Int): Bitmap {
        val border = convertDpToPx(context, borderDpSize)
        val smallWidth = convertDpToPx(context, size)
        val smallHeight = convertDpToPx(context, size)
        // With an inner size of 40 px and a border of 4 px, the bitmap is 48x48 and the icon sits
        // at (4,4).
        val largeWidth = smallWidth + 2 * border
        val largeHeight = smallHeight + 2 * border

        val drawableMarkerMainBitmap = Bitmap.createBitmap(largeWidth, largeHeight, Bitmap.Config.ARGB_8888)
        val black =
            BitmapFactory.decodeResource(context.resources, R.drawable.ic_checkbox_blank_black_24dp)
        val blackScaled = Bitmap.createScaledBitmap(black, largeWidth, largeHeight, true)

        val account =
            BitmapFactory.decodeResource(context.resources, R.drawable.ic_account_box_black_24dp)
        val accountScaled = Bitmap.createScaledBitmap(account, smallWidth, smallHeight, true)

        val blackPaint = Paint(Paint.FILTER_BITMAP_FLAG)
        // -0x1 is 0xFFFFFFFF, opaque white. SRC_IN keeps each pixel's alpha and replaces its
        // colour.
        blackPaint.colorFilter = PorterDuffColorFilter(-0x1, PorterDuff.Mode.SRC_IN)

        val accountPaint = Paint(Paint.FILTER_BITMAP_FLAG)
        accountPaint.colorFilter = PorterDuffColorFilter(centerColor, PorterDuff.Mode.SRC_IN)

        val canvas = Canvas(drawableMarkerMainBitmap)
        // The background is drawn first so the icon covers its centre.
        canvas.drawBitmap(blackScaled, 0f, 0f, blackPaint)
        canvas.drawBitmap(accountScaled, border.toFloat(), border.toFloat(), accountPaint)

        return drawableMarkerMainBitmap
    }
}
