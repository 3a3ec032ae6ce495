/*
 * Parses a JSON body into SetAttributesResponse with the shared Gson instance; an exception thrown
 * inside an Rx map becomes an error signal.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.SetAttributesResponse
import com.evrovia.allpointsrewards.view.gsonInstance
import io.reactivex.functions.Function

object AttributesResponseParser : Function<String, SetAttributesResponse> {
    override fun apply(it: String): SetAttributesResponse = gsonInstance.fromJson(it, SetAttributesResponse::class.java)
}
