/*
 * Maps every parsed attributes response to an observable that never emits, completes or fails, so
 * successful calls yield nothing.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.SetAttributesResponse
import io.reactivex.Observable
import io.reactivex.functions.Function

object AttributesResponseMapper : Function<SetAttributesResponse, Observable<String>> {
    override fun apply(it: SetAttributesResponse): Observable<String> = Observable.never<String>()
}
