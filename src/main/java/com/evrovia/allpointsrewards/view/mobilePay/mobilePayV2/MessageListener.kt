/*
 * The activity exposes a no-argument action that MessageFragment's button invokes.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

interface MessageListener {
    val action: () -> Unit
}
