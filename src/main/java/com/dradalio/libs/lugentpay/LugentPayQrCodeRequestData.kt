package com.dradalio.libs.lugentpay

import com.google.gson.annotations.SerializedName

/**
 * Body of a LugentPay QR code request (JSON names in LugentPayRequest).
 */
class LugentPayQrCodeRequestData(
    val billerCode: String,
    @SerializedName("billerID") val billerId: String,
    val ref1: String,
    val ref2: String,
    val amount: String,
    @SerializedName("storeID") val storeId: String,
    @SerializedName("terminalID") val terminalId: String,
    val merchantName: String,
    val accessCode: String
)
