package com.dradalio.mojoposlite.ui.paymentconfig

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.dradalio.libs.promptpay.PromptPayChecker
import com.dradalio.mojoposlite.R

/**
 * Asks for a PromptPay id. An id PromptPayChecker accepts is handed to onAction with its wallet
 * type; any other id keeps the dialog open with an error and is not handed back.
 */
class DialogPromptPayIdInput(var context: Context, private var onAction: OnAction) {
    private val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
    private var dialogView: View = alertDialog.layoutInflater.inflate(R.layout.dialog_prompt_pay_id_input, null)

    init {
        alertDialog.setView(dialogView)

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.cancel)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        // The real click handler is attached in show() so the dialog can stay open on a wrong id
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ ->
        }
    }

    fun show() {
        alertDialog.show()
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val input = dialogView.findViewById<TextInputEditText>(R.id.v_prompt_pay_id)
            val checker = PromptPayChecker(input.text.toString().trim())
            if (checker.checkResult) {
                alertDialog.dismiss()
                onAction.actionSubmit(true, checker.promptPayID, checker.walletType)
            } else {
                input.error = context.getString(R.string.settings_prompt_pay_id_invalid)
            }
        }
    }

    interface OnAction {
        fun actionSubmit(submitResult: Boolean, promptPayId: String, promptPayWalletTypeCode: String)
    }
}
