/*
 * Another callable with no effect; invoke returns Unit and touches nothing.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

internal object NoOpActionSecond: () -> Unit{

    fun doNothing(){
        //do nothing
    }

    override fun invoke() {
        doNothing()
    }
}
