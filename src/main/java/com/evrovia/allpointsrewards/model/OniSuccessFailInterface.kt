package com.evrovia.allpointsrewards.model

import io.reactivex.Single
import com.evrovia.allpointsrewards.view.connectivity.DialogException
import com.evrovia.allpointsrewards.view.nullIfBlank

fun <T : OniSuccessFailInterface> T.getOniErrorSingle(): Single<T> {
	// Null success counts as success; a blank message falls back to errorMessage, then fixed text.
	return if (success?.toBoolean() ?: true) {
		Single.just(this)
	} else {
		Single.error(DialogException(
				reason = message?.nullIfBlank() ?: errorMessage ?: "Oni Error"))
	}
}
