/*
 * Checks whether every pay item is complete; items that are not CompletableItem count as complete,
 * and an empty list gives true.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

fun List<PayItem>.areAllComplete() = all { (it as? CompletableItem)?.isComplete() ?: true }
