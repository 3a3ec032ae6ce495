/*
 * Retrofit interface for common account calls, each returning an RxJava Single.
 */
package com.evrovia.allpointsrewards.model.v1Service

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface CommonService {
	/**
	 * An absolute URL here overrides the Retrofit base URL; the body is serialized by the
	 * configured converter.
	 */
	@POST("https://api2.loyalty-service.example/common/RecoverPassword")
	fun postRecoverPassword(@Body body: RecoverPasswordBody?): Single<RecoverPasswordResponse>
}
