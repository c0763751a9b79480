/*
 * Describes one line of a saved bill, with its unit and total money figures and an optional
 * product id, for passing through an Android Parcel. The Parcel constructor reads fields in the
 * order writeToParcel writes them, and qtyText formats qty for display.
 */
package com.dradalio.mojoposlite.database

import android.os.Parcel
import android.os.Parcelable

class BillDetail(var id:Long , var id_bill:Long , var name:String , var product_id:Long? , var price:Double , var cost:Double , var qty:Double , var amount:Double , var amount_cost:Double , var profit:Double , var description:String): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(id_bill)
        parcel.writeString(name)
        parcel.writeString(product_id.toString())
        parcel.writeDouble(price)
        parcel.writeDouble(cost)
        parcel.writeDouble(qty)
        parcel.writeDouble(amount)
        parcel.writeDouble(amount_cost)
        parcel.writeDouble(profit)
        parcel.writeString(description)
    }

    /**
     * Whole quantities lose their decimal part, so 3.0 shows as "3" while 2.5 shows as "2.5".
     */
    val qtyText: String get() {
        return if(qty.toInt().toDouble() != qty) "$qty" else qty.toInt().toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lets the Android framework rebuild BillDetail objects and arrays of them from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<BillDetail> {
        override fun createFromParcel(parcel: Parcel): BillDetail {
            return BillDetail(parcel)
        }

        override fun newArray(size: Int): Array<BillDetail?> {
            return arrayOfNulls(size)
        }
    }

    // a missing product id is written as "null" and read back as null
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString() ?: "",
        (parcel.readString() ?: "0").toLongOrNull(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString() ?: "")
}
