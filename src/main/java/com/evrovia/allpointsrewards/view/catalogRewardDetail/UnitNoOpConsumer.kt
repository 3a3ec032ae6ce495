/*
 * Discards Unit values, for dialogs such as the store notice that need no follow-up.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import io.reactivex.functions.Consumer

internal object UnitNoOpConsumer : Consumer<Unit> {

    override fun accept(t: Unit) = noOpValue()

    fun noOpValue() = Unit
}
