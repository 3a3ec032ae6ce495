/*
 * Pump choice card; it is complete only for a pump number from 1 to 64, and null gives false.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

class PumpCard(var pumpNumber: Int? = null) : CompletableItem {
    override fun isComplete(): Boolean = pumpNumber?.toString()?.toIntOrNull()?.let { i -> i >= 1 && i <= 64 } ?: false
}
