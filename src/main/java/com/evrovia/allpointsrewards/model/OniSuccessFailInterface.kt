/*
 * Turns a reply that has a Success flag into a Single that either emits the reply or fails with a
 * DialogException.
 */
package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.nullIfBlank

interface OniSuccessFailInterface {
	val ErrorCode: String?
	val ErrorMessage: String?
	val Success: String?
	val Message: String?
}

val <T : OniSuccessFailInterface> T.oniErrorSingle: Single<T> get() {
	// A null Success counts as success. toBoolean returns true only for "true" in any letter case,
	// so "Yes" fails.
	return if (Success?.toBoolean() ?: true) {
		Single.just(this)
	} else {
		Single.error(DialogException(
				message = Message?.nullIfBlank() ?: ErrorMessage ?: "Oni Error"))
	}
}
