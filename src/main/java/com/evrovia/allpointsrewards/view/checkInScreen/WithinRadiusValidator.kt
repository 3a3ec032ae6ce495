/*
 * Passes a radius-check response only when it has no error code, no error message, and
 * IsDeviceWithinStoreRadius is exactly true. Otherwise the Single fails with a DialogException
 * that carries the error message.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

import io.reactivex.Single

import io.reactivex.functions.Function

import com.evrovia.allpointsrewards.model.IsDeviceWithinStoreRadiusResponse
import com.evrovia.allpointsrewards.view.connectivity.DialogException

internal class WithinRadiusValidator : Function<IsDeviceWithinStoreRadiusResponse, Single<IsDeviceWithinStoreRadiusResponse>> {
  override fun apply(it: IsDeviceWithinStoreRadiusResponse): Single<IsDeviceWithinStoreRadiusResponse> {
    return when {
      // Checks run in order, so an error code fails the response even when it reports the device
      // inside the radius. With no code, no message and a false or null flag, the exception has no
      // text.
      !it.ErrorCode.isNullOrBlank() -> Single.error(DialogException(it.ErrorMessage.orEmpty()))
      !it.ErrorMessage.isNullOrBlank() -> Single.error(DialogException(it.ErrorMessage.orEmpty()))
      it.IsDeviceWithinStoreRadius == true -> Single.just(it)
      else -> Single.error(DialogException(it.ErrorMessage.orEmpty()))
    }
  }

  companion object {
    val instance = WithinRadiusValidator()
  }

}
