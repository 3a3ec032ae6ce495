/*
 * Declares a Retrofit POST that redeems a code for a retailer and user, both placed in the path,
 * with the code as a query parameter; success carries no body.
 */
package com.evrovia.allpointsrewards.view.redeem

import io.reactivex.Single

import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MixpanelService {

    @Headers(value = ["Content-Type: application/json", "accessKey: YOUR_ACCESS_KEY"])
    @POST(value = "codes/v1/redeem/{retailerId}/{userGuid}")
    fun redeemCode(@Path(value = "retailerId") retailerId: String, @Path(value = "userGuid") userGuid: String, @Query(value = "codeValue") codeValue: String): Single<Unit>
}
