/*
 * Converts a Bitmap into bit-image commands appended to the shared commandWriter list. addBitmap
 * walks the image in 24-row bands. For each pixel column, collectSlice packs three bytes of 8
 * vertical pixels, and shouldPrintColor decides whether each pixel is black by alpha and
 * luminance.
 */
package com.dradalio.libs.bluetoothprinter

import android.graphics.Bitmap

import java.util.ArrayList

class PrintImageHelper(var commandWriter: ArrayList<ByteArray>) {

    fun addBitmap(b: Bitmap) {
        commandWriter.add(PrinterCommands.ESC_ALIGN_CENTER)
        commandWriter.add(PrinterCommands.SET_LINE_SPACING_24)
        var y = 0
        while (y < b.height) {
            commandWriter.add(PrinterCommands.SELECT_BIT_IMAGE_MODE)
            // Width goes out as two bytes, low then high, so a 384-pixel width sends 0x80, 0x01.
            commandWriter.add(byteArrayOf((0x00ff and b.width).toByte(), ((0xff00 and b.width) shr 8).toByte()))
            for (x in 0 until b.width) {
                commandWriter.add(collectSlice(y, x, b))
            }
            // Each pass covers 24 rows, matching the 24-dot spacing set above, and the last band
            // may run past the image bottom.
            y += 24
            commandWriter.add(PrinterCommands.FEED_LINE)
        }
        commandWriter.add(PrinterCommands.SET_LINE_SPACING_30)
        commandWriter.add(PrinterCommands.ESC_ALIGN_LEFT)
    }


    private fun collectSlice(y: Int, x: Int, image: Bitmap): ByteArray {
        val slices = ByteArray(3)
        var yy = y
        var i = 0

        // Three 8-pixel bytes fill the 24-row band, and the topmost pixel of each byte lands in
        // bit 7.
        while (yy < y + 24 && i < 3) {
            var slice: Byte = 0
            for (b in 0..7) {
                val yyy = yy + b
                // Rows below the image stay 0, so they are not printed.
                if (yyy >= image.height) {
                    continue
                }
                val color = image.getPixel(x, yyy)
                val isBlack = shouldPrintColor(color)
                val v = if (isBlack) 1 else 0
                slice = (slice.toInt() or (v shl 7 - b)).toByte()
            }
            slices[i] = slice
            yy += 8
            i++
        }
        return slices
    }

    private fun shouldPrintColor(color: Int): Boolean {
        val threshold = 127
        var a: Int
        var r: Int
        var g: Int
        var b: Int
        var luminance: Int
        // Any pixel that is not fully opaque counts as white, even a dark semi-transparent one.
        a = (color shr 24) and 0xff
        if (a != 0xff) {
            return false
        }

        r = (color shr 16) and 0xff
        g = (color shr 8) and 0xff
        b = color and 0xff

        // Pure red (255,0,0) gives 76, which is below 127, so it prints black.
        luminance = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
        return luminance < threshold
    }

}
