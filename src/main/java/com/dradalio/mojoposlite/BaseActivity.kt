/*
 * Gives subclasses a loading overlay inside the content_frame view. showLoading looks up that
 * frame, inflates frame_loading once, adds it and shows it. hideLoading hides the overlay again.
 */
package com.dradalio.mojoposlite

import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity: AppCompatActivity() {
    private var vLoading: View? = null
    var contentFrame: FrameLayout? = null

    internal fun showLoading() {
        contentFrame = findViewById(R.id.content_frame)
        contentFrame?.apply {
            // Inflating only once keeps repeated showLoading calls from stacking overlays.
            if (vLoading==null) {
                vLoading = View.inflate(this@BaseActivity, R.layout.frame_loading, null)
                addView(vLoading)
            }
            vLoading?.visibility = View.VISIBLE
        }
    }

    internal fun hideLoading() {
        // Before the first showLoading, contentFrame is null, so this does nothing.
        contentFrame?.apply {
            vLoading?.visibility = View.GONE
        }
    }

}
