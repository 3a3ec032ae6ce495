/*
 * Holds the full details of one reward, filled by Gson from JSON and passed between Android
 * components as a Parcelable. Gson sets the properties from JSON keys, while the secondary
 * constructor and writeToParcel move the same values into and out of a Parcel. Those two must
 * visit every property in one shared order, because a Parcel stores no field names and each read
 * takes the next value written. CREATOR is the entry point Android uses to rebuild the object, and
 * readStringArray decodes placeList, the only string array.
 */
package com.evrovia.allpointsrewards.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.evrovia.allpointsrewards.view.readNullableBoolean
import com.evrovia.allpointsrewards.view.readInteger
import com.evrovia.allpointsrewards.view.readParcelableArray
import com.evrovia.allpointsrewards.view.writeNullableBoolean
import com.evrovia.allpointsrewards.view.writeInteger
import com.evrovia.allpointsrewards.view.writeObjectArray
import com.evrovia.allpointsrewards.view.writeParcelableArray

data class RewardDetails(
    @SerializedName("Available") val available: String?,
    val ClaimTime: String?,
    val DealValue: String?,
    @SerializedName("Distance") val distance: String?,
    override val ErrorCode: String?,
    override val ErrorMessage: String?,
    @SerializedName("InfoId") val infoId: String?,
    @SerializedName("IsClaimable") override val isClaimable: Boolean?,
    val Issued: String?,
    @SerializedName("Longitude") val longitude: String?,
    @SerializedName("Latitude") val latitude: String?,
    val MobileCouponContent: String?,
    @SerializedName("MoreInfo") override val moreInfo: String?,
    @SerializedName("OutOfMessage") val outOfMessage: String?,
    val OutOfMessageType: Boolean?,
    @SerializedName("PushToPrint") override val pushToPrint: Boolean?,
    val RetailValue: String?,
    @SerializedName("RewardId") val rewardId: String?,
    @SerializedName("RewardImageURL") val rewardImageURL: String?,
    @SerializedName("RewardTitle") val rewardTitle: String?,
    @SerializedName("RewardOffer") val rewardOffer: String?,
    @SerializedName("FinePrint") override val finePrint: String?,
    val RewardProgramTagLine: String?,
    val RewardStatus: String?,
    @SerializedName("RewardStausMessage") val rewardStausMessage: String?,
    val RewardTagImageURL: String?,
    @SerializedName("RewardType") val rewardType: String?,
    val RewardTypeMessage: String?,
    @SerializedName("LoyaltyConsumerId") val loyaltyConsumerId: String?,
    val RewardValue: String?,
    @SerializedName("VariableButtonText") val variableButtonText: String?,
    @SerializedName("IsPrinted") override val isPrinted: Boolean?,
    @SerializedName("IsLoyaltyReward") val isLoyaltyReward: Boolean?,
    @SerializedName("RewardExpiryDate") val rewardExpiryDate: String?,
    val isGroup :Boolean?,
    @SerializedName("PrintMessage") override val printMessage: String?,
    val IsFeedBackSaved : Boolean?,
    @SerializedName("RewardEarnedId") val rewardEarnedId: String?,
    @SerializedName("RewardDetailCategories") val rewardDetailCategories: Array<DetailCategories>?,
    @SerializedName("RewardContents") val rewardContents: Array<RewardContents>?,
    @SerializedName("IsDiscountable") override val isDiscountable: Boolean?,
    @SerializedName("InfoText") override val infoText: String?,
    @SerializedName("HeaderText") val headerText: String?,
    @SerializedName("PlaceList") val placeList: Array<String?>?,
    @SerializedName("RewardSubType") val rewardSubType: String?,
    @SerializedName("Service") val service: String?,
    @SerializedName("PointsRequired") val pointsRequired: Int?,
    @SerializedName("EarningCount") val earningCount: Int?) : Parcelable,ClaimItInterface,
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
        source.readNullableBoolean(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readNullableBoolean(),
        source.readNullableBoolean(),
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
        source.readNullableBoolean(),
        source.readNullableBoolean(),
        source.readString(),
        source.readNullableBoolean(),
        source.readString(),
        source.readNullableBoolean(),
        source.readString(),
        source.readParcelableArray(DetailCategories.CREATOR),
        source.readParcelableArray(com.evrovia.allpointsrewards.model.RewardContents.CREATOR),
        source.readNullableBoolean(),
        source.readString(),
        source.readString(),
        readStringArray(source),
        source.readString(),
        source.readString(),
        source.readInteger(),
        source.readInteger())

    // Each write here pairs with the argument in the same position of the Parcel constructor.
    // Adding, removing or reordering a line without the matching change there shifts every later
    // read onto the wrong value.
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest){
        writeString(available)
        writeString(ClaimTime)
        writeString(DealValue)
        writeString(distance)
        writeString(ErrorCode)
        writeString(ErrorMessage)
        writeString(infoId)
        // Nullable Booleans are written with writeNullableBoolean and read back with
        // readNullableBoolean at the same position, so those two helpers have to agree on how null
        // is encoded.
        writeNullableBoolean(isClaimable)
        writeString(Issued)
        writeString(longitude)
        writeString(latitude)
        writeString(MobileCouponContent)
        writeString(moreInfo)
        writeString(outOfMessage)
        writeNullableBoolean(OutOfMessageType)
        writeNullableBoolean(pushToPrint)
        writeString(RetailValue)
        writeString(rewardId)
        writeString(rewardImageURL)
        writeString(rewardTitle)
        writeString(rewardOffer)
        writeString(finePrint)
        writeString(RewardProgramTagLine)
        writeString(RewardStatus)
        writeString(rewardStausMessage)
        writeString(RewardTagImageURL)
        writeString(rewardType)
        writeString(RewardTypeMessage)
        writeString(loyaltyConsumerId)
        writeString(RewardValue)
        writeString(variableButtonText)
        writeNullableBoolean(isPrinted)
        writeNullableBoolean(isLoyaltyReward)
        writeString(rewardExpiryDate)
        writeNullableBoolean(isGroup)
        writeString(printMessage)
        writeNullableBoolean(IsFeedBackSaved)
        writeString(rewardEarnedId)
        // Read back by readParcelableArray with DetailCategories.CREATOR and then
        // RewardContents.CREATOR, in this same order.
        writeParcelableArray(rewardDetailCategories)
        writeParcelableArray(rewardContents)
        writeNullableBoolean(isDiscountable)
        writeString(infoText)
        writeString(headerText)
        // readStringArray reads placeList back and expects an Int count first, negative for a null
        // array, then one value per element, so writeObjectArray has to produce that layout.
        writeObjectArray(placeList)
        writeString(rewardSubType)
        writeString(service)
        // The nullable Ints pointsRequired and earningCount pair with readInteger calls in the
        // constructor, in this order.
        writeInteger(pointsRequired)
        writeInteger(earningCount)
    }

    // Returning 0 sets no flags, meaning the parceled contents hold no special objects such as
    // file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RewardDetails> = object : Parcelable.Creator<RewardDetails> {
            override fun createFromParcel(source: Parcel): RewardDetails {
                // Delegates to the Parcel constructor, which consumes values in writeToParcel's
                // order.
                return RewardDetails(source)
            }

            override fun newArray(size: Int): Array<RewardDetails?> {
                // Returns an array of the requested size with every slot null, for the caller to
                // fill.
                return arrayOfNulls(size)
            }
        }

        // A negative size marks a null array; non-String values are read as null
        private fun readStringArray(source: Parcel): Array<String?>? {
            val size = source.readInt()
            if (size < 0) {
                return null
            }
            // A size of 0 yields an empty array rather than null. A size of 3 yields three slots,
            // filled by three readValue calls that consume exactly three values from the Parcel.
            val array: Array<String?> = arrayOfNulls(size)
            for (i in 0 until size) {
                array[i] = source.readValue(String::class.java.classLoader) as? String
            }
            // The Parcel position now sits just past the last element, so the constructor reads
            // rewardSubType next.
            return array
        }
    }

}
