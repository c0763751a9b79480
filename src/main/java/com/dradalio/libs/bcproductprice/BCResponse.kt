/*
 * Gson model for the response body, holding matched products from docs plus numFound.
 */
package com.dradalio.libs.bcproductprice

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class BCResponse {
    @SerializedName("docs")
    var product: ArrayList<BCProduct>? = null

    var numFound: Int? = 0
}
