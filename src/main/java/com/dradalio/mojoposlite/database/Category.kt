/*
 * Holds one product category and lets it pass between Android components as a Parcelable. The
 * parcel constructor reads the fields in the same order that writeToParcel writes them, and
 * CREATOR rebuilds instances from that stream.
 */
package com.dradalio.mojoposlite.database

import android.os.Parcel
import android.os.Parcelable

class Category(var id: Long, var name: String, var description: String, var image_filename: String, var weight: Long) : Parcelable {

    /**
     * Reads id, name, description, image_filename and weight in writeToParcel's order; a null
     * string comes back as empty.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readLong()) {
    }

    constructor(name:String) : this(0, name, "", "", 0 ){

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(image_filename)
        parcel.writeLong(weight)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Category> {
        override fun createFromParcel(parcel: Parcel): Category {
            return Category(parcel)
        }

        override fun newArray(size: Int): Array<Category?> {
            return arrayOfNulls(size)
        }
    }


}
