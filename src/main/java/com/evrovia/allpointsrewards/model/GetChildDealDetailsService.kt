package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body as a_2
import retrofit2.http.Headers as k
import retrofit2.http.POST as o

interface GetChildDealDetailsService {
    /**
     * Request body is sent as JSON; shares its body and response types with dealsDetailsRequest.
     */
    @k(value = ["Content-Type: application/json"])
    @o(value = "https://api.rewards.example/DealsService.svc/GetChildDealDetails")
    fun childDealDetailsRequest(@a_2 body: DealsDetailsRequestBody): Single<DealDetailsResponse>
}
