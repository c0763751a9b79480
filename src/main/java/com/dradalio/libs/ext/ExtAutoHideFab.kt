/*
 * Adds a scroll listener that hides the floating action button while the list scrolls toward its
 * end and shows the button again when scrolling back.
 */
package com.dradalio.libs.ext

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

fun RecyclerView.setAutoFabHind(btnFab: FloatingActionButton) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // The visibility checks stop hide and show from being called again on every scroll
            // event, and a dy of 0 changes nothing.
            if (dy > 0 && btnFab.visibility == View.VISIBLE) {
                btnFab.hide()

            } else if (dy < 0 && btnFab.visibility != View.VISIBLE) {
                btnFab.show()
            }
        }
    })
}
