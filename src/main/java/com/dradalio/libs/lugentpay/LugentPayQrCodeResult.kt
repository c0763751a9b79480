package com.dradalio.libs.lugentpay

import com.google.gson.annotations.SerializedName

/**
 * Answer to a LugentPay QR code request; responseCode "00" means the QR code was issued.
 */
class LugentPayQrCodeResult {
    var qrCode: String = ""
    @SerializedName("transactionID")
    var transactionId: String = ""
    var responseCode: String = ""
    var responseDesc: String = ""
}
