package com.evrovia.allpointsrewards.view.launcher

import android.location.Location
import com.evrovia.allpointsrewards.model.DealsByCategoryResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.GetDealsByCategoryBody
import com.evrovia.allpointsrewards.model.oniErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.connectivityActivity
import com.evrovia.allpointsrewards.view.getIntentString

/**
 * The category id comes from the intent of the receiver's connectivity activity. Coordinates are
 * sent as Double strings, e.g. 40.5 becomes "40.5".
 */
fun fetchDealsByCategory(
    receiver: HasConnectivity,
    service: DealsService,
    location: Location
): b.b.w<DealsByCategoryResponse> = service.getDealsByCategory(
    GetDealsByCategoryBody(
        categoryId = receiver.connectivityActivity().intent.getIntentString("categoryId"),
        latitude = location.latitude.toString(),
        longitude = location.longitude.toString()
    )
)
.a(receiver.applyConnectivityRetry())
.a(OniErrorMapper)

/**
 * Stateless, so one shared instance serves every call; each response is replaced by its
 * oniErrorSingle.
 */
object OniErrorMapper: b.b.d.g<DealsByCategoryResponse, b.b.w<DealsByCategoryResponse>> {

    override fun apply(request: DealsByCategoryResponse): b.b.w<DealsByCategoryResponse> = request.oniErrorSingle
}
