/*
 * Recovers from any error by emitting the throwable's toString text as one string.
 */
package com.evrovia.allpointsrewards.view.launcher

import io.reactivex.Observable
import io.reactivex.functions.Function

object AttributesErrorMapper : Function<Throwable, Observable<String>> {
    override fun apply(error: Throwable): Observable<String> = Observable.just(error.toString())
}
