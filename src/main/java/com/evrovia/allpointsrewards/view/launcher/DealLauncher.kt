/*
 * Classifies a deal from its case-insensitive dealType and the launching intent's isChildGameDeal
 * extra, then maps that to a navigation title key or an analytics event name. Both mappings check
 * the child-game flag first, so a child game deal wins even when its type is Sweeps.
 * checkIsDeviceWithinRadius posts a JSON claim check built from the device location and the entity
 * coordinates, and parses the reply into DealClaimability. findInformationCategory picks a detail
 * category by its information text, only among groups with two given id prefixes.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Activity
import android.location.Location
import android.net.Uri
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.api.AppConfig
import com.evrovia.allpointsrewards.core.mixpanel.EventValues
import com.evrovia.allpointsrewards.model.CheckClaimRequest
import com.evrovia.allpointsrewards.model.DealClaimability
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DetailCategories
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.gsonInstance
import com.evrovia.allpointsrewards.view.postTextSingle
import com.evrovia.allpointsrewards.view.toJson
import io.reactivex.Single
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Anything that is neither a child game nor Sweeps, including Claimable deals, gets the plain deal
 * key.
 */
fun Activity.getDealTitle(dealDetails: DealDetailsResponse): String {
    return when {
        isChildGameDeal() -> NavigationKeys.gameDealKey
        isSweepsDeal(dealDetails) -> NavigationKeys.sweepstakesDealKey
        else -> NavigationKeys.dealKey
    }
}

fun Activity.isChildGameDeal(): Boolean {
    // A missing extra reads as false.
    return intent.getBooleanExtra("isChildGameDeal", false)
}

fun isSweepsDeal(dealDetails: DealDetailsResponse): Boolean {
    // Matches the whole word ignoring case, so "sweeps" and "SWEEPS" match but "Sweepstakes" does
    // not.
    return dealDetails.dealType.equals("Sweeps", true)
}

fun isClaimableDeal(dealDetails: DealDetailsResponse): Boolean {
    return dealDetails.dealType.equals("Claimable", true)
}

/**
 * Uses the same precedence as getDealTitle, so the event name and the title key always describe
 * the same kind of deal.
 */
fun getMixpanelDealName(activity: Activity, dealDetails: DealDetailsResponse): String {
    return when {
        activity.isChildGameDeal() -> EventValues.gameDeal
        isSweepsDeal(dealDetails) -> EventValues.sweepstakesDeal
        else -> EventValues.deal
    }
}

/**
 * A null or non-numeric latitude or longitude string falls back to Double.MIN_VALUE. The device
 * position always comes from location.
 */
fun checkIsDeviceWithinRadius(
        entityId: String,
        latitude: String?,
        longitude: String?,
        deviceId: String,
        entityType: String,
        location: Location
): Single<DealClaimability> {
    // The endpoint path is appended directly to AppConfig.baseUrl.
    val uri = Uri.parse(AppConfig.baseUrl + "ComponentsService.svc/IsDeviceWithinStoreRadius")
    val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
    // Accuracy is sent as a string, so an accuracy of 10 m is sent as roughly "32.8". The last two
    // request fields are always null.
    val body = RequestBody.create(jsonMediaType,
            toJson(CheckClaimRequest(
                    location.latitude,
                    location.longitude,
                    // accuracy converted from meters to feet
                    (location.accuracy * 3.28F).toString(),
                    latitude?.toDoubleOrNull() ?: Double.MIN_VALUE,
                    longitude?.toDoubleOrNull() ?: Double.MIN_VALUE,
                    entityType,
                    entityId,
                    null,
                    null
            ))
    )

    // The reply text is parsed with Gson, so a parse exception becomes an error of the Single. The
    // final value then comes from the parsed object's oniErrorSingle.
    return postTextSingle(uri, body)
            .map { gsonInstance.fromJson(it, DealClaimability::class.java) }
            .flatMap { it.oniErrorSingle }
}

/**
 * Returns the first match in array order, or null if no category matches.
 */
fun Array<DetailCategories>.findInformationCategory(information: String): DetailCategories? {
    return this.toList()
            .filter {
                // A null groupId becomes empty, so it fails both prefix checks and is skipped.
                val groupId = it.groupId.orEmpty()
                groupId.startsWith("99999900") || groupId.startsWith("99999901")
            }
            .firstOrNull { it.information == information }
}
