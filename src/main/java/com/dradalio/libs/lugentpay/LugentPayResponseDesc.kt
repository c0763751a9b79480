/*
 * Maps the English response descriptions returned by LugentPay to localized messages from the
 * app's string resources. Each instance resolves all ten strings through context when it is
 * created. getResponseText looks a description up by exact text and falls back to the input when
 * there is no match.
 */
package com.dradalio.libs.lugentpay

import android.content.Context

import com.dradalio.mojoposlite.R

class LugentPayResponseDesc(var context: Context) {
    /**
     * Keys are compared with == in getResponseText, so a match needs the same case and spacing,
     * and "Success" would not find the first entry.
     */
    var responseDescList = arrayListOf(
        Pair("success", context.getString(R.string.lugent_success)),
        Pair("confirm not found", context.getString(R.string.lugent_pay_confirm_not_found)),
        Pair(
            "invalid billerID must be enter",
            context.getString(R.string.invalid_biller_id_must_be_enter)
        ),
        Pair(
            "invalid billerID length must be 15",
            context.getString(R.string.biller_id_length_must_be15)
        ),
        Pair(
            "invalid billerCode must be enter",
            context.getString(R.string.invalid_billercode_must_be_enter)
        ),
        Pair(
            "invalid billerCode length must be 3",
            context.getString(R.string.invalid_biller_code_length_must_be3)
        ),
        Pair(
            "invalid terminalID must be enter",
            context.getString(R.string.invalid_terminal_id_must_be_enter)
        ),
        Pair(
            "invalid storeID or terminalID",
            context.getString(R.string.invalid_store_id_or_terminal_id)
        ),
        Pair(
            "invalid storeID must be enter",
            context.getString(R.string.invalid_store_id_must_be_enter)
        ),
        Pair(
            "invalid ref1 length more than 20",
            context.getString(R.string.invalid_ref1_length_more_than20)
        )

    )

   // Returns the localized text for a response description, or the description itself if unknown
   fun getResponseText(responseDesc: String):String{
        // Searches the list of a new instance built from the same context, so every call resolves
        // all ten resource strings again. firstOrNull returns null when no key equals
        // responseDesc.
        val response = LugentPayResponseDesc(context).responseDescList.firstOrNull { it.first == responseDesc }
       // For example, "success" yields the text of R.string.lugent_success, while "timeout" is
       // returned unchanged.
       return response?.second?:responseDesc

    }
}
