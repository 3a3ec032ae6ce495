package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.CardData

internal object CardPairSingleFactory : (CardData, CardData) -> b.b.w<Pair<CardData, CardData>> {

    fun combineCards(
        ziplineCard: CardData,
        mobileId: CardData
    ): b.b.w<Pair<CardData, CardData>> {
        // The order is fixed: ziplineCard first, mobileId second. Callers that destructure the
        // pair depend on this.
        return b.b.w.b(ziplineCard to mobileId)
    }

    override fun invoke(
        ziplineCard: CardData,
        mobileId: CardData
    ): b.b.w<Pair<CardData, CardData>> {
        return combineCards(ziplineCard, mobileId)
    }
}
