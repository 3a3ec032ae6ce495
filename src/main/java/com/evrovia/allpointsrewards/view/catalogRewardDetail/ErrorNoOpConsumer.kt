/*
 * Discards any error, for subscriptions whose failures need no reaction.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import io.reactivex.functions.Consumer

internal object ErrorNoOpConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable) = noErrorValue()

    fun noErrorValue() = Unit
}
