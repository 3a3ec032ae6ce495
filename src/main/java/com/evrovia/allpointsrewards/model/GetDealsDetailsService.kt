package com.evrovia.allpointsrewards.model

import b.b.w
import f.c.a_2
import f.c.k
import f.c.o

interface GetDealsDetailsService {
    /**
     * Request body is sent as JSON; same body and response types as the child-deal call.
     */
    @k(a = ["Content-Type: application/json"])
    @o(a = "https://api.rewards.example/DealsService.svc/GetDealsDetails")
    fun dealsDetailsRequest(@a_2 body: DealsDetailsRequestBody): w<DealDetailsResponse>
}
