package com.evrovia.allpointsrewards.view.redeem

import b.b.w

import f.c.k
import f.c.o
import f.c.s
import f.c.t

/**
 * RedeemCodeDialog passes the retailer value from resources and the trimmed code the user typed.
 */
interface MixpanelService {

    @k(a = ["Content-Type: application/json", "accessKey: YOUR_ACCESS_KEY"])
    @o(a = "codes/v1/redeem/{retailerId}/{userGuid}")
    fun redeemCode(@s(a = "retailerId") retailerId: String, @s(a = "userGuid") userGuid: String, @t(a = "codeValue") codeValue: String): w<Unit>
}
