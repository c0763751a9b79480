/*
 * Retrofit interface that issues a GET to /sb.php, sending barcode, store id and currency code as
 * query parameters.
 */
package com.dradalio.libs.bcproductprice

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ProductPriceService {

    @GET("/sb.php")
    fun getProductData(
        @Query("q") barcode: String,
        @Query("storeid") storeId: String,
        @Query("currencycode") currencyCode: String
    ): Call<ProductPriceApiResult>

}
