/*
 * Runs the cashier's numeric keypad. Digit, point and plus keys build an entry held by a Keypad.
 * The add-to-cart key turns that entry into a line on the current bill. onCreateView must run
 * before any handler, because it sets the activity, shop, view, presenter and keypad that every
 * handler uses. A short press adds the entry as a generic product at quantity one, while a long
 * press opens a dialog for name, price and quantity. The Keypad is given a KeypadPresenter, whose
 * methods call back into this fragment to redraw the entry, refresh the activity or vibrate.
 */
package com.dradalio.mojoposlite.ui.cashier

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.dradalio.mojoposlite.CashierActivity
import com.dradalio.mojoposlite.MainApplication
import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.components.FrontShop
import com.dradalio.mojoposlite.components.Keypad
import com.dradalio.mojoposlite.statics.NumPad

class KeypadFragment: Fragment(), KeypadContract.SectionView, View.OnClickListener, View.OnLongClickListener {
    private lateinit var keyPadView: View
    private lateinit var presenter: KeypadContract.SectionPresenter
    private lateinit var parentActivity: CashierActivity
    /**
     * Nullable, yet addCart dereferences it and its current bill with !!, so a missing shop or
     * bill throws there.
     */
    private var frontShop: FrontShop? = null
    private lateinit var keypad: Keypad

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws ClassCastException unless the fragment is hosted by CashierActivity.
        parentActivity = activity as CashierActivity
        frontShop = (parentActivity.application as MainApplication).getFrontShopVariable(parentActivity)

        this.keyPadView = inflater.inflate(R.layout.fragment_keypad, container, false)
        // The presenter is built before the keypad because the Keypad constructor takes it.
        this.presenter = KeypadPresenter(this)
        this.keypad = Keypad(presenter, "")
        // Listeners can only be bound after inflation, since bindingView looks them up on
        // keyPadView.
        bindingView()

