/*
 * Mapping step that pairs each incoming card, placed first, with the card fixed at construction,
 * placed second; the fixed card is reused for every item.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.CardData
import io.reactivex.functions.Function

internal class CardPairMapper(private val card: CardData) : Function<CardData, Pair<CardData, CardData>> {

    fun pairWithCard(zipCard: CardData): Pair<CardData, CardData> {
        return zipCard to card
    }

    override fun apply(zipCard: CardData): Pair<CardData, CardData> {
        return pairWithCard(zipCard)
    }
}
