/*
 * Renders a string as a CODE_128 barcode bitmap with ZXing, using the constructor's background and
 * foreground colours, and can add a text caption strip below the bars. A getBitmapWithText
 * overload calls makeBitmap, which encodes into the shared bitMatrix field, converts it to pixels
 * and passes the bitmap to a callback. That callback then builds a taller bitmap with the caption
 * and hands it to the caller's function. Everything runs synchronously on the calling thread. An
 * IllegalArgumentException during encoding ends the chain without calling either callback.
 */
package com.dradalio.libs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.BufferedWriter
import java.util.EnumMap

class BarCodeGenerator(var code:String, var width:Int, var height:Int, private val background:Int, private val foreground:Int) {
    lateinit var bitMatrix: BitMatrix

    private fun makeBitmap(onComplete: (Bitmap) -> Unit) {
        try {
            val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            hints[EncodeHintType.MARGIN] = 0
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
            val writer = MultiFormatWriter()
            // The width and height passed here are only requested sizes, and ZXing may return a
            // wider matrix when the code needs more modules, so later steps read the matrix's own
            // dimensions.
            bitMatrix = writer.encode(code, BarcodeFormat.CODE_128, width, height, hints)
        } catch (e:IllegalArgumentException) {
            return
        }
        val bitMatrixWidth = bitMatrix.width
        val bitMatrixHeight = bitMatrix.height
        val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)
        for (y in 0 until bitMatrixHeight) {
            // Pixels are stored row by row, which matches the stride of bitMatrixWidth that
            // setPixels uses.
            val offset = y * bitMatrixWidth
            for (x in 0 until bitMatrixWidth) {
                pixels[offset + x] = if (bitMatrix.get(x, y)) foreground else background
            }
        }
        val bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)
        onComplete(bitmap)
    }

    fun getBitmapWithText(function: (Bitmap) -> Unit) {
        getBitmapWithText(null, function)
    }

    fun getBitmapWithText(strCode:String?, function: (Bitmap) -> Unit) {


        // With a null caption, the encoded code itself is printed.
        val codeToShow = strCode ?: code
        makeBitmap { bitmap ->

            // extra strip below the bars for the caption
            val captionHeight = 50
            val newBitmapHeight = bitmap.height + captionHeight

            val newBitmap = Bitmap.createBitmap(
                bitmap.width,
                newBitmapHeight,
                Bitmap.Config.ARGB_8888
            )

            // The caption strip is never painted, so it keeps the new bitmap's initial transparent
            // pixels, and the text uses Paint's default colour.
            val canvas = Canvas(newBitmap)
            canvas.drawBitmap(bitmap, 0f, 0f, Paint())

            val paint = Paint()
            paint.textSize = 32f
            var textWidth = paint.measureText(codeToShow)

            // The text shrinks one point at a time from 32 until it fits the bar width or reaches
            // 5, after which it may overflow.
            while (textWidth > bitmap.width && paint.textSize>5) {
                paint.textSize -= 1
                textWidth = paint.measureText(codeToShow)
            }

            // This centres the text horizontally, for example a width of 400 and text 300 wide
            // gives x = 50.
            val textXPos = (bitmap.width - textWidth) / 2f
            // This is the baseline in the middle of the caption strip, for example bars 100 high
            // give a total of 150 and y = 125.
            val textYPos = (newBitmapHeight - captionHeight / 2f)
            canvas.drawText(codeToShow, textXPos, textYPos, paint)

            function(newBitmap)
        }
    }

    fun exportByBufferedWriter(bufferedWriter:BufferedWriter, function:()->Unit) {

    }
}
