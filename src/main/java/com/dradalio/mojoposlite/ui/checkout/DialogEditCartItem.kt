/*
 * Shows a dialog for editing one cart item of a bill, filled from the item when the dialog is
 * built. On OK the item's quantity and description are written back, or the item is removed from
 * the bill when the quantity is zero or not a number. The field values are then passed to
 * onPositiveClick. The delete icon removes the item and calls onDeleteClick. Button handlers are
 * attached in show, after the dialog exists.
 */
package com.dradalio.mojoposlite.ui.checkout

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.components.ShopBill

class DialogEditCartItem(
    context: Context,
    var currentBill: ShopBill,
    var cartItem: CartItem,
    var onDialogClick: OnDialogClick
) {

    private val alertDialog = AlertDialog.Builder(context).create()

    private var thisView =
        (alertDialog.layoutInflater).inflate(R.layout.dialog_checkout_edit, null)

    interface OnDialogClick {
        fun onDeleteClick()
        fun onNegativeClick()
        fun onPositiveClick(productName: String, qty: Double, description: String)
    }

    init {
        alertDialog.setView(thisView)
        alertDialog.setCancelable(true)

        // Cancel hides the soft keyboard and closes the dialog without calling any OnDialogClick
        // method.
        alertDialog.setButton(
            AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.cancel)
        ) { di, _ ->
            alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            di.dismiss()
        }
        // Registers the OK button; bindButton replaces its click handling once the dialog is
        // shown.
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok)
        ) { di, _ ->
            di.dismiss()
        }

        bindInput()
    }

    private fun bindInput() {

        // The name can be edited only for items without a linked product. submitForm never writes
        // the name back, so it reaches the caller only through onPositiveClick.
        thisView.findViewById<TextInputEditText>(R.id.v_product_name).isEnabled =
            (cartItem.product == null)

        thisView.findViewById<TextInputEditText>(R.id.v_product_name).setText(cartItem.name)
        thisView.findViewById<TextInputEditText>(R.id.v_qty).setText(cartItem.qty.toString())
        thisView.findViewById<TextInputEditText>(R.id.v_name).setText(cartItem.description)
    }

    /**
     * bindButton must follow alertDialog.show(), because getButton returns a button only after the
     * dialog is shown.
     */
    fun show() {
        alertDialog.show()

        bindButton()
    }

    private fun bindButton() {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // submitForm's result is ignored. The callback then re-reads the fields, and in
                    // both places an empty or non-numeric quantity counts as 0.
                    submitForm()
                    onDialogClick.onPositiveClick(
                        thisView.findViewById<TextInputEditText>(R.id.v_product_name).text.toString(),
                        thisView.findViewById<TextInputEditText>(R.id.v_qty).text.toString()
                            .toDoubleOrNull() ?: 0.0,
                        thisView.findViewById<TextInputEditText>(R.id.v_name).text.toString(),
                    )
                    alertDialog.dismiss()
                }
            })

        // Removes the item from the bill before notifying the caller, so onDeleteClick sees the
        // updated cart.
        thisView.findViewById<ImageView>(R.id.btn_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                deleteItem()
                onDialogClick.onDeleteClick()
                alertDialog.dismiss()
            }
        })
    }


    private fun submitForm(): Boolean {

        if ((thisView.findViewById<TextInputEditText>(R.id.v_qty).text.toString().toDoubleOrNull() ?: 0.0) == 0.0) {
            deleteItem()
        } else {
            cartItem.qty =
                thisView.findViewById<TextInputEditText>(R.id.v_qty).text.toString().toDouble()
            cartItem.description =
                thisView.findViewById<TextInputEditText>(R.id.v_name).text.toString()
        }



        return true
    }

    /**
     * Mutates the bill's cart list directly; callers are not notified here.
     */
    fun deleteItem() {
        currentBill.cart.cartItems.remove(cartItem)
    }



}
