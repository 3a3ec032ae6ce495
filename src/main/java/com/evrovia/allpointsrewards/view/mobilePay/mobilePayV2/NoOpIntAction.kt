/*
 * Int callback that ignores its argument; invoking it has no effect.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

internal object NoOpIntAction : (Int) -> Unit {

    fun accept(level: Int){
        //do nothing
    }

    override fun invoke(level: Int) {
        accept(level)
    }
}
