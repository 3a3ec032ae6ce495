package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.location.Location
import android.os.Parcelable
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.Store

/**
 * What every mobile pay transaction carries: the location fix, the picked store and the two cards.
 */
abstract class MobilePayData(
    val location: Location,
    val store: Store,
    val ziplineCard: CardData,
    val mobileId: CardData
) : Parcelable {
    /** The loyalty (Mobile ID) card, scanned first. */
    fun card() = mobileId

    /** The Zipline payment card. */
    fun payment() = ziplineCard

    fun store() = store
}
