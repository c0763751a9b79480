/*
 * Holds one named, colored sale with its cart and can be written to and read from an Android
 * Parcel. addByValue and addByProduct put lines into the cart, computing line totals as unit
 * values times qty. getCartForCheckOut builds a separate cart for checkout, and clearSale empties
 * the bill's own cart.
 */
package com.dradalio.mojoposlite.components

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.mojoposlite.database.Product

class ShopBill(var name: String, var color: Int, var cart: Cart) : Parcelable {

    /**
     * Starts with an empty cart; QueueRecord uses this form when it rebuilds bills from settings.
     */
    constructor(name: String, color: Int) : this(name, color, Cart())

    /** CONSTRUCTOR For PARCELABLE */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readParcelable(Cart::class.java.classLoader) ?: Cart()
    )

    /**
     * Writes name, color and cart in the order the Parcel constructor reads them back, so both
     * sides must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(color)
        parcel.writeParcelable(cart, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getItemCount(): Int = cart.cartItems.size
    fun getItemCountString(): String = getItemCount().toString()

    /**
     * Cost 2.0, price 3.5 and qty 2.0 give a total cost of 4.0, a total price of 7.0 and a profit
     * of 3.0. The line has no description and no product, so checkout never merges it.
     */
    fun addByValue(productName: String, cost: Double, price: Double, qty: Double) {
        val totalPrice = price * qty
        val totalCost = cost * qty
        val totalProfit = (price - cost) * qty
        cart.addItem(
            CartItem(
                productName,
                cost,
                price,
                qty,
                totalCost,
                totalPrice,
                totalProfit,
                "",
                null
            )
        )
    }

    fun addByProduct(product: Product, qty: Double, desc: String) {
        val profit = (product.price - product.cost) * qty
        cart.addItem(
            CartItem(
                product.name,
                product.cost,
                product.price,
                qty,
                product.cost * qty,
                product.price * qty,
                profit,
                desc,
                product
            )
        )
    }

    /**
     * Lines without a product stay as they are. Lines with a product are merged by product id into
     * a copy of the first such line, and each later one adds 1 to that copy's qty, with its amounts
     * following; the bill's own lines are left unchanged.
     */
    fun getCartForCheckOut(): Cart {
        val list = arrayListOf<CartItem>()
        cart.cartItems.forEach { cartItem ->
            if (cartItem.product == null) {
                list.add(cartItem)
            } else {
                val item =
                    list.firstOrNull { item -> item.product?.id == cartItem.product?.id }
                if (item != null) {
                    item.updateQty(item.qty + 1.0)
                } else {
                    list.add(CartItem(cartItem.name, cartItem.cost, cartItem.price, cartItem.qty, cartItem.amountCost,
                        cartItem.amount, cartItem.profit, cartItem.description, cartItem.product))
                }
            }
        }
        return Cart(list)
    }

    /**
     * Lets the Android framework rebuild ShopBill objects and arrays of them from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ShopBill> {
        override fun createFromParcel(source: Parcel): ShopBill {
            return ShopBill(source)
        }

        override fun newArray(size: Int): Array<ShopBill?> {
            return arrayOfNulls(size)
        }
    }

    fun clearSale() {
        this.cart.clearItems()
    }

}
