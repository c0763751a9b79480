/*
 * Gson model wrapping the request parameters read from the params key.
 */
package com.dradalio.libs.bcproductprice

import com.google.gson.annotations.SerializedName

class BCResponseHeader {
    @SerializedName("params")
    var params: BCHeaderParams? = null
}
