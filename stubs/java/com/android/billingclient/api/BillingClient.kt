// A plain stand-in written for this project, not the Play Billing library: there is no billing
// service, so it answers unpaid. Setup reports BILLING_UNAVAILABLE, no product is offered and no
// purchase is ever reported.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int)

class Purchase

class SkuDetails

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult?)
    fun onBillingServiceDisconnected()
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult?, list: MutableList<SkuDetails>?)
}

class SkuDetailsParams private constructor() {
    class Builder {
        fun setSkusList(skus: List<String>) = this
        fun setType(type: String) = this
        fun build() = SkuDetailsParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor() {
    class Builder {
        fun setSkuDetails(skuDetails: SkuDetails) = this
        fun build() = BillingFlowParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor() {
    object BillingResponseCode {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    /** The purchases listener is not kept: this stand-in never has a purchase to report. */
    class Builder {
        fun setListener(listener: (BillingResult, List<Purchase>?) -> Unit) = this
        fun enablePendingPurchases() = this
        fun build() = BillingClient()
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.BILLING_UNAVAILABLE))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.BILLING_UNAVAILABLE), mutableListOf())
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) =
        BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}
