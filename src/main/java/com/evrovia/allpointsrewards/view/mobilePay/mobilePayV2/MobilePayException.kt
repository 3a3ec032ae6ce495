package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

/**
 * Ends a mobile pay flow on a message screen; the action is its button.
 */
class MobilePayException(message: String?, val action: MessageAction? = null) : Throwable(message)

/**
 * Ends a mobile pay flow by going back, with no message.
 */
class PaymentFlowException : Throwable()

/**
 * A Zipline reply with an error the flow does not handle itself.
 */
class PaymentException(message: String?) : Throwable(message)
