package com.evrovia.allpointsrewards.view.settingsScreen

import b.b.d.g
import com.evrovia.allpointsrewards.model.ConsumerLoggedOutResponse
import com.evrovia.allpointsrewards.view.getGson

/**
 * Turns the raw log-out reply text into ConsumerLoggedOutResponse with the shared getGson
 * instance.
 */
internal object LogOutResponseParser : g<String, ConsumerLoggedOutResponse> {
    override fun apply(it: String): ConsumerLoggedOutResponse {
        return getGson().a(it, ConsumerLoggedOutResponse::class.java)
    }
}
