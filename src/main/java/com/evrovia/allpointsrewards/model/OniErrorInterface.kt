package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import com.evrovia.allpointsrewards.view.connectivity.DialogException

/**
 * Succeeds only if ErrorCode is null or exactly "False" and ErrorMessage is blank.
 */
fun <T : OniErrorInterface> T.getOniErrorSingle(): Single<T> {
	return if ((ErrorCode == null || ErrorCode.equals("False")) &&
			ErrorMessage.isNullOrBlank()) {
		Single.just(this)
	} else {
		Single.error(DialogException(ErrorMessage, ErrorCode))
	}
}

/**
 * Same rule, applied to the lowercase-named fields.
 */
fun <T : OniErrorInterfaceForApi2> T.getOniErrorSingleForApi2(): Single<T> {
	return if ((errorCode == null || errorCode.equals("False")) &&
			errorMessage.isNullOrBlank()) {
		Single.just(this)
	} else {
		Single.error(DialogException(errorMessage, errorCode))
	}
}
