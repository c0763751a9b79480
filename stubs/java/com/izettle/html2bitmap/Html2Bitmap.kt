// A small replacement written for this project, not the html2bitmap library: it renders the HTML
// with android.text.Html into a StaticLayout drawn on a Canvas of the given width (no WebView, so
// only what Html supports: text, headings, paragraphs, alignment; table rows become lines and
// cells are separated by spaces).
package com.izettle.html2bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.izettle.html2bitmap.content.WebViewContent

class Html2Bitmap private constructor(private val width: Int, private val content: WebViewContent) {

    /** The text size is the first `font-size:Npx` in the HTML, else 16 px. */
    fun getBitmap(): Bitmap? {
        val html = content.html
        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = Regex("font-size:\\s*(\\d+)px").find(html)?.groupValues?.get(1)?.toFloat() ?: 16f
        }
        val text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null) { opening, tag, output, _ ->
            if (!opening && tag.equals("tr", true)) output.append('\n')
            if (!opening && tag.equals("td", true)) output.append("  ")
        }
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()
        val bitmap = Bitmap.createBitmap(width, maxOf(layout.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        layout.draw(canvas)
        return bitmap
    }

    class Builder {
        private var width = 0
        private lateinit var content: WebViewContent

        /** Rendering here needs no context; the call is kept for the callers' form. */
        fun setContext(context: Context) = this

        fun setBitmapWidth(width: Int) = apply { this.width = width }

        fun setContent(content: WebViewContent) = apply { this.content = content }

        fun build() = Html2Bitmap(width, content)
    }
}
