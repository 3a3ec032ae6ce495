/*
 * Feeds each place details response into the Single from its oniErrorSingle property, which then
 * replaces the response in the details chain.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle
import io.reactivex.Single
import io.reactivex.functions.Function

object OniErrorMapper : Function<PlaceDetailsResponse, Single<PlaceDetailsResponse>> {
    override fun apply(it: PlaceDetailsResponse): Single<PlaceDetailsResponse> = it.oniErrorSingle
}
