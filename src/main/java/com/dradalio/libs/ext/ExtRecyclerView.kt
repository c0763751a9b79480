package com.dradalio.libs.ext

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.LruCache
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Renders every adapter item, not just the visible ones, into one tall bitmap at this view's
 * width. Returns null when there is no adapter, no item height or no width to draw.
 */
fun RecyclerView.getBitmap(): Bitmap? {
    val adapter = adapter ?: return null
    val size = adapter.itemCount

    val bitmap: Bitmap
    var height = 0
    val paint = Paint()
    // One eighth of max heap in KB, e.g. a 256 MB heap gives 32768.
    val cacheSize = (Runtime.getRuntime().maxMemory() / 1024).toInt() / 8
    val bitmapCache: LruCache<String, Bitmap> = LruCache(cacheSize)
    for (i in 0 until size) {
        val holder: RecyclerView.ViewHolder = adapter.createViewHolder(this, adapter.getItemViewType(i))
        adapter.onBindViewHolder(holder, i)
        // Each item is measured at exactly this view's width with unbounded height, and the
        // measured heights add up to the bitmap height.
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(this.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        holder.itemView.layout(0, 0, holder.itemView.measuredWidth, holder.itemView.measuredHeight)
        holder.itemView.isDrawingCacheEnabled = true
        holder.itemView.buildDrawingCache()
        val drawingCache: Bitmap? = holder.itemView.drawingCache
        if (drawingCache != null) {
            bitmapCache.put(i.toString(), drawingCache)
        } else if (holder.itemView.measuredWidth > 0 && holder.itemView.measuredHeight > 0) {
            // too large for a drawing cache: the item is drawn on a bitmap of its own
            bitmapCache.put(i.toString(), Bitmap.createBitmap(holder.itemView.measuredWidth, holder.itemView.measuredHeight, Bitmap.Config.ARGB_8888).also { holder.itemView.draw(Canvas(it)) })
        }
        height += holder.itemView.measuredHeight
    }

    if (height == 0 || this.measuredWidth == 0) return null
    bitmap = Bitmap.createBitmap(this.measuredWidth, height, Bitmap.Config.ARGB_8888)

    val bigCanvas = Canvas(bitmap)
    bigCanvas.drawColor(Color.WHITE)
    var iHeight = 0
    for (i in 0 until size) {
        // an item of no size has nothing to draw
        val result = bitmapCache.get(i.toString()) ?: continue
        bigCanvas.drawBitmap(result, 0f, iHeight.toFloat(), paint)
        iHeight += result.height
        // Each item bitmap is recycled right after it is drawn, so the cache cannot be reused
        // after this loop.
        result.recycle()
    }
    return bitmap
}
