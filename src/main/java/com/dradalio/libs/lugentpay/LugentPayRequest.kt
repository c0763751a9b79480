package com.dradalio.libs.lugentpay

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * LugentPay REST calls (Retrofit, JSON through Gson). Every call is a POST of a JSON body.
 *
 * QR code requests (api/qrcode/thaiqr, api/qrcode/linepay, api/qrcode/wechatpay,
 * api/qrcode/creditcard, api/qrcode/alipay) send LugentPayQrCodeRequestData:
 *   {"billerCode", "billerID", "ref1", "ref2", "amount", "storeID", "terminalID", "merchantName", "accessCode"}
 * and answer LugentPayQrCodeResult:
 *   {"qrCode", "transactionID", "responseCode", "responseDesc"}
 * The inquiry (api/inquiry) sends LugentPayInquiryRequestData {"transactionID", "accessCode"} and
 * answers LugentPayInquiryResult {"transactionID", "responseCode", "responseDesc"}.
 * All values are strings; responseCode "00" means success, responseDesc is a text LugentPayResponseDesc knows.
 */
interface LugentPayRequest {

    @POST("api/qrcode/thaiqr")
    fun getThaiQrPayment(@Body data: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>

    @POST("api/qrcode/linepay")
    fun getLinePay(@Body data: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>

    @POST("api/qrcode/wechatpay")
    fun getWeChatPay(@Body data: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>

    @POST("api/qrcode/creditcard")
    fun getCreditCardQrCode(@Body data: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>

    @POST("api/qrcode/alipay")
    fun getAliPay(@Body data: LugentPayQrCodeRequestData): Call<LugentPayQrCodeResult>

    @POST("api/inquiry")
    fun checkPayment(@Body data: LugentPayInquiryRequestData): Call<LugentPayInquiryResult>
}
