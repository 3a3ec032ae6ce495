/*
 * Requests the deals for one category near the given location. The category id is read from the
 * launching activity's "categoryId" intent extra, and the latitude and longitude are sent as
 * strings. Because compose comes before flatMap, the connectivity retry wraps only the service
 * call, and each response then goes through oniErrorSingle.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.location.Location
import com.evrovia.allpointsrewards.model.DealsByCategoryResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.GetDealsByCategoryBody
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.activity
import com.evrovia.allpointsrewards.view.stringExtra

/**
 * Coordinates are sent in Double.toString form, e.g. 40.5 becomes "40.5".
 */
fun fetchDealsByCategory(
    receiver: HasConnectivity,
    service: DealsService,
    location: Location
): io.reactivex.Single<DealsByCategoryResponse> = service.getDealsByCategory(
    GetDealsByCategoryBody(
        CategoryId = receiver.activity.intent.stringExtra("categoryId"),
        Latitude = location.latitude.toString(),
        Longitude = location.longitude.toString()
    )
)
.compose(receiver.applyConnectivityRetry())
.flatMap { it.oniErrorSingle }
