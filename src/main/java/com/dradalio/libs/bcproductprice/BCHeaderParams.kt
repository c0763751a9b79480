/*
 * Gson model whose barcode field maps to the JSON key q.
 */
package com.dradalio.libs.bcproductprice

import com.google.gson.annotations.SerializedName

class BCHeaderParams {
    @SerializedName("q")
    var barcode: String? = null
}
