package com.evrovia.allpointsrewards.model

import b.b.w
import f.c.GET
import f.c.Path

interface RewardsDetailsService {

    /**
     * The id is placed into the relative path. Both the call and its result may be null.
     */
    @GET("rewards/{id}/details")
    fun getRewardsDetails(@Path("id") id: String): w<RewardsDetails?>?

}
