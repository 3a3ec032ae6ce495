/*
 * Turns a message into a Single that fails with a plain Exception carrying it, typed as
 * MobilePayData.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import io.reactivex.Single

internal object ErrorSingleMapper : (String) -> Single<MobilePayData> {

    fun toErrorSingle(message: String): Single<MobilePayData> {
        return Single.error(Exception(message))
    }

    override fun invoke(message: String): Single<MobilePayData> {
        return toErrorSingle(message)
    }
}
