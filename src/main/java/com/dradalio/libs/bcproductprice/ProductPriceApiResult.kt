/*
 * Gson root of a price lookup whose getters read only the first matched product and the header
 * barcode, falling back to 0.0 or an empty string when any level is null or the list is empty.
 */
package com.dradalio.libs.bcproductprice

import com.google.gson.annotations.SerializedName

class ProductPriceApiResult {
    @SerializedName("response")
    var response: BCResponse? = null
    var responseHeader: BCResponseHeader? = null

    val price: Double
        get() = response?.product?.getOrNull(0)?.price ?: 0.00

    val name: String
        get() = response?.product?.getOrNull(0)?.name ?: ""

    val barcode: String
        get() = responseHeader?.params?.barcode ?: ""
}
