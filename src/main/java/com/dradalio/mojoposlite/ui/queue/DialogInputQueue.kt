/*
 * Runs an alert dialog that creates a new queue bill in the FrontShop when billIndex is null, or
 * renames and recolours the bill at that index otherwise. The constructor inflates the layout,
 * pre-fills the name field and colour button, and wires the colour button. show() must then be
 * called, because the OK handler is attached only after the dialog is shown. The colour button's
 * background holds the chosen colour until OK reads it back and saves it.
 */
package com.dradalio.mojoposlite.ui.queue

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.components.ShopBill
import org.jetbrains.anko.backgroundColor

class DialogInputQueue(var context: Activity, var frontShop: FrontShop,
                       var onInputComplete: OnInputComplete, var billIndex: Int?) {

    private val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
    /**
     * This is inflated with the dialog's own inflater, so this initializer has to stay after
     * alertDialog's.
     */
    var dialogView: View = alertDialog.layoutInflater.inflate(R.layout.dialog_queue_input, null)
    init {
        alertDialog.setView(dialogView)

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.cancel)) { dialogInterface, i ->
            dialogInterface.dismiss()
        }
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { dialogInterface, i ->
            // Handled in show() so the dialog is not closed automatically
        }

        // Forces the keyboard visible only on API level 24 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        bindingView()
        bindingButton()
    }

    private fun bindingButton() {
        dialogView.findViewById<Button>(R.id.btn_color).setOnClickListener {

            // Uses the focused view's window token to hide the keyboard before the picker opens,
            // and skips this when nothing in the dialog has focus.
            if (alertDialog?.window?.currentFocus != null) {
                val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(alertDialog?.window?.currentFocus?.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN)
            }

            pickColor(this@DialogInputQueue)
        }
    }

    private fun bindingView() {
        // A null index means a new queue, which gets a random colour and the next generated name.
        // Otherwise the fields show the existing bill's values.
        if (billIndex == null) {
            // New queue
            dialogView.findViewById<Button>(R.id.btn_color).backgroundColor = frontShop.randomColor()
            val name = frontShop.getNextName()
            dialogView.findViewById<TextInputEditText>(R.id.v_name).setText(name)
            // Puts the cursor at the end of the text, so a seven-character name leaves it after
            // position 7.
            dialogView.findViewById<TextInputEditText>(R.id.v_name).setSelection(name.length)
        } else {
            dialogView.findViewById<Button>(R.id.btn_color).backgroundColor = frontShop.shopBills[billIndex!!].color
            val name = frontShop.shopBills[billIndex!!].name
            dialogView.findViewById<TextInputEditText>(R.id.v_name).setText(name)
            dialogView.findViewById<TextInputEditText>(R.id.v_name).setSelection(name.length)
        }
    }

    fun show() {
        alertDialog.show()
        // getButton returns the button only once the dialog is shown. Replacing its listener here
        // keeps the dialog open until this code calls dismiss().
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (billIndex == null) {
                // Leading and trailing whitespace is trimmed before the bill is added.
                var name = dialogView.findViewById<TextInputEditText>(R.id.v_name).text.toString().trim()
                frontShop.addBill(name, getButtonBackgroundColor(dialogView.findViewById(R.id.btn_color)))
                onInputComplete.onCreated()
            } else {
                // Edits the existing bill in place, then reports through onUpdated.
                frontShop.shopBills[billIndex!!].name = dialogView.findViewById<TextInputEditText>(R.id.v_name).text.toString().trim()
                frontShop.shopBills[billIndex!!].color = getButtonBackgroundColor(dialogView.findViewById(R.id.btn_color))
                onInputComplete.onUpdated()
            }
            alertDialog.dismiss()
        }
        dialogView.findViewById<TextInputEditText>(R.id.v_name).requestFocus()
    }

    private fun getButtonBackgroundColor(btn: Button): Int {
        // Requires a ColorDrawable background, as the backgroundColor assignments set. Any other
        // drawable makes this cast throw.
        return (btn.background as ColorDrawable).color
    }

    private fun pickColor(dialogInputQueue: DialogInputQueue) {
        // The picker starts from the button's current colour and allows custom colours. Dismissing
        // it changes nothing.
        val dialog: ColorPickerDialog = ColorPickerDialog.newBuilder()
                .setAllowCustom(true)
                .setDialogTitle(R.string.cpv_dialog_title)
                .setCustomButtonText(R.string.cpv_custom_button_text)
                .setSelectedButtonText(R.string.cpv_selected_button_text)
                .setPresetsButtonText(R.string.cpv_presets_button_text)
                .setColor(getButtonBackgroundColor(dialogView.findViewById(R.id.btn_color)))
                .setDialogId(0)
                .create()
        dialog.setColorPickerDialogListener(object : ColorPickerDialogListener {
            override fun onDialogDismissed(dialogId: Int) {

            }

            override fun onColorSelected(dialogId: Int, color: Int) {
                // Only the button changes here. Nothing is saved to the bill until OK is pressed.
                dialogView.findViewById<Button>(R.id.btn_color).backgroundColor = color
            }

        })
        // Shown through the activity's framework fragmentManager, under the tag "ColorPicker".
        dialog.show(dialogInputQueue.context.fragmentManager, "ColorPicker")
    }

    /**
     * The dialog calls onCreated after adding a bill and onUpdated after editing one.
     */
    interface OnInputComplete {
        fun onCreated()
        fun onUpdated()
    }
}
