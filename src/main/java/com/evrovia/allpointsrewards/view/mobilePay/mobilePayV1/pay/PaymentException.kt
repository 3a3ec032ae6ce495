package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

/**
 * Carries only a message. It extends Throwable directly rather than Exception.
 */
class PaymentException(message: String) : Throwable(message)
