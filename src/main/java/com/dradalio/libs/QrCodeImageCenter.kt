/*
 * Returns a new bitmap the size of the first, with the second bitmap drawn centred over it;
 * neither input is changed.
 */
package com.dradalio.libs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

class QrCodeImageCenter {
    fun addImage(b: Bitmap, bc: Bitmap): Bitmap{
        val bmOverlay = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmOverlay)
        val paint = Paint()
        canvas.drawBitmap(b, 0f, 0f, paint)
        // A 300x300 base with a 60x60 overlay puts the overlay at (120,120). A larger overlay gets
        // negative offsets and is clipped.
        canvas.drawBitmap(bc, ((b.width-bc.width) / 2).toFloat(), ((b.height-bc.height) / 2).toFloat(), paint)
        return bmOverlay
    }
}
