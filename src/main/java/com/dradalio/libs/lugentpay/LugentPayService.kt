/*
 * Requests payment QR codes and payment status checks from a Lugent Pay HTTP service through
 * Retrofit, and hands the results to caller lambdas. Each public method builds a request body from
 * LugentPayConfig, creates a fresh Retrofit client and enqueues the call asynchronously. Responses
 * pass through doQrCodeRequest or doInquiryRequest, which split them into a parsed body, an error
 * body, a missing body or a transport failure. The callback objects then fold each of those cases
 * into one result object, so the caller's lambda gets one result per enqueued request.
 * validateConfig reuses the QR path with a small test amount and stores the outcome in the
 * config's validLugentPay flag.
 */
package com.dradalio.libs.lugentpay

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import com.dradalio.libs.DateTimeUtils
import com.dradalio.mojoposlite.AppSetting
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date

/**
 * Reads AppSetting and LugentPayConfig once, when the service is constructed, and uses them for
 * every request made through this instance.
 */
class LugentPayService(var context:Context) {

    val TAG = "LugentPayService"
    private var appSetting = AppSetting(context)
    private var lugentPayConfig = LugentPayConfig(appSetting)
    /**
     * The lugentpay.url system property overrides the built-in default host; Retrofit requires the
     * base URL to end with a slash.
     */
    private val serviceUrl = System.getProperty("lugentpay.url") ?: "https://develop.lugentpay.com:44093/"
    private var merchantAccessCode = "12345"

    /**
     * Second reference sent with every QR request. It is built once from storeId, so a later
     * storeId change only takes effect in a new service instance.
     */
    private var ref2 = "MOJOPOS"+lugentPayConfig.storeId

    /**
     * Four-way outcome of a QR request as split by doQrCodeRequest; one of these methods runs per
     * enqueued call.
     */
    interface OnQrCodeRequestCallback {
        fun onResponse(apiQrCodeResult: LugentPayQrCodeResult)
        fun onBodyError(responseBodyError: ResponseBody)
        fun onBodyErrorIsNull()
        fun onFailure(t: Throwable)
    }

    /**
     * Same split as OnQrCodeRequestCallback, used by doInquiryRequest for status checks.
     */
    interface OnInquiryRequestCallback {
        fun onResponse(apiInquiryResult: LugentPayInquiryResult)
        fun onBodyError(responseBodyError: ResponseBody)
        fun onBodyErrorIsNull()
        fun onFailure(t: Throwable)
    }

    /**
     * Builds a new OkHttpClient and Retrofit instance on each call, so requests share no
     * connection pool or client state. The Gson converter maps JSON bodies to the request and
     * result classes.
     */
    private fun getLugentCaller() : LugentPayRequest? {

        // Listing COMPATIBLE_TLS alone allows a wider set of TLS versions and cipher suites than
        // OkHttp's default, and leaves out cleartext connections.
        val cs = listOf<ConnectionSpec>(ConnectionSpec.COMPATIBLE_TLS)

        var client = OkHttpClient.Builder()
                .connectionSpecs(cs)
                .build()

        var retrofit = Retrofit.Builder()
                .client(client)
                .baseUrl(serviceUrl)
                // on the main thread, as Retrofit does on Android, also where the host JVM is not Dalvik
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        return retrofit.create(LugentPayRequest::class.java)
    }

    //auto callback
    //after validate lugent pay config status will change
    fun validateConfig(function: (Boolean, String) -> Unit) {
        // Check reference is CHK plus a 12-digit timestamp to the second, 15 characters in all;
        // two checks in the same second get the same reference.
        var ref1 = "CHK"+ DateTimeUtils.getSimpleDateFormat("yyMMddHHmmss").format(Date())
        var testAmount = "1.00"

        val data = getLugentPayQrCodeRequestData(ref1, testAmount)
        var apiCaller = getLugentCaller()
        if (apiCaller != null) {
            var call = apiCaller.getThaiQrPayment(data)
            if (call != null) {
                doQrCodeRequest(call, object : OnQrCodeRequestCallback {
                    override fun onFailure(t: Throwable) {
                        // A transport failure becomes a result that carries the exception message,
                        // so the same success test and message lookup below apply to it.
                        onResponse(LugentPayQrCodeResult().apply { responseDesc = t.message ?: t.toString() })
                    }

                    override fun onBodyErrorIsNull() {
                        onResponse(LugentPayQrCodeResult())
                    }

                    override fun onBodyError(responseBodyError: ResponseBody) {
                        // string() reads and consumes the error body, which can be read only once.
                        onResponse(LugentPayQrCodeResult().apply { responseDesc = responseBodyError.string() })
                    }

                    override fun onResponse(apiQrCodeResult: LugentPayQrCodeResult) {

                        // Only a responseCode of "00" counts as success. Results built on the
                        // error paths above keep whatever default responseCode
                        // LugentPayQrCodeResult has.
                        val success = (apiQrCodeResult.responseCode == "00")
                        // responseDesc goes through LugentPayResponseDesc to produce the text
                        // handed to the caller, for both passed and failed checks.
                        val msgText = LugentPayResponseDesc(context).getResponseText(apiQrCodeResult.responseDesc)
                        // The flag is written before the caller's lambda runs, so it is already
                        // updated when the lambda reads it.
                        lugentPayConfig.validLugentPay = (apiQrCodeResult.responseCode == "00")
                        function.invoke(success,msgText)
                    }
                })
            }
        }

    }

