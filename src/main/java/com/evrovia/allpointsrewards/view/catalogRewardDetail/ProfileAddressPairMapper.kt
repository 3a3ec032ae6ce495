/*
 * Pairs the fetched profile with the optional address result, so the external fulfillment flow can
 * destructure both in its next step; an empty Option is passed through unchanged and the Single
 * always succeeds.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import com.evrovia.allpointsrewards.model.AddressData
import com.evrovia.allpointsrewards.model.v1Service.ConsumerResponse
import com.evrovia.allpointsrewards.rx.option.Option
import io.reactivex.Single
import io.reactivex.functions.Function

internal class ProfileAddressPairMapper(private val profile: ConsumerResponse)
    : Function<Option<AddressData>, Single<Pair<ConsumerResponse, Option<AddressData>>>> {

    override fun apply(option: Option<AddressData>)=
            option.pairWithProfile()

    fun Option<AddressData>.pairWithProfile(): Single<Pair<ConsumerResponse, Option<AddressData>>> =
            Single.just(profile to this)
}
