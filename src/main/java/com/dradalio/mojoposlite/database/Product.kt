/*
 * Holds one product record, including a nullable category link and a nullable deletion date, and
 * makes it Parcelable. writeToParcel and the parcel constructor must list the twelve fields in the
 * same order, and CREATOR rebuilds products from that stream.
 */
package com.dradalio.mojoposlite.database

import android.os.Parcel
import android.os.Parcelable
import com.dradalio.libs.DateTimeUtils
import java.util.Date

class Product(var id: Long, var name: String, var description: String, var price: Double, var cost: Double, var image_filename: String, var stock_count: Long, var barcode: String, var category_id: Long?, var weight: Long,  var deleted_at: Date?, var is_show: Long) : Parcelable {

    /**
     * Mirrors writeToParcel field by field; a category id of 0 becomes null again, and deleted_at
     * is parsed back from its ISO 8601 text.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readString() ?: "",
            parcel.readLong().readZeroToNull(),
            parcel.readLong(),
            DateTimeUtils.fromISO8601UTC(parcel.readString()),
            parcel.readLong()
            ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeDouble(price)
        parcel.writeDouble(cost)
        parcel.writeString(image_filename)
        parcel.writeLong(stock_count)
        parcel.writeString(barcode)
        // A null category is sent as 0, so a product whose category id is really 0 also comes back
        // with null.
        parcel.writeLong(category_id ?: 0)
        parcel.writeLong(weight)
        parcel.writeString(DateTimeUtils.toISO8601UTC(deleted_at))
        parcel.writeLong(is_show)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            return Product(parcel)
        }

        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
        
        /**
         * Turns the 0 sentinel back into null.
         */
        private fun Long.readZeroToNull() = if (this == 0L) null else this
    }

}
