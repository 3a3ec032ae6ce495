/*
 * A card holding the nearby stores list; it is complete once any store is listed.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

class NearbyStoresCard(var locations: ArrayList<NearbyStore> = ArrayList(), var locationPick: Int = 0) : CompletableItem {
    override fun isComplete(): Boolean = locations.isNotEmpty()
}
