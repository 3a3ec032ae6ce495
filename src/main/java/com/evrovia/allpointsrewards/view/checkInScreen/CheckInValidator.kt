package com.evrovia.allpointsrewards.view.checkInScreen

import b.b.w

import io.reactivex.functions.Function

import com.evrovia.allpointsrewards.model.CheckInPlaceResponse
import com.evrovia.allpointsrewards.model.getOniErrorSingleForApi2

internal class CheckInValidator : Function<CheckInPlaceResponse, w<CheckInPlaceResponse>> {
  override fun apply(it: CheckInPlaceResponse): w<CheckInPlaceResponse> = when {
    // Success is the exact string "False" in errorCode. Any other value, including null or
    // "false", goes to getOniErrorSingleForApi2.
    it.errorCode == "False" -> w.b(it)
    else -> it.getOniErrorSingleForApi2()
  }

  companion object {
    val instance = CheckInValidator()
  }
}
