package com.evrovia.allpointsrewards.view.checkInScreen

import io.reactivex.Single as w

import io.reactivex.functions.Function

import com.evrovia.allpointsrewards.model.IsDeviceWithinStoreRadiusResponse
import com.evrovia.allpointsrewards.view.connectivity.DialogException

/**
 * Any errorCode or errorMessage rejects the reply even if isDeviceWithinStoreRadius is true. A
 * null flag counts as outside the radius.
 */
internal class WithinRadiusValidator : Function<IsDeviceWithinStoreRadiusResponse, w<IsDeviceWithinStoreRadiusResponse>> {
  override fun apply(it: IsDeviceWithinStoreRadiusResponse): w<IsDeviceWithinStoreRadiusResponse> {
    return when {
      !it.ErrorCode.isNullOrBlank() -> w.error(DialogException(it.ErrorMessage.orEmpty()))
      !it.ErrorMessage.isNullOrBlank() -> w.error(DialogException(it.ErrorMessage.orEmpty()))
      it.IsDeviceWithinStoreRadius == true -> w.just(it)
      else -> w.error(DialogException(it.ErrorMessage.orEmpty()))
    }
  }

  companion object {
    val instance = WithinRadiusValidator()
  }

}
