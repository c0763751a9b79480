/*
 * Fixes the rules of shared helpers under Robolectric: money formatting around zero, Thai line
 * wrapping for the printer and a printer command's bytes, and turning a RecyclerView into one
 * bitmap. Native graphics mode renders real pixels, which the last test needs to read colours back
 * with getPixel.
 */
package com.dradalio.libs

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dradalio.libs.bluetoothprinter.PrinterCommands
import com.dradalio.libs.bluetoothprinter.PrinterLineCreator
import com.dradalio.libs.ext.getBitmap
import com.dradalio.libs.ext.toFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryRulesTest {

    @Test
    fun amountsBelowOneAndBelowZeroReadWithOneZeroBeforeThePoint() {
        // Amounts between -1 and 1 keep one 0 before the point, so -0.5 reads -0.50; 1234.5 gets a
        // thousands comma.
        assertEquals(listOf("0.00", "0.50", "-0.50", "-5.00", "1,234.50"),
            listOf(0.0, 0.5, -0.5, -5.0, 1234.5).map { NumberFormatter.doFormat(it, NumberFormatter.NORMAL) })
        // Even with # patterns, where DecimalFormat alone would print -.50, the extension keeps
        // the leading zero; a given symbol follows after one space.
        assertEquals(listOf("0.00", "-5.00", "-0.50 ฿"),
            listOf(0.0.toFormat("0.00"), (-5.0).toFormat("#.00"), (-0.5).toFormat("#,###.00", "฿")))
    }

    @Test
    fun aThaiMarkStaysOnTheLineOfItsCharacterAndFontAIsAnEscCommand() {
        // With a width of 2, the mark after the second character takes no width and stays with it
        // on the first line, so only the last character wraps.
        assertEquals(listOf("กข่", "ค"), PrinterLineCreator.createLine("กข่ค", 2))
        // ESC ! with 0 as its argument, three bytes in all.
        assertEquals(listOf(0x1B.toByte(), 0x21.toByte(), 0.toByte()), PrinterCommands.SELECT_FONT_A.toList())
    }

    @Test
    fun aListImageHoldsEveryRowEvenOneTooTallForADrawingCacheAndIsNullWithNothingToDraw() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // rows of the given heights: red, then blue
        fun list(vararg heights: Int) = RecyclerView(activity).apply {
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = heights.size
                // Each position gets its own view type, so onCreateViewHolder can pick that row's
                // height and colour from viewType.
                override fun getItemViewType(position: Int) = position
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(activity).apply {
                    minimumHeight = heights[viewType]
                    setBackgroundColor(if (viewType == 0) Color.RED else Color.BLUE)
                }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            }
        }
        // Measures and lays out at 320 by 800 so the rows are attached; list(50) below skips this
        // and has no laid-out rows.
        fun RecyclerView.laidOut() = apply {
            measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            layout(0, 0, 320, 800)
        }
        // An empty list and a list never laid out both give null, not an empty bitmap.
        assertNull(list().laidOut().getBitmap())
        assertNull(list(50).getBitmap())

        // The first row is taller than the 800-pixel view, yet the image stacks both rows: 3000 +
        // 50 = 3050 pixels high.
        val image = list(3000, 50).laidOut().getBitmap()!!
        assertEquals(3050, image.height)
        // y 1500 lies in the red first row; y 3020 lies in the blue second row, which spans 3000
        // to 3049.
        assertEquals(listOf(Color.RED, Color.BLUE), listOf(image.getPixel(10, 1500), image.getPixel(10, 3020)))
    }
}
