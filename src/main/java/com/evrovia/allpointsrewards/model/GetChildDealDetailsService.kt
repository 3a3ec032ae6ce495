package com.evrovia.allpointsrewards.model

import b.b.w
import f.c.a_2
import f.c.k
import f.c.o

interface GetChildDealDetailsService {
    /**
     * Request body is sent as JSON; shares its body and response types with dealsDetailsRequest.
     */
    @k(a = ["Content-Type: application/json"])
    @o(a = "https://api.rewards.example/DealsService.svc/GetChildDealDetails")
    fun childDealDetailsRequest(@a_2 body: DealsDetailsRequestBody): w<DealDetailsResponse>
}
