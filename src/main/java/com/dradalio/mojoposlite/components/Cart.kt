/*
 * Holds the line items of one sale and derives its totals on every read rather than storing them.
 * An item added for a product already in the cart is merged into that line, and items rebuilt from
 * saved bill details go through the same add path. The cart is Parcelable, written and read back
 * as a typed list of CartItem.
 */
package com.dradalio.mojoposlite.components

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.mojoposlite.database.BillDetail

data class Cart(var cartItems : ArrayList<CartItem> = ArrayList()) : Parcelable{

    companion object CREATOR : Parcelable.Creator<Cart> {
        override fun createFromParcel(parcel: Parcel): Cart {
            return Cart(parcel)
        }

        override fun newArray(size: Int): Array<Cart?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Sums qty across items, so fractional quantities count as they are; an empty cart gives 0.0.
     */
    val quantity : Double
        get() {
            var quantity = 0.0
            for (item in cartItems) {
                quantity += item.qty
            }
            return quantity
        }

    val total : Double
        get() {
            var total = 0.0
            // Recomputed from price times qty rather than from each item's stored amount, e.g.
            // price 2.5 with qty 4 adds 10.0.
            cartItems.forEach { item -> total += item.price * item.qty }
            return total
        }

    val profitTotal : Double
        get() {
            var total = 0.0
            // Unlike total, this relies on each item's stored profit being kept in step with its
            // qty.
            cartItems.forEach { item -> total += item.profit}
            return total
        }

    fun clearItems() {
        cartItems.clear()
    }


    fun addItem(cartItem : CartItem) {
        // Merge with an existing line for the same product
        val duplicate = cartItems.firstOrNull {
            // Only items with a non-null product match, by product id, so items without a product,
            // such as those built in addItems, are always appended as new lines.
            cartItem.product != null && it.product != null && it.product!!.id == cartItem.product!!.id
        }
        if(duplicate != null){
            // The merged line keeps its own price and cost, e.g. qty 2 at price 5 and cost 3 plus
            // qty 1 gives qty 3, amount 15, amountCost 9, profit 6.
            duplicate.qty += cartItem.qty
            duplicate.amount = duplicate.qty * duplicate.price
            duplicate.amountCost = duplicate.qty * duplicate.cost
            duplicate.profit = duplicate.amount - duplicate.amountCost
        }else {
            cartItems.add(cartItem)
        }
    }

    fun addItems(billDetails : List<BillDetail>){
        for (i in billDetails.indices) {
            val cartItem = CartItem(
                billDetails[i].name,
                billDetails[i].cost,
                billDetails[i].price,
                billDetails[i].qty,
                billDetails[i].amount_cost,
                billDetails[i].amount,
                billDetails[i].profit,
                billDetails[i].description,
                null
            )
            addItem(cartItem)
        }
    }


    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(CartItem)?: ArrayList<CartItem>()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(cartItems)
    }

    override fun describeContents(): Int {
        return 0
    }
}
