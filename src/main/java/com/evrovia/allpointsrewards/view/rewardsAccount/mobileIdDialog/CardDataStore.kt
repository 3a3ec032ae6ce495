/*
 * Declares card storage: a one-shot load of all cards, a Maybe observation, and synchronous batch
 * insert, update and delete.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import com.evrovia.allpointsrewards.model.CardData
import io.reactivex.Maybe
import io.reactivex.Single

interface CardDataStore {
    fun loadCards(): Single<MutableList<CardData>>
    fun observeCards(): Maybe<CardData>
    fun insertCards(cards: List<CardData>): List<Long>
    fun updateCards(cards: List<CardData>): Int
    fun deleteCards(cards: List<CardData>): Int
}