    //auto callback
    //function(LugentPayQrCodeResult)
    fun getThaiQrPaymentData(ref1: String, amount: String, function: (LugentPayQrCodeResult) -> Unit) {

        // The five payment methods differ only in the endpoint they call. Each builds the same
        // request body from ref1, the amount string and the stored config, then passes the call to
        // getGeneralPaymentData.
        val data = getLugentPayQrCodeRequestData(ref1, amount)
        var apiCaller = getLugentCaller()
        if (apiCaller != null) {
            var call = apiCaller.getThaiQrPayment(data)
            if (call != null) getGeneralPaymentData(call, function)
        }
    }

    fun getLinePayData(ref1: String, amount: String, function: (LugentPayQrCodeResult) -> Unit) {
        val data = getLugentPayQrCodeRequestData(ref1, amount)
        var apiCaller = getLugentCaller()
        if (apiCaller != null) {
            var call = apiCaller.getLinePay(data)
            if (call != null) getGeneralPaymentData(call, function)
        }
    }

    fun getWeChatPayData(ref1: String, amount: String, function: (LugentPayQrCodeResult) -> Unit) {
        val data = getLugentPayQrCodeRequestData(ref1, amount)
        var apiCaller = getLugentCaller()
        if (apiCaller != null) {
            var call = apiCaller.getWeChatPay(data)
            if (call != null) getGeneralPaymentData(call, function)
        }
    }

    fun getCreditCardPayData(ref1: String, amount: String, function: (LugentPayQrCodeResult) -> Unit) {
        val data = getLugentPayQrCodeRequestData(ref1, amount)
        var apiCaller = getLugentCaller()
        if (apiCaller != null) {
            var call = apiCaller.getCreditCardQrCode(data)
            if (call != null) getGeneralPaymentData(call, function)
        }
    }

    fun getAliPayData(ref1: String, amount: String, function: (LugentPayQrCodeResult) -> Unit) {
        val data = getLugentPayQrCodeRequestData(ref1, amount)
        var apiCaller = getLugentCaller()
        if (apiCaller != null) {
            var call = apiCaller.getAliPay(data)
            if (call != null) getGeneralPaymentData(call, function)
        }
    }

    /**
     * Shared handler for all QR-style payment requests: every outcome reaches the caller's lambda
     * as a LugentPayQrCodeResult, and errors are reported only through responseDesc.
     */
    private fun getGeneralPaymentData(caller: Call<LugentPayQrCodeResult>, function: (LugentPayQrCodeResult) -> Unit) {
        doQrCodeRequest(caller, object : OnQrCodeRequestCallback {
            override fun onFailure(t: Throwable) {
                onResponse(LugentPayQrCodeResult().apply { responseDesc = t.message ?: t.toString() })
            }

            override fun onBodyErrorIsNull() {
                onResponse(LugentPayQrCodeResult())
            }

            override fun onBodyError(responseBodyError: ResponseBody) {
                onResponse(LugentPayQrCodeResult().apply { responseDesc = responseBodyError.string() })
            }

            override fun onResponse(apiQrCodeResult: LugentPayQrCodeResult) {
                Log.d(TAG, "getGeneralPaymentData"+apiQrCodeResult.qrCode)
                function.invoke(apiQrCodeResult)
            }
        })
    }

