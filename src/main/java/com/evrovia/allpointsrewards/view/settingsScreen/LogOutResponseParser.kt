/*
 * Parses the raw logout response text into a ConsumerLoggedOutResponse with the shared Gson
 * instance; the logout request uses it as its map step.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import io.reactivex.functions.Function
import com.evrovia.allpointsrewards.model.ConsumerLoggedOutResponse
import com.evrovia.allpointsrewards.view.gsonInstance

internal object LogOutResponseParser : Function<String, ConsumerLoggedOutResponse> {
    override fun apply(it: String): ConsumerLoggedOutResponse {
        return gsonInstance.fromJson(it, ConsumerLoggedOutResponse::class.java)
    }
}
