package com.evrovia.allpointsrewards.view.redeem

import io.reactivex.Single

import retrofit2.http.Headers as k
import retrofit2.http.POST as o
import retrofit2.http.Path as s
import retrofit2.http.Query as t

/**
 * RedeemCodeDialog passes the retailer value from resources and the trimmed code the user typed.
 */
interface MixpanelService {

    @k(value = ["Content-Type: application/json", "accessKey: YOUR_ACCESS_KEY"])
    @o(value = "codes/v1/redeem/{retailerId}/{userGuid}")
    fun redeemCode(@s(value = "retailerId") retailerId: String, @s(value = "userGuid") userGuid: String, @t(value = "codeValue") codeValue: String): Single<Unit>
}
