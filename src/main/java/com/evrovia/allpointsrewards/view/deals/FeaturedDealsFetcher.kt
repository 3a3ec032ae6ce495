/*
 * Sends a featured-deals request built from a location's latitude and longitude, both as strings,
 * and returns the response as a Single. The connectivity retry wraps only the network call. Errors
 * produced afterwards by OniErrorMapper come downstream of it and are not retried.
 */
package com.evrovia.allpointsrewards.view.deals

import android.location.Location
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.model.DealFavoritesService
import com.evrovia.allpointsrewards.model.FeaturedDealsResponse
import com.evrovia.allpointsrewards.model.GetFeaturedDealsBody
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import io.reactivex.Single

internal object FeaturedDealsFetcher {

    fun fetchFeaturedDeals(
        fragment: Fragment,
        dealFavoritesService: DealFavoritesService,
        key: LoggedInUserKey?,
        location: Location
    ): Single<FeaturedDealsResponse> {
        return dealFavoritesService.getFeaturedDeals(GetFeaturedDealsBody(location.latitude.toString(), location.longitude.toString()))
            .compose(applyConnectivityRetry(fragment))
            .flatMap(OniErrorMapper::mapToOniError)
    }
}
