/*
 * Builds a dialog that shows only the caller's title in the dialog_waiting layout and has no
 * buttons or dismiss handling of its own.
 */
package com.dradalio.mojoposlite.widget

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.dradalio.mojoposlite.R

class DialogWaiting(context: Context, title: String) : AlertDialog(context) {


    lateinit var layout: View

    init {
        layout = layoutInflater.inflate(R.layout.dialog_waiting, null)

        layout.findViewById<TextView>(R.id.v_title).text = title
        setView(layout)
    }
}
