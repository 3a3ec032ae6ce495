/*
 * Saves a mobile id card so that at most one stored card remains, with the load and the writes
 * subscribed on the io scheduler.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import com.evrovia.allpointsrewards.model.CardData
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

//limitation: just a single mobile id credential per user...
fun CardDataStore.saveMobileIdCard(mobileIdCard: CardData): Single<Long?> {
    return loadCards().flatMap { listCards ->
        if (listCards.isEmpty()) {
            // An empty store gets an insert, and the first returned id is emitted.
            insertCards(listOf(mobileIdCard)).let { Single.just(it.first()) }
        } else {
            // With three stored cards, for example, the last two are deleted and the first is
            // overwritten while keeping its cardId.
            if (listCards.size > 1) {
                deleteCards(listCards.drop(1))
            }
            updateCards(listOf(mobileIdCard.copy(cardId = listCards.first().cardId)))
            Single.just(listCards.first().cardId)
        }
    }.subscribeOn(Schedulers.io())
}
