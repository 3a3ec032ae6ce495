package com.evrovia.allpointsrewards.view.checkInScreen

import io.reactivex.Single as w

import io.reactivex.functions.Function

import com.evrovia.allpointsrewards.model.CheckInPlaceResponse
import com.evrovia.allpointsrewards.model.getOniErrorSingleForApi2

internal class CheckInValidator : Function<CheckInPlaceResponse, w<CheckInPlaceResponse>> {
  override fun apply(it: CheckInPlaceResponse): w<CheckInPlaceResponse> = when {
    // Success is the exact string "False" in errorCode. Any other value, including null or
    // "false", goes to getOniErrorSingleForApi2.
    it.errorCode == "False" -> w.just(it)
    else -> it.getOniErrorSingleForApi2()
  }

  companion object {
    val instance = CheckInValidator()
  }
}
