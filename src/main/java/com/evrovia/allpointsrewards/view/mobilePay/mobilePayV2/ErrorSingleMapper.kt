package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

internal object ErrorSingleMapper : (String) -> b.b.w<MobilePayData> {

    fun toErrorSingle(message: String): b.b.w<MobilePayData> {
        // The message becomes a plain Exception, not a PaymentException.
        return b.b.w.b(Exception(message))
    }

    override fun invoke(message: String): b.b.w<MobilePayData> {
        return toErrorSingle(message)
    }
}
