/*
 * Three helpers build a ClaimsPostBody from location data and send one of the ClaimsService claim
 * calls. Each call passes the current auth header and the stored user key as headers. The catalog
 * claim moves the work to the io scheduler and delivers the result on the main thread. The reward
 * and deal claims are extensions on HasConnectivity and pass their Single through
 * connectivityDialogs instead. Only the reward claim puts rewardEarnedId in the body; the other
 * two leave it at its default of null.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.connectivityDialogs

fun PostCatalogRewardClaim(
        claimsService: ClaimsService,
        rewardId: String,
        catalogId: String,
        latitude: String?,
        longitude: String?,
        accuracy: String?
): Single<ClaimData> {

    // run the request on a background scheduler and deliver the result on the main thread
    return claimsService.postCatalogRewardClaim(
                    currentAuthHeader(),
                    LoggedInUserKey.load()?.userKey,
            ClaimsPostBody(
                    latitude,
                    longitude,
                    accuracy
            ),
                    rewardId,
                    catalogId
    ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
}

/**
 * Unlike the deal claim, the body here carries rewardEarnedId alongside the location fields, and
 * the reward id goes into the URL path.
 */
fun HasConnectivity.PostRewardClaim(
        claimsService: ClaimsService,
        rewardId: String,
        rewardEarnedId: String,
        latitude: String?,
        longitude: String?,
        accuracy: String?
): Single<ClaimData> {
    // If LoggedInUserKey.load() returns null, userKey is null, and Retrofit then skips the
    // X-LoginId header.
    return claimsService.postRewardClaim(
                    currentAuthHeader(),
                    LoggedInUserKey.load()?.userKey,
            ClaimsPostBody(
                    latitude,
                    longitude,
                    accuracy,
                    rewardEarnedId
            ),
                    rewardId
            ).compose(connectivityDialogs())
}

fun HasConnectivity.PostDealClaim(
        claimsService: ClaimsService,
        dealId: String,
        latitude: String?,
        longitude: String?,
        accuracy: String?
): Single<ClaimData> {

    return claimsService.postDealClaim(
                    currentAuthHeader(),
                    LoggedInUserKey.load()?.userKey,
            ClaimsPostBody(
                    latitude,
                    longitude,
                    accuracy
            ),
                    dealId
            ).compose(connectivityDialogs())

}
