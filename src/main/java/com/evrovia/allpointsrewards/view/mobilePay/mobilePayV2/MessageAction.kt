/*
 * Pairs a title with a no-argument callback that may be null.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

class MessageAction(val title: String,
                    val callback: (() -> Unit)?)
