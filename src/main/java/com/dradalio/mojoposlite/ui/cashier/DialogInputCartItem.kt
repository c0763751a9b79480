/*
 * Edits the quantity and note of one product in the current bill's cart. During construction
 * bindInput() finds the first cart item whose product id matches and prefills its quantity and
 * description, or a quantity of 1.0 for a new line; setupView() then shows the delete icon only
 * when such an item exists. OK parses the quantity and, depending on whether an item was found,
 * updates or removes it or adds the product, then calls onSaved(). frontShop and its currentBill
 * must be non-null before construction, since each step asserts them.
 */
package com.dradalio.mojoposlite.ui.cashier

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.components.CartItem
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.database.Product

class DialogInputCartItem(
    mActivity: Activity,
    var frontShop: FrontShop?,
    var product: Product,
    var callBack: OnInputComplete
) : AlertDialog(mActivity) {

    private var thisView: View = layoutInflater.inflate(R.layout.dialog_product_pad_input, null)
    /**
     * Set by bindInput(); null means the product is not yet in the cart, which makes OK add
     * instead of update.
     */
    private var cartItem: CartItem? = null

    init {

        setView(thisView)

        setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel)) { p0, _ ->
            p0.dismiss()
        }

        setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok)) { p0, _ ->

            if (thisView.findViewById<TextInputEditText>(R.id.v_qty).text.toString() == ".") {
                thisView.findViewById<TextInputEditText>(R.id.v_qty).setText("0.0")
            }

            // Any other unparsable text also leaves 0.0.
            var qty = 0.0
            try {
                qty = thisView.findViewById<TextInputEditText>(R.id.v_qty).text.toString().toDouble()
            } catch (e: Exception) {

            }

            val desc = thisView.findViewById<TextInputEditText>(R.id.v_desc).text.toString()


            // A quantity of zero removes an existing item and skips adding a new one
            if (cartItem != null)
                if (qty == 0.0)
                    frontShop!!.currentBill!!.cart.cartItems.remove(cartItem!!)
                else
                    cartItem!!.updateItem(qty, desc)
            else {
                if (qty != 0.0) {
                    frontShop!!.currentBill!!.addByProduct(product, qty, desc)
                }

            }

            // Called even when nothing changed, e.g. a new product confirmed with quantity 0.
            callBack.onSaved()
            p0.dismiss()
        }

        this.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        // bindInput() has to run before setupView() and before any click, since it fills cartItem,
        // which OK and delete depend on.
        bindInput()
        bindButton()

        setupView()

    }

    private fun setupView() {

        val ci = frontShop!!.currentBill!!.cart.cartItems.find {
            it.product?.id == product.id
        }

        // Hiding delete when no item exists keeps its handler, which asserts cartItem, from being
        // reached.
        if (ci != null) {
            thisView.findViewById<ImageView>(R.id.btn_delete).visibility = View.VISIBLE
        } else {
            thisView.findViewById<ImageView>(R.id.btn_delete).visibility = View.GONE
        }
    }

    private fun bindButton() {
        // Removes the item directly without reading the quantity field, then notifies and closes.
        thisView.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
            frontShop!!.currentBill!!.cart.cartItems.remove(cartItem!!)
            callBack.onSaved()
            dismiss()
        }

        thisView.findViewById<Button>(R.id.btn_add_qty).setOnClickListener {
            addQty(1)
        }
        thisView.findViewById<Button>(R.id.btn_minus_qty).setOnClickListener {
            addQty(-1)
        }
    }

    /**
     * Steps by whole units, and a step below zero is ignored, e.g. 0.5 minus 1 leaves 0.5. A field
     * that does not parse, such as an empty one, counts as 0, as the OK button reads it.
     */
    private fun addQty(i: Int) {
        var qty = thisView.findViewById<TextInputEditText>(R.id.v_qty).text.toString().toDoubleOrNull() ?: 0.0
        qty += i
        if (qty >= 0)
            thisView.findViewById<TextInputEditText>(R.id.v_qty).setText((qty).toString())
    }

    private fun bindInput() {
        thisView.findViewById<TextView>(R.id.v_title).text = product.name

        // Takes the first item whose product id matches; items with no product are skipped.
        cartItem = frontShop!!.currentBill!!.cart.cartItems.find {
            it.product != null && it.product!!.id == product.id
        }


        if (cartItem!=null) {
            thisView.findViewById<TextInputEditText>(R.id.v_qty).setText(cartItem!!.qty.toString())
            thisView.findViewById<TextInputEditText>(R.id.v_desc).setText((cartItem!!.description))
        }
        else
            thisView.findViewById<TextInputEditText>(R.id.v_qty).setText(1.toDouble().toString())


        // Selecting all on focus lets a typed number replace the prefilled one instead of
        // appending to it.
        thisView.findViewById<TextInputEditText>(R.id.v_qty).setSelectAllOnFocus(true)
    }

    interface OnInputComplete {
        fun onSaved()
    }
}
