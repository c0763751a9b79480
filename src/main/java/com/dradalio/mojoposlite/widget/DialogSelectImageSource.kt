/*
 * Shows a dialog with camera and browse image buttons. A tap on either button calls the matching
 * method of the OnButtonClick callback given at construction, then closes the dialog.
 */
package com.dradalio.mojoposlite.widget

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.dradalio.mojoposlite.R

class DialogSelectImageSource(context: Context, var onButtonClick: OnButtonClick) : AlertDialog(context) {
    lateinit var layout: View

    init {
        layout = layoutInflater.inflate(R.layout.dialog_select_image_source, null)
        setView(layout)

        // The listeners reach the buttons through layout, so this call has to come after the
        // inflate above.
        bindingButton()
    }

    fun bindingButton() {
        layout.findViewById<ImageView>(R.id.img_camera).setOnClickListener {
            onButtonClick.clickCamera()
            dismiss()
        }
        layout.findViewById<ImageView>(R.id.img_browse).setOnClickListener {
            onButtonClick.clickGallery()
            dismiss()
        }
    }

    interface OnButtonClick {
        fun clickCamera()
        fun clickGallery()
    }
}
