/*
 * Carries a finished sale through an Android Parcel: its money figures, payment details, cancel
 * time, cart, number and location. Dates travel as ISO 8601 UTC strings through DateTimeUtils, and
 * the cart travels as a nested Parcelable. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
package com.dradalio.mojoposlite.database

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import com.dradalio.mojoposlite.components.Cart
import java.util.Date

class Bill(var id:Long , var created_at:Date, var money_total:Double,var money_receive:Double,var money_discount:Double , var money_change:Double,var money_income:Double,var money_profit:Double,var payment_method:String,var payment_ref:String,var desc:String, var cancel_at:Date? , var cart:Cart , var bill_no:String , var location:String): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(DateTimeUtils.toISO8601UTC(created_at))
        parcel.writeDouble(money_total)
        parcel.writeDouble(money_receive)
        parcel.writeDouble(money_discount)
        parcel.writeDouble(money_change)
        parcel.writeDouble(money_income)
        parcel.writeDouble(money_profit)
        parcel.writeString(payment_method)
        parcel.writeString(payment_ref)
        parcel.writeString(desc)
        parcel.writeString(DateTimeUtils.toISO8601UTC(cancel_at))
        parcel.writeParcelable(cart,flags)
        parcel.writeString(bill_no)
        parcel.writeString(location)
    }

    /**
     * On reading, a missing payment method becomes "cash", other missing strings become "", and a
     * missing cart becomes an empty Cart. created_at is asserted non-null, so construction throws
     * if fromISO8601UTC returns null for it, while cancel_at may stay null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        DateTimeUtils.fromISO8601UTC(parcel.readString())!!,
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString() ?: "cash",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        DateTimeUtils.fromISO8601UTC(parcel.readString()),
        parcel.readParcelable(Cart::class.java.classLoader) ?: Cart(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Framework entry point that rebuilds Bill objects and arrays of them from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Bill> {
        override fun createFromParcel(parcel: Parcel): Bill {
            return Bill(parcel)
        }

        override fun newArray(size: Int): Array<Bill?> {
            return arrayOfNulls(size)
        }
    }
}
