/*
 * Loads the signed-in user's reward cards as a Single. The consumer guid is resolved first, then
 * the cards service is called with the auth header, the stored user key, the guid and the
 * activity's retailer value, under connectivity retry. getCards is the same call in plain-function
 * form.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.activity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.consumerGuid
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

fun HasConnectivity.getCardsData(retryCount: Int? = null) = consumerGuid()
        .toSingle()
        .flatMap { guid ->
            AllPointRewardsApplication.instance.oniNetwork.retrofit
                    .create(CardsService::class.java)
                    .getCards(currentAuthHeader(),
                            LoggedInUserKey.load()?.userKey.orEmpty(),
                            guid,
                            activity.retailerValue!!)
                    .compose(applyConnectivityRetry(this, retryCount))
        }.map {
            // Null entries in the returned list are dropped, so callers can map the cards without
            // null checks.
            it.filterNotNull()
        }

/** The same load in the form the mobile pay screen calls it. */
fun getCards(host: HasConnectivity, retryCount: Int? = null) = host.getCardsData(retryCount)
