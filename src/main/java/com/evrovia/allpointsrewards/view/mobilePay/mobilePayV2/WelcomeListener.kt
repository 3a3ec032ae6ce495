package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

/**
 * The actions of the mobile pay welcome screen, handled by its activity.
 */
interface WelcomeListener {
    /** Puts the next screen on the back stack, so back returns to the welcome screen. */
    fun keepBackStack()

    fun onPay()

    fun onViewReceipts()

    fun onTermsClicked()
}
