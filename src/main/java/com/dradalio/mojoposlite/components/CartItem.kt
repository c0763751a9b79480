/*
 * One cart line holding the name, unit cost and price, quantity, the derived line amount, line
 * cost and profit, a description and an optional product. The derived figures are recomputed only
 * by updateQty and updateItem, so setting qty directly leaves them stale. Fields are written to a
 * Parcel in a fixed order that the Parcel constructor reads back in the same order.
 */
package com.dradalio.mojoposlite.components

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.mojoposlite.database.Product

class CartItem(
    var name: String,
    var cost: Double,
    var price: Double,
    var qty: Double,
    var amountCost : Double,
    var amount : Double,
    var profit : Double,
    var description : String,
    var product: Product?
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<CartItem> {
        override fun createFromParcel(parcel: Parcel): CartItem {
            return CartItem(parcel)
        }

        override fun newArray(size: Int): Array<CartItem?> {
            return arrayOfNulls(size)
        }
    }

    val qtyText: String get() {
        // Whole quantities drop the decimal part, e.g. 3.0 shows as "3" while 2.5 stays "2.5".
        return if(qty.toInt().toDouble() == qty){
            qty.toInt().toString()
        }else{
            qty.toString()
        }
    }

    /**
     * Reads must follow the write order in writeToParcel exactly; a null string reads back as
     * empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString() ?: "",
        parcel.readParcelable(Product::class.java.classLoader)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeDouble(cost)
        parcel.writeDouble(price)
        parcel.writeDouble(qty)
        parcel.writeDouble(amountCost)
        parcel.writeDouble(amount)
        parcel.writeDouble(profit)
        parcel.writeString(description)
        parcel.writeParcelable(product, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun updateQty(newQty: Double) {
        this.qty = newQty
        this.amount = price * this.qty
        this.amountCost = cost * this.qty
        // Profit is line amount minus line cost, e.g. qty 2, price 5 and cost 3 give 10 - 6 = 4.
        this.profit = this.amount - this.amountCost
    }


    /**
     * Same recomputation as updateQty, and it also replaces the description.
     */
    fun updateItem(newQty: Double, newDesc: String) {
        this.qty = newQty
        this.amount = price * this.qty
        this.amountCost = cost * this.qty
        this.profit = this.amount - this.amountCost
        this.description = newDesc
    }
}
