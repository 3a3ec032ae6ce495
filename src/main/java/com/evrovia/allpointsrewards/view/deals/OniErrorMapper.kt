/*
 * Hands each featured-deals response to its oniErrorSingle property, and the fetcher's flatMap
 * continues with that Single.
 */
package com.evrovia.allpointsrewards.view.deals

import com.evrovia.allpointsrewards.model.FeaturedDealsResponse
import com.evrovia.allpointsrewards.model.oniErrorSingle
import io.reactivex.Single

internal object OniErrorMapper {

    fun mapToOniError(featuredDealsResponse: FeaturedDealsResponse): Single<FeaturedDealsResponse> {
        return featuredDealsResponse.oniErrorSingle
    }
}
