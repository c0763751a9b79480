/*
 * Shows a keypad dialog for adding a free-entry line to the cart, prefilled with a general product
 * name, the given price and a quantity of 1. The caller constructs it and calls show(), which
 * displays the dialog, fills the fields through setView() and replaces the OK handler so that
 * submitForm() keeps the dialog open until price and quantity both parse to values above zero.
 * calAmount() refreshes the shown amount as keys are pressed. OnDialogClick receives either the
 * parsed name, price and quantity, or a cancel.
 */
package com.dradalio.mojoposlite.ui.cashier

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.mojoposlite.R

/**
 * price is only the starting value written into the price field; the callback gets the value
 * reparsed from the field.
 */
class DialogAddCart(var context: Context, var price: Double, private var onDialogClick: OnDialogClick) {
    private val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
    private var dialogView: View = alertDialog.layoutInflater.inflate(R.layout.dialog_key_pad_add_cart, null)

    init {

        alertDialog.setView(dialogView)

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.cancel)) { dialogInterface, _ ->
            dialogInterface.dismiss()
            onDialogClick.onNegativeClick()
        }

        // The real click handler is attached in show() so the dialog can stay open on invalid input
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ ->

        }


    }

    fun show() {


        // show() has to come first, because AlertDialog creates its buttons only when shown and
        // getButton would return null before that.
        alertDialog.show()

        setView()

        val button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Replacing the listener means the dialog closes only when submitForm() passes, and the
        // parses below cannot fail then because submitForm() has just parsed both fields above
        // zero.
        button.setOnClickListener {
            if (submitForm()){
                alertDialog.dismiss()
                onDialogClick.onPositiveClick(
                    dialogView.findViewById<TextInputEditText>(R.id.v_product_name).text.toString(),
                    dialogView.findViewById<TextInputEditText>(R.id.v_price).text.toString().toDouble(),
                    dialogView.findViewById<TextInputEditText>(R.id.v_qty).text.toString().toDouble()
                )
            }

        }
    }

    private fun submitForm(): Boolean {

        // Both fields are checked even after the first fails, so each invalid field gets its own
        // error marker in one pass.
        var success = true
        var price = 0.0
        try {
            price = dialogView.findViewById<TextInputEditText>(R.id.v_price).text.toString().toDouble()

        } catch (e: Exception) {

        }
        // Text that fails to parse leaves price at 0.0 and is rejected too; e.g. price "abc" with
        // quantity "2" marks only the price field and returns false.
        if (price <= 0.0) {
            dialogView.findViewById<TextInputEditText>(R.id.v_price).error =
                "ข้อมูล" + dialogView.findViewById<TextInputEditText>(R.id.v_price).hint +
                        "ต้องมากกว่า 0"
            success = false
        }

        var qty = 0.0
        try {
            qty = dialogView.findViewById<TextInputEditText>(R.id.v_qty).text.toString().toDouble()

        } catch (e: Exception) {

        }
        if (qty <= 0.0) {
            dialogView.findViewById<TextInputEditText>(R.id.v_qty).error =
                "ข้อมูล" + dialogView.findViewById<TextInputEditText>(R.id.v_qty).hint +
                        "ต้องมากกว่า 0"
            success = false
        }
        return success
    }


    fun setView() {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }



            dialogView.findViewById<TextInputEditText>(R.id.v_product_name).setText(context.getString(R.string.general_product))
            // Written with Double.toString, so a price of 25 appears as "25.0".
            dialogView.findViewById<TextInputEditText>(R.id.v_price).setText(
                price.toString()
            )
            dialogView.findViewById<TextInputEditText>(R.id.v_qty).setText("1")
            dialogView.findViewById<TextInputEditText>(R.id.v_qty).requestFocus()
            // Computes the amount for the prefilled values at once, e.g. price 25.0 and quantity 1
            // shows 25.0.
            calAmount()


            dialogView.findViewById<TextInputEditText>(R.id.v_price).setOnKeyListener { _, _, _ ->
                calAmount()
                // Returning false leaves the key event unconsumed, so the field still receives the
                // key.
                false
            }

            dialogView.findViewById<TextInputEditText>(R.id.v_qty).setOnKeyListener { _, keyCode, event ->
                calAmount()
                // On Enter key-up the form is validated so errors appear without tapping OK; a
                // failure re-applies the always-visible keyboard mode, and a pass does nothing
                // more here.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    if (event.action == KeyEvent.ACTION_UP) {
                        if (!submitForm())
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                            }
                    }
                }

                false
            }


        } catch (e: NullPointerException) {

        }

    }

    /**
     * Either field that fails to parse counts as 0.0, so the amount shows 0.0 instead of throwing;
     * e.g. price 12.5 and quantity 2 gives 25.0.
     */
    private fun calAmount() {
        var price = 0.0
        var qty = 0.0
        try {
            qty = dialogView.findViewById<TextInputEditText>(R.id.v_qty).text.toString().toDouble()
        } catch (e: Exception) {

        }
        try {
            price = dialogView.findViewById<TextInputEditText>(R.id.v_price).text.toString().toDouble()
        } catch (e: Exception) {

        }
        val amount = price * qty
        dialogView.findViewById<TextView>(R.id.v_amount).text = amount.toString()
    }

    interface OnDialogClick {
        /**
         * Receives the name text as typed and a price and quantity already checked to be above
         * zero.
         */
        fun onPositiveClick(productName: String, price: Double, qty: Double)
        fun onNegativeClick()
    }

}
