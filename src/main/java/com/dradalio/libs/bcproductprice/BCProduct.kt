package com.dradalio.libs.bcproductprice

/**
 * One product of the price lookup's "docs" list; Gson fills the fields by name.
 */
class BCProduct {
    var name: String? = null
    var price: Double? = null
}
