/*
 * Lets a check-in response through only when its errorCode is exactly "False". Any other value,
 * including null or a different letter case, becomes the Single returned by
 * getOniErrorSingleForApi2. The shared instance holds no state.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import io.reactivex.Single

import io.reactivex.functions.Function

import com.evrovia.allpointsrewards.model.CheckInPlaceResponse
import com.evrovia.allpointsrewards.model.getOniErrorSingleForApi2

internal class CheckInValidator : Function<CheckInPlaceResponse, Single<CheckInPlaceResponse>> {
  override fun apply(it: CheckInPlaceResponse): Single<CheckInPlaceResponse> = when {
    it.errorCode == "False" -> Single.just(it)
    else -> it.getOniErrorSingleForApi2()
  }

  companion object {
    val instance = CheckInValidator()
  }
}
