/*
 * Shows a checkout dialog for PromptPay payment. It displays a QR code for the amount due and lets
 * the cashier enter a discount. Every edit to the discount recalculates the amount due (total
 * minus discount), redraws the QR code and updates the labels. The OK button, the print icon and a
 * tap on the QR code each hand amounts or the PromptPay payload to the caller through OnAction. OK
 * and print only do this after checkCanPay accepts the amount. The print-on-pay switch is exposed
 * as LiveData, and its row is shown only when a Bluetooth printer address is set.
 */
package com.dradalio.mojoposlite.ui.checkout

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.libs.NumberFormatter
import com.dradalio.libs.QRCodeGenerator
import com.dradalio.libs.ext.convertDpToPx
import com.dradalio.libs.ext.doVibrateTime
import com.dradalio.libs.ext.getSupportColor
import com.dradalio.libs.promptpay.PromptPayCodeGenerator
import com.dradalio.mojoposlite.AppSetting
import com.dradalio.mojoposlite.R

/**
 * The caller builds this once; show then reads the wallet id, shop name and print setting from
 * appSetting each time it is called.
 */
class DialogCheckoutPromptPay(var context: Context, var appSetting: AppSetting, var onAction: OnAction) {


    /**
     * moneyTotal is set by show, and moneyDiscount and moneyIncome are recalculated by
     * updateChange. moneyIncome is the amount encoded in the QR code and passed to every callback.
     */
    private var moneyTotal = 0.0
    private var moneyIncome = 0.0
    private var moneyDiscount = 0.0
    private var moneyChange = 0.0
    private var moneyProfit = 0.0

    private val alertDialog = AlertDialog.Builder(context).create()
    /**
     * Follows the print switch, but only while a printer address is configured (see
     * setPrintOnPay).
     */
    private val _printOnPay = MutableLiveData(false)
    val printOnPay: LiveData<Boolean> = _printOnPay

    private var dialogView =
        (alertDialog.layoutInflater).inflate(R.layout.dialog_checkout_prompt_pay, null)

    /**
     * actionPrint and actionSubmit receive moneyIncome both as moneyReceive and as moneyIncome.
     */
    interface OnAction {
        fun actionDismiss()
        fun actionCopyText()
        fun actionPrint(
            moneyReceive: Double,
            moneyDiscount: Double,
            moneyChange: Double,
            moneyIncome: Double,
            moneyProfit: Double
        )

        fun actionPrintQrCode(strBottom: String, qrCode: String)
        fun actionSubmit(
            submitResult: Boolean,
            moneyReceive: Double,
            moneyDiscount: Double,
            moneyChange: Double,
            moneyIncome: Double,
            moneyProfit: Double
        )
    }

    init {

        alertDialog.setView(dialogView)
        alertDialog.setCancelable(true)
        // Cancel hides the soft keyboard on API 24 and later, closes the dialog and tells the
        // caller through actionDismiss.
        alertDialog.setButton(
            AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.cancel)
        ) { di, _ ->

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            }

