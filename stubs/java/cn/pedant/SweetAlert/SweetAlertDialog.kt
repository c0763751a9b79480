// A small replacement written for this project, not the SweetAlert library: a plain dialog with a
// title, a content text, and confirm and cancel buttons, with only the members the app calls.
package cn.pedant.SweetAlert

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

/** The type sets the title colour: NORMAL dark grey, SUCCESS green, WARNING orange, ERROR red. */
class SweetAlertDialog(context: Context, type: Int) : Dialog(context) {
    private var confirmClickListener: ((SweetAlertDialog) -> Unit)? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.sweet_alert_dialog)
        requireViewById<TextView>(R.id.title_text).setTextColor(
            when (type) {
                SUCCESS_TYPE -> Color.rgb(0x38, 0x8E, 0x3C)
                WARNING_TYPE -> Color.rgb(0xF5, 0x7C, 0x00)
                ERROR_TYPE -> Color.rgb(0xD3, 0x2F, 0x2F)
                else -> Color.DKGRAY
            }
        )
        // Without a listener, confirm just closes the dialog; cancel always does.
        requireViewById<Button>(R.id.confirm_button).setOnClickListener {
            confirmClickListener?.invoke(this) ?: dismiss()
        }
        requireViewById<Button>(R.id.cancel_button).setOnClickListener { dismiss() }
    }

    fun setTitleText(text: String?) = apply { requireViewById<TextView>(R.id.title_text).text = text }

    fun setContentText(text: String?) = apply { requireViewById<TextView>(R.id.content_text).text = text }

    fun setConfirmText(text: String?) = apply { requireViewById<Button>(R.id.confirm_button).text = text }

    /** The cancel button is shown only once it has a text. */
    fun setCancelText(text: String?) = apply {
        requireViewById<Button>(R.id.cancel_button).text = text
        requireViewById<Button>(R.id.cancel_button).visibility = View.VISIBLE
    }

    fun setConfirmClickListener(listener: (SweetAlertDialog) -> Unit) = apply { confirmClickListener = listener }

    /** BUTTON_CONFIRM gives the confirm button, any other value the cancel button. */
    fun getButton(which: Int): Button =
        requireViewById(if (which == BUTTON_CONFIRM) R.id.confirm_button else R.id.cancel_button)

    /** This stand-in has no animation: it closes the dialog at once. */
    fun dismissWithAnimation() = dismiss()

    companion object {
        const val NORMAL_TYPE = 0
        const val ERROR_TYPE = 1
        const val SUCCESS_TYPE = 2
        const val WARNING_TYPE = 3
        const val BUTTON_CONFIRM = 1
    }
}
