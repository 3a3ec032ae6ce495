package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.readBoolean
import com.evrovia.allpointsrewards.view.readInteger
import com.evrovia.allpointsrewards.view.readParcelableArray
import com.evrovia.allpointsrewards.view.writeBoolean
import com.evrovia.allpointsrewards.view.writeInteger
import com.evrovia.allpointsrewards.view.writeObjectArray
import com.evrovia.allpointsrewards.view.writeParcelableArray

/**
 * Being a data class, equals and hashCode compare the array fields by reference, so two instances
 * with equal array contents are not equal.
 */
data class RewardDetails(
    val Available: String?,
    val ClaimTime: String?,
    val DealValue: String?,
    val Distance: String?,
    override val ErrorCode: String?,
    override val ErrorMessage: String?,
    val InfoId: String?,
    override val IsClaimable: Boolean?,
    val Issued: String?,
    val Longitude: String?,
    val Latitude: String?,
    val MobileCouponContent: String?,
    override val MoreInfo: String?,
    val OutOfMessage: String?,
    val OutOfMessageType: Boolean?,
    override val PushToPrint: Boolean?,
    val RetailValue: String?,
    val RewardId: String?,
    val RewardImageURL: String?,
    val RewardTitle: String?,
    val RewardOffer: String?,
    override val FinePrint: String?,
    val RewardProgramTagLine: String?,
    val RewardStatus: String?,
    val RewardStausMessage: String?,
    val RewardTagImageURL: String?,
    val RewardType: String?,
    val RewardTypeMessage: String?,
    val LoyaltyConsumerId: String?,
    val RewardValue: String?,
    val VariableButtonText: String?,
    override val IsPrinted: Boolean?,
    val IsLoyaltyReward: Boolean?,
    val RewardExpiryDate : String?,
    val isGroup :Boolean?,
    override val PrintMessage: String?,
    val IsFeedBackSaved : Boolean?,
    val RewardEarnedId: String?,
    val RewardDetailCategories : Array<DetailCategories>?,
    val RewardContents : Array<RewardContents>?,
    override val IsDiscountable: Boolean?,
    override val InfoText : String?,
    val HeaderText : String?,
    val PlaceList: Array<String?>?,
    val RewardSubType : String?,
    val Service: String?,
    val PointsRequired: Int?,
    val EarningCount: Int?) : Parcelable,ClaimItInterface,
    DetailsRowInterface, OniErrorInterface{

    // Parcelable
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readBoolean(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readBoolean(),
        source.readBoolean(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readBoolean(),
        source.readBoolean(),
        source.readString(),
        source.readBoolean(),
        source.readString(),
        source.readBoolean(),
        source.readString(),
        source.readParcelableArray(DetailCategories.CREATOR),
        source.readParcelableArray(com.evrovia.allpointsrewards.model.RewardContents.CREATOR),
        source.readBoolean(),
        source.readString(),
        source.readString(),
        readStringArray(source),
        source.readString(),
        source.readString(),
        source.readInteger(),
        source.readInteger())

    // Writes must keep exactly the order and types of the reads in the Parcel constructor.
    // Swapping two String fields swaps their values without error, and changing one field's type
    // shifts every read after it. A new field goes at the same position in both places.
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest){
        writeString(Available)
        writeString(ClaimTime)
        writeString(DealValue)
        writeString(Distance)
        writeString(ErrorCode)
        writeString(ErrorMessage)
        writeString(InfoId)
        writeBoolean(IsClaimable)
        writeString(Issued)
        writeString(Longitude)
        writeString(Latitude)
        writeString(MobileCouponContent)
        writeString(MoreInfo)
        writeString(OutOfMessage)
        writeBoolean(OutOfMessageType)
        writeBoolean(PushToPrint)
        writeString(RetailValue)
        writeString(RewardId)
        writeString(RewardImageURL)
        writeString(RewardTitle)
        writeString(RewardOffer)
        writeString(FinePrint)
        writeString(RewardProgramTagLine)
        writeString(RewardStatus)
        writeString(RewardStausMessage)
        writeString(RewardTagImageURL)
        writeString(RewardType)
        writeString(RewardTypeMessage)
        writeString(LoyaltyConsumerId)
        writeString(RewardValue)
        writeString(VariableButtonText)
        writeBoolean(IsPrinted)
        writeBoolean(IsLoyaltyReward)
        writeString(RewardExpiryDate)
        writeBoolean(isGroup)
        writeString(PrintMessage)
        writeBoolean(IsFeedBackSaved)
        writeString(RewardEarnedId)
        // Each Parcelable array here is read back with its element type's CREATOR in the matching
        // position.
        writeParcelableArray(RewardDetailCategories)
        writeParcelableArray(RewardContents)
        writeBoolean(IsDiscountable)
        writeString(InfoText)
        writeString(HeaderText)
        // PlaceList is read back by readStringArray, so this write must produce what that reader
        // expects: an int count, then one value per element.
        writeObjectArray(PlaceList)
        writeString(RewardSubType)
        writeString(Service)
        writeInteger(PointsRequired)
        writeInteger(EarningCount)
    }

    // Zero means no file descriptors are written into the parcel.
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Android finds the creator through a static CREATOR field. JvmField exposes it as a field
         * rather than a getter on the companion.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<RewardDetails> = object : Parcelable.Creator<RewardDetails> {
            override fun createFromParcel(source: Parcel): RewardDetails {
                return RewardDetails(source)
            }

            override fun newArray(size: Int): Array<RewardDetails?> {
                // Slots start null; the framework fills them when unparcelling an array of
                // RewardDetails.
                return arrayOfNulls(size)
            }
        }

        // A negative size marks a null array; non-String values are read as null
        private fun readStringArray(source: Parcel): Array<String?>? {
            val size = source.readInt()
            // Only a negative count gives null. A count of 0 still returns an empty array.
            if (size < 0) {
                return null
            }
            val array: Array<String?> = arrayOfNulls(size)
            // A count of 3 consumes exactly three values, leaving the parcel positioned at
            // RewardSubType.
            for (i in 0 until size) {
                array[i] = source.readValue(String::class.javaClass.classLoader) as? String
            }
            return array
        }
    }

}