            di.dismiss()
            this.onAction.actionDismiss()
        }
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok)
        ) { _, _ ->
            // Handled in initButton so the dialog only closes when the form is valid
        }

        setPrintOnPay(appSetting.printOnPay)
    }

    /**
     * Order matters: alertDialog.show() must run before initButton, because AlertDialog creates
     * its buttons only once the dialog is shown, so getButton would return null earlier.
     */
    fun show(total: Double) {

        moneyTotal = total

        alertDialog.show()

        val vPromptId = dialogView.findViewById<TextView>(R.id.v_prompt_id)
        vPromptId.text = appSetting.promptPayWalletId

        val vShopName = dialogView.findViewById<TextView>(R.id.v_shop_name)
        vShopName.text = appSetting.shopName



        // Opens the keyboard straight away so the discount can be typed; the Cancel handler
        // reverses this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        initButton()
        initInput()
        setPrintOnPay(appSetting.printOnPay)
    }

    /**
     * Resets the discount to 0, attaches the live recalculation and wires the copy and print
     * icons, then computes the first amount.
     */
    private fun initInput() {

        val vDiscountMoney = dialogView.findViewById<TextInputEditText>(R.id.v_discount_money)

        vDiscountMoney.setText("0")


        vDiscountMoney.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // Recalculates on every keystroke, so the QR code always matches the discount
            // currently entered.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                updateChange()
            }
        })

        dialogView.findViewById<ImageButton>(R.id.btn_copy)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onAction.actionCopyText()
                }
            })


        dialogView.findViewById<ImageButton>(R.id.btn_print)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Print, like OK, is blocked while the amount due is zero or negative.
                    if (checkCanPay()) {
                        onAction.actionPrint(
                            moneyIncome,
                            moneyDiscount,
                            moneyChange,
                            moneyIncome,
                            moneyProfit
                        )
                    }
                }
            })


        // Runs once without any edit so the labels and QR code show the full total immediately.
        updateChange()

    }


    /**
     * Returns true only when the amount passed checkCanPay and actionSubmit was called; initButton
     * closes the dialog only in that case.
     */
    private fun submitForm(): Boolean {

        if (checkCanPay()) {
            onAction.actionSubmit(
                true,
                moneyIncome,
                moneyDiscount,
                moneyChange,
                moneyIncome,
                moneyProfit
            )
            return true
        }

        return false
    }

    /**
     * Reads the discount, derives the amount due, clamps an over-large discount, then refreshes
     * the labels and the QR code.
     */
    private fun updateChange() {

        moneyDiscount = if (dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).text!!.isEmpty()) {
            // An emptied field that cannot take focus is refilled with "0". Text that is not a
            // number counts as a discount of 0.
            if (!dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).isFocusable) {
                dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).setText("0")
            }
            0.0
        } else {
            dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).text.toString().toDoubleOrNull() ?: 0.0
        }

        moneyIncome = moneyTotal - moneyDiscount

        // Example: total 100 and discount 150 give -50. The field is rewritten to "100.0", and
        // that fires the text watcher, so updateChange runs again and sets moneyIncome to 0, which
        // checkCanPay then rejects.
        if (moneyIncome < 0) {
            moneyDiscount = moneyTotal
            dialogView.findViewById<TextInputEditText>(R.id.v_discount_money).setText(moneyTotal.toString())
        }

        val vIncomeMoneyText = dialogView.findViewById<TextView>(R.id.v_income_money)

        vIncomeMoneyText.text = NumberFormatter.doFormatByCurrencyModel(
            moneyIncome,
            appSetting.currencyModel
        )


        val vTotalMoneyText = dialogView.findViewById<TextView>(R.id.v_total_money)
        vTotalMoneyText.text = "รวม %s".format(
            NumberFormatter.doFormatByCurrencyModel(
                moneyTotal,
                appSetting.currencyModel
            )
        )


        renderQrCode()

    }

    /**
     * Builds the PromptPay payload from the wallet id, company data, wallet type code and
     * moneyIncome, then draws it as a 300 dp white and black bitmap.
     */
    private fun renderQrCode() {
        val ppg = PromptPayCodeGenerator(
            appSetting.promptPayWalletId,
            appSetting.promptPayCompanyData,
            appSetting.promptPayWalletTypeCode,
            moneyIncome
        )


        val generator =
            QRCodeGenerator(
                ppg.code,
                convertDpToPx(context, 300),
                getSupportColor(context, android.R.color.white),
                getSupportColor(context, android.R.color.black)
            )

        dialogView.findViewById<ImageView>(R.id.v_qr_code_image)
            .setImageBitmap(generator.bitmap)

    }

    /**
     * Fails for an amount of zero or less, sets an error message on the discount field and
     * vibrates for 800 ms. On success it clears that error. It looks up the field through
     * alertDialog, so it relies on the dialog having been shown.
     */
    private fun checkCanPay(): Boolean {

        if (moneyIncome <= 0) {

            val vDiscountMoney: TextInputEditText =
                alertDialog.findViewById(R.id.v_discount_money)!!

            vDiscountMoney.error = "ลดมากเกิดไป"
            doVibrateLong()

            return false
        }

        val vDiscountMoney: TextInputEditText = alertDialog.findViewById(R.id.v_discount_money)!!

        vDiscountMoney.error = null

        return true
    }

    private fun doVibrateLong() {
        doVibrateTime(context, 800)
    }

    /**
     * Replaces the default OK click handling so the dialog stays open while the form is invalid.
     */
    fun initButton() {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (submitForm()) {
                        alertDialog.dismiss()
                    }


                }
            })


        // A tap on the QR code sends the formatted amount and the same payload that renderQrCode
        // encodes to actionPrintQrCode, without any checkCanPay gate.
        dialogView.findViewById<ImageView>(R.id.v_qr_code_image)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val ppg = PromptPayCodeGenerator(
                        appSetting.promptPayWalletId,
                        appSetting.promptPayCompanyData,
                        appSetting.promptPayWalletTypeCode,
                        moneyIncome
                    )
                    val moneyText = NumberFormatter.doFormatByCurrencyModel(
                        moneyIncome,
                        appSetting.currencyModel
                    )
                    onAction.actionPrintQrCode(moneyText, ppg.code)
                }
            })

    }

    /**
     * With an empty printer address the print row is hidden and printOnPay keeps its previous
     * value. Otherwise the switch is set to isChecked and then pushes later changes into
     * printOnPay.
     */
    private fun setPrintOnPay(isChecked: Boolean) {
        if (appSetting.bluetoothPrinterAddress == "") {
            dialogView.findViewById<LinearLayout>(R.id.layout_print).visibility = View.GONE
        } else {
            dialogView.findViewById<LinearLayout>(R.id.layout_print).visibility = View.VISIBLE
            _printOnPay.value = isChecked
            dialogView.findViewById<Switch>(R.id.sw_print)
                .setChecked(isChecked)
            dialogView.findViewById<Switch>(R.id.sw_print)
                .setOnCheckedChangeListener { _, isChecked -> _printOnPay.value = isChecked }
        }
    }

}
