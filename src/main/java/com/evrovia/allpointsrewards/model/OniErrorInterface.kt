/*
 * Defines two error contracts that differ only in the casing of their field names. A reply
 * carrying either one can be turned into an RxJava Single that emits the reply or fails with a
 * DialogException.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import com.evrovia.allpointsrewards.view.connectivity.DialogException

interface OniErrorInterface {
	val ErrorCode: String?
	val ErrorMessage: String?
}

interface OniErrorInterfaceForApi2 {
	val errorCode: String?
	val errorMessage: String?
}

val <T : OniErrorInterface> T.oniErrorSingle: Single<T> get() {
	// A reply passes only when the code is null or exactly False and the message is null or blank.
	// A code of False with the message Expired still fails.
	return if ((ErrorCode == null || ErrorCode.equals("False")) &&
			ErrorMessage.isNullOrBlank()) {
		Single.just(this)
	} else {
		Single.error(DialogException(ErrorMessage, ErrorCode))
	}
}

fun <T : OniErrorInterfaceForApi2> T.getOniErrorSingleForApi2(): Single<T> {
	return if ((errorCode == null || errorCode.equals("False")) &&
			errorMessage.isNullOrBlank()) {
		Single.just(this)
	} else {
		Single.error(DialogException(errorMessage, errorCode))
	}
}
