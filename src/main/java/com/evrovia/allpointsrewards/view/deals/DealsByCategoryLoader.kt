/*
 * Fetches the deals of one category near a given location. The latitude and longitude go into the
 * request body as strings. The call is wrapped with this fragment's connectivity retry, and each
 * response is then passed through oniErrorSingle before it reaches the caller.
 */
package com.evrovia.allpointsrewards.view.deals

import android.location.Location

import androidx.fragment.app.Fragment

import com.evrovia.allpointsrewards.model.DealsByCategoryResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.GetDealsByCategoryBody
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry

import io.reactivex.Single

fun Fragment.fetchDealsByCategory(
    service: DealsService,
    location: Location,
    categoryId: String
): Single<DealsByCategoryResponse> {
    return service
        .getDealsByCategory(
            GetDealsByCategoryBody(categoryId, location.latitude.toString(), location.longitude.toString())
        )
        .compose(applyConnectivityRetry(this))
        .flatMap { request -> request.oniErrorSingle }
}
