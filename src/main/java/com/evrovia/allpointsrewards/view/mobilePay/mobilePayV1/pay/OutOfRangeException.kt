package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

/**
 * The device is too far from the picked store to activate its pump.
 */
class OutOfRangeException(message: String) : Throwable(message)
