/*
 * Carries one card's fields between Android components by flattening them into a Parcel and
 * rebuilding them from it. writeToParcel writes the ten fields in declaration order, the Parcel
 * constructor reads them back in that same order, and CREATOR calls that constructor during
 * unparcelling. The barcode, link and status fields are nested Parcelables; CardsService also
 * returns this type from getCards and postCards.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readNullableLong
import com.evrovia.allpointsrewards.view.writeNullableLong

data class CardData(
    var cardId: Long?,
    var cardType: String?,
    var mediaUrl: String?,
    var barcode: CardBarcode?,
    var description: String?,
    var link: CardsLink?,
    var number: String?,
    var rawNumber:String?,
    var status: Status?,
    var signupUrl: String?
) : Parcelable {
    /**
     * Reads in exactly the order writeToParcel writes, because a Parcel holds no field names;
     * reordering either side shifts every later value.
     */
    constructor(source: Parcel) : this(
        source.readNullableLong(),
        source.readString(),
        source.readString(),
        source.readParcelable<CardBarcode>(CardBarcode::class.java.classLoader),
        source.readString(),
        source.readParcelable<CardsLink>(CardsLink::class.java.classLoader),
        source.readString(),
        source.readString(),
        source.readParcelable<Status>(Status::class.java.classLoader),
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeNullableLong(cardId)
        dest.writeString(cardType)
        dest.writeString(mediaUrl)
        // Nested objects are written with flags 0; a null object here reads back as null through
        // readParcelable.
        dest.writeParcelable(barcode, 0)
        dest.writeString(description)
        dest.writeParcelable(link, 0)
        dest.writeString(number)
        dest.writeString(rawNumber)
        dest.writeParcelable(status, 0)
        dest.writeString(signupUrl)
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CardData> = object : Parcelable.Creator<CardData> {
            override fun createFromParcel(source: Parcel): CardData = CardData(source)
            override fun newArray(size: Int): Array<CardData?> {
                return arrayOfNulls(size)
            }
            
        }
    }
}
