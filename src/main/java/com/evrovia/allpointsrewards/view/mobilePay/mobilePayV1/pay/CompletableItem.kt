/*
 * Lets a pay list item report whether its required input is filled in.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

interface CompletableItem : PayItem {
    fun isComplete(): Boolean
}
