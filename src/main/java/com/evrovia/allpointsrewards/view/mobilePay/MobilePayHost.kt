package com.evrovia.allpointsrewards.view.mobilePay

/**
 * Host interface for an Activity that controls the MobilePay menu. The only method is a getter
 * for the [MobilePayMenuState] for the host that encapsulates the state necessary to make the
 * menu work.
 */
interface MobilePayHost {
    /**
     * This must return the same instance every time, so the listener that is unregistered is the
     * one that was registered.
     */
    val state: MobilePayMenuState
}
