package com.dradalio.libs.lugentpay

import com.google.gson.annotations.SerializedName

/**
 * Body of a LugentPay payment inquiry (JSON names in LugentPayRequest).
 */
class LugentPayInquiryRequestData(
    @SerializedName("transactionID") val transactionId: String,
    val accessCode: String
)