        return this.keyPadView
    }

    private fun bindingView()
    {
        keyPadView.findViewById<Button>(R.id.v_numpad_1).setOnClickListener(this)
        keyPadView.findViewById<Button>(R.id.v_numpad_2).setOnClickListener(this)
        keyPadView.findViewById<Button>(R.id.v_numpad_3).setOnClickListener(this)

        keyPadView.findViewById<Button>(R.id.v_numpad_4).setOnClickListener(this)
        keyPadView.findViewById<Button>(R.id.v_numpad_5).setOnClickListener(this)
        keyPadView.findViewById<Button>(R.id.v_numpad_6).setOnClickListener(this)

        keyPadView.findViewById<Button>(R.id.v_numpad_7).setOnClickListener(this)
        keyPadView.findViewById<Button>(R.id.v_numpad_8).setOnClickListener(this)
        keyPadView.findViewById<Button>(R.id.v_numpad_9).setOnClickListener(this)

        keyPadView.findViewById<Button>(R.id.v_numpad_0).setOnClickListener(this)
        keyPadView.findViewById<Button>(R.id.v_numpad_point).setOnClickListener(this)
        keyPadView.findViewById<Button>(R.id.v_numpad_add).setOnClickListener(this)
        keyPadView.findViewById<Button>(R.id.v_numpad_add_cart).setOnClickListener(this)
        // The add-cart button has both listeners: a short press goes through onClick and a long
        // press through onLongClick.
        keyPadView.findViewById<Button>(R.id.v_numpad_add_cart).setOnLongClickListener(this)

        // Reset and delete are ConstraintLayouts, not Buttons, so the findViewById type must match
        // the layout.
        keyPadView.findViewById<ConstraintLayout>(R.id.v_reset_number).setOnClickListener(this)
        keyPadView.findViewById<ConstraintLayout>(R.id.v_numpad_del).setOnClickListener(this)
    }

    override fun onLongClick(v: View?): Boolean {
        if (v != null)
        {
            if (v.id == R.id.v_numpad_add_cart)
            {
                openDialogAddCart()
            }
        }

        // Returning true for every view consumes the long press, so no click follows it.
        return true
    }

    private fun openDialogAddCart()
    {
        // A total of zero or less refuses the dialog with a long vibration. The amount passed to
        // the dialog is read when the dialog is built, not when it is confirmed; the keyed entry is
        // cleared only on confirm, so cancelling keeps it.
        if (keypad.calSummaryTextToPrice() > 0.0)
        {
            val dialog = DialogAddCart(requireContext(), keypad.calSummaryTextToPrice(),
                object : DialogAddCart.OnDialogClick {
                    override fun onPositiveClick(productName: String, price: Double, qty: Double) {
                        keypad.resetNumber()
                        addCart(productName, price, qty)
                    }

                    override fun onNegativeClick() {
                    }
                })

            dialog.show()
        }
        else
            onKeyPressError()
    }

    private fun addCart(productName: String, price: Double, qty: Double)
    {
        var pName = productName
        // An empty name falls back to the generic product label.
        if (pName == "") pName = resources.getString(R.string.general_product)

        // Cost is the configured percentage of the price
        val newCost = price * (parentActivity.appSetting.percentCost * 0.01)
        val currBill = frontShop!!.currentBill!!
        currBill.addByValue(pName, newCost, price, qty)
        updateMainUi()
    }

    /**
     * The sum of the "+" terms only decides whether to add. The price itself comes from
     * keypad.getAndClear(), which also empties the entry. For example, "12+3.5" sums to 15.5, and
     * "12+" gives 12 because the empty term counts as 0.
     */
    private fun addCart(productName: String)
    {
        var summaryNum = 0.0
        val terms = keypad.summaryText.split("+")
        for (term in terms)
        {
            // Any term that fails to parse, such as an empty one or a lone ".", adds 0 instead of
            // throwing.
            summaryNum += try { term.toDouble() } catch (e: Exception) { 0.0 }
        }

        if (summaryNum > 0)
        {
            addCart(productName, keypad.getAndClear(), 1.0)
        }
        else
            onKeyPressError()
    }

    override fun onClick(v: View?) {
        if (v != null)
        {
            when (v.id)
            {
                R.id.v_numpad_1 -> keypad.addNumber(NumPad.NUMBER_1)
                R.id.v_numpad_2 -> keypad.addNumber(NumPad.NUMBER_2)
                R.id.v_numpad_3 -> keypad.addNumber(NumPad.NUMBER_3)
                R.id.v_numpad_4 -> keypad.addNumber(NumPad.NUMBER_4)
                R.id.v_numpad_5 -> keypad.addNumber(NumPad.NUMBER_5)
                R.id.v_numpad_6 -> keypad.addNumber(NumPad.NUMBER_6)
                R.id.v_numpad_7 -> keypad.addNumber(NumPad.NUMBER_7)
                R.id.v_numpad_8 -> keypad.addNumber(NumPad.NUMBER_8)
                R.id.v_numpad_9 -> keypad.addNumber(NumPad.NUMBER_9)
                R.id.v_numpad_0 -> keypad.addNumber(NumPad.NUMBER_0)
                R.id.v_numpad_point -> keypad.addNumber(NumPad.POINT)
                R.id.v_numpad_add -> keypad.addNumber(NumPad.ADD)
                R.id.v_numpad_del -> keypad.deleteNumber()
                // Clears the entry, then refreshes the activity's display.
                R.id.v_reset_number ->
                {
                    resetNumber()
                    updateMainUi()
                }
                // A short press always uses the generic product name at quantity one.
                R.id.v_numpad_add_cart -> { val productName = getString(R.string.general_product); addCart(productName) }
            }
        }
    }

    fun resetNumber() { keypad.resetNumber() }
    override fun updateMainUi() { parentActivity.presenter.updateUi() }
    /**
     * The summary TextView is looked up on every call, not cached.
     */
    override fun updateKeyPadUi() {
        val tvShowNumber = keyPadView.findViewById<TextView>(R.id.v_keypad_summary)
        tvShowNumber.text = keypad.getSummaryTextForShow()
    }

    /**
     * A key error gives a long vibration, while onKeyPressNormal gives a short one.
     */
    override fun onKeyPressError() { parentActivity.doVibrateLong() }

    override fun onKeyPressNormal() { parentActivity.doVibrate() }

}
