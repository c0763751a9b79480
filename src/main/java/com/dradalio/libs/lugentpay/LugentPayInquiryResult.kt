package com.dradalio.libs.lugentpay

import com.google.gson.annotations.SerializedName

/**
 * Answer to a LugentPay payment inquiry; responseCode "00" means the payment was made.
 */
class LugentPayInquiryResult {
    @SerializedName("transactionID")
    var transactionId: String = ""
    var responseCode: String = ""
    var responseDesc: String = ""
}
