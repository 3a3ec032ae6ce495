package com.evrovia.allpointsrewards.view.checkInScreen

import b.b.w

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
      !it.errorCode.isNullOrBlank() -> w.b(DialogException(it.errorMessage.orEmpty()))
      !it.errorMessage.isNullOrBlank() -> w.b(DialogException(it.errorMessage.orEmpty()))
      it.isDeviceWithinStoreRadius == true -> w.b(it)
      else -> w.b(DialogException(it.errorMessage.orEmpty()))
    }
  }

  companion object {
    val instance = WithinRadiusValidator()
  }

}