    /**
     * body() is null for non-2xx responses or an empty body. In that case errorBody() is checked
     * before falling back to onBodyErrorIsNull.
     */
    private fun doQrCodeRequest(caller: Call<LugentPayQrCodeResult>, onRequestCallback: OnQrCodeRequestCallback) {

        caller.enqueue(object : Callback<LugentPayQrCodeResult> {
            override fun onResponse(call: Call<LugentPayQrCodeResult>, response: Response<LugentPayQrCodeResult>) {

                val qrCodeSuccessData = response.body()

                // Logs the parsed body at error level even on success; a null body logs as the
                // text null.
                Log.e(TAG, qrCodeSuccessData.toString())

                if (qrCodeSuccessData == null) {
                    val responseBodyError = response.errorBody()
                    if (responseBodyError != null) onRequestCallback.onBodyError(responseBodyError)
                    else onRequestCallback.onBodyErrorIsNull()
                } else {
                    onRequestCallback.onResponse(qrCodeSuccessData)
                }
            }

            // Retrofit calls this for network errors, or when the response cannot be converted,
            // with no HTTP response available.
            override fun onFailure(call: Call<LugentPayQrCodeResult>, t: Throwable) {
                Log.e(TAG, Log.getStackTraceString(t))
                onRequestCallback.onFailure(t)
            }
        })
    }

    //billerCode: String, billerID: String,
    //ref1:String, ref2:String,
    //amount:String,
    //storeID: String, terminalID: String, merchantName: String,
    //accessCode
    private fun getLugentPayQrCodeRequestData(ref1: String, amount: String) : LugentPayQrCodeRequestData {
        // The arguments are positional, so their order must match the LugentPayQrCodeRequestData
        // constructor listed in the comment above.
        return LugentPayQrCodeRequestData(lugentPayConfig.billerCode,lugentPayConfig.billerId,
                ref1,ref2,
                amount,
                lugentPayConfig.storeId, lugentPayConfig.terminalId,
                lugentPayConfig.merchantName,
                merchantAccessCode)
    }

    //transactionId, accessCode
    fun getPaymentInquiryData(transactionId: String, function: (LugentPayInquiryResult) -> Unit) {
        // A status check sends only the transaction id and the access code; no config fields and
        // no ref2 are sent.
        val data = LugentPayInquiryRequestData(transactionId,merchantAccessCode)
        var apiCaller = getLugentCaller()
        if (apiCaller != null) {
            var call = apiCaller.checkPayment(data)
            if (call != null) {
                doInquiryRequest(call, object :OnInquiryRequestCallback {
                    override fun onFailure(t: Throwable) {
                        // As on the QR path, every outcome is folded into one
                        // LugentPayInquiryResult, so the caller's lambda runs in each case.
                        onResponse(LugentPayInquiryResult().apply { responseDesc = t.message ?: t.toString() })
                    }

                    override fun onBodyErrorIsNull() {
                        onResponse(LugentPayInquiryResult())
                    }

                    override fun onBodyError(responseBodyError: ResponseBody) {
                        onResponse(LugentPayInquiryResult().apply { responseDesc = responseBodyError.string() })
                    }

                    override fun onResponse(apiInquiryResult: LugentPayInquiryResult) {
                        Log.d(TAG, "transactionId"+apiInquiryResult.transactionId)
                        function.invoke(apiInquiryResult)
                    }
                })
            }
        }
    }

    /**
     * Same split as doQrCodeRequest, typed for inquiry results.
     */
    private fun doInquiryRequest(caller: Call<LugentPayInquiryResult>, onRequestCallback: OnInquiryRequestCallback) {

        caller.enqueue(object : Callback<LugentPayInquiryResult> {
            override fun onResponse(call: Call<LugentPayInquiryResult>, response: Response<LugentPayInquiryResult>) {

                val qrCodeSuccessData = response.body()

                Log.e(TAG, qrCodeSuccessData.toString())

                if (qrCodeSuccessData == null) {
                    val responseBodyError = response.errorBody()
                    if (responseBodyError != null) onRequestCallback.onBodyError(responseBodyError)
                    else onRequestCallback.onBodyErrorIsNull()
                } else {
                    onRequestCallback.onResponse(qrCodeSuccessData)
                }
            }

            override fun onFailure(call: Call<LugentPayInquiryResult>, t: Throwable) {
                Log.e(TAG, Log.getStackTraceString(t))
                onRequestCallback.onFailure(t)
            }
        })
    }

    private fun getLugentPayInquiryRequestData(transactionId: String, accessCode: String) : LugentPayInquiryRequestData {
        return LugentPayInquiryRequestData(transactionId, accessCode)
    }
}
