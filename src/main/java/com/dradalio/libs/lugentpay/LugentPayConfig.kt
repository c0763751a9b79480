/*
 * Loads the five LugentPay merchant fields from the single delimited string in
 * AppSetting.lugentPay and writes them back in the same order in saveConfig. The string is parsed
 * only once, at construction, so changes to the fields reach appSetting only when saveConfig is
 * called. In contrast, isActivated and validLugentPay read and write appSetting directly on every
 * access.
 */
package com.dradalio.libs.lugentpay

import android.util.Log

import com.dradalio.mojoposlite.AppSetting

class LugentPayConfig constructor(var appSetting: AppSetting) {

    private val TAG = "LugentPayConfig"

    var merchantName = ""
    var billerId = ""
    var billerCode = ""
    var storeId = ""
    var terminalId = ""

    init {
        // Stored setting is "merchantName||billerId||billerCode||storeId||terminalId"
        var count = 0
        // Each piece fills the field at its position. Pieces after the fifth are ignored, and a
        // shorter string leaves the later fields at their initial values, so "A||B" sets
        // merchantName to A and billerId to B only.
        appSetting.lugentPay.split("||").forEach {
            when (count){
                0->merchantName = it
                1->billerId = it
                2->billerCode = it
                3->storeId = it
                4->terminalId = it
            }
            count++
        }

    }

    fun getTAG(): String {
        return TAG
    }

    /**
     * Reads and writes appSetting.useLugentPay directly, so no saveConfig call is needed for this
     * flag.
     */
    var isActivated: Boolean
        get() {
            return appSetting.useLugentPay
        }
        set(lastVal) {
            appSetting.useLugentPay = lastVal
        }

    var validLugentPay: Boolean
        get() {
            return appSetting.validLugentPay
        }
        set(lastVal) {
            appSetting.validLugentPay = lastVal
        }

    fun saveConfig() {
        // Joins the fields in the same order that init splits them, so a new LugentPayConfig built
        // after this call restores the same five values.
        val lugentPay = String.format(
            "%s||%s||%s||%s||%s",
            merchantName,
            billerId,
            billerCode,
            storeId,
            terminalId
        )
        appSetting.lugentPay = lugentPay
        Log.d(TAG,appSetting.lugentPay)
    }
}
