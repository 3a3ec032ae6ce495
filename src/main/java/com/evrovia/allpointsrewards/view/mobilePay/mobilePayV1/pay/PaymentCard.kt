/*
 * A card showing a payment method's icon and name; it is complete unless built with complete set
 * to false.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

class PaymentCard(val iconRes: Int, val cardName: String, private val complete: Boolean = true) : CompletableItem {
    override fun isComplete(): Boolean = complete
}
