package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import retrofit2.http.Body as a_2
import retrofit2.http.Headers as k
import retrofit2.http.POST as o

interface GetDealsDetailsService {
    /**
     * Request body is sent as JSON; same body and response types as the child-deal call.
     */
    @k(value = ["Content-Type: application/json"])
    @o(value = "https://api.rewards.example/DealsService.svc/GetDealsDetails")
    fun dealsDetailsRequest(@a_2 body: DealsDetailsRequestBody): Single<DealDetailsResponse>
}
