/*
 * Runs a cash payment dialog. A call to show stores the sale total, opens the dialog, and only
 * then wires the OK button and the input fields, because those buttons and listeners exist only
 * after the dialog is shown. Each edit to the received or discount field calls updateChange, which
 * parses both fields again and stores the amount due and the change in the shared money fields.
 * OK, the Enter key and the print button all go through checkCanPay; a passing OK or Enter reports
 * the figures through OnAction.actionSubmit and closes the dialog. The print-on-pay choice is
 * exposed as LiveData, and its switch appears only when a printer address is stored.
 */
package com.dradalio.mojoposlite.ui.checkout

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dradalio.libs.NumberFormatter.Companion.doFormatByCurrencyModel
import com.dradalio.libs.ext.doVibrateTime
import com.dradalio.mojoposlite.AppSetting
import com.dradalio.mojoposlite.R

class DialogCheckoutCash(
    var context: Context,
    var appSetting: AppSetting,
    var onAction: OnAction,
) {

    /**
     * Callbacks the dialog reports through; the money arguments are the values that updateChange
     * computed last.
     */
    interface OnAction {
        fun actionCopyText()
        fun actionSubmit(
            submitResult: Boolean,
            moneyReceive: Double,
            moneyDiscount: Double,
            moneyChange: Double,
            moneyIncome: Double,
            moneyProfit: Double
        )

        fun actionPrint(
            moneyReceive: Double,
            moneyDiscount: Double,
            moneyChange: Double,
            moneyIncome: Double,
            moneyProfit: Double
        )
    }

    /**
     * The sale amount, set by show; the other money fields are derived from it and from the two
     * input fields.
     */
    private var moneyTotal = 0.0
    private var moneyChange = 0.0
    private var moneyIncome = 0.0
    private var moneyDiscount = 0.0
    private var moneyReceive = 0.0
    private var moneyProfit = 0.0

    /**
     * Created during construction so that dialogView below can use its layout inflater; dialogView
     * must stay declared after this property.
     */
    private val alertDialog = AlertDialog.Builder(context).create()

    /**
     * Starts false, is then set from appSetting.printOnPay, and afterwards follows the switch
     * while the print row is visible.
     */
    private val _printOnPay = MutableLiveData(false)
    val printOnPay : LiveData<Boolean> get() = _printOnPay

    private var dialogView: View = alertDialog.layoutInflater.inflate(R.layout.dialog_checkout_cash, null)

    init {
        alertDialog.setView(dialogView)
        alertDialog.setCancelable(true)
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        // The OK listener is left empty here because a listener given to setButton closes the
        // dialog on every click; initButton replaces it after show so that a failed check keeps
        // the dialog open.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ -> }

        // Applied once at construction, and applied again by show so that each opening reflects
        // the current setting.
        setPrintOnPay(appSetting.printOnPay)
    }

    fun show(total: Double) {
        moneyTotal = total

        // Keeps the soft keyboard shown, but only on API 24 and newer, so the amount can be typed
        // right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        alertDialog.show()
        dialogView.findViewById<EditText>(R.id.v_receive_money).requestFocus()

        // This must run after alertDialog.show(), because getButton returns the positive button
        // only once the dialog has been shown.
        initButton()
        initInput()
        setPrintOnPay(appSetting.printOnPay)
    }

    fun initButton() {
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener {
                if (submitForm()) {
                    alertDialog.dismiss()
                }
            }
    }

    /**
     * Returns true only after actionSubmit has been called with submitResult true; callers dismiss
     * the dialog when it returns true.
     */
    private fun submitForm(): Boolean {
        if (!checkCanPay()) return false
        onAction.actionSubmit(true, moneyReceive, moneyDiscount, moneyChange, moneyIncome, moneyProfit)
        return true
    }

    private fun checkCanPay(): Boolean {
        var result = true

        // Example: total 100, discount 10 and received 80 give change -10, which fails. A received
        // amount of 0 fails even when the amount due is 0 or less.
        if (moneyChange < 0 || moneyReceive == 0.0) {
            dialogView.findViewById<EditText>(R.id.v_receive_money)
                .error = context.getString(R.string.too_little_payment)
            doVibrateLong()
            result = false
        } else {
            dialogView.findViewById<EditText>(R.id.v_receive_money).error = null
        }

        return result
    }

    private fun doVibrateLong() {
        doVibrateTime(context,800)
    }

    /**
     * Received money minus the discounted total, e.g. received 100, total 85 and discount 5 give
     * 100 - 80 = 20.
     */
    private fun calChange(moneyTotal: Double, moneyDiscount: Double, moneyReceive: Double) : Double {
        return moneyReceive - (moneyTotal - moneyDiscount)
    }

    private fun initInput() {
        dialogView.findViewById<TextView>(R.id.v_total_currency).text = appSetting.currencyText
        dialogView.findViewById<TextView>(R.id.v_change_currency).text = appSetting.currencyText
        dialogView.findViewById<TextView>(R.id.v_income_currency).text = appSetting.currencyText
        dialogView.findViewById<TextView>(R.id.v_discount_currency).text = appSetting.currencyText
        dialogView.findViewById<TextView>(R.id.v_receive_currency).text = appSetting.currencyText

        dialogView.findViewById<TextView>(R.id.v_total).text =
                doFormatByCurrencyModel(moneyTotal,appSetting.currencyModel, false)
        // Each call to show resets both fields to 0. On the first call the watchers are not
        // attached yet, so these setText calls trigger no recalculation.
        dialogView.findViewById<TextView>(R.id.v_change).text = "0"

        dialogView.findViewById<EditText>(R.id.v_discount_money).setText("0")
        dialogView.findViewById<EditText>(R.id.v_receive_money).setText("0")

        dialogView.findViewById<EditText>(R.id.v_receive_money).isFocusable = true

        dialogView.findViewById<EditText>(R.id.v_receive_money).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateChange()
            }
            override fun afterTextChanged(s: Editable?) { }
        })

        dialogView.findViewById<EditText>(R.id.v_discount_money).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateChange()
            }
            override fun afterTextChanged(s: Editable?) { }
        })

        // Enter submits when the key is released, and a failed check keeps the keyboard shown.
        // Returning false leaves the key event to the default handling.
        dialogView.findViewById<EditText>(R.id.v_receive_money).setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    if (!submitForm()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) alertDialog.window!!.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    } else {
                        // As with OK, a submitted payment closes the dialog, so Enter cannot submit it twice.
                        alertDialog.dismiss()
                    }
                }
            }
            false
        }

        dialogView.findViewById<ImageButton>(R.id.btn_auto_pay).setOnClickListener {
            updateChange()
            val receive = doFormatByCurrencyModel(moneyIncome, appSetting.currencyModel, false)
                .replace(",","")
            dialogView.findViewById<EditText>(R.id.v_receive_money).setText(receive)
        }

        dialogView.findViewById<ImageButton>(R.id.btn_copy).setOnClickListener {
            onAction.actionCopyText()
        }

        // Uses the same check as submitting, but the dialog stays open and actionSubmit is not
        // called.
        dialogView.findViewById<ImageButton>(R.id.btn_print).setOnClickListener {
            if (checkCanPay()) {
                onAction.actionPrint(moneyReceive, moneyDiscount,
                    moneyChange, moneyIncome, moneyProfit)
            }
        }

        // The watchers were attached after the fields were set to 0, so compute once here to fill
        // the income and change labels.
        updateChange()
    }

    private fun updateChange() {
        // An empty field counts as 0. Any other text is parsed as a plain decimal number, and a
        // number still being typed that does not parse yet, such as ".", counts as 0 too.
        moneyDiscount = if (dialogView.findViewById<EditText>(R.id.v_discount_money).text.isEmpty()) {
            // A field that cannot take focus is reset to show 0 instead of staying blank.
            if (!dialogView.findViewById<EditText>(R.id.v_discount_money).isFocusable) {
                dialogView.findViewById<EditText>(R.id.v_discount_money).setText("0")
            }
            0.0
        } else {
            dialogView.findViewById<EditText>(R.id.v_discount_money).text.toString().toDoubleOrNull() ?: 0.0
        }

        moneyReceive = if (dialogView.findViewById<EditText>(R.id.v_receive_money).text.isEmpty()) {
            if (!dialogView.findViewById<EditText>(R.id.v_receive_money).isFocusable) {
                dialogView.findViewById<EditText>(R.id.v_receive_money).setText("0")
            }
            0.0
        } else {
            dialogView.findViewById<EditText>(R.id.v_receive_money).text.toString().toDoubleOrNull() ?: 0.0
        }

        // The amount due ignores the money received: total 100 with discount 15 gives income 85,
        // and received 90 then gives change 5.
        moneyChange = calChange(moneyTotal, moneyDiscount, moneyReceive)
        moneyIncome = moneyTotal - moneyDiscount

        dialogView.findViewById<TextView>(R.id.v_income_money).text =
            doFormatByCurrencyModel(moneyIncome,appSetting.currencyModel, false)

        dialogView.findViewById<TextView>(R.id.v_change).text =
            doFormatByCurrencyModel(moneyChange,appSetting.currencyModel, false)
    }

    /**
     * Hides the print row when the stored printer address is empty, leaving printOnPay at its
     * earlier value. Otherwise it sets the switch and the LiveData to isChecked and forwards later
     * toggles to the LiveData.
     */
    private fun setPrintOnPay(isChecked: Boolean) {
        if (appSetting.bluetoothPrinterAddress=="") {
            dialogView.findViewById<LinearLayout>(R.id.layout_print).visibility = View.GONE
        } else {
            dialogView.findViewById<LinearLayout>(R.id.layout_print).visibility = View.VISIBLE
            _printOnPay.value = isChecked

            dialogView.findViewById<Switch>(R.id.sw_print).isChecked = isChecked
            dialogView.findViewById<Switch>(R.id.sw_print).setOnCheckedChangeListener { _, checked ->
                _printOnPay.value = checked
            }
        }
    }

}
