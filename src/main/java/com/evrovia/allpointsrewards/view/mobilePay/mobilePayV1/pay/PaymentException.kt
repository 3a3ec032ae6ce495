package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

/**
 * Carries only a message. It extends Throwable directly rather than Exception.
 * Extends Throwable, not Exception, so a catch of Exception will not catch it.
 */
class PaymentException(message: String) : Throwable(message)
