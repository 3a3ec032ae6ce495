package com.evrovia.allpointsrewards.view

import okhttp3.Response

/**
 * The exception message comes from response.message(), while toString shows the response itself.
 */
public data class HttpResponseException(
  private val response: Response
) : Exception(response.message()) {

  override fun toString(): String = "OkHttpException(response=$response)"
}
