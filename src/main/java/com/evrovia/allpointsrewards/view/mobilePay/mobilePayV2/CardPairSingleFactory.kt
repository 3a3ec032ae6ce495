/*
 * Wraps two cards as a Pair in a Single that emits at once, ziplineCard first and mobileId second;
 * invoke and combineCards return the same result.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.CardData
import io.reactivex.Single

internal object CardPairSingleFactory : (CardData, CardData) -> Single<Pair<CardData, CardData>> {

    fun combineCards(
        ziplineCard: CardData,
        mobileId: CardData
    ): Single<Pair<CardData, CardData>> {
        return Single.just(ziplineCard to mobileId)
    }

    override fun invoke(
        ziplineCard: CardData,
        mobileId: CardData
    ): Single<Pair<CardData, CardData>> {
        return combineCards(ziplineCard, mobileId)
    }
}
