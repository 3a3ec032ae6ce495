package com.evrovia.allpointsrewards.view.rewardsAccount

import com.evrovia.allpointsrewards.auth.currentAuthHeader
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.activity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.getGuid
import com.evrovia.allpointsrewards.view.getRetailerValue
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

/**
 * The guid is resolved first and then used in the cards request. The connectivity retry wraps only
 * that request, and retryCount is passed to it unchanged.
 */
fun HasConnectivity.getCardsData(retryCount: Int? = null) = getGuid()
        .toSingle()
        .flatMap { guid ->
            AllPointRewardsApplication.instance.oniNetwork.retrofit
                    .create(CardsService::class.java)
                    .getCards(currentAuthHeader(),
                            LoggedInUserKey.getUserKey()?.userKey,
                            guid,
                            getRetailerValue(activity))
                    .compose(applyConnectivityRetry(this, retryCount))
        }.map {
            // Null entries in the response are dropped, so callers receive only non-null cards.
            it.filterNotNull()
        }
