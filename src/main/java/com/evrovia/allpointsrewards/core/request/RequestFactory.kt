package com.evrovia.allpointsrewards.core.request

import com.evrovia.allpointsrewards.model.StaticData

/** Builds the app and device fields a request body carries. */
object RequestFactory {
    /** Feedback is sent without a location, so latitude and longitude stay null. */
    fun createFeedBackRequest(): FeedbackRequest = FeedbackRequest()

    class FeedbackRequest : StaticData() {
        val latitude: String? = null
        val longitude: String? = null
    }
}
