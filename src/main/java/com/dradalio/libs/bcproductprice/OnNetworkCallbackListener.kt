/*
 * Callback contract for a product price request, with one success path and three separate failure
 * cases.
 */
package com.dradalio.libs.bcproductprice

import okhttp3.ResponseBody

import retrofit2.Retrofit

interface OnNetworkCallbackListener {

    fun onResponse(apiResult: ProductPriceApiResult, retrofit: Retrofit)
    fun onFailure(t: Throwable, barcode: String)
    fun onBodyError(responseBodyError: ResponseBody)
    fun onBodyErrorIsNull()

}
